/*
 * Displays every step in sequence at once with the same parent, rather than one after another.
 * Each step processes its own updates once its display resolves, and the DeferredAll joins all of
 * those chains.
 */
package com.belvivio.glitterdeep.net.actions;

import com.badlogic.gdx.utils.Array;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

public class ParallelAction extends Action {

    public Array<Action> sequence;

    private Action _displayParent;

    @Override
    public Deferred display(Action parent) {
        Array<Deferred> deferreds = new Array<>();
        for (final Action step : sequence) {
            Deferred deferred = step.display(parent);
            deferred.addCallback(new Callback() {
                @Override
                public Object call(Object result, Object... args) {
                    return step.processUpdates();
                }
            });
            deferreds.add(deferred);
        }
        return new DeferredAll(deferreds);
    }
}
