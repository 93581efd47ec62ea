package framework;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 多层次图片(Cell 图)组
 * <p>
 * 用来显示场景中可摆放对象、动画、NPC
 * </p>
 * 
 * @see AnimatedSprites#makeSpriteSet(boolean)
 * @see PartGroup
 * @see ResourceLoader
 */
public final class SpriteSet implements Loadable {

	private LookupTable[] sprites;  // sprites[i].lookup(index); -- sprite index

	public SpriteSet() {
	}


	/**
	 * Loads into this instance instead of a new one, and returns it even after an IO error.
	 */
	public final Loadable load(DataInputStream stream, int size) {
		try {
			sprites = new LookupTable[Util.readShort(stream)];

			for (int i = 0; i < sprites.length; i++) {
				LookupTable lkTb = new LookupTable();
				lkTb.read(stream);
				sprites[i] = lkTb;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * The looked-up cell picks the layer of the part group, and partIndex the part in it.
	 */
	public final void paint(Graphics g, int partIndex, int tx, int ty, int spriteSetIndex, Tile desc) {
		int ans = sprites[spriteSetIndex].lookup(desc);// 查看当前Tile 属性与 spriteSetIndex 对应的 lookup 表
		// 得到对应 SpriteIndex 和 CellIndex 
		short spriteId = (short) (ans >>> 0x10);
		short cellId = (short) (ans & 0xFFFF);

		ResourceLoader system = ResourceLoader.getInstance();
		PartGroup part = (PartGroup) system.getResource(spriteId);
		part.paint(g, cellId, partIndex, tx, ty);
	}


	/**
	 * @param desc
	 *            Tile
	 * @return Variety of Pair<Sprite, Cell>
	 */
	public final int lookupCell(Tile desc) {
		int index = desc.getIndex();
		int ans = sprites[index].lookup(desc);

		// Each half is narrowed to short, so a negative cell id overwrites the sprite bits.
		return ((short) (ans >>> 0x10) << 0x10) | (short) (ans & 0xFFFF);// 把拆分的 Sprite 和 Cell 重新合并
	}
}
