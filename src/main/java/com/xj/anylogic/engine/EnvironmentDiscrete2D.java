package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.util.Arrays;

/**
 * Discrete environment (2D grid) containing agents.
 * Each agent gets its own cell.
 * The number of cells should not be less than the number of agents which
 * can be stored in the space.
 */
public class EnvironmentDiscrete2D extends Environment<AgentDiscrete2D> {
	private static final long serialVersionUID = -1214077132921161655L;

	/** Moore neighborhood */
	public static final int NEIGHBORHOOD_MOORE = 0;

	/** Euclidean neighborhood */
	public static final int NEIGHBORHOOD_EUCLIDEAN = 1;

	/** Neighborhood type, one of the NEIGHBORHOOD_* constants */
	int neighborhoodType = NEIGHBORHOOD_EUCLIDEAN;

	/** The matrix of cells */
	AgentDiscrete2D[][] cells;

	/** The number of free cells */
	int nFreeCells;

	/** Creates the space owned by the given active object */
	public EnvironmentDiscrete2D(ActiveObject owner) {
		super(owner);
	}

	/** @see Environment#register(Agent) */
	@Override
	void register(AgentDiscrete2D agent) {
		super.register(agent);
		// Registration needs a free cell; when the grid is full the error is reported before p is
		// dereferenced.
		int[] p = findRandomEmptyCell(null);
		if (p == null) {
			activeObject.error(Messages.Environment_errorNoFreeCell);
		}
		agent.r = p[0];
		agent.c = p[1];
		cells[agent.r][agent.c] = agent;
		nFreeCells--;
	}

	/** @see Environment#unregister(Agent) */
	@Override
	void unregister(AgentDiscrete2D agent) {
		// The cell is cleared only if it is occupied, so nFreeCells is never increased twice for
		// the same cell.
		if (cells[agent.r][agent.c] != null) {
			cells[agent.r][agent.c] = null;
			nFreeCells++;
		}
		super.unregister(agent);
	}

	/**
	 * Returns type of the space. 
	 * It always returns the discrete space type.
	 * @return space type, see constants in {@link Environment}
	 * @deprecated
	 */
	@Override
	@Deprecated
	public int getSpaceType() {
		return 1;
	}

	/**
	 * Does nothing.
	 * @see #setupSpace(double, double, int, int, int)
	 * @deprecated use {@link #setupSpace(double, double, int, int, int)} instead
	 */
	@Deprecated
	public void setSpaceDiscrete(double width, double height, int rows,
			int columns, int neighborhoodType) {
		setupSpace(width, height, rows, columns, neighborhoodType);
	}

	/**
	 * Sets up dimensions of the space.
	 * The space should be empty.
	 * 
	 * @param width the width of the area
	 * @param height the height of the area
	 * @param nRows the number of rows in the grid
	 * @param nColumns the number of columns in the grid
	 * @param neighborhoodType type of the neighborhood
	 */
	public void setupSpace(double width, double height, int nRows,
			int nColumns, int neighborhoodType) {
		requireIsEmpty();
		if (width < 0 || height < 0)
			throw new RuntimeException(Messages.Environment_errorInvalidWidthHeightv);
		if (nRows < 0 || nColumns < 0)
			throw new RuntimeException(Messages.Environment_errorInvalidRowsColumns);
		this.width = width;
		this.height = height;
		this.cells = new AgentDiscrete2D[nRows][nColumns];
		// nFreeCells must always equal the number of null entries in cells; every placement and
		// removal below keeps this count in step.
		nFreeCells = nRows * nColumns;
		this.neighborhoodType = neighborhoodType;
	}

	/** Returns the number of rows. */
	public int getRows() {
		return cells.length;
	}

	/** Returns the number of columns. */
	public int getColumns() {
		// A grid with zero rows reports zero columns instead of failing on cells[0].
		return cells.length > 0 ? cells[0].length : 0;
	}

	/**
	 * Searches a random free cell and returns it.
	 * 
	 * @return an array of two indices of the cell (row, column),
	 * or null if there is no more free cell in the matrix
	 */
	public int[] findRandomEmptyCell() {
		return findRandomEmptyCell(null);
	}

