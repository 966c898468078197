/*
 * Starts the named particle effect on the entity that getTarget resolves, then returns whatever
 * the inherited display returns.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.util.async.Deferred;

public class PlayParticleAction extends TargetedAction {
    
    public String name;
    
    @Override
    public Deferred display(Action action) {
        getTarget().playParticle(name);
        return super.display(action);
    }
}
