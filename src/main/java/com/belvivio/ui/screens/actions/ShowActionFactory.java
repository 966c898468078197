/*
 * Produces an action that makes its actor visible when run; the screen and actor passed in are not
 * used.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.belvivio.ui.screens.Screen;

public class ShowActionFactory extends ActionFactory
{
	@Override
	public Action doCreateAction(Screen screen, Actor actor)
	{
		return Actions.show();
	}
}
