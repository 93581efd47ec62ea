package project;

import framework.AppCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One scripted event: the conditions that start it and the commands it runs in order, with index
 * the command that runs now. A command sets mode to ask for a scene change (1 reload the stage, 2
 * and 3 the mini-games, 4 the main menu), which applyMode hands to the stage screen.
 */
public final class EventRunner
{
	private GameScreen2 front;

	private Vector conditions;

	private Vector commands;

	public boolean waiting;

	public boolean active;

	public boolean conditionMet;

	public int mode;

	public int index;

	public EventRunner()
	{
		front = AppCanvas.getProjectData();
		conditions = new Vector();
		commands = new Vector();
		mode = 0;
		index = 0;
	}

	public final void addCondition(EventCondition condition)
	{
		conditions.addElement(condition);
	}

	public final void addCommand(EventCommand cmd)
	{
		commands.addElement(cmd);
	}

	public final EventCommand actionAt(int n)
	{
		return (EventCommand) commands.elementAt(n);
	}

	/**
	 * True when every condition holds, so an event without conditions may always start.
	 * conditionMet is set when all conditions but the confirm trigger hold.
	 */
	public final boolean checkConditions()
	{
		boolean ret = true;
		// Starts true, and only failing non-trigger conditions clear it.
		conditionMet = true;
		// No early exit: conditionMet must account for every condition, not just those before the
		// first failure.
		for (int i = 0; i < conditions.size(); i++)
		{
			EventCondition condition = (EventCondition) conditions.elementAt(i);
			if (!condition.check())
			{
				ret = false;
				if (!condition.isTrigger())
					conditionMet = false;
			}
		}
		return ret;
	}

	public final void start()
	{
		mode = 0;
		jumpTo(0);
	}

	/**
	 * Makes command n the current one and resets it, so that it runs from its first tick.
	 */
	public final void jumpTo(int n)
	{
		index = n;
		// Index may equal size, which marks the end; there is no command to reset then.
		if (index < commands.size())
			actionAt(index).reset();
	}

	public final void executeCurrent()
	{
		actionAt(index).updateInput();
	}

	/**
	 * Runs the current command for one tick and returns true once the last one has finished. A
	 * finished command that does not hold the screen lets the next one run in the same tick,
	 * unless it asked for a scene change.
	 */
	public final boolean advance()
	{
		while (index < commands.size())
		{
			EventCommand cmd = actionAt(index);
			if (!cmd.execute())
				return false;
			// The next command is reset before it first runs.
			jumpTo(index + 1);
			// A scene change or a command that holds the screen ends this tick, even though more
			// commands remain.
			if (cmd.busy || mode != 0)
				break;
		}
		return index >= commands.size();
	}

	public final void applyMode()
	{
		if (mode != 0)
		{
			// Mode is cleared so that the request is handed over only once.
			front.gameCore.pendingAction = mode;
			mode = 0;
		}
	}

	public final void drawCurrent(Graphics g)
	{
		// Needs index below the command count, so it must not be called after the last command has
		// finished.
		actionAt(index).draw(g);
	}
}
