/*
 * Reads server JSON while keeping one live instance per registered class and id, so repeated data
 * updates existing objects in place. registerClass adds a class tag and a serializer that reuses
 * or creates the instance, calls preLoad, then reads fields into it; the readValue override then
 * calls postLoad on any SyncedObject it produced and applies a DeleteRequest by removing the named
 * object, which fires its delete listeners. Lookups return null for unregistered classes.
 */
package com.belvivio.net;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

public class ServerStateDeserializer extends Json
{
	private ObjectMap<Class<?>, ObjectMap<Integer, Object>> instancesByClass = new ObjectMap<>();

	public ServerStateDeserializer()
	{
		// Ignoring unknown fields lets the server send extra data without failing the read.
		setIgnoreUnknownFields(true);

		addClassTag("AddToRefArray", RefArray.AddToRefArray.class);
	}

	public <T> T findFirst(Class<T> clazz)
	{
		T instance = null;

		if(instancesByClass.containsKey(clazz))
		{
			ObjectMap<Integer, Object> v = instancesByClass.get(clazz);

			if(v != null && v.size > 0)
			{
				// Which instance comes first follows the map's iteration order, not the order of
				// loading.
				instance = (T)v.values().next();
			}
		}

		return instance;
	}

	public <T> T findById(Class<T> clazz, int id)
	{
		T object = null;

		if(instancesByClass.containsKey(clazz))
		{
			object = (T)instancesByClass.get(clazz).get(id, null);
		}

		return object;
	}

	public void disposeAll()
	{
		for(ObjectMap<Integer, Object> instances : instancesByClass.values())
		{
			for(Object o : instances.values())
			{
				if(o instanceof SyncedObject)
				{
					((SyncedObject)o).preDelete();
				}
			}
			// The per-class maps are cleared, not removed, so registered classes keep working.
			instances.clear();
		}
	}

	public <T extends ServerObject> void registerClass(final Class<T> clazz, String tag)
	{
		addClassTag(tag, clazz);

		instancesByClass.put(clazz, new ObjectMap<Integer, Object>());

		setSerializer(clazz, new ReadOnlySerializer<T>()
		{
			public T readServerObject(Json json, JsonValue jsonData, Class type)
			{
				T object;

				if(jsonData.isNull())
				{
					object = null;
				}
				else
				{
					// Every registered object's JSON must carry an id.
					int id = jsonData.getInt("id");

					ObjectMap<Integer, Object> map = instancesByClass.get(type);

					if(map.containsKey(id))
					{
						object = (T)map.get(id);
					}
					else
					{
						object = (T)ServerStateDeserializer.this.newInstance(type);

						map.put(id, object);
					}

					object.preLoad();

					readFields(object, jsonData);
				}

				return object;
			}

			@Override
			public T read(Json json, JsonValue jsonData, Class type)
			{
				return readServerObject(json, jsonData, type);
			}
		});
	}

	public <T> Iterable<T> getAll(Class<T> clazz)
	{
		Iterable<T> list = null;

		if(instancesByClass.containsKey(clazz))
		{
			list = (Iterable<T>)instancesByClass.get(clazz).values();
		}

		return list;
	}

	public <T> T removeById(Class<T> clazz, int id)
	{
		T obj = null;

		if(instancesByClass.containsKey(clazz))
		{
			obj = (T)instancesByClass.get(clazz).remove(id);

			if(obj instanceof SyncedObject)
			{
				((SyncedObject)obj).preDelete();
			}
		}

		return obj;
	}

	@Override
	public <T> T readValue(Class<T> type, Class elementType, JsonValue jsonData)
	{
		Object value = super.readValue(type, elementType, jsonData);

		if(value instanceof SyncedObject)
		{
			((SyncedObject)value).postLoad();
		}
		else if(value instanceof DeleteRequest)
		{
			DeleteRequest dr = (DeleteRequest)value;

			// The class is resolved from the tag given to registerClass.
			removeById(getClass(dr.class_name), dr.id);
		}

		return (T)value;
	}

	public static class DeleteRequest
	{
		public int id;
		public String class_name;
	}
}
