/*
 * Produces a fade-out action over the inherited duration, passing it through even when it is zero;
 * it adds no attributes.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.belvivio.ui.screens.Screen;

public class FadeOutActionFactory extends TemporalActionFactory {
	@Override
	public Action doCreateAction(Screen screen, Actor actor) {
		return Actions.fadeOut(_duration);
	}
}
