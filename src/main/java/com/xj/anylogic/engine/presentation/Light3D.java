package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.al3d.Command3D;
import com.xj.anylogic.engine.internal.presentation.al3d.LightChange3D;
import com.xj.anylogic.engine.internal.presentation.al3d.LightOnOff3D;
import com.xj.anylogic.engine.internal.presentation.al3d.World3D;

import java.awt.Color;

/**
* Base class for all light sources.
*/
public abstract class Light3D extends Pure3DObject {

    private static final long serialVersionUID = -5059165224372700431L;
    
    /**
     * Changes made through the setters set lightChanged, which postChanges turns into a
     * LightChange3D command.
     */
    Color diffuseColor;
    Color specularColor;    
    Color ambientColor;
    boolean global;
    boolean enabled = true;

    /**
     * The flags are transient, so they are not serialized and read false after deserialization.
     */
    transient boolean lightChanged;
    transient boolean enabledChanged;
    
    Light3D(boolean ispublic, Color diffuseColor, Color specularColor, Color ambientColor, boolean global) {
        super(ispublic);
        this.diffuseColor = diffuseColor;
        this.specularColor = specularColor;
        this.ambientColor = ambientColor;
        this.global = global;
    }

/**
* Retrieves diffuse component of the light source.
* The diffuse component determines the color of the non-shining surface (lambertian shading).
* 
* @return Diffuse color of the light source
*/
    public Color getDiffuseColor() {
        return diffuseColor;
    }
/**
* Sets diffuse component of the light source.
* The diffuse component determines the intensity and the color of the non-shining surface (lambertian shading).
* 
* @param diffuseColor Diffuse color to be set
*/
    public void setDiffuseColor(Color diffuseColor) {
        // A color equal under Shape3DSupport.eq leaves the flag untouched, so no command is
        // posted.
        if (Shape3DSupport.eq(diffuseColor, this.diffuseColor))
            return;
        this.diffuseColor = diffuseColor;
        lightChanged = true;
    }
/**
* Retrieves specular component of the light source.
* The specular component determines the color of the reflected spot light
* 
* @return Specular color of the light source
*/
    public Color getSpecularColor() {
        return specularColor;
    }
/**
* Sets specular component of the light source.
* The specular component determines the intensity and the color of the reflected spot light
* 
* @param specularColor Specular color to be set
*/
    public void setSpecularColor(Color specularColor) {
        if (Shape3DSupport.eq(specularColor, this.specularColor))
            return;
        this.specularColor = specularColor;
        lightChanged = true;
    }
/**
* Retrieves ambient component of the light source.
* The ambient component determines the color of the surface illuminated with ambient light
* 
* @return Ambient color of the light source
*/
    public Color getAmbientColor() {
        return ambientColor;
    }
/**
* Sets ambient component of the light source.
* The ambient component determines the intensity and the color of the surface illuminated with ambient light
* 
* @param ambientColor Ambient color to be set
*/
    public void setAmbientColor(Color ambientColor) {
        if (Shape3DSupport.eq(ambientColor, this.ambientColor))
            return;
        this.ambientColor = ambientColor;
        lightChanged = true;
    }
/**
* Returns true if the light is global, i.e. it illuminates all objects in the animation area
* @return True if the light is global, False otherwise
*/
    public boolean isGlobal() {
        return global;
    }
/**
* Sets whether the light should be global, i.e. illuminates all objects in the animation area
* @param global True if the light should be global, False otherwise
*/
    public void setGlobal(boolean global) {
        if (global == this.global)
            return;
        this.global = global;
        lightChanged = true;
    }
/**
* Enables or disables the light source.
* @param enabled Whether the light source should be enabled
*/
    public void setEnabled(boolean enabled) {
        if (enabled == this.enabled)
            return;
        // The flag posts a LightOnOff3D command on the next postChanges.
        this.enabled = enabled;
        enabledChanged = true;
    }
    
/**
* Gets whether the light source is enabled or disabled.
* @return True when light source is enabled, False otherwise
*/
    public boolean isEnabled() {
        return enabled;
    }

/**
* Returns the shape group to which this shape belongs to.
* 
* @return Shape group to which this shape belongs to, or null if not inside the group.
*/
    public ShapeGroup getGroup() {
        return group;
    }
 
/**
* Returns the presentable to which this shape belongs to, either directly or through containing group.
* @return Presentable to which this shape belongs to, or null if not a member of any objects population.
*/
    public Presentable getPresentable() {
        return super.getPresentable();
    }
    
    public String getName() {
        return Utils.getShapeName(this, getPresentable());
    }
    
    @Override
    int getInitCommandsCount() {
        // Adds one init command after the base ones for the light parameters.
        return super.getInitCommandsCount()+1;
    }
    
    @Override
    Command3D[] createInitCommands() {
        Command3D[] commands = super.createInitCommands();
        // super.createInitCommands sizes its array with this override's count. Example: a base
        // count of 1 gives length 2, with the light change at index 1.
        commands[super.getInitCommandsCount()]=createLightChange3D();
        return commands;
    }
    
    /**
     * Subclasses build the command that carries their specific parameters.
     */
    abstract LightChange3D createLightChange3D();
    private LightOnOff3D createOnOffChange3D() {
        return new LightOnOff3D(this, enabled);
    }
    
    public void update() {
        //nothing to do for regular lights
    }
    
    @Override
    void postChanges(World3D world) {
        super.postChanges(world);
        if (lightChanged) {
            world.addCommand(createLightChange3D());
            lightChanged=false;
            // A light change also clears enabledChanged, so when both flags are set only
            // LightChange3D is posted.
            enabledChanged=false;
        }
        if (enabledChanged) {
            world.addCommand(createOnOffChange3D());
            enabledChanged=false;
        }        
    }
    
    @Override
    void refreshNonPublic3D() {
        //private lights must be refreshed every frame
        ownerChanged |= !ispublic;
    }
    
    /**
     * The clone has no group and no 3D element.
     */
    public Light3D clone() {
        return (Light3D)createClone(null);
    }
}
