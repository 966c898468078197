/*
 * Four quarter-turn rotations, indexed by ordinal; plus adds indices modulo 4, so TWO_SEVENTY plus
 * NINETY gives ZERO.
 */
package com.belvivio.glitterdeep.core;

public enum Rotation
{
  ZERO,
  NINETY,
  ONE_EIGHTY,
  TWO_SEVENTY;

  public static Rotation fromIndex(int index)
  {
    // Only indices 0 to 3 are valid; any other index throws ArrayIndexOutOfBoundsException.
    return values()[index];
  }

  public int getDegrees()
  {
    return ordinal() * 90;
  }

  public Rotation plus(Rotation other)
  {
    int index = (ordinal() + other.ordinal()) % 4;
    return values()[index];
  }
  public int getIndex()
  {
    return ordinal();
  }
}
