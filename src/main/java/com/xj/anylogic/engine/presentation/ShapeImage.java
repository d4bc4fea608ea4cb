package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * Shape for displaying images. 
 */
public class ShapeImage extends Shape implements Child {

	private static final long serialVersionUID = -1448395744671401944L;

	/**
	 * Not serialized; restoreOwner sets it again after deserialization.
	 */
	transient Presentable presentable;
	
	/**
	 * Passed to drawImage together with the selected file name to locate the image.
	 */
	final String packagePrefix;

	/**
	 *  Array of paths to the image files.
	 */
	ArrayList<String> filenames = new ArrayList<>();
	
	/**
	 * Image width in pixels
	 */
	double width = 50.0;
	
	/**
	 * Image height in pixels
	 */
	double height = 50.0;
	
	/**
	 * Displayed image index: index of the image path in the array .
	 */
	int index = 0;

	/**
	 * Creates image shape with the same package prefix as of given presentable
	 * @param presentable presentable to own the shape
	 * @param ispublic public flag
	 * @param x x-location
	 * @param y y-location
	 * @param rotation rotation in degrees
	 * @param width image width
	 * @param height image height
	 * @param filenames array of relative image file names
	 * @deprecated
	 */
	@Deprecated
	public ShapeImage(Presentable presentable, boolean ispublic, double x, double y, double rotation, double width, double height, String[] filenames) {
		// The prefix is derived from the presentable instead of being given.
		this(presentable, ispublic, x, y, rotation, width, height, Utils.getPackagePrefix(presentable), filenames);
	}

	/**
	 * Creates image shape with specified package prefix and given presentable
	 * @param presentable presentable to own the shape
	 * @param ispublic public flag
	 * @param x x-location
	 * @param y y-location
	 * @param rotation rotation in degrees
	 * @param width image width
	 * @param height image height
	 * @param packagePrefix model and image package prefix
	 * @param filenames array of relative image file names
	 */
	public ShapeImage(Presentable presentable, boolean ispublic, double x, double y, double rotation, double width, double height, String packagePrefix, String[] filenames) {
		this.ispublic = ispublic;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.width = width;
		this.height = height;
		this.presentable = presentable;
		this.packagePrefix = packagePrefix;
		// The names are copied into this shape's own list, so later changes to the caller's array
		// have no effect. A null array throws NullPointerException.
		for (String s : filenames) {
			this.filenames.add(s);
		}
	}
	
	/**
	 * Sets displayed image width
	 * @param width displayed image width
	 */
	public void setWidth(double width) {
		this.width = width;
	}
	
	/**
	 * Returns displayed image width
	 * @return displayed image width
	 */
	public double getWidth() {
		return width;
	}
	
	/**
	 * Sets displayed image height
	 * @param height displayed image height
	 */
	public void setHeight(double height) {
		this.height = height;
	}
	
	/**
	 * Returns displayed image height
	 * @return displayed image height
	 */
	public double getHeight() {
		return height;
	}
	
	/**
	 * Sets size of the displayed image.
	 * @param width image width
	 * @param height image height
	 */
	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Sets index of displayed image (image filename).
	 * @param index image filename index
	 */
	public void setIndex(int index) {
		// The index is not range-checked here. draw shows nothing while it is outside 0..size-1.
		this.index = index;
	}
	
	/**
	 * Returns index of displayed image (image filename).
	 * @return displayed image index
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * Returns list of image files.
	 * @return list of image files
	 */
	public ArrayList<String> getImageFileNames() {
		// This is the live list; changes to it change what draw can select.
		return filenames;
	}

	/**
	 * Returns image filename by index
	 * @param index filename index
	 * @return filename
	 */
	public String getImageFileName(int index) {
		return filenames.get(index);
	}
	
	/**
	 * Add image filename to array of filenames.
	 * @param filename image filename
	 */
	public void add(String filename) {
		filenames.add(filename);
	}

	/**
	 * Removes image filename from array of filenames.
	 * @param index index of filename to remove
	 */
	public void remove(int index) {
		// index is left unchanged. The entry now at that position is shown, or nothing if it falls
		// past the end.
		filenames.remove(index);
	}

	@Override
	public boolean onClickAt(double x, double y, boolean isDown) {
		
		if (!canHandleClick(isDown)) {
			clickHandled = false;
			return false;
		}

		// The rectangle is tested in the shape's local frame, spanning (0,0) to (width,height).
		double x1 = UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex);
		double y1 = UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley);

		clickHandled = UtilitiesDrawing.rectangleContains(x1, y1, width, height);
		// Unlike ShapeGroup, onClick receives local coordinates.
		return clickHandled ? onClick(x1, y1) : false;	
	}

	@Override
	public boolean contains(double x, double y) {
		return UtilitiesDrawing.rectangleContains(
				UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex), 
				UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley),
				width, height);
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform rt, boolean isDown) {
		if (!isDrawNeeded(isDown)) {
			return;
		}
		// check if index value wrong
		if (index < 0 || index >= filenames.size()) return;
		
		// The offset 0,0 places the image's top-left corner at the shape origin.
		UtilitiesDrawing.drawImage(panel, g, rt, x, y, rotation, scalex, scaley, 0, 0, width, height, 
				presentable, packagePrefix, filenames.get(index));
	}

	@Override
	public Presentable getPresentable() {
		return presentable;
	}

	@Override
	public void restoreOwner(Object object) {
		if (object instanceof Presentable) {
			presentable = (Presentable)object;
		} else {
			super.restoreOwner(object);
		}
	}

	@Override
	public ShapeImage clone() {
		return (ShapeImage) super.clone();
    }
	
	@Override
	protected Shape createClone(ShapeGroup group) {
		ShapeImage copy = (ShapeImage) super.createClone(group);
		// The copy gets its own filename list, so adding or removing names on one does not affect
		// the other.
		copy.filenames = (ArrayList<String>) filenames.clone();
		return copy;
	}
}
