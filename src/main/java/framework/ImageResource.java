/*
 * Wraps one tile image that is drawn at a top-left anchor, optionally through a transform, and
 * built by load from either a bundled PNG or the stream bytes. load works as a factory: it fills
 * and returns a new instance, or returns null when reading fails.
 */
package framework;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 基础图片
 * <p>
 * 存放为图片拼接需要的"Tiles 图片" ，相当于小拼图
 * </p>
 * 
 * @see ResourceLoader
 * @see RecolorableImage
 */
public class ImageResource implements Resource {

	/**
	 * 图片
	 * 
	 * @see #getHeight()
	 * @see #getWidth()
	 */
	protected Image image;

	/**
	 * RecolorableImage - 1 ImageResource - 0
	 * 
	 * @see RecolorableImage
	 */
	public byte kind;

	public static boolean loadByName = false;


	public ImageResource() {
	}

	public final void draw(Graphics g, int x, int y, int mode) {
		if (mode > 0) {
			// Anchor 20 is TOP | LEFT, and a non-zero mode is passed to drawRegion as the
			// transform over the whole image.
			g.drawRegion(image, 0, 0, getWidth(), getHeight(), mode, x, y, 20);
		} else {
			g.drawImage(image, x, y, 20);
		}
	}


	public final int getHeight() {
		return image.getHeight();
	}


	public final int getWidth() {
		return image.getWidth();
	}


	/**
	 * @see #kind
	 */
	public Loadable load(DataInputStream stream, int size) {
		ImageResource resource = new ImageResource();
		try {
			if (loadByName) {
				// In this mode the stream supplies only a short id, so id 12 loads /12.png and
				// size is not used.
				short num = stream.readShort();
				resource.image = Image.createImage("/" + num + ".png");
			} else {
				byte[] byteArray = new byte[size];
				stream.readFully(byteArray);
				resource.image = Image.createImage(byteArray, 0, size);
			}
			resource.kind = 0;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return resource;
	}

}
