package framework;

/**
 * 地图组的每个格子
 * 
 * @see Stage
 * @see Village
 */
public interface Tile {

	/**
	 * 获取第i个索引的数据
	 * 
	 * @param i
	 *            请求第i个值
	 * @return 当前值
	 */
	int getValue(int i);


	/**
	 * Sets the i-th value read at load time.
	 */
	void setValue(int i, int value);


	/**
	 * 格子在SpriteSet 中使用的查找表索引
	 * 
	 * @return 格子索引
	 */
	int getIndex();


	/**
	 * Stage fills copies of the prototypes, so each cell owns its values.
	 */
	Tile copy();


	/**
	 * 数据长度
	 * <p>
	 * 载入时要读取的值的个数
	 * </p>
	 * 
	 * @return 长度
	 */
	int getLength();
}
