/*
 * Loads images by ResourcePaths index on first request and caches them until unloadImage drops
 * them. A failed load leaves the slot null, so getImage returns null and retries on the next call.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageCache extends SpriteHelper {

	public static int tickTotal = 0;
	private static Image[] images = new Image[ResourcePaths.resourcePaths.length];

	public static void addTicks(final int ticks) {
		tickTotal += ticks;
	}

	public static Image getImage(final int index) {

		if (images[index] == null) {
			try {
				images[index] = Image.createImage(ResourcePaths.resourcePaths[index]);
			} catch (Exception e) {
			}
		}

		return images[index];
	}

	public static void unloadImage(final int index) {

		if (images[index] != null) {
			images[index] = null;
			System.gc();
		}
	}
}
