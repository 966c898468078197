/*
 * Repeats the action built from the first child factory a stored number of times, kept in the
 * count attribute. At least one child is needed and later children are ignored.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class RepeatActionFactory extends NestedActionFactory {
	public int _count = 1;
	
	@Override
	public Action doCreateAction(Screen screen, Actor actor) {
		Action action = _childFactories.get(0).createAction(screen, actor);

		return Actions.repeat(_count, action);
	}
	
	// region Action support
	@Override
	public void read(XmlReader.Element elem) {
		super.read(elem);
		
		// Required attribute; getIntAttribute without a default throws when it is absent.
		_count = elem.getIntAttribute("count");
	}
	
	@Override
	public XmlWriter write(XmlWriter writer) throws IOException {
		// count is written after the element opens and before the children, which is why writeBase
		// and writeChildren are separate steps.
		XmlWriter elemWriter = writeBase(writer);
		
		elemWriter.attribute("count", _count);
		
		// Write out any children
		writeChildren(elemWriter);
		
		return elemWriter;
	}
	// endregion Action support
}
