/*
 * Base for objects that exist only in a 3D world and stay in sync with it by posting commands.
 * update3D is the per-frame entry. It removes the object when it should not be shown, posts a
 * Creation3D with the init command list while element3D is null, and afterwards posts only pending
 * changes through postChanges. ownerChanged is the dirty flag shared by setGroup, subclass
 * refreshNonPublic3D and postChanges. Subclasses extend the init list by overriding
 * getInitCommandsCount and createInitCommands together.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.WorldObject3D_xjal;
import com.xj.anylogic.engine.internal.presentation.al3d.Command3D;
import com.xj.anylogic.engine.internal.presentation.al3d.Creation3D;
import com.xj.anylogic.engine.internal.presentation.al3d.GroupChange3D;
import com.xj.anylogic.engine.internal.presentation.al3d.Removal3D;
import com.xj.anylogic.engine.internal.presentation.al3d.World3D;

import java.io.Serializable;

/**
* Base class for 3D objects such as light sources.
*/
abstract class Pure3DObject implements Serializable, Cloneable, WorldObject3D_xjal, Child {
    private static final long serialVersionUID = -1053068432273421725L;
    
    final boolean ispublic;
    transient Shape3DGroup group;
    transient Element3D_xjal element3D;
    transient Presentable contextReference;
    /**
     * Set when the owning group changes; cleared once a GroupChange3D has been posted.
     */
    transient boolean ownerChanged;
    
    Pure3DObject(boolean ispublic) {
        this.ispublic = ispublic;
    }
    
    abstract void refreshNonPublic3D();
    
    public void update() {
        //do nothing by default
    }
    
    /**
     * Joining a group only marks the change for the next postChanges. Leaving reaches the world
     * through the old group's presentable, presentation and panel; the early return guarantees the
     * old group is non-null. With no world, element3D is cleared so the object is created afresh
     * later.
     */
    void setGroup(Shape3DGroup group) {
        if (group == this.group) {
            return;
        }
        Shape3DGroup old = this.group;
        this.group = group;
        if (group != null) {
            ownerChanged = true;
            //group change commands will be posted in postChanges method
        } else {
            //if the shape is in world3D, remove it
            World3D world = old.getPresentable().getPresentation().getPanel().getWorld3D();
            if (world!=null) {
                world.addCommand(new Removal3D(this));
            } else {
                element3D = null;
            }
        }
    }
    
/**
* Returns the presentable to which this shape belongs to, either directly or through containing group.
* @return Presentable to which this shape belongs to, or null if not a member of any objects population.
*/
    public Presentable getPresentable() {
        // A group takes precedence over the context reference.
        return group!=null?group.getPresentable():contextReference;
    }
    
    private GroupChange3D createOwnerChange3D() {
        return new GroupChange3D(this,group);
    }
    
    int getInitCommandsCount() {
        return 1;
    }
    
    Command3D[] createInitCommands() {
        // The array length comes from the overridable count, so subclasses fill the slots after
        // index 0 and must keep both overrides consistent.
        Command3D[] commands = new Command3D[getInitCommandsCount()];
        commands[0] = createOwnerChange3D();
        return commands;
    }
    
    void postChanges(World3D world) {
        if (ownerChanged) {
            world.addCommand(createOwnerChange3D());
            ownerChanged=false;
        }
    }
    
    void update3D(Panel panel, boolean publicOnly) {
        World3D world = panel.getWorld3D();
        // && binds tighter than ||. The object is removed when there is no world, when a
        // public-only pass meets a non-public object, or when it is not in the world; a removal is
        // posted whenever a world exists.
        if (world == null || publicOnly && !ispublic || !Shape3DSupport.isInWorld(this, panel)) {            
            if (world != null) {
                world.addCommand(new Removal3D(this));
            }
            return;
        }
            
        // update runs before creation or change posting, so changes it makes reach the world in
        // the same call.
        update();
        
        if (element3D == null) {            
            if (Shape3DSupport.isInWorld(this, panel))  {
                world.addCommand(new Creation3D(this, createInitCommands()));
            }     
        } else {
            postChanges(world);
        }
    }

    /**
     * Shallow copy with a new group and no 3D element, so the clone is created in the world on its
     * next update. contextReference stays that of the original unless the group has a presentable.
     */
    Pure3DObject createClone(Shape3DGroup group) {
        Pure3DObject clone;
        try { 
            clone = (Light3D)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(String.format(Messages.Shape_cloneNotSupported, getClass().getName()), e);
        }        
        clone.group = group;
        clone.element3D = null;
        if (group != null && group.getPresentable()!=null) {
            clone.contextReference = group.getPresentable();
        }
        return clone;
    }

    public final void restoreOwner(Object owner) {
        // Only a Shape3DGroup owner is taken; any other owner leaves the group unchanged, and
        // ownerChanged is not set.
        if (owner instanceof Shape3DGroup) {
            this.group = (Shape3DGroup)owner;
        }
    }
    
    public void setContextReference_xjal(Presentable owner) {
        contextReference = owner;
    }
 
    public void set3DElement_xjal(Element3D_xjal element) {
        this.element3D = element;
    }
    
    public Element3D_xjal get3DElement_xjal() {
        return element3D;
    }

}
