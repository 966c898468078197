/*
 * Kinds of board entity, with fromInt indexing them in declaration order.
 */
package com.belvivio.glitterdeep.net;

public enum EntityType {

    CHARACTER,
    POG,
    SQUARE;

    public static EntityType fromInt(int i) {
        return EntityType.values()[i];
    }
}
