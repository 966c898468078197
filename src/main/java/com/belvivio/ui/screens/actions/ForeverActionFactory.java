/*
 * Repeats the action built from the first child factory without end. At least one child is
 * required, since get(0) throws on an empty list, and any later children are ignored.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.belvivio.ui.screens.Screen;

public class ForeverActionFactory extends NestedActionFactory {
	@Override
	public Action doCreateAction(Screen screen, Actor actor) {
		return Actions.forever(_childFactories.get(0).createAction(screen, actor));
	}
}
