/*
 * Configures a libGDX size-by action from XML, adding amountX and amountY to the actor's width and
 * height. It applies the change at once when the inherited duration is zero and over that many
 * seconds otherwise, and read and write add these attributes to the base duration handling.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class SizeByActionFactory extends TemporalActionFactory
{
	public float _amountX = 0;
	public float _amountY = 0;

	@Override
	public Action doCreateAction(Screen screen, Actor actor)
	{
		return (_duration == 0.0f) ? Actions.sizeBy(_amountX, _amountY) : Actions.sizeBy(_amountX, _amountY, _duration);
	}

	@Override
	public void read(XmlReader.Element element)
	{
		super.read(element);
		// No default is given, so libGDX throws when amountX or amountY is missing from the
		// element.
		_amountX = element.getFloatAttribute("amountX");
		_amountY = element.getFloatAttribute("amountY");
	}

	@Override
	public XmlWriter write(XmlWriter xmlWriter) throws IOException
	{
		XmlWriter element = super.write(xmlWriter);
		element.attribute("amountX", _amountX);
		element.attribute("amountY", _amountY);
		return element;
	}
}
