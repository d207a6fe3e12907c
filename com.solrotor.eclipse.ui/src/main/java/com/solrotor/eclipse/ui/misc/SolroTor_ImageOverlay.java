package com.solrotor.eclipse.ui.misc;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Point;

/**
 * SolroTor_ImageOverlay, an image with a small image drawn over its bottom right corner
 */
public class SolroTor_ImageOverlay extends CompositeImageDescriptor
{
	private ImageDescriptor cBase = null;

	private ImageDescriptor cOverlay = null;

	/**
	 * SolroTor_ImageOverlay constructor
	 * @param base
	 * @param overlay
	 */
	public SolroTor_ImageOverlay(ImageDescriptor base, ImageDescriptor overlay)
	{
		cBase = base;
		cOverlay = overlay;
	}

	protected void drawCompositeImage(int width, int height)
	{
		drawImage(createCachedImageDataProvider(cBase), 0, 0);

		if (cOverlay == null)
			return;

		CachedImageDataProvider over = createCachedImageDataProvider(cOverlay);
		// The overlay's bottom right corner meets the base's. For example, a 16x16 base with a 7x8
		// overlay draws it at (9, 8).
		drawImage(over, width - over.getWidth(), height - over.getHeight());
	}

	protected Point getSize()
	{
		CachedImageDataProvider base = createCachedImageDataProvider(cBase);
		// The composite always takes the base image's size. An overlay larger than the base starts
		// at negative coordinates and is cut off.
		return new Point(base.getWidth(), base.getHeight());
	}

	/**
	 * Equal overlays share one image in the label providers' caches
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof SolroTor_ImageOverlay))
			return false;

		SolroTor_ImageOverlay sio = (SolroTor_ImageOverlay) obj;
		// cBase must be non-null. cOverlay may be null, and two null overlays count as equal.
		return cBase.equals(sio.cBase) && (cOverlay == null ? sio.cOverlay == null : cOverlay.equals(sio.cOverlay));
	}

	public int hashCode()
	{
		// This agrees with equals: a null overlay adds 0.
		return cBase.hashCode() + (cOverlay == null ? 0 : cOverlay.hashCode());
	}
}
