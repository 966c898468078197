/*
 * Server-synced item with a name, icon and quantity.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.net.ServerObject;

public class Item extends ServerObject {

    public String name;
    public String icon;
    public int quantity;
}
