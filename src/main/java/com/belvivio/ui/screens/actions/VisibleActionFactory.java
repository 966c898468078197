/*
 * Configures an action that sets the actor's visibility to a fixed value when it runs. That value
 * is stored in XML as a boolean value attribute next to the base factory's attributes.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class VisibleActionFactory extends ActionFactory
{
	public boolean _visible = false;
	
	@Override
	public Action doCreateAction(Screen screen, Actor actor)
	{
		return Actions.visible(_visible);
	}

	@Override
	public void read(XmlReader.Element element)
	{
		super.read(element);
		// The value attribute has no default, so an element without it makes getBooleanAttribute
		// throw.
		_visible = element.getBooleanAttribute("value");
	}

	@Override
	public XmlWriter write(XmlWriter xmlWriter) throws IOException
	{
		XmlWriter element = super.write(xmlWriter);
		element.attribute("value", _visible);
		return element;
	}
}
