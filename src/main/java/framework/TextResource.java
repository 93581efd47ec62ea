/*
 * Loads a pool of strings: a count byte followed by that many strings in DataInput's modified
 * UTF-8 format, each with a two-byte length.
 */
package framework;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 文本池
 * 
 * @see MainManager
 * @see ResourceLoader
 * @see Fighting
 */
public final class TextResource implements Loadable {

	public String[] texts;

	public TextResource() {
	}


	public final Loadable load(DataInputStream stream, int size) {
		TextResource res = null;
		try {
			res = new TextResource();
			res.readTexts(stream);
		} catch (IOException e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}


	/**
	 * "Text" definition
	 * 
	 * @see #texts
	 */
	private void readTexts(DataInput din) throws IOException {
		int head = 0;
		// The count is a signed byte, so at most 127 strings are read; zero or less leaves texts
		// null and only logs.
		head = din.readByte();
		if (head > 0) {
			try {
				texts = new String[head];
				for (int i = 0; i < head; i++) {
					texts[i] = din.readUTF();
				}
			} catch (Exception e) {
				System.out.println("TextResource loadFromStream exception:");
				e.printStackTrace();
				// Any failure while reading the strings becomes an IOException, so load returns
				// null.
				throw new IOException(e.toString());
			}
		} else {
			System.out.println("TextResource loadFromStream error: text num is zero.");
		}
	}
}
