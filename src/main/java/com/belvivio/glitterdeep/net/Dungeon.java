/*
 * A dungeon run as synced from the server, holding its board, tiles, hand, characters, pogs,
 * assets, rewards and turn. Lookups scan the lists linearly. Deleting it cascades deletion to its
 * pogs, NPCs, board squares and tiles, and unloads its assets.
 */
package com.belvivio.glitterdeep.net;

import com.badlogic.gdx.utils.Array;
import com.belvivio.BaseGame;
import com.belvivio.net.RefArray;
import com.belvivio.net.ServerObject;
import com.belvivio.util.Log;

public class Dungeon extends ServerObject {

    public int archetype_id;
    public RefArray<Asset> assets;
    public int campaign_id;
    public Combat combat;
    public RefArray<Character> npcs;
    public int pc_id;
    public RefArray<Pog> pogs;
    public Array<TileInstance> hand;
    public RefArray<Tile> tiles;
    public Board board;
    public String scene;
    public int stars;
    public String shop;
    public boolean escape;
    public int turn;
    public RefArray<Reward> rewards;

    /**
     * Linear scan that returns null when no tile has the id.
     */
    public Tile findTile(int tileId) {
        Tile result = null;
        for(Tile t : tiles) {
            if(t.id == tileId) {
                result = t;
                break;
            }
        }
        return result;
    }

    /**
     * Searches the first Player's characters, not the NPCs, and returns null when none matches
     * pc_id. A Player must already be deserialized.
     */
    public Character getPC() {
        Player group = BaseGame.getInstance().getDeserializer().findFirst(Player.class);

        for(Character c : group.characters) {
            if(c.id == pc_id) {
                return c;
            }
        }

        return null;
    }

    /**
     * Runs the base delete first, then deletes the dependents. Assets are unloaded rather than
     * deleted. Every list and the board must be non-null.
     */
    @Override
    public void preDelete() {
        super.preDelete();
        Log.debug("Deleting dungeon {0}", id);
        for(Pog pog: pogs) {
            pog.delete();
        }
        for(Character character : npcs) {
            character.delete();
        }
        for(Square sq : board.squares) {
            sq.delete();
        }
        for(Tile tile : tiles) {
            tile.delete();
        }

        for(Asset asset : assets) {
            asset.unload();
        }
    }
}
