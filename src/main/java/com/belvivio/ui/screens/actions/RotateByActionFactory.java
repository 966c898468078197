/*
 * Builds an action that turns the actor by a stored number of degrees from its current rotation.
 * It acts instantly when the inherited duration is zero and over that duration otherwise, and it
 * keeps the amount in the amount attribute.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class RotateByActionFactory extends TemporalActionFactory {
	public float _amount = 0f;
	
	@Override
	public Action doCreateAction(Screen screen, Actor actor) {
		return (_duration == 0) 
				? Actions.rotateBy(_amount)
				: Actions.rotateBy(_amount, _duration);
				
	}

	// region Action support
	@Override
	public void read(XmlReader.Element elem) {
		super.read(elem);
		
		// Required attribute; a missing one makes getFloatAttribute throw.
		_amount = elem.getFloatAttribute("amount");
	}
	
	@Override
	public XmlWriter write(XmlWriter writer) throws IOException {
		XmlWriter elemWriter = super.write(writer);
		
		elemWriter.attribute("amount", _amount);
		
		return elemWriter;
	}
	// endregion Action support
}
