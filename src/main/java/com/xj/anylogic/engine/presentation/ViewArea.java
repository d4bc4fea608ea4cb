package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;

import java.io.Serializable;

/**
 * <p>Represents an area of the presentation that the user can navigate to.</p>
 */
public final class ViewArea implements Serializable, Child
{
	private static final long serialVersionUID = -5423071780574563664L;
	
	/**
	 * Transient, so it is null after deserialization until restoreOwner sets it; navigateTo throws
	 * NullPointerException before that.
	 */
	transient Presentable owner;
	
	String title;
	double x;
	double y;
	
	/** Alignment of the view area around the {@link #x} and {@link #y} anchor coordinates. */
	public static final int CENTER = 100;
	/** Alignment of the view area around the {@link #x} and {@link #y} anchor coordinates. */
	public static final int TOP_LEFT = 101;
	/** Alignment of the view area around the {@link #x} and {@link #y} anchor coordinates. */
	public static final int TOP_RIGHT = 102;
	/** Alignment of the view area around the {@link #x} and {@link #y} anchor coordinates. */
	public static final int BOTTOM_LEFT = 103;
	/** Alignment of the view area around the {@link #x} and {@link #y} anchor coordinates. */
	public static final int BOTTOM_RIGHT = 104;
	
	int alignTo;
	
	/** Scaling mode for navigation into the view area. */
	public static final int NONE = 0;
	/** Scaling mode for navigation into the view area. Zoom is specified in {@link #zoom}. */
	public static final int SPECIFIED_ZOOM = 1;
	/** Scaling mode for navigation into the view area. */
	public static final int ZOOM_TO_FIT = 2;
	/** Scaling mode for navigation into the view area. */
	public static final int ZOOM_TO_WIDTH = 3;
	/** Scaling mode for navigation into the view area. */
	public static final int ZOOM_TO_HEIGHT = 4;
	/** Scaling mode for navigation into the view area. */
	public static final int SHRINK_TO_FIT = 5;
	/** Scaling mode for navigation into the view area. */
	public static final int SHRINK_TO_WIDTH = 6;
	/** Scaling mode for navigation into the view area. */
	public static final int SHRINK_TO_HEIGHT = 7;
	
	int scaling;
	double zoom;
	
	double width;
	double height;
	
	public ViewArea(final Presentable owner, final String title)
	{
		// Defaults: anchor at the origin aligned TOP_LEFT, no scaling, zoom 1 and a 100 x 100
		// area.
		this(owner, title, 0, 0, TOP_LEFT, NONE, 1, 100, 100);
	}
	
	public ViewArea(final Presentable owner, final String title, final double x, final double y, final int alignTo)
	{
		this(owner, title, x, y, alignTo, NONE, 1, 100, 100);
	}
	
	public ViewArea(final Presentable owner, final String title, final double x, final double y, final int alignTo, final int scaling, final double zoom, final double width, final double height)
	{
		this.owner = owner;
		this.title = title;
		this.x = x;
		this.y = y;
		// Going through the setters makes the constructors validate just like later changes, so an
		// invalid value fails construction.
		this.setAlignTo(alignTo);
		this.setScaling(scaling);
		this.setZoom(zoom);
		this.setWidth(width);
		this.setHeight(height);
	}
	
