package framework;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 输入Tile的属性值查找Sprite
 * <p>
 * 使用键列表计算对应的Sprite 表以及Cell 表
 * </p>
 * 
 * @see ResourceLoader#request(int)
 */
public final class LookupTable {

	/**
	 * 配置Tile 中的属性序号<br>
	 * 表示第i个属性可以有num 个值<br>
	 * 
	 * @see #read(DataInputStream)
	 */
	private short[] keys;

	/**
	 * 储存的Sprite 序号和利用键列表计算得出的Cell 序号<br>
	 * 第一个值为Sprite，第二个值表示Cell<br>
	 * 
	 * @see #read(DataInputStream)
	 */
	private int[] results;

	public LookupTable() {
	}

	
	public final void read(DataInputStream dis) throws IOException {
		keys = new short[dis.read()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = Util.readShort(dis);
		}

		results = new int[Util.readShort(dis)];
		for (int i = 0; i < results.length; i++) {
			short v1 = Util.readShort(dis);
			short v2 = Util.readShort(dis);
			// Sprite id goes in the high 16 bits, cell id in the low; a negative v2 would
			// sign-extend over the high half.
			results[i] = (v1 << 0x10) | (v2);// 把v1 左移16 位，然后和v2 拼接
		}
	}


	/**
	 * 从Tile 属性生成查表用的索引
	 * 
	 * @param index
	 *            Tile 属性
	 * @return 索引
	 */
	public final int lookup(Tile index) {
		int hash = 0;
		for (int i = 0; i < keys.length; i++) {
			// Mixed-radix index: each tile value is a digit with keys[i] possible values, e.g.
			// keys 3 and 4 with values 2 and 1 give 2*4+1 = 9.
			hash = hash * keys[i] + index.getValue(i);
		}

		return results[hash];
	}
}
