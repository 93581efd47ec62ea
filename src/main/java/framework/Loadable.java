package framework;

import java.io.DataInputStream;

/**
 * 数据载入接口
 * <p>
 * 如IO 操作等
 * </p>
 * 
 * @see ResourceLoader#decodeResource
 */
public interface Loadable {

	/**
	 * Returns a new loaded object, or null on failure in most implementations.
	 */
	Loadable load(DataInputStream stream, int length);

}
