/*
 * Base for objects kept in step with the server, carrying delete and update listener lists. The
 * deserializer calls preLoad before reading fields into an object and postLoad afterwards, which
 * notifies update listeners; preDelete notifies delete listeners and then marks the object
 * destroyed.
 */
package com.belvivio.net;

import com.badlogic.gdx.utils.Array;

public abstract class SyncedObject
{
    private boolean _destroyed;
    private Array<DeleteListener> _deleteListeners = new Array<>();
    private Array<UpdateListener> _updateListeners = new Array<>();

    public void addDeleteListener(DeleteListener listener)
    {
        _deleteListeners.add(listener);
    }

    public void addUpdateListener(UpdateListener listener)
    {
        _updateListeners.add(listener);
    }

    public boolean isDestroyed()
    {
        return _destroyed;
    }

    public void postLoad()
    {
        for(UpdateListener l : _updateListeners)
        {
            l.onUpdate(this);
        }
    }

    public void preDelete()
    {
        for(DeleteListener l : _deleteListeners)
        {
            l.preDelete(this);
        }

        // Set only after listeners run, so they still see the object as live.
        _destroyed = true;
    }

    public void preLoad()
    {

    }

    public void removeDeleteListener(DeleteListener listener)
    {
        _deleteListeners.removeValue(listener, true);
    }

    public void removeUpdateListener(UpdateListener listener)
    {
        _updateListeners.removeValue(listener, true);
    }

    public interface DeleteListener
    {
        void preDelete(SyncedObject object);
    }

    public interface UpdateListener
    {
        void onUpdate(SyncedObject object);
    }
}
