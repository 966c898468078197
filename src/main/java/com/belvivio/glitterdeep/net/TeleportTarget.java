/*
 * Plain data for one teleport destination, which Square.canTeleportTo matches field by field
 * against a requested square.
 */
package com.belvivio.glitterdeep.net;

/**
 * Teleport destination.
 */
public class TeleportTarget {
    public int x;
    public int y;
    /**
     * Must equal the caller's pc flag too, so the same coordinates can be a separate target for
     * the PC and for others.
     */
    public boolean pc;
}
