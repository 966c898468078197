/*
 * Describes one scene2d actor read from an XML element and builds it on a Screen. read fills the
 * public fields, and createActor calls the subclass's doCreateActor, then sizes, wraps, positions,
 * names and shows the result; write turns the fields back into an element. When the anchor is
 * anything but bottomLeft the built actor is wrapped in an AnchoredWidgetGroup, with _actor
 * holding the wrapper and getActor returning the wrapped child. After a field changes, apply with
 * that field's name pushes the change onto the live actor, and ActorType maps each XML tag to the
 * descriptor class that reads it.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.belvivio.BaseGame;
import com.belvivio.ui.AnchoredWidgetGroup;
import com.belvivio.ui.AnchoredWidgetGroup.Anchor;
import com.belvivio.ui.screens.DenormalizedSizeVector;
import com.belvivio.ui.screens.DenormalizedVector;
import com.belvivio.ui.screens.IDescriptor;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public abstract class ActorDescriptor implements IDescriptor
{
	/**
	 * Pairs constant names with libGDX Align flag values.
	 */
	public static enum Alignment
	{
		bottom(Align.bottom),
		bottomLeft(Align.bottomLeft),
		bottomRight(Align.bottomRight),
		center(Align.center),
		left(Align.left),
		right(Align.right),
		top(Align.top),
		topLeft(Align.topLeft),
		topRight(Align.topRight);
		
		private int _value;

		private Alignment(int value)
		{
			_value = value;
		}
		
		public int getValue()
		{
			return _value;
		}
		
		/**
		 * Linear search over the constants; returns null for any value no constant carries.
		 */
		public static Alignment fromValue(int value)
		{
			for(Alignment alignment : Alignment.values())
			{
				if(alignment.getValue() == value)
				{
					return alignment;
				}
			}
			return null;
		}
	}
	
	/**
	 * Each constant's name is the XML tag for its descriptor class; the actor tag maps to
	 * ActorReferenceDescriptor, which is not an ActorDescriptor.
	 */
	public static enum ActorType
	{
		actor(ActorReferenceDescriptor.class),
		button(ButtonDescriptor.class),
		group(GroupDescriptor.class),
		healthBar(HealthBarDescriptor.class),
		horizontalGroup(HorizontalGroupDescriptor.class),
		image(ImageDescriptor.class),
		imageButton(ImageButtonDescriptor.class),
		label(LabelDescriptor.class),
		list(ListDescriptor.class),
		progressBar(ProgressBarDescriptor.class),
		scrollPane(ScrollPaneDescriptor.class),
		selectBox(SelectBoxDescriptor.class),
		slider(SliderDescriptor.class),
		stack(StackDescriptor.class),
		statBar(StatBarDescriptor.class),
		textButton(TextButtonDescriptor.class),
		textArea(TextAreaDescriptor.class),
		textField(TextFieldDescriptor.class),
		table(TableDescriptor.class),
		verticalGroup(VerticalGroupDescriptor.class);

		private final Class<? extends IDescriptor> _class;

		ActorType(Class<? extends IDescriptor> clazz)
		{
			_class = clazz;
		}
		
		/**
		 * Compares exact classes, so subclasses do not match, and returns null when no constant
		 * lists the class.
		 */
		public static ActorType forClass(Class<?> clazz)
		{
			ActorType painterType = null;
			for(ActorType type : ActorType.values())
			{
				if(type._class == clazz)
				{
					painterType = type;
					break;
				}
			}
			return painterType;
		}

		public static Class[] getDescriptorClasses()
		{
			Array<Class> classes = new Array<>();
			for(ActorType type : ActorType.values())
			{
				classes.add(type._class);
			}
			return classes.toArray(Class.class);
		}
		
		/**
		 * Instantiates the class reflectively through its no-argument constructor, then lets it
		 * read the element; a reflection failure is rethrown unchecked.
		 */
		public IDescriptor createDescriptor(XmlReader.Element element)
		{
			try
			{
				IDescriptor d = ClassReflection.newInstance(_class);
				d.read(element);
				return d;
			}
			catch (ReflectionException ex)
			{
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Shared by every descriptor; when false, createActor still names actors but does not record
	 * them in the screen.
	 */
	private static boolean _recordInScreenOnCreate = true;
	/**
	 * The built actor, or its AnchoredWidgetGroup wrapper when anchored; null until createActor
	 * builds one.
	 */
	private Actor _actor;

	public String name;
	public Anchor _anchor = Anchor.bottomLeft;
	public DenormalizedVector _position = new DenormalizedVector();
	public Anchor _positionRelativeTo = Anchor.bottomLeft;
	public DenormalizedSizeVector _size = new DenormalizedSizeVector();
	public boolean _visible = true;
	/**
	 * When true, the actor is added directly to the screen's stage.
	 */
	public boolean _onScreen = false;

	/**
	 * The element's tag must equal a constant name exactly, such as textButton; any other tag
	 * makes valueOf throw IllegalArgumentException.
	 */
	public static IDescriptor createDescriptor(XmlReader.Element element)
	{
		return ActorType.valueOf(element.getName()).createDescriptor(element);
	}

	public static void setRecordInScreenOnCreate(boolean value)
	{
		_recordInScreenOnCreate = value;
	}

	@Override
	public void addChild(Screen screen, IDescriptor descriptor, int index)
	{
	}

	/**
	 * Does nothing until createActor has built an actor; propertyName is the changed field's name.
	 */
	@Override
	public void apply(Screen screen, String propertyName)
	{
		if (_actor != null)
		{
			if ("name".equals(propertyName))
			{
				// The screen's record is dropped before renaming and made again afterwards under
				// the new name.
				screen.removeActor(_actor);
				_actor.setName(name);
				screen.addActor(this, _actor);
			}

			else if ("_anchor".equals(propertyName))
			{
				// Any anchor but bottomLeft needs the wrapper; an existing wrapper only takes the
				// new anchor, while a new one is sized and positioned.
				if (_anchor != Anchor.bottomLeft)
				{
					if (_actor instanceof AnchoredWidgetGroup)
					{
						AnchoredWidgetGroup group = (AnchoredWidgetGroup)_actor;
						group.setAnchor(_anchor);
					}

					else
					{
						// The wrapping group takes the actor's place in its parent, positioned as
						// at creation.
						Group parent = _actor.getParent();
						_actor.remove();
						createAnchoredWidgetGroup(screen, _actor);
						setActorPosition(screen);
						if (parent != null)
						{
							parent.addActor(_actor);
						}
					}
				}

				else //Anchor.bottomLeft
				{
					if (_actor instanceof AnchoredWidgetGroup)
					{
						AnchoredWidgetGroup group = (AnchoredWidgetGroup)_actor;
						// Unwrapping: the single child becomes _actor again and goes to the stage
						// when on screen, else into the wrapper's parent; the parent is read
						// before the wrapper is removed, since removal clears it.
						_actor = group.getChildren().get(0);
						_actor.remove();
						if (_onScreen)
						{
							screen.stage.addActor(_actor);
						}

						else if (group.getParent() != null)
						{
							group.getParent().addActor(_actor);
						}
						group.remove();
					}

					else
					{
						setActorPosition(screen);
					}
				}
			}

			else if ("_position".equals(propertyName))
			{
				setActorPosition(screen);
			}

			else if ("_size".equals(propertyName))
			{
				// The size is the wrapped actor's, as at creation.
				setSize(screen, getActor());
			}

			else if ("_visible".equals(propertyName))
			{
				_actor.setVisible(_visible);
			}

			else if ("_onScreen".equals(propertyName))
			{
				// Only stage membership changes here; the screen's record of the actor is left as
				// it is.
				if (_onScreen)
				{
					screen.stage.addActor(_actor);
				}

				else
				{
					_actor.remove();
				}
			}
		}
	}

	/**
	 * Returns null, doing nothing else, when doCreateActor gives null; otherwise it returns
	 * _actor, which is the wrapper when anchored rather than the actor doCreateActor built.
	 */
	public Actor createActor(Screen screen)
	{
		Actor a = doCreateActor(screen);
		if (a != null)
		{
			if (_anchor != Anchor.bottomLeft)
			{
				createAnchoredWidgetGroup(screen, a);
			}

			else
			{
				_actor = a;
				setSize(screen, _actor);
			}

			// Positioning runs after sizing because every case but bottomLeft subtracts the
			// actor's width or height.
			setActorPosition(screen);

			if (name != null)
			{
				// The name goes on _actor, so an anchored descriptor names the wrapper.
				_actor.setName(name);
				if (_recordInScreenOnCreate)
				{
					screen.addActor(this, _actor);
				}
			}

			_actor.setVisible(_visible);

			if (_onScreen)
			{
				screen.stage.addActor(_actor);
			}

			// initScreen receives the wrapped actor, not the wrapper.
			BaseGame.getInstance().initScreen(screen, getActor());
			a = _actor;
		}
		return a;
	}

	public abstract Actor doCreateActor(Screen screen);

	protected Actor getActor()
	{
		// Relies on _actor being wrapped exactly when _anchor is not bottomLeft, which
		// apply("_anchor") keeps true after an anchor change.
		return ((_actor == null) || (_anchor == Anchor.bottomLeft)) ? _actor : ((AnchoredWidgetGroup)_actor).getChildren().get(0);
	}

	@Override
	public IDescriptor[] getChildren()
	{
		return new IDescriptor[0];
	}

	public Class<?> getStyleClass()
	{
		return null;
	}

	@Override
	public Class[] getValidChildTypes()
	{
		return null;
	}

	@Override
	public void read(XmlReader.Element element)
	{
		// Every attribute is optional, but anchor and positionRelativeTo must name Anchor
		// constants or valueOf throws.
		name = element.getAttribute("name", null);
		_anchor = Anchor.valueOf(element.getAttribute("anchor", "bottomLeft"));
		_position = new DenormalizedVector(element.getFloatAttribute("x", 0), element.getFloatAttribute("y", 0));
		_positionRelativeTo = Anchor.valueOf(element.getAttribute("positionRelativeTo", "bottomLeft"));
		_size = new DenormalizedSizeVector(element.getFloatAttribute("width", 0), element.getFloatAttribute("height", 0));
		_visible = element.getBooleanAttribute("visible", true);
		_onScreen = element.getBooleanAttribute("onScreen", false);
	}

	protected void removeActorFromParent()
	{
		_actor.remove();
	}

	@Override
	public void removeChild(Screen screen, IDescriptor descriptor)
	{
	}

	/**
	 * x and y are offsets inward from the edge named by _positionRelativeTo, and along centred
	 * axes they are added to the centred position. For example, an 800-wide viewport, a 100-wide
	 * actor and x = 10 give 10 for bottomLeft, 690 for bottomRight and 360 for bottom or center.
	 */
	protected void setActorPosition(Screen screen)
	{
		float x = _position.getActualX(screen);
		float y = _position.getActualY(screen);
		float screenWidth = screen.getViewportWidth();
		float screenHeight = screen.getViewportHeight();
		switch (_positionRelativeTo)
		{
			case bottomLeft:
				_actor.setPosition(x, y);
				break;
			case bottom:
				_actor.setPosition(x + ((screenWidth - _actor.getWidth()) * 0.5f), y);
				break;
			case bottomRight:
				_actor.setPosition(screenWidth - _actor.getWidth() - x, y);
				break;
			case left:
				_actor.setPosition(x, y + ((screenHeight - _actor.getHeight()) * 0.5f));
				break;
			case center:
				_actor.setPosition(x + ((screenWidth - _actor.getWidth()) * 0.5f), y + ((screenHeight - _actor.getHeight()) * 0.5f));
				break;
			case right:
				_actor.setPosition(screenWidth - _actor.getWidth() - x, y + ((screenHeight - _actor.getHeight()) * 0.5f));
				break;
			case topLeft:
				_actor.setPosition(x, screenHeight - _actor.getHeight() - y);
				break;
			case top:
				_actor.setPosition(x + ((screenWidth - _actor.getWidth()) * 0.5f), screenHeight - _actor.getHeight() - y);
				break;
			case topRight:
				_actor.setPosition(screenWidth - _actor.getWidth() - x, screenHeight - _actor.getHeight() - y);
				break;
		}
	}

	/**
	 * A zero size component falls back to the preferred size when the actor implements Layout, and
	 * a zero result leaves that dimension unchanged. For example, _size (0, 0) on a Layout
	 * preferring 120x30 sets 120x30, while a plain Actor keeps its own size.
	 */
	protected void setSize(Screen screen, Actor actor)
	{
		Layout layout = actor instanceof Layout ? (Layout)actor : null;
		float width = _size.x != 0 ? _size.getActualX(screen) : (layout != null ? layout.getPrefWidth() : 0);
		if (width != 0)
		{
			actor.setWidth(width);
		}
		float height = _size.y != 0 ? _size.getActualY(screen) : (layout != null ? layout.getPrefHeight() : 0);
		if (height != 0)
		{
			actor.setHeight(height);
		}

		// Marks the group and its ancestors for a new layout after the size change.
		if (actor instanceof WidgetGroup)
		{
			((WidgetGroup)actor).invalidateHierarchy();
		}
	}

	@Override
	public String toString()
	{
		// For example, a TextButtonDescriptor named ok prints TextButton: ok.
		String s = getClass().getSimpleName().replace("Descriptor", "");
		if (name != null)
		{
			s += ": " + name;
		}

		return s;
	}

	@Override
	public XmlWriter write(XmlWriter xmlWriter) throws IOException
	{
		// The tag comes from ActorType by exact class, so write emits the same name that
		// createDescriptor reads.
		XmlWriter element = xmlWriter.element(ActorType.forClass(getClass()).toString());
		if (name != null)
		{
			element.attribute("name", name);
		}
		element.attribute("anchor", _anchor);
		element.attribute("x", _position.x);
		element.attribute("y", _position.y);
		element.attribute("positionRelativeTo", _positionRelativeTo);
		// Only positive sizes are written; an omitted size reads back as 0.
		if (_size.x > 0)
		{
			element.attribute("width", _size.x);
		}
		if (_size.y > 0)
		{
			element.attribute("height", _size.y);
		}
		element.attribute("visible", _visible);

		// onScreen is written only when true, matching its read default of false.
		if (_onScreen)
		{
			element.attribute("onScreen", _onScreen);
		}

		return element;
	}

	/**
	 * Sizes the inner actor, not the group, and leaves positioning and attaching to the caller.
	 */
	private void createAnchoredWidgetGroup(Screen screen, Actor actor)
	{
		AnchoredWidgetGroup group = new AnchoredWidgetGroup();
		group.addActor(actor);
		setSize(screen, actor);
		group.setAnchor(_anchor);
		_actor = group;
	}
}
