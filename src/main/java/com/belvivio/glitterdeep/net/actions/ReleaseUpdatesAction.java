package com.belvivio.glitterdeep.net.actions;

import com.belvivio.util.async.Deferred;

public class ReleaseUpdatesAction extends Action {

    @Override
    public Deferred display(Action action) {
        
        // process the pending updates of the enclosing action, if any
        if (action != null) {
            // Flushes the enclosing action's pending updates at this point; with no enclosing
            // action it resolves at once.
            return action.processUpdates();
        } else {
            return Deferred.succeed(null);
        }
    }

}
