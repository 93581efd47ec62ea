/*
 * Reads a two-dimensional short table: two unsigned bytes give the row and column counts, then the
 * shorts follow row by row, so counts of 2 and 3 read six values.
 */
package framework;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 2 维short 表
 * 
 * @see ResourceLoader#decodeResource
 */
public final class ShortTable implements Loadable {

	public short[][] table;

	public ShortTable() {
	}


	public final Loadable load(DataInputStream stream, int size) {
		ShortTable t = null;
		try {
			t = new ShortTable();
			t.readTable(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return t;
	}


	private void readTable(InputStream is) throws IOException {
		int len1 = is.read();
		int len2 = is.read();
		table = new short[len1][len2];
		for (int i = 0; i < len1; i++) {
			for (int j = 0; j < len2; j++) {
				table[i][j] = Util.readShort(is);
			}
		}
	}
}
