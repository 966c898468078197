/*
 * Holds the duration shared by timed action factories, reading and writing it as a duration
 * attribute after the base factory's own attributes.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.IOException;

public abstract class TemporalActionFactory extends ActionFactory
{
	public float _duration = 0;

	@Override
	public void read(XmlReader.Element element)
	{
		super.read(element);
		// A missing duration reads as 0, which each subclass shown turns into its instant
		// overload.
		_duration = element.getFloatAttribute("duration", 0.0f);
	}

	@Override
	public XmlWriter write(XmlWriter xmlWriter) throws IOException
	{
		XmlWriter element = super.write(xmlWriter);
		element.attribute("duration", _duration);
		return element;
	}
}
