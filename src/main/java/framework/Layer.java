package framework;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 图层(部件层)
 * <p>
 * 也是一个部件组
 * </p>
 * 
 * @see PartGroup
 * @see Cell
 */
public final class Layer {

	/**
	 * 部件列表
	 */
	public Cell[] parts;

	public Layer() {
	}


	public final void readParts(InputStream is) throws IOException {
		// Zero parts leaves parts null, reported as count 0.
		int len = is.read();
		if (len > 0) {
			parts = new Cell[len];
			for (int i = 0; i < len; i++) {
				Cell part = new Cell();
				part.read(is);
				parts[i] = part;
			}
		}
	}


	/**
	 * 部件数目
	 * 
	 * @return 部件数
	 */
	public final int getCount() {
		return parts == null ? 0 : parts.length;
	}


	/**
	 * 部件图片的边界像素距离
	 * 
	 * @param i
	 *            当前部件索引
	 * @param b
	 *            边界
	 * @return 坐标(像素)
	 * @see #paint(Graphics, int, int, int)
	 * @see PartGroup#getValue(int, int, int)
	 */
	public final int getValue(int i, int b) {
		if (parts == null || parts.length == 0) {
			return 0;
		}
		// Unlike paint, the part index is not wrapped here.
		return parts[i].getExtent(b);
	}


	public final void paint(Graphics g, int i, int tx, int ty) {
		if (parts == null || parts.length == 0) {
			return;
		}

		// The part index wraps modulo the part count.
		i %= parts.length;
		parts[i].paint(g, tx, ty);
	}
}
