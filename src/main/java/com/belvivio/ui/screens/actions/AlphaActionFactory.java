/*
 * Builds an action that sets the actor's alpha to a stored value. It acts instantly when the
 * inherited duration is zero and over that duration otherwise, and it keeps the value in the value
 * attribute.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class AlphaActionFactory extends TemporalActionFactory {
	public float _alphaValue = 0.0f;
	
	@Override
	public Action doCreateAction(Screen screen, Actor actor) {
		return (_duration == 0) 
				? Actions.alpha(_alphaValue)
				: Actions.alpha(_alphaValue, _duration);
	}
	
	// region Action support
	@Override
	public void read(XmlReader.Element elem) {
		super.read(elem);
		
		// Required attribute; getFloatAttribute without a default throws when it is absent.
		_alphaValue = elem.getFloatAttribute("value");
	}
	
	@Override
	public XmlWriter write(XmlWriter writer) throws IOException {
		XmlWriter elemWriter = super.write(writer);

		elemWriter.attribute("value", _alphaValue);

		return elemWriter;
	}
	// endregion Action support
}