	/**
	 * Searches a random free cell and returns it.
	 * First a number of random cells (one tenth of the occupied cells count, plus one) is probed,
	 * then a randomly chosen free cell is found by a linear search.
	 * 
	 * @param p the pair to fill, or null to create a new one
	 * @return an array of two indices of the cell (row, column),
	 * or null if there is no more free cell in the matrix
	 */
	private int[] findRandomEmptyCell(int[] p) {
		if (nFreeCells > 0) {
			int nRows = getRows();
			int nColumns = getColumns();

			// The number of random probes grows with occupancy: (occupied / 10) + 1 tries, e.g. 35
			// occupied cells give 4 probes. A sparse grid usually gets a hit quickly, a dense one
			// falls back to the exact scan.
			int probes = (nRows * nColumns - nFreeCells) / 10;
			for (int i = probes; i >= 0; i--) {
				int k = activeObject.uniform_discr(nRows - 1);
				int l = activeObject.uniform_discr(nColumns - 1);
				if (cells[k][l] == null) {
					return createPair(p, k, l);
				}
			}

			// Picks the index of one free cell, 0..nFreeCells-1, and scans row by row counting
			// down to it, so the fallback is uniform over free cells.
			int chosenCell = activeObject.uniform_discr(nFreeCells - 1);

			for (int k = 0; k < nRows; k++) {
				AgentDiscrete2D[] arr = cells[k];
				for (int l = 0; l < nColumns; l++) {
					if (arr[l] == null && chosenCell-- == 0) {
						return createPair(p, k, l);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fills the given pair and returns it.
	 * If <code>pair</code> is null, then the new pair is created.  
	 */
	private static int[] createPair(int[] pair, int row, int col) {
		if (pair == null) {
			pair = new int[] {row, col};
		} else {
			pair[0] = row;
			pair[1] = col;
		}
		return pair;
	}

	/** 
	 * Returns an agent in the given cell.
	 * If the cell has no agent, then NULL will be returned.
	 * 
	 * @param row
	 * @param col
	 * @return an agent at the given cell or null if the cell is empty 
	 */
	public AgentDiscrete2D getAgentAtCell(int row, int col) {
		return cells[row][col];
	}

	/**
	 * Not supported in the discrete space, reports an error.
	 * @see Environment#connectAllInRange()
	 */
	@Override
	void connectAllInRange() {
		activeObject.error(
				String.format(Messages.Environment_error_spaceTypeRequired,
						Messages.EnvironmentDiscrete2D_continuous_spaceType));
	}

	/** Sets type of agents' layout. */
	public void setLayoutType(int layoutType) {
		this.layoutType = layoutType;
	}

	/** Returns type of agents' layout. */
	public int getLayoutType() {
		return layoutType;
	}

	/** Applies agents' layout, which is specified by the field <code>layoutType</code> */
	public void applyLayout() {
		// The layouts that place the agents again empty all cells first, so every agent is placed
		// from scratch; with layout 0 the agents keep their cells.
		if (layoutType != 0) {
			for (AgentDiscrete2D[] arr : cells) {
				Arrays.fill(arr, null);
			}
			nFreeCells = getRows() * getColumns();
		}
		
		switch (layoutType) {
			case 0: { // same point
				break;
			}

			case 1: { // random
				activeObject.validateLicense();
				int[] p = new int[2];
				for (AgentDiscrete2D agent : agentCollection) {
					int[] cell = findRandomEmptyCell(p);
					agent.r = cell[0];
					agent.c = cell[1];
					cells[agent.r][agent.c] = agent;
					nFreeCells--;
				}
				break;					
			}

			case 2: { // matrix
				int i = 0; 
				for (AgentDiscrete2D agent : agentCollection) {
					// Row-major fill; it needs at least as many cells as agents, otherwise the row
					// index runs past the grid.
					final int nColumns = cells[0].length;
					agent.r = i / nColumns;
					agent.c = i % nColumns;
					cells[agent.r][agent.c] = agent;
					i++;
				}
				nFreeCells -= i;
				break;					
			}

			default:
				activeObject.error(Messages.Environment_errorInvalidLayoutType);
				break;
		}
	}

	@Override
	public String formatSpaceType() {
		return Messages.Environment_discrete2D;
	}

	@Override
	void toStringSpace(StringBuilder sb) {
		super.toStringSpace(sb);
		sb.append(Messages.Environment_rows_).append(
				Utilities.format(getRows())).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Environment_columns_).append(
				Utilities.format(getColumns())).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Environment_neighborhood_).append(
				neighborhoodType == NEIGHBORHOOD_EUCLIDEAN ? Messages.Environment_euclidean_Neighborhood
						: Messages.Environment_moore_Neighborhood).append(Utils.LINE_SEPARATOR);
	}

	@Override
	void toStringLayout(StringBuilder sb) {
		super.toStringLayout(sb);
		sb.append(Messages.Environment_layout_).append(layoutTypeToString(layoutType)).append(Utils.LINE_SEPARATOR);
	}
}
