/*
 * Command that sets a shape's BASE_COLOR or FILL_COLOR to either a Texture or a java.awt.Color.
 * World3D receives it through execute.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;
import com.xj.anylogic.engine.presentation.Texture;

import java.awt.Color;

public class AppearanceChange3D extends ShapeCommand3D {

	public static enum Property {
		BASE_COLOR,FILL_COLOR
	}
	
	public final Property property;
	public final Object color;
	
	public AppearanceChange3D(Accessor3D_xjal accessor, Property property, Object color) {
		super(accessor);
		this.property = property;
		this.color = color;
	}
	@Override
	void execute(World3D world) {
		world.execute(this);
	}
	
	/**
	 * @return <code>true</code> if color is visible (i.e. not <code>null</code> and opacity > 0) 
	 */
	public boolean isVisible() {
		if (color == null)
			return false;		
		// Any non-null value that is not a Texture must be a Color, or the cast fails. A Color
		// with alpha 0 counts as invisible.
		return (color instanceof Texture) ? isVisible((Texture)color) : ((Color)color).getAlpha() > 0;
	}
	
	private static boolean isVisible(Texture texture) {
		// A texture is visible if at least one of its image, diffuse, ambient or specular parts is
		// non-null.
		return texture.getTexture2D() != null || texture.getDiffuseColor() != null || texture.getAmbientColor() != null || texture.getSpecularColor() != null;
	}
	
	
	/** 
	 * @return corresponding boolean flag for this command
	 */
	public boolean isTexture() {
		return color instanceof Texture;
	}	
}
