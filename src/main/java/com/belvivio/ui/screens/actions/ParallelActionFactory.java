/*
 * Builds a parallel action from a fresh action for every child factory, in list order, so the
 * children run side by side; with no children the parallel action is empty.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.belvivio.ui.screens.Screen;

public class ParallelActionFactory extends NestedActionFactory {
	@Override
	public Action doCreateAction(Screen screen, Actor actor) {
		Action[] childActions = new Action[_childFactories.size];

		for (int i=0; i<_childFactories.size; i++)
			childActions[i] = _childFactories.get(i).createAction(screen, actor);
		
		return Actions.parallel(childActions);
	}
}
