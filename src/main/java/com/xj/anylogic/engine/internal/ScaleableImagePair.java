package com.xj.anylogic.engine.internal;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Пара изображений (для отображения и для отрисовки), которые могут переключаться.
 */
public final class ScaleableImagePair {
	// используемые изображения
	private BufferedImage imageScreen;
	/**
	 * imageSwapScheduled and imageScreenLocked are volatile because the screen and draw sides may
	 * run on different threads.
	 */
	private volatile boolean imageSwapScheduled = false;
	private volatile boolean imageScreenLocked = false;
	private BufferedImage imageDraw;

	public final Dimension virtualSize = new Dimension(0, 0);
	public final Dimension effectiveSize = new Dimension();
	public final Rectangle effectiveVirtualArea = new Rectangle(0, 0, 0, 0);

	public final Object mutexScreen = new Object();
	public final Object mutexDraw = new Object();

	public ScaleableImagePair() {
	}

	/**
	 * Создание пары новых изображений.
	 */
	public void createImages(int width, int height, boolean transparent) {
		// Clears the old images and effectiveVirtualArea before new ones are made.
		resetImages();
		// создание пары изображений: одно для отображения, другое для отрисовки
		imageScreen = Utils.createBufferedImage(width, height, transparent);
		imageDraw = Utils.createBufferedImage(width, height, transparent);
	}

	/**
	 * Блокировка изображения для отображения. Если запланировано переключение изображений,
	 * оно выполняется сразу.
	 */
	public void lockScreenImage() {
		// Locking is not re-entrant: a second lock without an unlock throws.
		if (imageScreenLocked) {
			throw new IllegalStateException(new ObfuscatedString(new long[] { 1519444719955811874L,
					654814603503554861L, -2711491813600091772L, -5891810890457836089L,
					-6993840485537956480L, -7730941757517856161L, 8424355688914506401L,
					-3008040404385618282L, -545706892318857045L, -4810900912855714763L }).toString());
		}
		// A swap deferred while the screen image was locked is done now, before the new lock.
		if (imageSwapScheduled) {
			swapImages();
		}
		imageScreenLocked = true;
	}

	/**
	 * Деблокировка изображения для отображения.
	 * 
	 * Запланированное переключение изображений будет выполнено при следующей блокировке.
	 */
	public void requestUnlockScreenImage() {
		// This only clears the flag. Any pending swap waits for the next lockScreenImage or
		// requestSwapImages.
		imageScreenLocked = false;
	}

	private void swapImages() {
		// The caller must hold mutexDraw but not mutexScreen. The blocks below then take
		// mutexScreen before mutexDraw.
		assert Thread.holdsLock(mutexDraw)
				&& !Thread.holdsLock(mutexScreen) : new ObfuscatedString(new long[] { 5183614003530102882L,
						6041770959053039507L, 8326020733755909001L, -1633103694506598517L,
						3100090262525069083L, -689715099995031646L, -1114479863944811998L,
						2361732000944895971L, 6208323846242903854L, 326636851595398596L,
						-3711291771317036673L, 8514124145837089712L }).toString();
		synchronized (mutexScreen) {
			synchronized (mutexDraw) {
				// выполняется при захваченных mutexScreen и mutexDraw
				imageSwapScheduled = false;

				// переключение изображений
				BufferedImage t;
				t = imageScreen;
				imageScreen = imageDraw;
				imageDraw = t;
			}
		}
	}

	/**
	 * Переключение изображений.
	 * 
	 * @param force при <code>true</code> переключение выполняется сразу, даже если изображение
	 *              для отображения заблокировано
	 */
	public void requestSwapImages(boolean force) {
		// A forced swap ignores the screen lock; otherwise the swap is postponed while the lock is
		// held.
		if (force || !imageScreenLocked) {
			swapImages();
		} else {
			imageSwapScheduled = true;
		}
	}

	/**
	 * True when the effective virtual area differs from the effective size in width or height.
	 */
	public boolean isScaled() {
		return effectiveVirtualArea.width != effectiveSize.width
				|| effectiveVirtualArea.height != effectiveSize.height;
	}

	/**
	 * Throws if the images were never created or were reset.
	 */
	public int getWidth() {
		return imageDraw.getWidth();
	}

	public int getHeight() {
		return imageDraw.getHeight();
	}

	public BufferedImage getImageScreen() {
		return imageScreen;
	}

	public BufferedImage getImageDraw() {
		return imageDraw;
	}

	public void resetImages() {
		imageScreen = null;
		imageDraw = null;
		effectiveVirtualArea.setBounds(0, 0, 0, 0);
	}
}
