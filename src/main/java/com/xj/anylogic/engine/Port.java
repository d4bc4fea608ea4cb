package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Child;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A communication port for sending and receiving messages.
 * 
 */
public class Port<InMessageType, OutMessageType>
implements Serializable, Child
{
    private static final long serialVersionUID = 6949707144945160129L;


    /**
     * This field is not serialized; restoreOwner sets it again after deserialization.
     */
    private transient ActiveObject activeObject;
    
    /** Ports connected directly to this port */
    protected List<Port<OutMessageType, InMessageType>> flatLinks;
    
    /** Ports where sent messages will be forwarded to */
    protected List<Port<InMessageType, OutMessageType>> upLinks;
    
    /** Ports where received messages will be forwarded to */
    protected List<Port<InMessageType, OutMessageType>> downLinks;
    
    /** Statecharts to send received message to */
    protected List<Statechart> statechartLinks;
    
    
    
    /**
     * Returns the name of this port.
     */
    public String getName() {
        return activeObject.getNameOf(this);
    }
    
    /**
     * Returns the full name of this port: the full name of its owner
     * and the name of the port separated by a dot.
     */
    public String getFullName() {
        return new StringBuilder()
            .append(activeObject.getFullName())
            .append('.')
            .append(getName()).toString();
    }
    
    @Override
    public String toString() {
        return getFullName();
    }
    
    public ActiveObject getActiveObject() {
        return activeObject;
    }
    


    /*********************************************************************
     * Connect/map methods (common)
     *********************************************************************/
    
    /**
     * Connects two ports flatly.
     */
    public void connect(Port<OutMessageType, InMessageType> anotherPort)
    {
        // The duplicate check looks only at this side; both sides are otherwise always added
        // together, so the two lists stay symmetric.
        if (this.flatLinks == null)
            createFlatLinks();
        else if (this.flatLinks.contains(anotherPort))
            return;
        
        if (anotherPort.flatLinks == null)
            anotherPort.createFlatLinks();
            
        // The link is stored in both ports, so either side can later remove it.
        this.flatLinks.add(anotherPort);
        anotherPort.flatLinks.add(this);
    }

    /**
     * Disconnects two ports.
     */
    public void disconnect(Port<OutMessageType, InMessageType> anotherPort)
    {
        this.flatLinks.remove(anotherPort);
        anotherPort.flatLinks.remove(this);
    }

    /**
     * Maps this port down to another port.
     */
    public void map(Port<InMessageType, OutMessageType> anotherPort)
    {
        if (this.downLinks == null)
            createDownLinks();

        if (anotherPort.upLinks == null)
            anotherPort.createUpLinks();
            
        // Unlike connect, map does not check for duplicates; mapping twice delivers each message
        // twice.
        this.downLinks.add(anotherPort);
        anotherPort.upLinks.add(this);
    }

    /**
     * Unmaps this port from another port.
     */
    public void unmap(Port<InMessageType, OutMessageType> anotherPort)
    {
        this.downLinks.remove(anotherPort);
        anotherPort.upLinks.remove(this);
    }

    /*********************************************************************
     * Map methods (Statechart-Port)
     *********************************************************************/

    /**
     * Maps this port to a statechart.
     */
    public void map(Statechart statechart)
    {
        if (statechartLinks == null)
            createStatechartLinks();
        statechartLinks.add(statechart);
    }

    /**
     * Unmaps this port from a statechart.
     */
    public void unmap(Statechart statechart)
    {
        statechartLinks.remove(statechart);
    }
    
    /*********************************************************************
     * Utility methods
     *********************************************************************/

    /**
     * Disconnects and/or unmaps all connections of this port.
     */
    public void disconnectAndUnmapAll()
    {
        if (flatLinks != null) {
            // Each partner's reverse link is removed while iterating over this port's own list,
            // which is cleared only afterwards to avoid changing the list during iteration.
            for (Port port : flatLinks)
               port.flatLinks.remove(this); 
            flatLinks.clear();
        }
        if (upLinks != null) {
            for (Port port : upLinks)
               port.downLinks.remove(this); 
            upLinks.clear();
        }
        if (downLinks != null) {
            for (Port port : downLinks)
                port.upLinks.remove(this);
            downLinks.clear();
        }
        if (statechartLinks != null)
            statechartLinks.clear();
    }
    
    /**
     * Sends a message through this port. The owner's "on send" action is executed
     * first; if it returns <code>false</code>, nothing else happens. Otherwise the
     * message is sent through all up-linked ports and {@link #receive(Object)} is
     * called on all flatly connected ports.
     */
    public void send(OutMessageType message)
    {
        // Execute "onSend" action and terminate execution if it returns false
        if (!activeObject.executeOnSendActionOf(this, message))
            return;
        
        // Each up-linked port runs its own owner's on-send action, then forwards further up and
        // across its own flat links.
        if (upLinks != null)
            for (Port port : upLinks)
                port.send(message);

        if (flatLinks != null)
            for (Port port : flatLinks)
               port.receive(message);
    }

    /**
     * Invoked by {@link #send(Object)} method of the port connected
     * to this one by a flat link. Executes the owner's "on receive" action;
     * unless it returns <code>false</code>, the message is forwarded to all
     * down-linked ports and to all statecharts this port is mapped to.
     */
    public void receive(InMessageType message)
    {
        boolean doNotify = activeObject.executeOnReceiveActionOf(this, message);
        // onChange is called even when the on-receive action returns false.
        activeObject.onChange();
        
        if (!doNotify)
            return;

        if (downLinks != null) {
            for (Port port : downLinks)
                port.receive(message);
        }

        if (statechartLinks != null) {
            for (Statechart statechart : statechartLinks)
                statechart.receiveMessage(message);
        }
    }

    /**
     * Returns a list of directly attached ports.
     */
    public List<Port<OutMessageType, InMessageType>> getFlatLinks()
    {
        // The unmodifiable view reflects later changes to the link list but cannot be used to
        // modify it.
        return flatLinks != null ? 
                Collections.unmodifiableList(flatLinks) : Collections.<Port<OutMessageType, InMessageType>>emptyList();
    }

    /**
     * Returns a list of up-mapped ports.
     */
    public List<Port<InMessageType, OutMessageType>> getUpLinks()
    {
        return upLinks != null ?
                Collections.unmodifiableList(upLinks) : Collections.<Port<InMessageType, OutMessageType>>emptyList();
    }

    /**
     * Returns a list of down-mapped ports.
     */
    public List<Port<InMessageType, OutMessageType>> getDownLinks()
    {
        return downLinks != null ? 
                Collections.unmodifiableList(downLinks) : Collections.<Port<InMessageType, OutMessageType>>emptyList();
    }

    /**
     * Returns a list of statecharts this port is linked to.
     */
    public List<Statechart> getStatechartLinks()
    {
        return statechartLinks != null ?
               Collections.unmodifiableList(statechartLinks) : Collections.<Statechart>emptyList();
    }

    public Port(ActiveObject activeObject)
    {
        this.activeObject = activeObject;
    }

    public void onDestroy() {
        disconnectAndUnmapAll();
    }

    
    /*********************************************************************
     * Protected methods
     *********************************************************************/

    protected void createFlatLinks()
    {
        flatLinks = new LinkedList<Port<OutMessageType, InMessageType>>();
    }

    protected void createUpLinks()
    {
        upLinks = new LinkedList<Port<InMessageType, OutMessageType>>();
    }

    protected void createDownLinks()
    {
        downLinks = new LinkedList<Port<InMessageType, OutMessageType>>();
    }

    protected void createStatechartLinks()
    {
        statechartLinks = new LinkedList<Statechart>();
    }
        
    /**
     * Restores the transient reference to the owner active object.
     */
    @Override
    public void restoreOwner(Object owner) {
        // An owner of any other type is ignored and leaves activeObject unchanged.
        if (owner instanceof ActiveObject)
            this.activeObject = (ActiveObject) owner;
    }
}
