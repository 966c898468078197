/*
 * Adapts an actor action Deferred to IUISequence: begin starts the action, getDeferred returns
 * this same object, and the end, update and position hooks do nothing.
 */
package com.belvivio.ui;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.belvivio.util.async.Deferred;

public class UIActorActionSequence extends ActorActionDeferred implements
		IUISequence {

	public UIActorActionSequence() {
		super();
	}

	public UIActorActionSequence(Actor actor, Action action) {
		super(actor, action);
	}

	@Override
	public void begin(Stage stage) {
		start();
	}

	@Override
	public void end(Stage stage) {
	}

	@Override
	public Deferred getDeferred() {
		return this;
	}

	@Override
	public void update(float delta) {
	}

	@Override
	public void updatePosition(Stage stage) {
	}

}
