/*
 * Builds a libGDX sequence that runs one action per child factory, in list order, each created for
 * the same screen and actor.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.belvivio.ui.screens.Screen;

public class SequenceActionFactory extends NestedActionFactory
{
	@Override
	public Action doCreateAction(Screen screen, Actor actor)
	{
		// An empty child list gives an empty sequence, which completes on its first update.
		Action[] actions = new Action[_childFactories.size];
		for (int i = 0; i < _childFactories.size; i++)
		{
			actions[i] = _childFactories.get(i).createAction(screen, actor);
		}
		return Actions.sequence(actions);
	}
}