	public String getTitle()
	{
		return title;
	}
	public void setTitle(final String title)
	{
		this.title = title;
	}
	public double getX()
	{
		return x;
	}
	public void setX(final double x)
	{
		this.x = x;
	}
	public double getY()
	{
		return y;
	}
	public void setY(final double y)
	{
		this.y = y;
	}
	/** Restricted to {@link #CENTER}, {@link #TOP_LEFT}, {@link #TOP_RIGHT},  {@link #BOTTOM_LEFT}, and {@link #BOTTOM_RIGHT}. */
	public int getAlignTo()
	{
		return alignTo;
	}
	/** Restricted to {@link #CENTER}, {@link #TOP_LEFT}, {@link #TOP_RIGHT},  {@link #BOTTOM_LEFT}, and {@link #BOTTOM_RIGHT}. */
	public void setAlignTo(final int alignTo)
	{
		// Alignment codes run 100 to 104, separate from the scaling codes 0 to 7, so mixing the
		// two up is rejected here.
		if (alignTo != CENTER && alignTo != TOP_LEFT && alignTo != TOP_RIGHT && alignTo != BOTTOM_LEFT && alignTo != BOTTOM_RIGHT) throw new IllegalArgumentException(String.format(Messages.ViewArea_errorInvalidAlignTo, alignTo, "CENTER, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT"));
		this.alignTo = alignTo;
	}
	/** Restricted to {@link #NONE}, {@link #ZOOM_TO_WIDTH}, {@link #ZOOM_TO_HEIGHT},  {@link #ZOOM_TO_FIT}, {@link #SPECIFIED_ZOOM}, {@link #SHRINK_TO_WIDTH},  {@link #SHRINK_TO_HEIGHT}, and {@link #SHRINK_TO_FIT}. */
	public int getScaling()
	{
		return scaling;
	}
	/** Restricted to {@link #NONE}, {@link #ZOOM_TO_WIDTH}, {@link #ZOOM_TO_HEIGHT},  {@link #ZOOM_TO_FIT}, {@link #SPECIFIED_ZOOM}, {@link #SHRINK_TO_WIDTH},  {@link #SHRINK_TO_HEIGHT}, and {@link #SHRINK_TO_FIT}. */
	public void setScaling(final int scaling)
	{
		if (scaling != NONE && scaling != SPECIFIED_ZOOM && scaling != ZOOM_TO_FIT && scaling != ZOOM_TO_WIDTH && scaling != ZOOM_TO_HEIGHT && scaling != SHRINK_TO_FIT && scaling != SHRINK_TO_WIDTH && scaling != SHRINK_TO_HEIGHT) throw new IllegalArgumentException(String.format(Messages.ViewArea_errorInvalidScaling, scaling, "NONE, SPECIFIED_ZOOM, ZOOM_TO_FIT, ZOOM_TO_WIDTH, ZOOM_TO_HEIGHT, SHRINK_TO_FIT, SHRINK_TO_WIDTH, SHRINK_TO_HEIGHT"));
		this.scaling = scaling;
	}
	/** Positive and finite. */
	public double getZoom()
	{
		return zoom;
	}
	/** Positive and finite. */
	public void setZoom(final double zoom)
	{
		// Written as a negated positive test so NaN fails too; zero, negatives and infinity are
		// rejected.
		if (!(zoom > 0 && zoom < Double.POSITIVE_INFINITY)) throw new IllegalArgumentException(String.format(Messages.ViewArea_errorInvalidZoom, zoom));
		this.zoom = zoom;
	}
	/** Positive. */
	public double getWidth()
	{
		return width;
	}
	/** Positive. */
	public void setWidth(final double width)
	{
		// The negated form also rejects NaN, but unlike zoom, positive infinity is accepted.
		if (!(width > 0)) throw new IllegalArgumentException(String.format(Messages.ViewArea_errorInvalidWidth, width));
		this.width = width;
	}
	/** Positive. */
	public double getHeight()
	{
		return height;
	}
	/** Positive. */
	public void setHeight(final double height)
	{
		if (!(height > 0)) throw new IllegalArgumentException(String.format(Messages.ViewArea_errorInvalidHeight, height));
		this.height = height;
	}

	@Override
	public void restoreOwner(final Object owner)
	{
		// Any other owner type is ignored, leaving the current owner, possibly null, in place.
		if (owner instanceof Presentable) this.owner = (Presentable) owner;
	}
	
	/**
	 * Navigates the panel of the owner's presentation to this view area.
	 */
	public void navigateTo()
	{
		// Requires a non-null owner whose presentation has a panel; otherwise a
		// NullPointerException results.
		owner.getPresentation().getPanel().navigateTo(this);
	}
}
