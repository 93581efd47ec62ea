/*
 * A Tile whose indexed fields are 0 x, 1 y and 2 type; it draws the given frame only when type is
 * 0, and saves or loads the type byte only when y is nonzero.
 */
package project;

import framework.ResourceLoader;
import framework.Tile;

import javax.microedition.lcdui.Graphics;

public class Cell implements Tile
{
	public int x, y, type, corner;

	public int frame = 0;

	public Cell()
	{
		x = 0;
		y = 0;
		type = 0;
		corner = 0;
	}

	/**
	 * Returns a new default cell; field values are not carried over.
	 */
	public Tile copy()
	{
		return new Cell();
	}

	public int getIndex()
	{
		return 1;
	}

	public int getValue(int fieldIdx)
	{
		int ret = 0;
		switch (fieldIdx)
		{
			case 0:
				ret = x;
				break;
			case 1:
				ret = y;
				break;
			case 2:
				ret = type;
				break;
		}
		return ret;
	}

	public void setValue(int fieldIdx, int val)
	{
		switch (fieldIdx)
		{
			case 0:
				x = val;
				break;
			case 1:
				y = val;
				break;
			case 2:
				type = val;
				break;
		}
	}

	public int getLength()
	{
		return 3;
	}

	public void draw(Graphics g, int screenX, int screenY, int sheetIdx, int setIdx, int frameIdx)
	{
		ResourceLoader loader = ResourceLoader.getInstance();
		if (type == 0)
			loader.drawSprite(g, sheetIdx, setIdx, frameIdx, screenX, screenY);
	}

	/**
	 * save and load both depend on y, so y must match at both times or every later offset in buf
	 * shifts.
	 */
	public int save(GameScreen2 game, byte[] buf, int curIdx)
	{
		if (y != 0)
		{
			buf[curIdx] = (byte) type;
			curIdx++;
		}
		return curIdx;
	}

	public int load(GameScreen2 game, byte[] buf, int curIdx)
	{
		if (y != 0)
		{
			type = buf[curIdx];
			curIdx++;
		}
		return curIdx;
	}
}
