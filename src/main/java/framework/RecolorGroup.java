package framework;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 可换色的部件组
 * <p>
 * 带有一个外部色板列表(第一个为原始色板)
 * </p>
 * 是一个分层显示的部件组
 * 
 * @see AnimatedSprites
 * @see AwardGroup
 * @see PartGroup
 */
public final class RecolorGroup extends PartGroup {

	/**
	 * 外部色板<br>
	 * 第一个是默认色板
	 */
	private int[][] values;

	public RecolorGroup() {
	}


	public final Loadable load(DataInputStream stream, int size) {
		try {
			RecolorGroup g = new RecolorGroup();
			g.readValues(stream);
			return g;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}


	private void readValues(DataInputStream stream) throws IOException {
		// Both counts are unsigned bytes; the palette table comes before the layers.
		int len1 = stream.readUnsignedByte();
		int len2 = stream.readUnsignedByte();
		values = new int[len1][len2];
		for (int i = 0; i < len1; i++) {
			for (int j = 0; j < len2; j++) {
				values[i][j] = stream.readInt();
			}
		}
		super.readLayers(stream);
	}


	/**
	 * 换指定层的指定部件色板
	 * 
	 * @param layerId
	 *            层号
	 * @param partId
	 *            部件图号
	 * @param paletteId
	 *            外部色板号
	 * @see RecolorableImage#recolor(int, int[], int[])
	 * @see ResourceLoader#recolorPart(PartGroup, int, int, int)
	 */
	public final void recolorPart(int layerId, int partId, int paletteId) {
		ResourceLoader system = ResourceLoader.getInstance();
		// Only upper bounds are checked; negative indexes throw.
		if (layers != null && layerId < layers.length) {
			Cell[] parts = layers[layerId].parts;
			if (parts != null && partId < parts.length) {
				short[] shorts = parts[partId].tileIds;
				if (shorts != null) {
					for (int i3 = 0; i3 < shorts.length; i3++) {
						ImageResource ir = (ImageResource) system.getResource(shorts[i3]);
						// Only images loaded from bytes can be recolored.
						if (ir.kind == 1) {
							RecolorableImage ri = (RecolorableImage) ir;
							// Palette 0 restores the original; other ids map values[0] entries to
							// values[paletteId].
							ri.recolor(paletteId, values[0], values[paletteId]);
						}
					}
				}
			}
		}
	}


	/**
	 * 换图片上所有部件的指定色板
	 * 
	 * @param paletteId
	 *            外部色板号
	 * @see RecolorableImage#recolor(int, int[], int[])
	 * @see ResourceLoader#recolorAll(PartGroup, int)
	 */
	public final void recolorAll(int paletteId) {
		ResourceLoader system = ResourceLoader.getInstance();

		if (layers == null) {
			return;
		}

		for (int i1 = 0; i1 < layers.length; i1++) {
			Cell[] parts = layers[i1].parts;
			// A layer with no parts is skipped; the later layers are still recolored.
			if (parts == null) {
				continue;
			}

			for (int i2 = 0; i2 < parts.length; i2++) {
				short[] shorts = parts[i2].tileIds;
				if (shorts != null) {
					for (int i3 = 0; i3 < shorts.length; i3++) {
						ImageResource ir = (ImageResource) system.getResource(shorts[i3]);
						if (ir.kind == 1) {
							RecolorableImage ri = (RecolorableImage) ir;
							ri.recolor(paletteId, values[0], values[paletteId]);
						}
					}
				}
			}
		}
	}
}
