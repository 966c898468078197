/*
 * Describes a scene2d Image for a layout: a drawable reference, a Scaling mode and an alignment.
 * The drawable is resolved through the screen when the actor is built or updated. Scaling is
 * stored in XML by the name of its constant on the Scaling class and converted both ways with
 * libGDX reflection.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.Field;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class ImageDescriptor extends ActorDescriptor
{
	/**
	 * Empty key by default, which resolves through the screen or skin like any other key.
	 */
	public DrawableReference drawable = new DrawableReference();
	public Scaling scaling = Scaling.stretch;
	public ActorDescriptor.Alignment align = ActorDescriptor.Alignment.center;
	
	public void apply(Screen screen, String field)
	{
		super.apply(screen, field);
		Image actor = (Image)getActor();
		if (actor != null)
		{
			if ("drawable".equals(field))
			{
				actor.setDrawable( drawable.getDrawable(screen) );
			}
			else if ("scaling".equals(field))
			{
				actor.setScaling( scaling );
			}
			else if ("align".equals(field))
			{
				actor.setAlign( align.getValue() );
			}
		}
	}
	
	public Actor doCreateActor(Screen screen)
	{
		// The anonymous subclass reports its current size as the preferred size on any axis where
		// the descriptor has an explicit size. For example, _size (0, 40) makes the preferred
		// width the drawable's and the preferred height getHeight().
		return new Image(drawable.getDrawable(screen), scaling, align.getValue())
		{
			@Override
			public float getPrefHeight()
			{
				return (_size.y != 0f ? getHeight() : super.getPrefHeight());
			}
			@Override
			public float getPrefWidth()
			{
				return (_size.x != 0f ? getWidth() : super.getPrefWidth());
			}
		};
	}

	public void read(XmlReader.Element xml)
	{
		super.read(xml);
		drawable = new DrawableReference(xml.getAttribute("drawable", ""));
		// Scaling and align names must match their constants, or the lookup throws.
		try
		{
			// The name is looked up as a static field of Scaling, and get(null) reads the static
			// value. Reflection errors are wrapped as unchecked.
			scaling = (Scaling) ClassReflection.getField(Scaling.class, xml.getAttribute("scaling", "stretch")).get(null);
		}
		catch (ReflectionException e)
		{
			throw new RuntimeException(e);
		}
		align = ActorDescriptor.Alignment.valueOf(xml.getAttribute("align", "center"));
	}

	public XmlWriter write(XmlWriter writer) throws IOException
	{
		writer = super.write(writer);
		writer.attribute("drawable", drawable.getKey());
		// Scans Scaling's fields for the one identical to the current mode and writes its name. If
		// none matches, nothing is written and read falls back to stretch.
		for (Field field : ClassReflection.getFields(Scaling.class))
		{
			try
			{
				if (field.get(null) == scaling)
				{
					writer.attribute("scaling", field.getName());
				}
			}
			catch (ReflectionException e)
			{
				throw new RuntimeException(e);
			}
		}
		writer.attribute("align", align);
		return writer;
	}	
}
