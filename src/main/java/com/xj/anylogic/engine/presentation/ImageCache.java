package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The panel's cache of images: each model image file is read once, and kept scaled to the size it
 * was last drawn at. CAD drawings are not rendered here (rendering them is a renderer's job, which
 * the runtime doesn't have): a CAD drawing gets a blank image of the asked size.
 */
public class ImageCache {

	/** Images as read, by package prefix and file name */
	private final Map<String, BufferedImage> originals = new HashMap<String, BufferedImage>();
	/** Images scaled to the size last asked for, by package prefix and file name */
	private final Map<String, BufferedImage> scaled = new HashMap<String, BufferedImage>();

	/**
	 * Returns the model's image file, found as {@link Utils#resolveExistingPath} finds it, scaled to
	 * the given size; null if there is not enough memory for an image of that size.
	 */
	public BufferedImage getImage(Presentable presentable, String packagePrefix, String fileName, int width, int height) {
		// The package prefix is part of the key, so the same file name under two prefixes is read
		// and cached apart.
		String key = packagePrefix + '|' + fileName;
		// A BufferedImage cannot be zero or less in size, so sizes are raised to at least 1 pixel.
		width = Math.max(1, width);
		height = Math.max(1, height);
		// Only one scaled copy is kept per file. Drawing a file at two sizes in turn scales it
		// again on every call, but the file itself is read only once.
		BufferedImage image = scaled.get(key);
		if (image != null && image.getWidth() == width && image.getHeight() == height)
			return image;
		BufferedImage original = originals.get(key);
		if (original == null) {
			// If reading throws, nothing is stored, so the next call tries the file again.
			original = read(presentable, packagePrefix, fileName);
			originals.put(key, original);
		}
		try {
			image = Utils.createBufferedImage(width, height, true);
		} catch (OutOfMemoryError e) {
			// On lack of memory the older scaled copy stays in the cache.
			return null;
		}
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Stretches the whole original to the requested size with bilinear interpolation; the
		// aspect ratio is not kept.
		g.drawImage(original, 0, 0, width, height, null);
		g.dispose();
		scaled.put(key, image);
		return image;
	}

	private static BufferedImage read(Presentable presentable, String packagePrefix, String fileName) {
		// The resolved path is either a File or a URL, and each is read with the matching ImageIO
		// call.
		Object path = Utils.resolveExistingPath(presentable, packagePrefix, fileName);
		if (path == null)
			throw new RuntimeException(String.format(Messages.ImageCache_errorFileIsNotAvailable, fileName));
		BufferedImage image;
		try {
			image = path instanceof File ? ImageIO.read((File) path) : ImageIO.read((URL) path);
		} catch (Exception e) {
			throw new RuntimeException(String.format(Messages.ImageCache_errorLoadingResource, fileName), e);
		}
		// ImageIO returns null for a format it has no reader for, which gets its own message.
		if (image == null)
			throw new RuntimeException(String.format(Messages.ImageCache_errorImageCannotBeLoadedOrUnsupported, fileName));
		return image;
	}

	/**
	 * Returns the CAD drawing at the given size: a blank image, as CAD drawings are not rendered
	 * here.
	 */
	public BufferedImage getCAD(Presentable presentable, String packagePrefix, String fileName, int resourceKind, int width, int height,
			Color modelColor, String[] layerNames, boolean[] layersVisibility, Color[] layerColors, int drawingAttributes, boolean redraw) {
		try {
			return Utils.createBufferedImage(width, height, true);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Drops the read originals as well, so every file is read again on its next use.
	 */
	public void clear() {
		originals.clear();
		scaled.clear();
	}
}
