/*
 * Runs at most one of a group's EventRunner objects at a time, with currentEvent holding its index
 * or -1. selectNext picks and starts an event, and advanceCurrent, completeCurrent and drawCurrent
 * then act on it, so they need currentEvent to be a valid index. When an event first completes, it
 * is marked active and every event's active state is copied into the tileSet.eventFlags row for
 * groupIndex.
 */
package project;

import framework.AppCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ActionGroup
{
	private GameScreen2 front;

	public Vector events;

	public int currentEvent;

	public int groupIndex;

	public ActionGroup(int groupID)
	{
		init(groupID);
	}

	private void init(int groupID)
	{
		front = AppCanvas.getProjectData();
		events = new Vector();
		currentEvent = -1;
		groupIndex = groupID;
	}

	public final void addEvent(EventRunner ev)
	{
		events.addElement(ev);
	}

	public final int eventCount()
	{
		return events.size();
	}

	public final EventRunner getEvent(int n)
	{
		EventRunner ev = (EventRunner) events.elementAt(n);
		return ev;
	}

	/**
	 * Returns -1 while an event runs; otherwise the lowest-index eligible event whose conditions
	 * pass is started, and -1 means none was.
	 */
	public final int selectNext()
	{
		int retEventID = -1;
		if (currentEvent != -1)
			return retEventID;
		for (int i = 0; i < eventCount(); i++)
		{
			EventRunner ev = getEvent(i);
			boolean canBegin = false;
			if (ev.waiting)
			{
				canBegin = true;
			}
			else
			{
				// Here waiting is false, so this test reduces to the event not being active.
				if (ev.waiting || !ev.waiting && !ev.active)
					canBegin = true;
			}
			if (!canBegin)
				continue;
			if (ev.checkConditions())
			{
				currentEvent = i;
				ev.start();
				retEventID = currentEvent;
				break;
			}
			if (ev.conditionMet)
				front.world.stuck = 1;
		}
		return retEventID;
	}

	public final void advanceCurrent()
	{
		EventRunner ev = getEvent(currentEvent);
		ev.executeCurrent();
	}

	public final void completeCurrent()
	{
		EventRunner ev = getEvent(currentEvent);
		if (ev.advance())
		{
			currentEvent = -1;
			if (!ev.active)
			{
				ev.active = true;
				syncFlags();
			}
		}
		if (ev.mode == 1)
		{
			new StringBuffer().append("eventID=").append(currentEvent).toString();
		}
		ev.applyMode();
	}

	public final void drawCurrent(Graphics g)
	{
		EventRunner ev = getEvent(currentEvent);
		ev.drawCurrent(g);
	}

	private void syncFlags()
	{
		for (int i = 0; i < eventCount(); i++)
		{
			EventRunner ev = getEvent(i);
			front.tileSet.eventFlags[groupIndex][i] = ev.active ? (byte) 1 : (byte) 0;
		}
	}
}
