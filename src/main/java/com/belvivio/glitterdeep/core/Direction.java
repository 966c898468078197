/*
 * Four directions in declared order. turnBy adds the Rotation ordinal modulo 4: WEST plus ordinal
 * 1 gives NORTH.
 */
package com.belvivio.glitterdeep.core;

public enum Direction {
	NORTH,
	EAST,
	SOUTH,
	WEST;
	
	public static Direction fromIndex(int index) {
		return Direction.values()[index];
	}
	
	public Direction turnBy(Rotation rotation) {
		int index = this.ordinal();
		index = (index + rotation.ordinal()) % 4;
		return Direction.values()[index];
	}
}
