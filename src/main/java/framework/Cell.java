/*
 * Reads a composite picture from a stream as a list of tile ids with packed x and y positions, and
 * asks ResourceLoader to load each tile. Later it measures or paints the picture by drawing every
 * tile at its offset. Each position short packs a 13-bit offset, two transform bits and the sign
 * bit; decode strips the transform bits, and paint recombines them into a draw mode. read must run
 * before getExtent or paint, which otherwise see no tiles and return 0 or draw nothing.
 */
package framework;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 正方形的图形<br>
 * 图形由多个图合成, 因此, 不需要拼合成大图
 * 
 * @see Layer
 */
public final class Cell {

	/**
	 * 组成图片的 "Tiles" 的序号
	 * 
	 * @see Loadable#load(DataInputStream, int)
	 */
	public short[] tileIds;

	/**
	 * 用来配置tiles<br>
	 * tiles 在本图中相对于本图原点的偏移像素<br>
	 * 0 ~ 12 位: 偏移<br>
	 * 13 ~ 14 位: 绘制变换标志, x 的两位在高位, y 的两位在低位<br>
	 * 
	 * @see ImageResource#draw(Graphics, int, int, int)
	 */
	private short[] xPositions;
	private short[] yPositions;

	public Cell() {
	}


	public final void read(InputStream is) throws IOException {
		ResourceLoader sl = ResourceLoader.getInstance();

		// When the count is not positive, the arrays are not allocated and the loop below does not
		// run.
		int len = Util.readShort(is);
		if (len > 0) {
			tileIds = new short[len];
			xPositions = new short[len];
			yPositions = new short[len];
		}

		int j = 0;
		while (j < len) {
			tileIds[j] = Util.readShort(is);
			xPositions[j] = Util.readShort(is);
			yPositions[j] = Util.readShort(is);
			// Requesting each tile here lets getExtent and paint later fetch it as an
			// ImageResource.
			sl.request(tileIds[j]);
			j++;
		}
	}


	/**
	 * 最靠向边界的位置
	 * <p>
	 * 表示本图形的边界
	 * </p>
	 * "0,1" - 最小的x, y 偏移
	 * <p>
	 * "2,3" - 宽度, 高度
	 * </p>
	 * 
	 * @param edge
	 *            请求第i个边界
	 * @return value in pixel
	 * @see Layer#getValue(int, int)
	 */
	public final int getExtent(int edge) {
		if (tileIds == null || tileIds.length == 0) {
			return 0;
		}

		int i = -1;
		ResourceLoader system = ResourceLoader.getInstance();
		int cur;

		switch (edge) {
		case 0:
			i = decode(xPositions[0]);

			for (int j = 1; j < xPositions.length; j++) {
				if (decode(xPositions[j]) < i) {
					i = decode(xPositions[j]);
				}
			}
			break;
		case 1:
			i = decode(yPositions[0]);
			for (int j = 1; j < yPositions.length; j++) {
				if (decode(yPositions[j]) < i) {
					i = decode(yPositions[j]);
				}
			}
			break;
		// Width is the largest right edge minus the smallest x: tiles at x=-4 with width 10 and at
		// x=8 with width 6 give max(6, 14) - (-4) = 18. An edge outside 0 to 3 returns -1.
		case 2:
			i = 0;
			for (int j = 0; j < tileIds.length; j++) {
				cur = decode(xPositions[j]) + ((ImageResource) system.getResource(tileIds[j])).getWidth();
				if (j == 0 || cur > i) {
					i = cur;
				}
			}
			i -= getExtent(0);
			break;
		case 3:
			i = 0;
			for (int j = 0; j < tileIds.length; j++) {
				cur = decode(yPositions[j]) + ((ImageResource) system.getResource(tileIds[j])).getHeight();
				if (j == 0 || cur > i) {
					i = cur;
				}
			}
			i -= getExtent(1);
			break;
		}

		return i;
	}


	public final void paint(Graphics g, int tx, int ty) {
		if (tileIds == null || tileIds.length == 0) {
			return;
		}

		ResourceLoader system = ResourceLoader.getInstance();
		int i = 0;
		while (i < tileIds.length) {
			// The x flag bits land in bits 2-3 and the y flag bits in bits 0-1, so x flags 0x2000
			// and y flags 0x4000 give 4 | 2 = 6.
			int mode = (byte) (((xPositions[i] & 0x6000) >>> 11) | ((yPositions[i] & 0x6000) >>> 13));

			short ix = decode(xPositions[i]);
			short iy = decode(yPositions[i]);

			ImageResource ir = (ImageResource) system.getResource(tileIds[i]);
			ir.draw(g, (tx + ix), (ty + iy), mode);
			i++;
		}
	}


	/**
	 * 去掉变换标志位, 取出有符号偏移
	 * 
	 * @param num
	 *            编码后short
	 * @return 解码后short
	 */
	private static short decode(short num) {
		short i;
		if (num >= 0) {
			i = (short) (num & 0x1FFF);
		} else {
			// Setting bits 13-14 sign-extends a negative offset: -5 stored as 0x9FFB decodes back
			// to 0xFFFB, which is -5.
			i = (short) (num | 0x6000);
		}
		return i;
	}
}
