package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.awt.Color;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * <p>This class represents a texture -- an image and color information that can be used during display AnyLogic objects.</p>
 */
public class Texture implements Serializable
{
	private static final long serialVersionUID = -590137493246379374L;
	
	private final String name;
	private final Color ambientColor;
	private final Color diffuseColor;
	private final Color specularColor;
	private final URL texture2D;
	private final URL texture3D;
	private final URL texture3DNormals;
	private final URL texture3DHeightMap;
	private final double texture3DScale;

	/**
	 * Transient and built lazily: after deserialization it is null and gets rebuilt on the next
	 * getPaint_xjal call.
	 */
	private transient Paint paint;

	/**
	 * Package-private, so instances are built only inside this package; named ones are the
	 * instances readResolve looks up in UtilitiesColor.texturesByName.
	 */
	Texture(final String name, final Color ambientColor, final Color diffuseColor, final Color specularColor, final URL texture2D, final URL texture3D, final URL texture3DNormals, final URL texture3DHeightMap, final double texture3DScale)
	{
		super();
		this.name = name;
		this.ambientColor = ambientColor;
		this.diffuseColor = diffuseColor;
		this.specularColor = specularColor;
		// The fallback is applied here once, so getTexture2D, getPaint_xjal, equals and hashCode
		// all see the 3D URL when no 2D one was given.
		this.texture2D = texture2D != null ? texture2D : texture3D; //use 3D if 2D is missing
		this.texture3D = texture3D;
		this.texture3DNormals = texture3DNormals;
		this.texture3DHeightMap = texture3DHeightMap;
		// Forcing NaN keeps a scale passed without a 3D image out of equals and hashCode;
		// doubleToLongBits maps every NaN to one value, so two such textures still compare equal.
		this.texture3DScale = texture3D != null ? texture3DScale : Double.NaN; //NaN unless texture3D is present
	}
	
	String getName()
	{
		return name;
	}
	
	@Override
	public String toString()
	{
		return name != null ? name : super.toString();
	}
	
	/**
	 * Gets the ambient color to an object to which texture is applied.
	 * @return The ambient color to an object to which texture is applied. Can be {@code null}.
	 */
	public Color getAmbientColor()
	{
		return ambientColor;
	}
	
	/**
	 * Gets the diffuse color to an object to which texture is applied.
	 * @return The diffuse color to an object to which texture is applied. Can be {@code null}.
	 */
	public Color getDiffuseColor()
	{
		return diffuseColor;
	}
	
	/**
	 * Gets the specular color to an object to which texture is applied.
	 * @return The specular color to an object to which texture is applied. Can be {@code null}.
	 */
	public Color getSpecularColor()
	{
		return specularColor;
	}
	
	/**
	 * Gets the 2D texture image applied to an object. Falls back to the 3D texture image if no 2D image was given.
	 * @return The 2D texture image applied to an object. Can be {@code null}.
	 */
	public URL getTexture2D()
	{
		return texture2D;
	}
	
	/**
	 * Gets the 3D texture image applied to an object.
	 * @return The 3D texture image applied to an object. Can be {@code null}.
	 */
	public URL getTexture3D()
	{
		return texture3D;
	}
	
	/* internal method */
	public URL getTexture3DNormals_xjal()
	{
		return texture3DNormals;
	}
	
	/* internal method */
	public URL getTexture3DHeightMap_xjal()
	{
		return texture3DHeightMap;
	}

	/** Returns the 3D texture scale, or {@code NaN} if there is no 3D texture. */
	public double getTexture3DScale()
	{
		return texture3DScale;
	}
	
