package com.belvivio.ui.screens;

import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.IOException;

/**
 * One element of a screen layout: read from XML, written back, and edited through its children
 * and named properties.
 */
public interface IDescriptor
{
	/** index -1 appends. */
	void addChild(Screen screen, IDescriptor child, int index);

	/** Re-applies the public field of that name to the live actor. */
	void apply(Screen screen, String property);

	IDescriptor[] getChildren();

	/** null when no children are accepted. */
	Class[] getValidChildTypes();

	void read(XmlReader.Element element);

	void removeChild(Screen screen, IDescriptor child);

	/** Returns the writer still inside this descriptor's element. */
	XmlWriter write(XmlWriter writer) throws IOException;
}
