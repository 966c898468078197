/*
 * Moves the target entity with a tween on its transform matrix, started on the game's shared tween
 * manager. The CompletionWatcher built from the tween is returned as the action's deferred.
 */
package com.belvivio.glitterdeep.net.actions;

import aurelienribon.tweenengine.Tween;

import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.ui.CompletionWatcher;
import com.belvivio.tween.Matrix4Accessor;
import com.belvivio.util.async.Deferred;

public class TweenAction extends TargetedAction {
    
    public float duration;
    
    public int type;
    
    public int repeat;
    
    public int repeatYoyo;
    
    public float[] args;
    
    @Override
    public Deferred display(Action action) {
        Entity e = getTarget();
        Tween t = null;
        // type is a TweenType ordinal. POSITION, the only value, tweens the transform's TXYZ
        // toward the values in args.
        switch (TweenType.fromIndex(type)) {
            case POSITION:
                t = Tween.to(e.getTransform(), Matrix4Accessor.TXYZ, duration);
                t.target(args);
                break;
        }
        // repeat takes precedence, and repeatYoyo is used only when repeat is 0. Both use no delay
        // between cycles.
        if (repeat != 0) {
            t.repeat(repeat, 0f);
        } else if (repeatYoyo != 0) {
            t.repeatYoyo(repeatYoyo, 0f);
        }
        t.start(BaseGame.getInstance().getTweenManager());
        return new CompletionWatcher(t);
    }
    
    private enum TweenType {
        POSITION;
        
        public static TweenType fromIndex(int i) {
            // An index outside the values array throws ArrayIndexOutOfBoundsException, so only 0
            // (POSITION) is accepted.
            return TweenType.values()[i];
        }
    }

}
