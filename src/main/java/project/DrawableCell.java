/*
 * A Cell with seven indexed fields in its own order: 0 x, 1 corner, 2 y, then facing, phase, pose
 * and duration. It saves two bytes, type then tag, regardless of y, and draws only when type is 0.
 */
package project;

import framework.ResourceLoader;
import framework.Tile;

import javax.microedition.lcdui.Graphics;

public final class DrawableCell extends Cell
{
	public int facing, phase, pose, duration;

	/**
	 * tag is not reachable through getValue or setValue; it only passes through save and load.
	 */
	public int tag;

	public final Tile copy()
	{
		return new DrawableCell();
	}

	/**
	 * Reports 3 where Cell reports 1.
	 */
	public final int getIndex()
	{
		return 3;
	}

	public final int getLength()
	{
		return 7;
	}

	public final int getValue(int fieldIdx)
	{
		int ret = 0;
		switch (fieldIdx)
		{
			case 0:
				ret = x;
				break;
			case 1:
				ret = corner;
				break;
			case 2:
				ret = y;
				break;
			case 3:
				ret = facing;
				break;
			case 4:
				ret = phase;
				break;
			case 5:
				ret = pose;
				break;
			case 6:
				ret = duration;
				break;
		}
		return ret;
	}

	public final void setValue(int fieldIdx, int val)
	{
		switch (fieldIdx)
		{
			case 0:
				x = val;
				break;
			case 1:
				corner = val;
				break;
			case 2:
				y = val;
				break;
			case 3:
				facing = val;
				break;
			case 4:
				phase = val;
				break;
			case 5:
				pose = val;
				break;
			case 6:
				duration = val;
				break;
		}
	}

	public final int save(GameScreen2 game, byte[] buf, int curIdx)
	{
		buf[curIdx] = (byte) type;
		curIdx++;
		buf[curIdx] = (byte) tag;
		curIdx++;
		return curIdx;
	}

	/**
	 * Bytes are signed, so a tag of 200 is saved as -56 and loads back as -56.
	 */
	public final int load(GameScreen2 game, byte[] buf, int curIdx)
	{
		type = buf[curIdx];
		curIdx++;
		tag = buf[curIdx];
		curIdx++;
		return curIdx;
	}

	public final void draw(Graphics g, int screenX, int screenY, int sheetIdx,
			int setIdx, int frameIdx)
	{
		ResourceLoader loader = ResourceLoader.getInstance();
		if (type == 0)
		{
			// A zero corner draws the frame passed in, and a nonzero corner draws the frame stored
			// in frame instead.
			if (corner == 0)
				loader.drawSprite(g, sheetIdx, setIdx, frameIdx, screenX, screenY);
			else
				loader.drawSprite(g, sheetIdx, setIdx, frame, screenX, screenY);
		}
	}
}
