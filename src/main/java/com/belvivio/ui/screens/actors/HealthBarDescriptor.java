/*
 * Describes a HealthBar widget with fields for the maximum, the current value, the number per row,
 * the block scale, the style and the armor flag. read loads them from XML, write saves all of
 * them, doCreateActor builds the bar, and apply copies one edited field onto a live bar. The
 * showArmor field drives the bar's setOverflow, and maxBlockScale drives setIconScale.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.glitterdeep.ui.HealthBar;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class HealthBarDescriptor extends ActorDescriptor
{
	public int max = 3;
	public int value = 0;
	public int maxPerRow = 0;
	public float maxBlockScale = 1.0f;
	public String style = "default";
	public boolean showArmor = false;
	
	/**
	 * Each call handles one field name. An unknown name has no effect beyond what super.apply
	 * does.
	 */
	public void apply(Screen screen, String field)
	{
		super.apply(screen, field);
		HealthBar actor = (HealthBar)getActor();
		if (actor != null)
		{
			if ("max".equals(field))
			{
				actor.setMax( max );
			}
			else if ("value".equals(field))
			{
				actor.setValue( value );
			}
			else if ("maxPerRow".equals(field))
			{
				actor.setPerRow( maxPerRow );
			}
			else if ("style".equals(field))
			{
				actor.setStyle( screen.getSkin().get(style, HealthBar.HealthBarStyle.class) );
			}
			else if ("showArmor".equals(field))
			{
				actor.setOverflow( showArmor );
			}
			else if ("maxBlockScale".equals(field))
			{
				actor.setIconScale( maxBlockScale );
			}
		}
	}	
	
	public Actor doCreateActor(Screen screen)
	{
		// max and style are set in the constructor. The other fields are set through setters
		// afterwards, the same ones apply uses.
		HealthBar actor = new HealthBar(max, screen.getSkin(), style);
		actor.setValue(value);
		actor.setPerRow( maxPerRow );
		actor.setOverflow( showArmor );
		actor.setIconScale( maxBlockScale );
		return actor;
	}
		
	public Class<?> getStyleClass()
	{
		return HealthBar.HealthBarStyle.class;
	}
	
	public void read(XmlReader.Element xml)
	{
		super.read(xml);
		// The defaults match the field initializers, so a bare element gives the same state as a
		// new descriptor.
		max = xml.getIntAttribute("max", 3);
		value = xml.getIntAttribute("value", 0);
		maxPerRow = xml.getIntAttribute("maxPerRow", 0);
		style = xml.getAttribute("style", "default");
		showArmor = xml.getBooleanAttribute("showArmor", false);
		maxBlockScale = xml.getFloatAttribute("maxBlockScale", 1.0f);
	}

	public XmlWriter write(XmlWriter writer) throws IOException
	{
		writer = super.write(writer);
		// Every field is written, even when it holds its default value.
		writer.attribute("max", max);
		writer.attribute("value", value);
		writer.attribute("maxPerRow", maxPerRow);
		writer.attribute("style", style);
		writer.attribute("showArmor", showArmor);
		writer.attribute("maxBlockScale", maxBlockScale);
		return writer;
	}	
}
