/*
 * Holds four byte records and keeps them in step with storage through front: record 0 is a
 * 5000-byte game-state image, record 1 holds flag one, the counter and flag two, record 2 holds
 * two shorts, and record 3 holds a timer flag and a seconds short. save writes game state into
 * record 0 in a fixed order, moving byteIdx, and load reads it back in the same order, so every
 * write step needs a matching read step. The small setters save their record at once, except
 * setCounter.
 */
package project;

import framework.AppCanvas;
import framework.Util;

public final class SaveData
{
	private GameScreen2 front = AppCanvas.getProjectData();

	/**
	 * Indexed by record number, matching the number passed to saveRecords.
	 */
	private byte[][] buf;

	public int byteIdx;

	public SaveData()
	{
		allocateBuffers();

		// front gets these same arrays before loadRecords is called on them, so front and this
		// object share one set of buffers.
		front.records = buf;
		front.loadRecords(buf, 0);

		byteIdx = 0;
	}

	private void allocateBuffers()
	{
		buf = new byte[4][];
		buf[0] = GameScreen2.newBytes(5000);

		buf[1] = GameScreen2.newBytes(3);
		buf[2] = GameScreen2.newBytes(4);
		buf[3] = GameScreen2.newBytes(3);
	}

	public final void setTimerFlag()
	{
		buf[3][0] = 1;
		byte[][] records = new byte[1][];
		records[0] = buf[3];
		front.saveRecords(records, 3);
	}

	public final byte getTimerFlag()
	{
		return buf[3][0];
	}

	/**
	 * Stores whole seconds: 65432 ms becomes 65 and reads back as 65000 ms; the short cast wraps
	 * past 32767 seconds, so 32768 reads back as -32768.
	 */
	public final void saveTime(long val)
	{
		short r = (short) (val / 1000);
		Util.writeShort(r, buf[3], 1);
		byte[][] records = new byte[1][];
		records[0] = buf[3];
		front.saveRecords(records, 3);
	}

	public final long getElapsedMillis()
	{
		short n = Util.readShortAt(buf[3], 1);
		long val = n * 1000;
		return val;
	}

	private void setFlagOne()
	{
		buf[1][0] = 1;
	}

	public final byte getSlot()
	{
		return buf[1][0];
	}

	public final void clear()
	{
		buf[1][0] = 0;
		byte[][] records = new byte[1][];
		records[0] = buf[1];
		front.saveRecords(records, 1);
	}

	/**
	 * Changes only the buffer; it reaches storage with a later save of record 1, as in clear or
	 * setFlagTwo.
	 */
	public final void setCounter(int val)
	{
		buf[1][1] = (byte) val;
	}

	public final byte getCounter()
	{
		return buf[1][1];
	}

	public final void setFlagTwo()
	{
		buf[1][2] = 1;
		byte[][] records = new byte[1][];
		records[0] = buf[1];
		front.saveRecords(records, 1);
	}

	public final byte getFlagTwo()
	{
		return buf[1][2];
	}

	/**
	 * offset counts shorts, so offset 1 covers bytes 2 and 3; record 2 has room for offsets 0 and
	 * 1 only.
	 */
	public final void setValue(int offset, short val)
	{
		Util.writeShort(val, buf[2], offset * 2);
		byte[][] records = new byte[1][];
		records[0] = buf[2];
		front.saveRecords(records, 2);
	}

	public final short getValue(int offset)
	{
		short val = Util.readShortAt(buf[2], offset * 2);
		return val;
	}

