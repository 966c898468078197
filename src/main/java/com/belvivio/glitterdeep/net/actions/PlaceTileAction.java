/*
 * Shows a tile being placed on a board square of the current world, which is cast to BoardScene.
 * If the board rejects the coordinates, or the square already holds the same tile, it returns an
 * already-succeeded deferred. Otherwise it plays a thud sound and returns the square's placement
 * animation deferred.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.Rotation;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.Board;
import com.belvivio.glitterdeep.net.Square;
import com.belvivio.util.async.Deferred;

public class PlaceTileAction extends Action {
    public int x;

    public int y;

    public int tile_id;
    
    public int rotation;

    @Override
    public Deferred display(Action action) {
        final Board board = ((BoardScene)World.getInstance()).getDungeon().board;
        if (!board.valid(x, y)) {
            return Deferred.succeed(null);
        } else {
            Square square = board.getSquare(x, y);
            // The null check must come first: comparing a null boxed tile id with the int would
            // unbox it and throw.
            if (square.tile_id != null && square.tile_id == tile_id) {
                // noop tile replace
                return Deferred.succeed(null);
            } else {
                AudioManager.getInstance().playSound("sfx/hit_thunk.mp3");
                return square.showPlacement(tile_id, Rotation.fromIndex(rotation));
            }
        }
    }

}
