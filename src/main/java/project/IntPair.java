/*
 * Two-int Tile: value indices 0 and 1 map to first and second, other indices read 0 and ignore
 * writes, and copy returns a new pair whose values start at 0.
 */
package project;

public final class IntPair implements framework.Tile {

	public int first;
	public int second;

	public final framework.Tile copy() {
		return new IntPair();
	}

	public final int getIndex() {
		return 0;
	}

	public final int getValue(int i) {
		int a = 0;
		switch(i){
			case 0:
				a = this.first;
				break;
			case 1:
				a = this.second;
				break;
		}
		return a;
	}

	public final void setValue(int fieldIdx, int val) {
		switch(fieldIdx){
			case 0:
				this.first = val;
				break;
			case 1:
				this.second = val;
				break;
		}
	}

    public final int getLength() {return 2;}

}
