/*
 * Describes a WidgetGroup with an ordered list of child descriptors and keeps that list in step
 * with a live group when one exists. read builds the children from XML child elements, and
 * doCreateActor parses each child into an actor. write emits the base attributes, then the
 * subclass attributes through writeAttributes, then each child element. Subclasses change the
 * group type by overriding createGroup.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.IDescriptor;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class GroupDescriptor extends ActorDescriptor
{
	/**
	 * The descriptor order is the order in which child actors are added to the group.
	 */
	protected Array<IDescriptor> _children = new Array<IDescriptor>(IDescriptor.class);
	
	public void addChild(Screen screen, IDescriptor child, int index)
	{
		Actor actor = getActor();
		// An index of -1 appends. Any other index inserts at that position in both the descriptor
		// list and the live group.
		if (index == -1)
		{
			_children.add(child);
			if (actor != null)
			{
				Actor childActor = screen.parseActor(child);
				// A null parse result leaves the descriptor stored but adds no actor.
				if (childActor != null)
				{
					((WidgetGroup)actor).addActor(childActor);
				}
			}
		}
		else
		{
			_children.insert(index, child);
			if (actor != null)
			{
				Actor childActor = screen.parseActor(child);
				if (childActor != null)
				{
					((WidgetGroup)actor).addActorAt(index, childActor);
				}
			}
		}
	}
	
	/**
	 * Hook for subclasses: HorizontalGroupDescriptor returns a HorizontalGroup here, and
	 * doCreateActor fills whatever this returns.
	 */
	protected WidgetGroup createGroup()
	{
		return new WidgetGroup();
	}
	
	public Actor doCreateActor(Screen screen)
	{
		WidgetGroup actor = createGroup();
		for (IDescriptor descriptor : _children)
		{
			Actor child = screen.parseActor(descriptor);
			if (child != null)
			{
				actor.addActor(child);
			}
		}
		return actor;
	}
	
	public IDescriptor[] getChildren()
	{
		return _children.toArray(IDescriptor.class);
	}
	
	public Class[] getValidChildTypes()
	{
		return ActorType.getDescriptorClasses();
	}
	
	public void read(XmlReader.Element xml)
	{
		super.read(xml);
		// The list is replaced, not cleared, so reading again does not add to old children.
		_children = new Array<IDescriptor>(IDescriptor.class);
		for (int i = 0; i < xml.getChildCount(); i++)
		{
			IDescriptor child = createDescriptor( xml.getChild(i) );
			_children.add( child );
		}
	}
	
	public void removeChild(Screen screen, IDescriptor child)
	{
		ActorDescriptor descriptor = (ActorDescriptor)child;
		// The live actor is detached first. The descriptor is then removed by identity, since the
		// true argument means identity comparison.
		descriptor.removeActorFromParent();
		_children.removeValue(descriptor, true);
	}

	public XmlWriter write(XmlWriter writer) throws IOException
	{
		writer = super.write(writer);
		writeAttributes( writer );
		writeChildren( writer );
		return writer;
	}
	
	/**
	 * Empty hook. Subclass attributes go after the base attributes and before the children.
	 */
	protected void writeAttributes(XmlWriter writer) throws IOException
	{
		
	}
	
	protected void writeChildren(XmlWriter writer) throws IOException
	{
		for (IDescriptor child : _children)
		{
			// Each child's write leaves its element open, and pop closes it.
			child.write( writer ).pop();
		}
	}
}
