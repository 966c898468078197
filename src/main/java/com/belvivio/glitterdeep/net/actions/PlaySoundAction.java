/*
 * Plays a sound asset without making the action flow wait for it. postLoad starts the download and
 * keeps its deferred, so postLoad must run before display.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.net.Asset;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class PlaySoundAction extends TargetedAction implements Callback {
    
    public Asset file;
    
    private Deferred _downloadDeferred;
    
    @Override
    public Object call(Object value, Object... arguments) {
        AudioManager.getInstance().playSound(file.path);
        return null;
    }
    
    @Override
    public Deferred display(Action action) {
        // The sound plays through call once the download finishes, but display returns a succeeded
        // deferred at once.
        _downloadDeferred.addCallback(this);
        return Deferred.succeed(null);
    }
    
    @Override
    public void postLoad() {
        super.postLoad();
        _downloadDeferred = file.download();
    }

}
