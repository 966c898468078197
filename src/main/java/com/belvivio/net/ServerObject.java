/*
 * Id-keyed synced object; delete unregisters it and fires its delete listeners.
 */
package com.belvivio.net;

import com.belvivio.BaseGame;

public class ServerObject extends SyncedObject
{
	public int id;

	public void delete()
    {
        BaseGame.getInstance().getDeserializer().removeById(this.getClass(), id);
    }
}
