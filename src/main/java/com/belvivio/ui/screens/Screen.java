package com.belvivio.ui.screens;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;
import com.belvivio.BaseGame;
import com.belvivio.ui.AnchoredWidgetGroup;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.actors.ActorDescriptor;
import com.belvivio.ui.screens.actors.ActorReferenceDescriptor;
import com.belvivio.ui.screens.events.AddActionEventListener;
import com.belvivio.ui.screens.events.FireEventEventListener;

/**
 * A screen built from a layout file. The root element is {@code <screen opaque="true|false">};
 * its children are actors, {@code <event name="...">} blocks of listeners, and
 * {@code <resource file="..."/>} textures. Top-level actors go on the stage only when
 * {@code onScreen="true"}; the others are templates. "onShow" is fired each time the screen shows.
 */
public class Screen extends AbstractScreen
{
	public interface IEventListener extends IDescriptor
	{
		void run(Screen screen);
	}

	private ObjectMap<String, Actor> actors = new ObjectMap<String, Actor>();
	private ObjectMap<String, ActorDescriptor> descriptors = new ObjectMap<String, ActorDescriptor>();
	private ObjectMap<String, Array<IEventListener>> events = new ObjectMap<String, Array<IEventListener>>();
	private ObjectMap<String, Texture> resources = new ObjectMap<String, Texture>();

	public Screen(ScreenManager screenManager, DSGSkin skin, FileHandle layout)
	{
		// opaque is replaced by the layout's attribute just below. persistent is false, so a
		// popped Screen is disposed.
		super(screenManager, skin, true, false);
		XmlReader.Element root = new XmlReader().parse(layout);
		_opaque = root.getBooleanAttribute("opaque", true);
		// Resources and event blocks are read before any actor, whatever their order in the file.
		for (XmlReader.Element element : root.getChildrenByName("resource"))
		{
			getResourceAsDrawable(element.getAttribute("file"));
		}
		for (XmlReader.Element element : root.getChildrenByName("event"))
		{
			Array<IEventListener> listeners = new Array<IEventListener>();
			for (int i = 0; i < element.getChildCount(); i++)
			{
				XmlReader.Element child = element.getChild(i);
				// Any listener element other than addAction becomes a FireEventEventListener.
				IEventListener listener = child.getName().equals("addAction") ? new AddActionEventListener() : new FireEventEventListener();
				listener.read(child);
				listeners.add(listener);
			}
			// A later event block with the same name replaces the earlier one.
			events.put(element.getAttribute("name"), listeners);
		}
		for (int i = 0; i < root.getChildCount(); i++)
		{
			XmlReader.Element element = root.getChild(i);
			// Every other element is taken as an actor. A null descriptor yields no actor.
			if (!element.getName().equals("event") && !element.getName().equals("resource"))
			{
				parseActor(ActorDescriptor.createDescriptor(element));
			}
		}
	}

	public Actor parseActor(IDescriptor descriptor)
	{
		if (descriptor == null)
		{
			return null;
		}
		if (descriptor instanceof ActorReferenceDescriptor)
		{
			// A reference finds an actor already registered under that name, so the referenced
			// actor must be parsed first; otherwise this returns null.
			return getRawActor(((ActorReferenceDescriptor) descriptor).actorName);
		}
		return ((ActorDescriptor) descriptor).createActor(this);
	}

	public void addActor(ActorDescriptor descriptor, Actor actor)
	{
		// The actor must have a name. A second actor with the same name replaces the first in both
		// maps.
		actors.put(actor.getName(), actor);
		descriptors.put(actor.getName(), descriptor);
	}

	public void removeActor(Actor actor)
	{
		// The entry is found by identity, not equals.
		String name = actors.findKey(actor, true);
		if (name != null)
		{
			actors.remove(name);
			descriptors.remove(name);
		}
	}

	/** The named actor, unwrapped from its anchor group; null when there is none. */
	@SuppressWarnings("unchecked")
	public <T extends Actor> T getActor(String name)
	{
		Actor actor = getRawActor(name);
		if (actor instanceof AnchoredWidgetGroup)
		{
			// The wrapped actor is the group's first child.
			actor = ((AnchoredWidgetGroup) actor).getChildren().get(0);
		}
		// The cast is unchecked; a wrong type fails where the caller assigns the result.
		return (T) actor;
	}

	public Actor getRawActor(String name)
	{
		return actors.get(name);
	}

	public ActorDescriptor getActorDescriptor(String name)
	{
		return descriptors.get(name);
	}

	/** Runs the layout's listeners for the event; unknown names do nothing. */
	public void fireEvent(String event)
	{
		Array<IEventListener> listeners = events.get(event);
		if (listeners != null)
		{
			for (IEventListener listener : listeners)
			{
				listener.run(this);
			}
		}
	}

	public boolean hasResource(String key)
	{
		return resources.containsKey(key);
	}

	/** The texture file of that path as a drawable, loaded on first use. */
	public Drawable getResourceAsDrawable(String key)
	{
		Texture texture = resources.get(key);
		if (texture == null)
		{
			// Each key is loaded once and the texture cached. Every call returns a new drawable
			// over that shared texture.
			texture = new Texture(BaseGame.getInstance().resolveFile(key));
			resources.put(key, texture);
		}
		return new TextureRegionDrawable(texture);
	}

	@Override
	public void show()
	{
		super.show();
		// Fires every time the screen comes on top, including when the screen above it is popped.
		fireEvent("onShow");
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// The stage goes first, then the textures behind its drawables. Drawables from
		// getResourceAsDrawable must not be used after this.
		for (Texture texture : resources.values())
		{
			texture.dispose();
		}
		resources.clear();
	}
}
