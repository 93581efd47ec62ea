/*
 * Tracks a fixed number of slots as bytes, 0 for free and 1 for disabled, with a cursor that moves
 * circularly between free slots; origin is only stored. next and previous step at most size times,
 * so with no free slot the cursor ends where it began.
 */
package project;

public final class BitRing
{
	private byte[] buf;

	public int cursor;

	public int origin;

	public BitRing(int size, int ofs)
	{
		init(size, ofs, 0);
	}

	/**
	 * The ofs argument seeds the cursor idx, and w goes into the field named origin.
	 */
	private void init(int size, int ofs, int w)
	{
		this.cursor = ofs;
		buf = new byte[size];
		for (int i = 0; i < size; i++)
			buf[i] = (byte) 0;
		this.origin = w;
	}

	public BitRing(int size, int ofs, int w)
	{
		init(size, ofs, w);
	}

	public final void clearAt(int idx)
	{
		buf[idx] = (byte) 0;
	}

	public final void disable(int idx)
	{
		buf[idx] = (byte) 1;
	}

	public final void jumpToClearAdvance()
	{
		for (int i = 0; i < buf.length; i++)
		{
			if (buf[i] == 0)
			{
				cursor = i;
				break;
			}
		}
	}

	public final void next()
	{
		for (int i = 0; i < buf.length; i++)
		{
			cursor++;
			if (cursor >= buf.length)
				cursor -= buf.length;
			if (buf[cursor] == 0)
				break;
		}
	}

	public final void previous()
	{
		for (int i = 0; i < buf.length; i++)
		{
			cursor--;
			if (cursor < 0)
				cursor += buf.length;
			if (buf[cursor] == 0)
				break;
		}
	}

	public final int size()
	{
		return buf.length;
	}

	public final int countFree()
	{
		int cnt = 0;
		for (int i = 0; i < buf.length; i++)
		{
			if (buf[i] == 0)
				cnt++;
		}
		return cnt;
	}

	/**
	 * Returns the zero-based nth free slot or -1: for buf {1,0,1,0} and n 1, cnt reaches 0 at
	 * index 1 and 1 at index 3, which is returned.
	 */
	public final int indexOfFree(int n)
	{
		int cnt = -1;
		for (int i = 0; i < buf.length; i++)
		{
			if (buf[i] == 0)
				cnt++;
			if (cnt >= n)
				return i;
		}
		return -1;
	}

	public final int countFreeBeforeCursor()
	{
		int cnt = 0;
		for (int i = 0; i < cursor; i++)
		{
			if (buf[i] == 0)
				cnt++;
		}
		return cnt;
	}
}