	public final void save()
	{
		setFlagOne();
		// The counter keeps the game mode, which Continue reads back before load.
		setCounter(front.selectedSlot);

		byteIdx = 0;

		writeByte(front.musicTrack);

		writeByte((byte) front.stageNo);

		writeBytes(front.hintFlags);
		writeShortCubes(front.stageTable);
		writeHeaders(front.enemies);
		writeActor(front.world);

		writeBytes(front.flags);

		writeLayer(front.tileSet);
		writeByteRows(front.fogMap);

		writeBytes(front.visited);
		writeByteRows(front.cellFlags);

		// Counts are single signed bytes, so load reads back only lists of up to 127 entries, and
		// it expects 4 bytes per effect and 2 shorts per spawn entry.
		writeByte((byte) front.effects.size());
		for (int i = 0; i < front.effects.size(); i++)
		{
			byte[] a = (byte[]) front.effects.elementAt(i);
			writeBytes(a);
		}

		writeByte((byte) front.spawnQueue.size());
		for (int i = 0; i < front.spawnQueue.size(); i++)
		{
			short[] a = (short[]) front.spawnQueue.elementAt(i);
			writeShorts(a);
		}

		writeByte((byte) front.energy);
		// Only zero or nonzero survives: load restores a nonzero turn as screenWidth/2+1, e.g. 121
		// for a width of 240.
		writeByte(front.turn == 0 ? (byte) 0 : (byte) 1);

		writeByteRows(front.grid);

		new StringBuffer().append("saveIndex=").append(byteIdx).toString();

		// load stops after grid; these group bytes are read back by readGroups and readGroup,
		// which must be called in this order on groups of the same shape.
		writeGroups(front.units);

		new StringBuffer().append("saveIndex=").append(byteIdx).toString();

		writeTrigger(front.gameCore);

		// All four arrays go to saveRecords with start 0, while the small setters pass
		// single-element arrays with their own record number.
		byte[][] records = buf;
		front.saveRecords(records, 0);
	}

	private void writeByte(byte n)
	{
		buf[0][byteIdx] = n;
		byteIdx++;
	}

	private void writeBytes(byte[] a)
	{
		for (int i = 0; i < a.length; i++)
			writeByte(a[i]);
	}

	private void writeByteRows(byte[][] a)
	{
		for (int i = 0; i < a.length; i++)
			writeBytes(a[i]);
	}

	private void writeShorts(short[] a)
	{
		for (int i = 0; i < a.length; i++)
		{
			Util.writeShort(a[i], buf[0], byteIdx);
			byteIdx += 2;
		}
	}

	private void writeShortRows(short[][] a)
	{
		for (int i = 0; i < a.length; i++)
			writeShorts(a[i]);
	}

	private void writeShortCubes(short[][][] a)
	{
		for (int i = 0; i < a.length; i++)
			writeShortRows(a[i]);
	}

	private void writeInts(int[] a)
	{
		for (int i = 0; i < a.length; i++)
		{
			Util.writeInt(a[i], buf[0], byteIdx);
			byteIdx += 4;
		}
	}

	private void writeHeader(Marker e)
	{
		writeByte((byte) e.type);
		writeByte((byte) e.value);
		writeByte((byte) e.extra);
	}

	private void writeHeaders(Marker[] a)
	{
		for (int i = 0; i < a.length; i++)
			writeHeader(a[i]);
	}

	private void writeActor(PlayerCharacter ch)
	{
		writeByte((byte) ch.facingX);
		writeByte((byte) ch.facingY);
		writeByte((byte) ch.headIndex);
		writeByte((byte) ch.legIndex);
		writeByte((byte) ch.armIndex);
		writeInts(ch.pos);
		writeBytes(ch.flagBytes);
		writeShorts(ch.strengths);
		writeShorts(ch.stats);
		writeBytes(ch.wear);
	}

	/**
	 * Each group writes a length byte and its flags; a null row and a zero-length row both write 0
	 * and load back as null.
	 */
	private void writeLayer(GroupBuilder gc)
	{
		for (int i = 0; i < gc.eventFlags.length; i++)
		{
			if (gc.eventFlags[i] == null)
			{
				writeByte((byte) 0);
			}
			else
			{
				writeByte((byte) gc.eventFlags[i].length);
				writeBytes(gc.eventFlags[i]);
			}
		}
	}

	/**
	 * A currentEvent of -1 is written as byte -1 and reads back as -1 because bytes are signed.
	 */
	private void writeGroup(ActionGroup ig)
	{
		writeByte((byte) ig.currentEvent);
		writeByte((byte) ig.groupIndex);
		for (int i = 0; i < ig.events.size(); i++)
		{
			EventRunner ev = (EventRunner) ig.events.elementAt(i);
			writeEvent(ev);
		}
	}

	/**
	 * Null groups write nothing, so readGroups needs nulls at the same positions to stay aligned.
	 */
	private void writeGroups(ActionGroup[] a)
	{
		for (int i = 0; i < a.length; i++)
		{
			if (a[i] != null)
				writeGroup(a[i]);
		}
	}

