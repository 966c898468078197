/*
 * Produces a one-shot action that asks the screen it was built for to fire a named event. The name
 * is kept in the event attribute.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class FireEventActionFactory extends ActionFactory {
	/**
	 * Obtained from the libGDX action pool, so doCreateAction sets both fields on each creation
	 * instead of relying on earlier values.
	 */
	public static class FireEventAction extends Action {
		private Screen _screen;
		private String _eventName;
		
		@Override
		public boolean act(float delta) {
			// With no screen the action still completes, but fires nothing.
			if (_screen != null)
				_screen.fireEvent(_eventName);
			
			// Returning true ends the action after its first act call, so the event fires once per
			// run.
			return true;
		}
		
		public void setEventName(String eventName) {
			_eventName = eventName;
		}

		public void setScreen(Screen screen) {
			_screen = screen;
		}
	}
	
	public String _eventName = "";
	
	@Override
	public Action doCreateAction(Screen screen, Actor actor) {
		FireEventAction action = Actions.action(FireEventAction.class);
		
		action.setScreen(screen);
		action.setEventName(_eventName);
		
		return action;
	}

	// region Action support
	@Override
	public void read(XmlReader.Element elem) {
		super.read(elem);
		
		// Required attribute; getAttribute without a default throws when it is absent.
		_eventName = elem.getAttribute("event");
	}
	
	@Override
	public XmlWriter write(XmlWriter writer) throws IOException {
		XmlWriter elemWriter = super.write(writer);
		
		elemWriter.attribute("event", _eventName);
		
		return elemWriter;
	}
	// endregion Action support
}
