package com.belvivio.ui.screens;

/**
 * A layout position kept as the layout gives it. A value between -1 and 1 is a fraction of the
 * viewport; any other value is in stage units.
 */
public class DenormalizedVector
{
	public float x;
	public float y;

	public DenormalizedVector()
	{
	}

	public DenormalizedVector(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public void set(DenormalizedVector other)
	{
		x = other.x;
		y = other.y;
	}

	public float getActualX(Screen screen)
	{
		// The bounds are inclusive, so 1 is the full width and never 1 unit, while 1.5 is 1.5
		// units.
		return Math.abs(x) <= 1 ? x * screen.getViewportWidth() : x;
	}

	public float getActualY(Screen screen)
	{
		return Math.abs(y) <= 1 ? y * screen.getViewportHeight() : y;
	}
}
