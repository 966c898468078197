/*
 * Plays the named animation on the target and resolves when that animation's Deferred does.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.util.async.Deferred;

public class ModelAnimationAction extends TargetedAction {
    public String name;

    @Override
    public Deferred display(Action parent) {
        return getTarget().playAnimation(name);
    }
}
