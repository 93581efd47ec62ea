/*
 * Reads a frame record as an enabled flag followed by two tables. Each table row starts with a
 * type byte, and the number of shorts after it comes from the width array given for that table.
 */
package framework;

import java.io.IOException;
import java.io.InputStream;

/**
 * 逐帧动画帧数据
 * 
 * @see Village
 * @see AnimatedSprites
 */
public final class FrameData {

	public boolean enabled;

	/**
	 * 每行第一个值为类型, 其后的值个数由类型对应的宽度决定
	 */
	public short[][] indexTable;

	/**
	 * 每行第一个值为类型, 其后的值个数由类型对应的宽度决定
	 */
	public short[][] dataTable;

	public FrameData() {
	}


	public final void read(InputStream is, byte[] indexWidths, byte[] dataWidths) throws IOException {
		enabled = is.read() > 0;
		indexTable = readTable(is, indexWidths);
		dataTable = readTable(is, dataWidths);
	}


	private static short[][] readTable(InputStream is, byte[] indexWidths) throws IOException {
		short[][] shorts = new short[is.read()][];
		for (int i = 0; i < shorts.length; i++) {
			int a = is.read();
			// The row holds the type plus its values, so with indexWidths[2] = 3, type 2 yields
			// {2, v1, v2, v3}.
			int w = indexWidths[a] + 1;
			shorts[i] = new short[w];
			shorts[i][0] = (short) a;
			for (int j = 1; j < w; j++) {
				shorts[i][j] = Util.readShort(is);
			}
		}
		return shorts;
	}
}
