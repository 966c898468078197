/*
 * Describes a skin-styled ImageButton with no content child and an optional event name that is
 * fired on the screen when the button changes. read and write carry the style and event name,
 * doCreateActor builds the button, and apply updates the style or swaps the event listener on a
 * live button.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class ImageButtonDescriptor extends ActorDescriptor
{
	/**
	 * Looked up in the skin as an ImageButton.ImageButtonStyle.
	 */
	public String style = "default";
	/**
	 * When null, no listener is attached at creation.
	 */
	public String clickEvent = null;
	
	public void apply(Screen screen, String field)
	{
		super.apply(screen, field);
		ImageButton button = (ImageButton)getActor();
		if (button != null)
		{
			if ("style".equals(field))
			{
				button.setStyle( screen.getSkin().get(style, ImageButton.ImageButtonStyle.class) );
			}
			else if ("clickEvent".equals(field))
			{
				// The old click event listener is replaced; the button's own listeners stay. A copy
				// is walked, as removing changes the list.
				for (EventListener listener : button.getListeners().toArray(EventListener.class))
				{
					if (listener instanceof FireEventClickListener)
					{
						button.removeListener(listener);
					}
				}
				button.addListener( new FireEventClickListener(screen, clickEvent) );
			}
		}
	}	
	
	public Actor doCreateActor(Screen screen)
	{
		// All images come from the skin style. There is no content actor, unlike ButtonDescriptor.
		ImageButton button = new ImageButton(screen.getSkin(), style);
		if (clickEvent != null)
		{
			button.addListener( new FireEventClickListener(screen, clickEvent) );
		}
		return button;
	}
	
	public Class<?> getStyleClass()
	{
		return ImageButton.ImageButtonStyle.class;
	}
	
	public void read(XmlReader.Element xml)
	{
		super.read(xml);
		style = xml.getAttribute("style", "default");
		// A missing attribute leaves the event null.
		clickEvent = xml.getAttribute("clickEvent", null);
	}

	public XmlWriter write(XmlWriter writer) throws IOException
	{
		writer = super.write(writer);
		writer.attribute("style", style);
		// An empty name is left out and reads back as null.
		if ((clickEvent != null) && !"".equals(clickEvent))
		{
			writer.attribute("clickEvent", clickEvent);
		}
		return writer;
	}	
	
	/**
	 * This is a separate nested class from the one in ButtonDescriptor. The instanceof check in
	 * apply therefore removes only listeners of this class.
	 */
	public static class FireEventClickListener extends ChangeListener
	{
		private Screen _screen;
		private String _eventName;
		public FireEventClickListener(Screen screen, String eventName)
		{
			this._screen = screen;
			this._eventName = eventName;
		}
		public void changed(ChangeEvent event, Actor actor)
		{
			_screen.fireEvent(_eventName);
		}
	}
}
