/*
 * Builds an action that tints the actor to a stored color. It acts instantly when the inherited
 * duration is zero and over that duration otherwise, and it keeps the color as four float
 * attributes: r, g, b and a.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class ColorActionFactory extends TemporalActionFactory {
	/**
	 * Default kept until read swaps in a newly built Color.
	 */
	public Color _color = Color.CLEAR;
	
	@Override
	public Action doCreateAction(Screen screen, Actor actor) {
		return (_duration == 0) 
				? Actions.color(_color)
				: Actions.color(_color, _duration);
	}

	// region Action support
	@Override
	public void read(XmlReader.Element elem) {
		super.read(elem);

		// All four channels are required attributes, and a missing one makes getFloatAttribute
		// throw; each is read as a float, so writing and reading back returns the same four
		// channel values.
		float r = elem.getFloatAttribute("r");
		float g = elem.getFloatAttribute("g");
		float b = elem.getFloatAttribute("b");
		float a = elem.getFloatAttribute("a");
		
		_color = new Color(r, g, b, a);
	}
	
	@Override
	public XmlWriter write(XmlWriter writer) throws IOException {
		XmlWriter elemWriter = super.write(writer);

		elemWriter.attribute("r", _color.r);
		elemWriter.attribute("g", _color.g);
		elemWriter.attribute("b", _color.b);
		elemWriter.attribute("a", _color.a);

		return elemWriter;
	}
	// endregion Action support
}