	/**
	 * Internal method.
	 * Returns the paint currently associated with this Texture, creating it if needed.
	 */
	public Paint getPaint_xjal()
	{
		// Not synchronized; two threads arriving together may each build a paint, and the last
		// write wins.
		if (paint == null)
		{
			if (texture2D != null)
			{
				try
				{
					// ImageIO.read returns null when no registered reader accepts the data, which
					// would make the next line throw NullPointerException rather than the wrapped
					// RuntimeException.
					final BufferedImage image1 = ImageIO.read(texture2D);
					final int width = image1.getWidth();
					final int height = image1.getHeight();
					final boolean alpha = image1.getTransparency() != Transparency.OPAQUE;
					// One int per pixel, e.g. a 1024 x 1024 image needs a 1,048,576-entry array (4
					// MB) for the copy.
					int[] intArray = new int[width * height];
					image1.getRGB(0, 0, width, height, intArray, 0, width);
					// Copying pixels into an image from Utils.createBufferedImage keeps the alpha
					// channel only when the source is not OPAQUE.
					BufferedImage image2 = Utils.createBufferedImage(width, height, alpha);
					image2.setRGB(0, 0, width, height, intArray, 0, width);
					// Dropping the reference lets the pixel buffer be collected while the
					// TexturePaint is alive.
					intArray = null;
					// The anchor rectangle equals the image size, so the image tiles at its
					// natural pixel size from the origin.
					this.paint = new TexturePaint(image2, new Rectangle2D.Float(0, 0, width, height));
				}
				catch (final IOException ex)
				{
					// I/O failure is rethrown unchecked, so callers of this getter need no throws
					// clause; paint stays null and the load is retried on the next call.
					throw new RuntimeException(String.format(Messages.Texture_errorLoadingTexture, texture2D), ex);
				}
			}
			else //no image: use the first non-null of the diffuse, ambient and specular colors
			{
				// With no image and no colors the paint is UtilitiesColor.transparent, so this
				// method never returns null.
				this.paint = diffuseColor != null ? diffuseColor
						: ambientColor != null ? ambientColor
						: specularColor != null ? specularColor
						: UtilitiesColor.transparent;
			}
		}
		return paint;
	}

	// named textures are replaced on deserialization with the instances registered in UtilitiesColor
	protected Object readResolve() throws ObjectStreamException {
		if (name != null) {
			Texture associatedTexture = UtilitiesColor.texturesByName.get(name);
			if (associatedTexture != null) {
				return associatedTexture;
			}
		}

		return this;
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals; name and texture3DHeightMap are in neither, so textures
		// differing only there are equal.
		int result = 1;
		result = 31 * result + (ambientColor == null ? 0 : ambientColor.hashCode());
		result = 31 * result + (diffuseColor == null ? 0 : diffuseColor.hashCode());
		result = 31 * result + (specularColor == null ? 0 : specularColor.hashCode());
		result = 31 * result + (texture2D == null ? 0 : texture2D.hashCode());
		result = 31 * result + (texture3D == null ? 0 : texture3D.hashCode());
		result = 31 * result + (texture3DNormals == null ? 0 : texture3DNormals.hashCode());
		long temp;
		temp = Double.doubleToLongBits(texture3DScale);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Texture other = (Texture) obj;
		if (ambientColor == null)
		{
			if (other.ambientColor != null) return false;
		}
		else if (!ambientColor.equals(other.ambientColor)) return false;
		if (diffuseColor == null)
		{
			if (other.diffuseColor != null) return false;
		}
		else if (!diffuseColor.equals(other.diffuseColor)) return false;
		if (specularColor == null)
		{
			if (other.specularColor != null) return false;
		}
		else if (!specularColor.equals(other.specularColor)) return false;
		if (texture2D == null)
		{
			if (other.texture2D != null) return false;
		}
		else if (!texture2D.equals(other.texture2D)) return false;
		if (texture3D == null)
		{
			if (other.texture3D != null) return false;
		}
		else if (!texture3D.equals(other.texture3D)) return false;
		if (texture3DNormals == null)
		{
			if (other.texture3DNormals != null) return false;
		}
		else if (!texture3DNormals.equals(other.texture3DNormals)) return false;
		// Compares bit patterns rather than ==, so NaN scales match each other and 0.0 differs
		// from -0.0, in line with hashCode.
		if (Double.doubleToLongBits(texture3DScale) != Double.doubleToLongBits(other.texture3DScale)) return false;
		return true;
	}
}
