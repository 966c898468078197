/*
 * Synced record holding an id, an icon and a tile symbol.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.net.SyncedObject;

public class TileUnlock extends SyncedObject {

    public int id;
    public String icon;
    public String tile_symbol;
}
