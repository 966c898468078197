/*
 * Produces an action that hides the actor; it extends the base directly, so it keeps only the
 * interpolator attribute.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.belvivio.ui.screens.Screen;

public class HideActionFactory extends ActionFactory {
	@Override
	public Action doCreateAction(Screen screen, Actor actor) {
		return Actions.hide();
	}
}
