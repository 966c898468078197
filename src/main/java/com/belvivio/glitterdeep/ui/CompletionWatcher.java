/*
 * Bridges a tween to a Deferred: the constructor registers this object as the tween's callback,
 * replacing any set before, and onEvent resolves the Deferred with that tween once it reports
 * completion.
 */
package com.belvivio.glitterdeep.ui;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.TweenCallback;
import com.belvivio.util.async.Deferred;

public class CompletionWatcher
    extends Deferred
    implements TweenCallback
{
    private BaseTween<?> task;

    public CompletionWatcher(BaseTween<?> task)
    {
        this.task = task;
        task.setCallback(this);
    }

    public BaseTween<?> getTask()
    {
        return task;
    }

    @Override
    public void onEvent(int statusCode, BaseTween<?> task)
    {
        // Fires once, when the watched task completes
        if (statusCode == TweenCallback.COMPLETE && task == this.task && !called)
        {
            callback(task);
        }

    }
}
