/*
 * Base for factories that hold an ordered list of child factories, which both build the child
 * actions and act as this node's IDescriptor children. read rebuilds the list from the element's
 * child elements through ActionFactory.create. write opens this element, then writes each child's
 * element and closes it before the next.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.IDescriptor;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public abstract class NestedActionFactory extends ActionFactory {
	protected Array<ActionFactory> _childFactories = new Array<ActionFactory>(ActionFactory.class);	// These are the same objects used to generate actions, so they also double as descriptors

	@Override
	public void addChild(Screen screen, IDescriptor child, int index) {
		// An index of -1 appends; any other index inserts there and shifts the later children
		// along.
		if (index == -1)
			_childFactories.add((ActionFactory)child);
		else
			_childFactories.insert(index, (ActionFactory)child);
	}
	
	@Override
	public IDescriptor[] getChildren() {
		return _childFactories.toArray(IDescriptor.class);
	}
	
	@Override
	public Class[] getValidChildTypes() {
		// Any registered factory type may be nested, including other nested ones.
		return ActionFactory.FactoryType.getFactoryClasses();
	}

	// region Action support	
	@Override
	public void read(XmlReader.Element elem) {
		super.read(elem);
		
		// A fresh list, so reading replaces any existing children instead of adding to them.
		_childFactories = new Array<ActionFactory>(ActionFactory.class);

		for (int i=0; i<elem.getChildCount(); i++) {
			ActionFactory childFactory = ActionFactory.create(elem.getChild(i));
			_childFactories.add(childFactory);
		}
	}

	@Override
	public void removeChild(Screen screen, IDescriptor child) {
		// Matches by identity rather than equals and removes only the first occurrence.
		_childFactories.removeValue((ActionFactory)child, true);
	}

	@Override
	public XmlWriter write(XmlWriter writer) throws IOException {
		XmlWriter elemWriter = writeBase(writer);

		// Write out any children
		writeChildren(elemWriter);

		return elemWriter;
	}

	/**
	 * Kept separate from writeChildren so subclasses can add their own attributes after the
	 * element opens and before the children are written.
	 */
	protected XmlWriter writeBase(XmlWriter writer) throws IOException {
		return super.write(writer);
	}
	
	protected void writeChildren(XmlWriter writer) throws IOException {
		for (ActionFactory childFactory : _childFactories) {
			// Each child's write leaves its element open; pop closes it so the next child is
			// written as a sibling and not nested inside it.
			childFactory.write(writer).pop();
		}
	}
	// endregion Action support	
}
