/*
 * Describes a skin-styled scene2d List: only the style is read, written and updated. The built
 * list holds Strings and starts with no items.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class ListDescriptor extends ActorDescriptor
{
	public String style = "default";
	
	public void apply(Screen screen, String field)
	{
		super.apply(screen, field);
		// The raw type lets setStyle be called without the list's element type.
		@SuppressWarnings("rawtypes")
		List actor = (List)getActor();
		if (actor != null)
		{
			if ("style".equals(field))
			{
				actor.setStyle( screen.getSkin().get(style, List.ListStyle.class) );
			}
		}
	}	
	
	public Actor doCreateActor(Screen screen)
	{		
		// The list has no items when built, and this descriptor sets none.
		return new List<String>(screen.getSkin(), style);
	}
		
	public Class<?> getStyleClass()
	{
		return List.ListStyle.class;
	}
	
	public void read(XmlReader.Element xml)
	{
		super.read(xml);
		style = xml.getAttribute("style", "default");
	}

	public XmlWriter write(XmlWriter writer) throws IOException
	{
		writer = super.write(writer);
		writer.attribute("style", style);
		return writer;
	}	
}
