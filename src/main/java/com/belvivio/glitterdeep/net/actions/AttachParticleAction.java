/*
 * Attaches a named particle system to the target entity at a bone once the system's asset has
 * downloaded. postLoad starts the download, so display must come after it; display then hangs this
 * object's call on that download. With no target the step resolves at once. Otherwise playOnLoad
 * plays the particle after addParticleSystem's Deferred fires, and the result is passed through.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.net.Asset;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class AttachParticleAction extends TargetedAction implements Callback {
    public String name;
    public String bone;
    public Asset system;
    public boolean playOnLoad;

    private Deferred _downloadDeferred;

    @Override
    public Object call(Object result, Object... args) {
        Entity target = getTarget();
        Deferred loaded;
        if (target == null) {
            loaded = Deferred.succeed(null);
        } else {
            loaded = target.addParticleSystem(name, system.path, bone, true);
            loaded.addCallback(new Callback() {
                @Override
                public Object call(Object result, Object... args) {
                    if (playOnLoad) {
                        target.playParticle(name);
                    }
                    return result;
                }
            });
        }
        return loaded;
    }

    @Override
    public Deferred display(Action parent) {
        _downloadDeferred.addCallback(this);
        return _downloadDeferred;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        _downloadDeferred = system.download();
    }
}
