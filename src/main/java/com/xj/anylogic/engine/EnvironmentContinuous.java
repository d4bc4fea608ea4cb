/*
 * Adds the all-in-range network rule for continuous 2D environments: setNetworkAllInRange records
 * a radius and the network type, and the base applyNetwork then calls connectAllInRange to link
 * each pair of agents closer than that radius. It also reports the continuous space code and puts
 * the radius into the network description.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;

import java.util.Iterator;

public abstract class EnvironmentContinuous<T extends AgentContinuous> extends Environment<T> {

  private static final long serialVersionUID = 5861010054496576406L;

  private double connectionRange = 50.;

  EnvironmentContinuous(ActiveObject anyLogicModel) {
    super(anyLogicModel);
  }

  @Deprecated
  public int getSpaceType() {
    return SPACE_CONTINUOUS_2D;
  }

  /**
   * Negative ranges throw; a range of zero is stored but links nobody, because the strict test
   * would need a squared distance below zero.
   */
  public void setNetworkAllInRange(double connectionRange) {
    if (connectionRange < 0) {
      throw new RuntimeException(Messages.Environment_errorInvalidConnectionRange);
    }
    networkType = NETWORK_ALL_IN_RANGE;
    this.connectionRange = connectionRange;
  }

  public double getConnectionRange() {
    return connectionRange;
  }

  void connectAllInRange() {
    // full check for all agents, connection range as radius
    int agentNumber = 0;
    // Compares squared distances so no square roots are needed; with range 50 the bound is 2500,
    // so two agents exactly 50 apart (2500) are not linked, because the test is strict.
    double connectionRangeSquared = connectionRange * connectionRange;
    for (AgentContinuous agent : agentCollection) {
      Iterator<T> iterator = agentCollection.iterator();
      // Starts the inner walk just after the current agent, so each unordered pair is checked once
      // and no agent is compared with itself.
      for (int n = 0; n <= agentNumber; n++) {
        iterator.next(); // skip agents up to and including the current one
      }
      while (iterator.hasNext()) {
        AgentContinuous subAgent = iterator.next();
        double distanceSquared = agent.distanceToSq(subAgent);
        if (distanceSquared < connectionRangeSquared) {
          agent.connectTo(subAgent);
        }
      }
      agentNumber++;
    }
  }

  String networkTypeToString() {
    if (networkType == NETWORK_ALL_IN_RANGE) {
      // GIS environments add a meters suffix to the range.
      return String.format(Messages.Environment_allInRangeNetwork, Utilities.format(connectionRange) +
          (this instanceof EnvironmentContinuousGIS ? Messages.Environment__meters : "")); //$NON-NLS-1$
    }
    return super.networkTypeToString();
  }
}
