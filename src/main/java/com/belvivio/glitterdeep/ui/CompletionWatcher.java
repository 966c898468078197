package com.belvivio.glitterdeep.ui;

import com.belvivio.util.async.Deferred;

/**
 * Resolves once, with the watched task, the first time that task reports status 8; other tasks and
 * later events are ignored.
 */
public class CompletionWatcher
    extends Deferred
    implements a.a.f
{
    private a.a.a_2<?> task;

    public CompletionWatcher(a.a.a_2<?> task)
    {
        this.task = task;
        // Registers as the task's listener at construction, so events start arriving before the
        // constructor returns.
        task.a(this);
    }

    public a.a.a_2<?> getTask()
    {
        return task;
    }

    @Override
    public void a(int statusCode, a.a.a_2<?> task)
    {
        // Event type 8 signals completion of the watched task
        if (statusCode == 8 && task == this.task && !called)
        {
            callback(task);
        }

    }
}
