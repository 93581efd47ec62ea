package project;

import framework.ResourceLoader;
import framework.Tile;

import javax.microedition.lcdui.Graphics;

/**
 * A character on layer 1 of a stage. Field order is value (character id), extra (facing 0 or 1)
 * and state (0 idle, 1 speaking or selected), which are also its sprite lookup keys. timer counts
 * the frames of its animation while state is 1. y stays 0, so Cell.save and load skip it.
 */
public final class Marker extends Cell
{
	/**
	 * Only value, extra and state are fields by index; timer is not.
	 */
	public int value, extra, state, timer;

	public final Tile copy()
	{
		// Gives a fresh Marker with every field 0, not one with this marker's values.
		return new Marker();
	}

	public final int getIndex()
	{
		return 2;
	}

	public final int getLength()
	{
		// The three fields by index are value, extra and state.
		return 3;
	}

	public final int getValue(int fieldIdx)
	{
		int ret = 0;
		switch (fieldIdx)
		{
			case 0:
				ret = value;
				break;
			case 1:
				ret = extra;
				break;
			case 2:
				ret = state;
				break;
		}
		return ret;
	}

	public final void setValue(int fieldIdx, int val)
	{
		switch (fieldIdx)
		{
			case 0:
				value = val;
				break;
			case 1:
				extra = val;
				break;
			case 2:
				state = val;
				break;
		}
	}

	public final void draw(Graphics g, int screenX, int screenY, int sheetIdx,
			int setIdx, int frameIdx)
	{
		ResourceLoader loader = ResourceLoader.getInstance();
		// A marker whose type is not 0 draws nothing.
		if (type == 0)
		{
			// An idle character follows the frame passed in, and a speaking or selected one plays
			// its own animation from timer.
			if (state == 0)
				loader.drawSprite(g, sheetIdx, setIdx, frameIdx, screenX, screenY);
			else
				loader.drawSprite(g, sheetIdx, setIdx, timer, screenX, screenY);
		}
	}
}
