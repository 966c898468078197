/*
 * Runs child actions one at a time. Each child is displayed with this sequence as its enclosing
 * action. When that child's deferred fires, call runs the child's processUpdates, and only after
 * that deferred fires is the next child started.
 */
package com.belvivio.glitterdeep.net.actions;

import com.badlogic.gdx.utils.Array;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class SequenceAction extends Action implements Callback {
    
    public Array<Action> sequence;
    
    private Array<Action> sequenceCopy;
    
    public SequenceAction() {
        
    }
    
    private Deferred processNextAction() {
        if (sequenceCopy.size > 0) {
            final Action a = sequenceCopy.pop();
            Deferred d = a.display(this);
            d.addCallback(this, a);
            return d;
        } else {
            return Deferred.succeed(null);
        }
    }
    
    @Override
    public Object call(Object value, Object... arguments) {
        final Action a = (Action)arguments[0];
        Deferred d = a.processUpdates();
        d.addCallback(new Callback() {
            @Override
            public Object call(Object value, Object... arguments) {
                return processNextAction();
            }
        });
        return d;        
    }

    @Override
    public Deferred display(Action action) {
        // Working on a copy leaves sequence intact, so display can run again. Reversing it makes
        // pop, which takes from the end, yield the original order: [a, b, c] becomes [c, b, a],
        // and pop gives a, then b, then c.
        sequenceCopy = new Array<Action>(sequence);
        sequenceCopy.reverse();
        return processNextAction();
    }

    

}
