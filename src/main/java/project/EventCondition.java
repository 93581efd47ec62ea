package project;

import framework.AppCanvas;
import framework.Tile;

/**
 * One condition of an event, where row[0] is the type and later entries are its operands: 0
 * flags[a]==b, 1 flags[a]>=b, 2 the player stands on cell (a,b), 3 character a stands next to the
 * player, 4 a shown object with unit id a stands next to the player, 5 the player pressed confirm.
 * Type 5 is the trigger; the others are states.
 */
public final class EventCondition
{
	private GameScreen2 front;

	private short[] row;

	public EventCondition(short[] row, EventRunner owner)
	{
		front = AppCanvas.getProjectData();
		this.row = row;
	}

	public final boolean isTrigger()
	{
		return row[0] == 5;
	}

	public final boolean check()
	{
		// The player's cell is the one under the centre of its footprint, as PlayerCharacter
		// computes it.
		int myX = (front.world.pos[0] + 4) / 16;
		// E.g. pos 28 gives cell (28 + 4) / 16 = 2, and pos 27 gives cell 1.
		int myY = (front.world.pos[1] + 4) / 16;
		// For types 0 and 1, row[1] indexes flags directly, so it must lie within flags.
		switch (row[0])
		{
			case 0:
				return front.flags[row[1]] == row[2];
			case 1:
				return front.flags[row[1]] >= row[2];
			case 2:
				return myX == row[1] && myY == row[2];
			case 3:
			case 4:
				return findNear(myX, myY);
			case 5:
				return front.gameCore.refreshStep == 1;
		}
		// A condition of any other type never holds.
		return false;
	}

	/**
	 * Scans the player's cell and the 8 around it on layer 1, as PlayerCharacter does, for
	 * character row[1] (type 3) or for a shown object whose unit id is row[1] (type 4).
	 */
	private boolean findNear(int myX, int myY)
	{
		Tile[][] cells = front.gameCore.level.cells[1];
		for (int j = myX - 1; j < myX + 2; j++)
		{
			for (int k = myY - 1; k < myY + 2; k++)
			{
				// Neighbours past the stage edge and empty cells are skipped, so a player on row
				// or column 0 is handled.
				if (j < 0 || j > cells.length - 1 || k < 0 || k > cells[j].length - 1
						|| cells[j][k] == null)
					continue;
				if (row[0] == 3)
				{
					// Only tiles with index 2 are Markers, so the cast holds; type 4 matches any
					// other tile whose type is 0.
					if (cells[j][k].getIndex() == 2 && ((Marker) cells[j][k]).value == row[1])
						return true;
				}
				else if (cells[j][k].getIndex() != 2 && ((Cell) cells[j][k]).y == row[1]
						&& ((Cell) cells[j][k]).type == 0)
				{
					return true;
				}
			}
		}
		return false;
	}
}
