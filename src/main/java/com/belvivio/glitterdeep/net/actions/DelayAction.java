/*
 * Resolves after a delay. display hands duration and this object to postDelayed, and run fires the
 * Deferred. Each display makes a fresh Deferred.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.BaseGame;
import com.belvivio.util.async.Deferred;

public class DelayAction extends Action implements Runnable {

    public float duration;
    private Deferred _deferred;

    @Override
    public Deferred display(Action parent) {
        _deferred = new Deferred();
        BaseGame.getInstance().postDelayed(duration, this);
        return _deferred;
    }

    @Override
    public void run() {
        _deferred.callback(null);
    }
}
