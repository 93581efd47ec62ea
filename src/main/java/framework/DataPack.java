/*
 * Reads a packed record from a stream: two byte keys, each prefixed by a one-byte length, then
 * frames decoded with those keys, then a one-byte count of two-byte ids queued on the shared
 * ResourceLoader. Any IOException prints its trace and yields null.
 */
package framework;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataPack implements Loadable {

  public FrameData[]      frames;


	public final Loadable load(DataInputStream dataInputStream, int i)
	{
    int c;
    DataPack dp = null;

    try {
			// Read packed data information
			byte[] keyA = new byte[dataInputStream.read()];
			dataInputStream.readFully(keyA);

			byte[] keyB = new byte[dataInputStream.read()];
			dataInputStream.readFully(keyB);

			dp = new DataPack();
			dp.readEntries(dataInputStream, keyA, keyB);

			final ResourceLoader rl = ResourceLoader.getInstance();
			// The parameter i is reused as the id count, so its passed value is never used.
			for (c = 0, i = dataInputStream.read(); c < i; c++)
			{
				rl.request(Util.readShort((InputStream)dataInputStream));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			dp = null;
		}

		return dp;
	}


	private void readEntries(InputStream is, byte[] keyA, byte[] keyB) throws IOException {
		frames = new FrameData[is.read()];
		for (int i = 0; i < frames.length; ++i) {
			frames[i] = new FrameData();
			frames[i].read(is, keyA, keyB);
		}
	}

}
