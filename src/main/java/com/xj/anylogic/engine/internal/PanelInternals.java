package com.xj.anylogic.engine.internal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Поля для хранения внутренней инфраструктуры поддержки отображения панелей.
 */
public final class PanelInternals implements Serializable {
	private static final long serialVersionUID = 1914434678193499827L;

	// регистрация изображений графиков через мягкие ссылки с блокировкой
	private transient SoftReferenceRegistry<ScaleableImagePair> chartImages = new SoftReferenceRegistry<ScaleableImagePair>();

	/**
	 * The registry is transient, so it is null after default deserialization and must be
	 * recreated.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// It starts empty; registrations made before serialization are not carried over.
		chartImages = new SoftReferenceRegistry<ScaleableImagePair>();
	}

	public final SoftReferenceRegistry<ScaleableImagePair> getChartImages() {
		return chartImages;
	}
}