	/**
	 * Only the index byte is kept per event; the reader takes the event count from the existing
	 * group, not from the record.
	 */
	private void writeEvent(EventRunner ev)
	{
		writeByte((byte) ev.index);
	}

	private void writeTrigger(StageScreen t)
	{
		writeGroup(t.activeUnit);
	}

	public final void load()
	{
		byteIdx = 0;

		front.musicTrack = readByte();
		front.stageNo = readByte();

		readBytes(front.hintFlags);
		readShortCubes(front.stageTable);
		readHeaders(front.enemies);
		readActor(front.world);

		readBytes(front.flags);

		readLayer(front.tileSet);
		readByteRows(front.fogMap);

		readBytes(front.visited);
		readByteRows(front.cellFlags);

		// Entries are appended to the existing vectors without clearing them first.
		int n = readByte();
		for (int i = 0; i < n; i++)
		{
			byte[] a = new byte[4];
			readBytes(a);
			front.effects.addElement(a);
		}

		n = readByte();
		for (int i = 0; i < n; i++)
		{
			short[] a = new short[2];
			readShorts(a);
			front.spawnQueue.addElement(a);
		}

		front.energy = readByte();

		byte b = readByte();
		front.turn = b == 0 ? 0 : front.screenWidth / 2 + 1;

		readByteRows(front.grid);

		new StringBuffer().append("loadIndex=").append(byteIdx).toString();
	}

	private byte readByte()
	{
		byte n = buf[0][byteIdx];
		byteIdx++;
		return n;
	}

	private void readBytes(byte[] a)
	{
		for (int i = 0; i < a.length; i++)
			a[i] = readByte();
	}

	private void readByteRows(byte[][] a)
	{
		for (int i = 0; i < a.length; i++)
			readBytes(a[i]);
	}

	private void readShorts(short[] a)
	{
		for (int i = 0; i < a.length; i++)
		{
			a[i] = Util.readShortAt(buf[0], byteIdx);
			byteIdx += 2;
		}
	}

	private void readShortRows(short[][] a)
	{
		for (int i = 0; i < a.length; i++)
			readShorts(a[i]);
	}

	private void readShortCubes(short[][][] a)
	{
		for (int i = 0; i < a.length; i++)
			readShortRows(a[i]);
	}

	private void readInts(int[] a)
	{
		for (int i = 0; i < a.length; i++)
		{
			a[i] = Util.readInt(buf[0], byteIdx);
			byteIdx += 4;
		}
	}

	private void readHeader(Marker e)
	{
		e.type = readByte();
		e.value = readByte();
		e.extra = readByte();
	}

	private void readHeaders(Marker[] a)
	{
		for (int i = 0; i < a.length; i++)
			readHeader(a[i]);
	}

	private void readActor(PlayerCharacter ch)
	{
		ch.facingX = readByte();
		ch.facingY = readByte();
		ch.headIndex = readByte();
		ch.legIndex = readByte();
		ch.armIndex = readByte();
		readInts(ch.pos);
		// targetPos is set equal to pos so the restored position is also the target; targetPos
		// needs at least the length of pos.
		for (int i = 0; i < ch.pos.length; i++)
			ch.targetPos[i] = ch.pos[i];
		readBytes(ch.flagBytes);
		readShorts(ch.strengths);
		readShorts(ch.stats);
		readBytes(ch.wear);
	}

	private void readLayer(GroupBuilder gc)
	{
		for (int i = 0; i < gc.eventFlags.length; i++)
		{
			// A signed length byte: 0 restores null, and 1 to 127 rebuild a row of that size.
			int n = readByte();
			if (n > 0)
			{
				gc.eventFlags[i] = new byte[n];
				readBytes(gc.eventFlags[i]);
			}
			else
			{
				gc.eventFlags[i] = null;
			}
		}
	}

	public final void readGroup(ActionGroup ig)
	{
		ig.currentEvent = readByte();
		ig.groupIndex = readByte();
		for (int i = 0; i < ig.events.size(); i++)
		{
			EventRunner ev = (EventRunner) ig.events.elementAt(i);
			readEvent(ev);
		}
	}

	public final void readGroups(ActionGroup[] a)
	{
		for (int i = 0; i < a.length; i++)
		{
			if (a[i] != null)
				readGroup(a[i]);
		}
	}

	private void readEvent(EventRunner ev)
	{
		ev.index = readByte();
	}
}
