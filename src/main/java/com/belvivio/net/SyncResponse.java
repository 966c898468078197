/*
 * Shape of a sync reply: objects to delete, then objects to merge.
 */
package com.belvivio.net;

public class SyncResponse
{
	public ServerStateDeserializer.DeleteRequest[] deleted_objects;
	public SyncedObject[] updated_objects;
}
