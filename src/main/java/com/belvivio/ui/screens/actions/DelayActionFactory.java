/*
 * Produces a delay action lasting the inherited duration and adds no attributes beyond its
 * parent's.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.belvivio.ui.screens.Screen;

public class DelayActionFactory extends TemporalActionFactory {
	@Override
	public Action doCreateAction(Screen screen, Actor actor) {
		return Actions.delay(_duration);
	}
}
