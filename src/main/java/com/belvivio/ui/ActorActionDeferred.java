/*
 * Wraps a scene2d action as a Deferred: start queues the action on the actor, then a one-shot step
 * that calls the Deferred's callback with null and, if asked, removes the actor. Set both actor
 * and action before calling start, through the two-argument constructor or the setters.
 */
package com.belvivio.ui;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.belvivio.util.async.Deferred;

public class ActorActionDeferred extends Deferred
{
  private Action _action;
  private Actor _actor;
  private boolean _removeActorOnComplete = false;
  
  public ActorActionDeferred()
  {
  }
  
  public ActorActionDeferred(Actor actor, Action action)
  {
    setActor(actor);
    setAction(action);
  }
  
  public void setAction(Action action)
  {
    _action = action;
  }
  
  public void setActor(Actor actor)
  {
    _actor = actor;
  }
  
  public void setRemoveActorOnComplete(boolean removeActor)
  {
    _removeActorOnComplete = removeActor;
  }
  
  public void start()
  {
    Action finish = new Action()
    {

      @Override
      public boolean act(float delta)
      {
        callback(null);
        if (_removeActorOnComplete)
        {
          if (actor instanceof ParticleEffectActor)
          {
            ((ParticleEffectActor)actor).cleanUp();
          }
          actor.remove();
        }
        // Returning true ends this step after its single run, so the callback fires once, right
        // after the wrapped action completes.
        return true;
      }
    };
    _actor.addAction(Actions.sequence(_action, finish));
  }
}
