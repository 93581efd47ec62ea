/*
 * An ImageResource that, when loaded from stream bytes, keeps the original PNG bytes so that
 * recolor can rebuild the image with palette entries swapped. applyPalette finds the PLTE chunk,
 * replaces each RGB entry matching the origin palette with the target entry at the same index, and
 * recomputes the chunk CRC with a table shared through ResourceLoader.
 */
package framework;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 可换色的图片
 * 
 * @see RecolorGroup
 * @see ImageResource
 */
public final class RecolorableImage extends ImageResource {

	private byte[/* size */] rawData;

	public final Loadable load(DataInputStream stream, int size) {
		ResourceLoader system = ResourceLoader.getInstance();

		RecolorableImage m = new RecolorableImage();

		// The CRC table is built once, on the first load, and is kept in ResourceLoader for crc32.
		if (system.crcTable == null) {
			initCrcTable();
		}

		try {
			if (loadByName) {
				short num = stream.readShort();
				m.image = Image.createImage("/" + num + ".png");
				// An image loaded by name keeps no raw bytes, so kind 0 makes RecolorGroup skip
				// it.
				m.kind = 0;
			} else {
				m.rawData = new byte[size];
				stream.readFully(m.rawData);
				m.image = Image.createImage(m.rawData, 0, size);
				m.kind = 1;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return m;
	}


	/**
	 * 进行图片色板替换
	 * <p>
	 * 如果 i = 0，恢复成原始图片，否则，当前图片为，原始图片经过第i 号色板替换的图片。
	 * </p>
	 * 
	 * @param i
	 *            请求替换第i号色板
	 * @param originColor
	 *            原始色板
	 * @param targetColor
	 *            要替换到的色板图
	 */
	public final void recolor(int i, int[] originColor, int[] targetColor) {
		if (i == 0) {
			image = Image.createImage(rawData, 0, rawData.length);
		} else {
			// Recoloring a copy leaves rawData untouched, so every palette is applied to the
			// original colors rather than to an earlier result.
			byte[] byteArray = new byte[rawData.length];
			System.arraycopy(rawData, 0, byteArray, 0, rawData.length);
			applyPalette(byteArray, originColor, targetColor, 0);
			image = Image.createImage(byteArray, 0, byteArray.length);
		}
	}


	/**
	 * PNG 图片调色板变换
	 * 
	 * @param startPos
	 *            为0 时按PNG 数据块查找PLTE 并重算CRC, 否则开头2 字节为颜色数
	 */
	private static void applyPalette(byte[] rawdata, int[] originColor, int[] targetColor, int startPos) {
		int len = 0;
		int i;
		if (startPos == 0) {
			// Skips the 8-byte PNG signature, then moves chunk by chunk: each chunk is 4 length
			// bytes, 4 type bytes, the data and a 4-byte CRC, hence the step of len + 12.
			int remain = 8;
			i = remain;
			while (true) {
				if (i < rawdata.length) {
					len = Util.readInt(rawdata, i);
					int t = Util.readInt(rawdata, i + 4);
					if (t != 0x504c5445/* "PLTE" */) {
						i += len + 12;
						continue;
					}

					i = 8 + i;
				} else {
					i += 8;
				}

				break;
			}
		} else {
			len = (short) (Util.readShortAt(rawdata, 0) * 3);
			i = 2;
		}

		byte[] tempColor = new byte[4];

		for (int k = 0; k < len / 3; k++) {
			tempColor[0] = 0;
			tempColor[1] = rawdata[i];
			tempColor[2] = rawdata[i + 1];
			tempColor[3] = rawdata[i + 2];
			// The three bytes form 0x00RRGGBB, so an entry FF 00 00 becomes 0xFF0000 and, if that
			// equals originColor[2], is overwritten with targetColor[2].
			int color = Util.readInt(tempColor, 0);
			for (int j = 0; j < originColor.length; j++) {
				if (originColor[j] == color) {
					Util.writeInt(targetColor[j], tempColor, 0);
					rawdata[i] = tempColor[1];
					rawdata[i + 1] = tempColor[2];
					rawdata[i + 2] = tempColor[3];
					tempColor[0] = 0;
					tempColor[1] = rawdata[i];
					tempColor[2] = rawdata[i + 1];
					tempColor[3] = rawdata[i + 2];
					break;
				}
			}
			i += 3;
		}

		if (startPos == 0) {
			// After the loop, i points at the CRC field, and the CRC covers the type and data that
			// start len + 4 bytes earlier. A PNG decoder may reject a chunk whose CRC no longer
			// matches.
			int crc = crc32(rawdata, i - len - 4, len + 4);
			Util.writeInt(crc, rawdata, i);
		}
	}


	private static int crc32(byte[] data, int off, int len) {
		long u32CRC = 0xFFffFFffL;
		ResourceLoader system = ResourceLoader.getInstance();

		for (int i = 0; i < len; i++) {
			int index = (int) ((u32CRC ^ data[off + i]) & 0xFF);
			long value = system.crcTable[index];
			u32CRC = value ^ (u32CRC >> 8);
		}

		return (int) (u32CRC ^ 0xFFffFFffL);
	}


	private static void initCrcTable() {
		long c;
		ResourceLoader system = ResourceLoader.getInstance();
		system.crcTable = new long[256];

		for (int i = 0; i < 256; i++) {
			c = i;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) == 1) {
					// 0xEDB88320 is the reflected CRC-32 polynomial that PNG uses.
					c = 0xedb88320L ^ (c >> 1);
				} else {
					c = c >> 1;
				}
			}
			system.crcTable[i] = c;
		}
	}
}
