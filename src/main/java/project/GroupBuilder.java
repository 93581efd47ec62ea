/*
 * Builds an ActionGroup for a group index from a loaded resource and keeps one event-flag row per
 * group in eventFlags, which ActionGroup and SaveData also read and write; a null row means the
 * group was never built.
 */
package project;

import framework.AppCanvas;
import framework.DataPack;
import framework.FrameData;
import framework.ResourceLoader;
import framework.Stage;

public final class GroupBuilder
{
	private GameScreen2 front = AppCanvas.getProjectData();

	private ResourceLoader loader = front.resources;

	private int base, alt;

	public byte[][] eventFlags;

	public GroupBuilder(int size, int base, int alt)
	{
		this.base = base;
		this.alt = alt;
		eventFlags = new byte[size][];
		for (int i = 0; i < eventFlags.length; i++)
			eventFlags[i] = null;
	}

	public final ActionGroup getGroup(int index)
	{
		FrameData[] spawns;
		// Below stageCount a Stage at base+index is used; otherwise a DataPack at alt+index, so
		// index 5 with stageCount 3 reads alt+5.
		if (index < front.stageCount)
		{
			Stage stage = (Stage) loader.getResource(base + index);
			spawns = stage.getFrames();
		}
		else
		{
			DataPack res = (DataPack) loader.getResource(alt + index);
			spawns = res.frames;
		}
		ActionGroup group = new ActionGroup(index);
		int len = spawns.length;
		for (int i = 0; i < spawns.length; i++)
		{
			EventRunner event = new EventRunner();
			event.waiting = spawns[i].enabled;
			// Pass 0 adds indexTable entries as conditions and pass 1 adds dataTable entries as
			// commands.
			for (int loop = 0; loop < 2; loop++)
			{
				if (loop == 0)
				{
					for (int n = 0; n < spawns[i].indexTable.length; n++)
					{
						EventCondition condition = new EventCondition(
								spawns[i].indexTable[n], event);
						event.addCondition(condition);
					}
				}
				else
				{
					for (int n = 0; n < spawns[i].dataTable.length; n++)
					{
						EventCommand cmd = new EventCommand(
								spawns[i].dataTable[n], event);
						event.addCommand(cmd);
					}
				}
			}
			group.addEvent(event);
		}
		// A first build allocates a zero row of spawn length; later builds restore each event's
		// active state from the row.
		if (eventFlags[index] == null)
		{
			eventFlags[index] = new byte[len];
		}
		else
		{
			for (int i = 0; i < group.eventCount(); i++)
			{
				EventRunner e2 = group.getEvent(i);
				if (eventFlags[index][i] == 1)
					e2.active = true;
				else
					e2.active = false;
			}
		}
		return group;
	}
}
