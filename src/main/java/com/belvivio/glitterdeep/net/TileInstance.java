/*
 * Plain record of a tile id, hidden tile model names and sprites.
 */
package com.belvivio.glitterdeep.net;

public class TileInstance {

    public String[] hidden_tile_models;
    public int tile_id;
    public Sprite[] sprites;
}
