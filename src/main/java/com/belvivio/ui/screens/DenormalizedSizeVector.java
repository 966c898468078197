package com.belvivio.ui.screens;

/**
 * A layout width and height; read the same way as a position.
 */
public class DenormalizedSizeVector extends DenormalizedVector
{
	public DenormalizedSizeVector()
	{
	}

	/**
	 * A width of 0.5 in a viewport 600 wide is 300 units.
	 */
	public DenormalizedSizeVector(float width, float height)
	{
		super(width, height);
	}
}
