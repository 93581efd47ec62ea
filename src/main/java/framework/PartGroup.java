/*
 * Loads a group of layers, each a list of Cells, and answers part counts, extents and painting for
 * one chosen layer at a time. load returns a new group filled by readLayers, or null on a read
 * error. Every query takes the layer index modulo the layer count, so with 3 layers index 5
 * selects layer 2. A negative index or an empty group yields 0 or paints nothing.
 */
package framework;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 部件包<br>
 * 多层次显示, 且同一次渲染只显示其中一层
 * 
 * @see ResourceLoader
 */
public class PartGroup implements Loadable {

	protected Layer[] layers;

	public PartGroup() {
	}


	public Loadable load(DataInputStream stream, int size) {
		try {
			PartGroup g = new PartGroup();
			g.readLayers(stream);
			return g;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}


	protected final void readLayers(InputStream is) throws IOException {
		// One unsigned byte gives the layer count, and each layer then reads its own parts from
		// the same stream in order.
		int len = is.read();
		if (len > 0) {
			layers = new Layer[len];
			for (int i = 0; i < len; i++) {
				Layer layer = new Layer();
				layer.readParts(is);
				layers[i] = layer;
			}
		}
	}


	/**
	 * 当前层部件数目
	 * 
	 * @param partId
	 *            当前层序号
	 */
	public final int getPartCount(int partId) {
		if (layers == null || partId < 0 || layers.length == 0) {
			return 0;
		}

		partId %= layers.length;
		return layers[partId].getCount();
	}


	/**
	 * 获取分层后对应索引部分的分界边界<br>
	 * 
	 * @param partId
	 *            当前层号
	 * @param subIndex
	 *            当前层的索引号
	 * @param side
	 *            请求的边界
	 * @return 边界像素
	 */
	public final int getValue(int partId, int subIndex, int side) {
		if (layers == null || partId < 0 || layers.length == 0) {
			return 0;
		}

		partId %= layers.length;
		return layers[partId].getValue(subIndex, side);
	}


	public final void paint(Graphics g, int partId, int subIndex, int tx, int ty) {
		if (layers == null || partId < 0 || layers.length == 0) {
			return;
		}

		partId %= layers.length;
		layers[partId].paint(g, subIndex, tx, ty);
	}

}
