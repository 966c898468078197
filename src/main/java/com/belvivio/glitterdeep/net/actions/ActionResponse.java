/*
 * Plays a response's actions one at a time, in order. display reverses the list so that pop yields
 * the first action. Each action is displayed, then this object's call applies its updates, and
 * only after that does the next action start, until the list is empty.
 */
package com.belvivio.glitterdeep.net.actions;

import com.badlogic.gdx.utils.Array;
import com.belvivio.net.SyncResponse;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class ActionResponse extends SyncResponse implements Callback {

    public Array<Action> actions = new Array<>();

    private Deferred processNextAction() {
        Deferred result;
        if (actions.size > 0) {
            Action action = actions.pop();
            if (actions.size > 0) {
                // Tells the action which one follows, so that, for example, a combat round can
                // check whether the next action starts a combat.
                action.setNextAction(actions.peek());
            }
            result = action.display(null);
            result.addCallback(this, action);
        } else {
            result = Deferred.succeed(null);
        }
        return result;
    }

    // Callback for when an action finishes animating.
    @Override
    public Object call(Object result, Object... args) {
        Deferred p = ((Action)args[0]).processUpdates();
        p.addCallback(new Callback() {
            @Override
            public Object call(Object result, Object... args) {
                return processNextAction();
            }
        });
        return p;
    }

    public Deferred display() {
        actions.reverse();
        return processNextAction();
    }
}
