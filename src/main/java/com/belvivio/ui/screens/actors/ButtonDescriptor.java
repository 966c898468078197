/*
 * Describes a scene2d Button for a screen layout: it is read from and written to XML, holds at
 * most one content actor, and can fire a screen event when the button changes. read fills the
 * style, the click event and the content descriptor. doCreateActor builds a live Button from those
 * fields using the screen's skin, and apply pushes one edited field onto a button that already
 * exists. Adding or removing the content throws away the live actor and rebuilds it instead of
 * patching it.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.IDescriptor;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class ButtonDescriptor extends ActorDescriptor
{
	/**
	 * Skin key looked up as a Button.ButtonStyle, both at creation and in apply.
	 */
	public String style = "default";
	/**
	 * When null, doCreateActor attaches no event listener.
	 */
	public String clickEvent = null;
	private ActorDescriptor _content = null;
	
	/**
	 * The index is ignored: a new child replaces any current content. If a live button exists, it
	 * is detached and rebuilt so the new content appears.
	 */
	public void addChild(Screen screen, IDescriptor child, int index)
	{
		// A child that is not an ActorDescriptor throws ClassCastException here.
		_content = (ActorDescriptor)child;
		Actor actor = getActor();
		if (actor != null)
		{
			actor.remove();
			createActor( screen );
		}
	}
	
	public void apply(Screen screen, String field)
	{
		super.apply(screen, field);
		Button button = (Button)getActor();
		if (button != null)
		{
			if ("style".equals(field))
			{
				button.setStyle( screen.getSkin().get(style, Button.ButtonStyle.class) );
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
		Button button;
		if (_content == null)
		{
			button = new Button(screen.getSkin(), style);
		}
		else
		{
			// The content's width and height are read before it is wrapped, so the cell can be
			// pinned to them.
			Actor contentActor = screen.parseActor(_content);
			float width = contentActor.getWidth();
			float height = contentActor.getHeight();
			button = new Button(contentActor, screen.getSkin(), style);
			// The cell is pinned only when the content has an explicit size on either axis. For
			// example, a _size of (0, 0) leaves the cell as the Button sets it up.
			if ((_content._size.x != 0) || (_content._size.y != 0))
			{
				button.getCell(contentActor).width(width).height(height);
			}
		}
		if (clickEvent != null)
		{
			button.addListener( new FireEventClickListener(screen, clickEvent) );
		}
		return button;
	}
	
	public IDescriptor[] getChildren()
	{
		return (_content != null ? new IDescriptor[] { _content } :  new IDescriptor[0]);
	}
	
	public Class<?> getStyleClass()
	{
		return Button.ButtonStyle.class;
	}
	
	public Class[] getValidChildTypes()
	{
		return ActorType.getDescriptorClasses();
	}
	
	public void read(XmlReader.Element xml)
	{
		super.read(xml);
		style = xml.getAttribute("style", "default");
		clickEvent = xml.getAttribute("clickEvent", null);
		// Only the first XML child becomes the content. Any further children are not read.
		if (xml.getChildCount() > 0)
		{
			_content = (ActorDescriptor)createDescriptor( xml.getChild(0) );
		}
	}
	
	public void removeChild(Screen screen, IDescriptor child)
	{
		// The match is by identity. Any other descriptor leaves the button unchanged.
		if (_content == child)
		{
			_content = null;
			Actor actor = getActor();
			if (actor != null)
			{
				actor.remove();
				createActor(screen);
			}			
		}
	}
	
	public XmlWriter write(XmlWriter writer) throws IOException
	{
		writer = super.write(writer);
		writer.attribute("style", style);
		// An empty event name is left out, so reading the XML back gives null and no listener.
		if ((clickEvent != null) && !"".equals(clickEvent))
		{
			writer.attribute("clickEvent", clickEvent);
		}
		if (_content != null)
		{
			// The content's write leaves its element open, and pop closes it so it nests inside
			// the button's element.
			_content.write( writer ).pop();
		}		
		return writer;
	}
	
	/**
	 * Turns the Button's ChangeEvent into a named event on the screen it was created for.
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
