/*
 * Names a drawable by key and resolves it against a Screen, checking the screen's own resources
 * before the skin.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.belvivio.ui.screens.Screen;

public class DrawableReference
{
	private String _key;

	public DrawableReference()
	{
		// Empty key by default, until read or setKey supplies one.
		_key = "";
	}
	public DrawableReference(String name)
	{
		this._key = name;
	}
	
	public Drawable getDrawable(Screen screen)
	{
		Drawable result = null;
		if (screen.hasResource(_key))
		{
			result = screen.getResourceAsDrawable(_key);
		}
		else
		{
			try
			{
				result = screen.getSkin().getDrawable(_key);
			}
			catch (GdxRuntimeException e)
			{
				// A drawable the skin does not have comes back as null instead of throwing. Any
				// other skin error is rethrown.
				if (!e.getMessage().startsWith("No Drawable"))
				{
					throw e;
				}
			}
		}
		return result;
	}
	
	public String getKey()
	{
		return _key;
	}

	public void setKey(String key)
	{
		this._key = key;
	}
	
	public String toString()
	{
		return _key;
	}
}
