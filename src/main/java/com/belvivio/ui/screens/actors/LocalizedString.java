/*
 * Holds a localization key and resolves it through Localization each time localized() is called.
 * getKey and toString return the raw key.
 */
package com.belvivio.ui.screens.actors;

import com.belvivio.util.Localization;

public class LocalizedString
{
	public String _key;

	public LocalizedString()
	{
		// Empty key by default, used when no text is given.
		_key = "";
	}
	
	public LocalizedString(String key)
	{
		_key = key;
	}
	
	public String getKey()
	{
		return _key;
	}

	public String localized()
	{
		return Localization.get(_key);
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
