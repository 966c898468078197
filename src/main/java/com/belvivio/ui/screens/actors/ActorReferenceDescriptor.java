/*
 * Stands for an actor referred to by name instead of one built from its own description. It has no
 * children, accepts none, ignores property changes and round-trips only actorName.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.IDescriptor;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class ActorReferenceDescriptor implements IDescriptor
{
	public String actorName;
	
	@Override
	public void addChild(Screen screen, IDescriptor descriptor, int index)
	{
	}

	@Override
	public void apply(Screen screen, String propertyName)
	{
	}

	@Override
	public IDescriptor[] getChildren()
	{
		return new IDescriptor[0];
	}

	@Override
	public Class[] getValidChildTypes()
	{
		return null;
	}

	@Override
	public void read(XmlReader.Element element)
	{
		// libGDX's get looks for an attribute, then a child element, with this name, and throws
		// when neither exists.
		actorName = element.get("actorName");
	}

	@Override
	public void removeChild(Screen screen, IDescriptor descriptor)
	{
	}

	@Override
	public String toString()
	{
		return "Actor: " + actorName;
	}

	@Override
	public XmlWriter write(XmlWriter xmlWriter) throws IOException
	{
		// Written as an attribute under the actor tag, which ActorType maps back to this class.
		XmlWriter element = xmlWriter.element("actor");
		element.attribute("actorName", actorName);
		return element;
	}
}
