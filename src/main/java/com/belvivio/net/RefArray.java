/*
 * An Array whose SyncedObject elements remove themselves when deleted: add registers the array as
 * each such element's delete listener, and preDelete drops the element by identity. AddToRefArray
 * is a synced message that, once loaded, looks up an owner and a value by class name and id and
 * appends the value to the owner's RefArray field named by array.
 */
package com.belvivio.net;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.Field;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.belvivio.BaseGame;

public class RefArray<E>
        extends Array<E>
        implements SyncedObject.DeleteListener
{
    @Override
    public void add(E item)
    {
        super.add(item);

        if(item instanceof SyncedObject)
        {
            ((SyncedObject)item).addDeleteListener(this);
        }
    }

    @Override
    public void preDelete(SyncedObject object)
    {
        removeValue((E)object, true);
    }

    public static class RefArrayClassIdentifier
    {
        public String class_name;
        public int id;

        public Object find(ServerStateDeserializer deserializer)
        {
            return deserializer.findById(deserializer.getClass(class_name), id);
        }
    }

    public static class AddToRefArray
            extends SyncedObject
    {
        public RefArrayClassIdentifier owner;
        public String array;
        public RefArrayClassIdentifier value;

        @Override
        public void postLoad()
        {
            ServerStateDeserializer deserializer = BaseGame.getInstance().getDeserializer();

            // Both lookups go through the registry, so owner and value must already be loaded.
            Object c = owner.find(deserializer);
            Object v = value.find(deserializer);

            // need to fire preload first
            if(c instanceof SyncedObject)
            {
                ((SyncedObject)c).preLoad();
            }

            // preLoad before and postLoad after, in finally, bracket the change so the owner's
            // update listeners fire even when the reflection lookup fails.
            try
            {
                Field field = ClassReflection.getDeclaredField(c.getClass(), array);

                RefArray refArray = (RefArray)field.get(c);

                refArray.add(v);
            }
            catch (ReflectionException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(c instanceof SyncedObject)
                {
                    ((SyncedObject)c).postLoad();
                }
            }
        }
    }
}
