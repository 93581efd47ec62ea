/*
 * Loads a stage: an optional resource id, a raw data block and a grid of Tiles for each layer,
 * then a list of extra resource ids to request from ResourceLoader. Each non-empty cell is a copy
 * of a prototype Tile, so setPrototypes must be called before any stage is loaded. getFrames reads
 * the frame list from the resource loaded under the stage id.
 */
package framework;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图编辑器的要素<br>
 * 拼图使用的Tile 描述和Tiles 在图形集定义中的序号，与图形集编号
 * <p>
 * 根据Tiles 的描述信息和图形集编号可以在场景中配置地图格子
 * </p>
 * 
 * @see Village
 * @see ResourceLoader#getStage(int)
 */
public final class Stage implements Loadable {

	private short stageId;
	private byte[] data;
	public Tile[/* layer */][/* y */][/* x */] cells;


	public Stage() {
	}


	public final Loadable load(DataInputStream stream, int size) {
		Stage s = null;
		try {
			s = new Stage();
			s.readStage(stream);
			short num = (short) stream.read();
			int n = num;
			int temp = 0;
			while (temp < n) {
				short m = Util.readShort(stream);
				ResourceLoader.getInstance().request(m);
				temp++;
			}
		} catch (IOException e) {
			System.out.println("Stage create exception:");
			e.printStackTrace();
			s = null;
		}
		return s;
	}


	private void readStage(InputStream stream) throws IOException {
        ResourceLoader system = ResourceLoader.getInstance();

		stageId = Util.readShort(stream);
		// A negative id means the stage has no such resource, so nothing is requested.
		if (stageId >= 0) {
			system.request(stageId);
		}

		int height = stream.read();
		int width = stream.read();
		int dataLength = stream.read();
		data = new byte[dataLength];
		// DataInputStream is used only for readFully and reads from the same stream, so the next
		// read continues after the data block.
		new DataInputStream(stream).readFully(data);
		int layer = stream.read();
		cells = new Tile[layer][height][width];
		int k = 0;
		int h = 0;
		int w = 0;
		while (k < layer) {// layer
			h = 0;

			while (h < height) {// 纵向
				w = 0;

				while (w < width) {// 横向
					int temp;
					// A byte of 127 leaves the cell null. Any other byte picks a prototype, and
					// that prototype's getLength() values follow as shorts.
					if ((temp = stream.read()) != 127) {
						Tile tile = system.descriptors[temp].copy();
						cells[k][h][w] = tile;
						temp = 0;
						int n = tile.getLength();

						while (temp < n) {
							int value = Util.readShort(stream);
							tile.setValue(temp, value);
							temp++;
						}
					}
					w++;
				}
				h++;
			}
			k++;
		}
	}


	public final FrameData[] getFrames() {
		return ((DataPack) ResourceLoader.getInstance().getResource(stageId)).frames;
	}


	public static void setPrototypes(Tile[] drafts) {
		ResourceLoader sl = ResourceLoader.getInstance();
		sl.descriptors = drafts;
	}

}
