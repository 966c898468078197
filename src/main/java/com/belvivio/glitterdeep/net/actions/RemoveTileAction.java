/*
 * Clears a board square with no animation. If the dungeon board accepts the coordinates, it
 * removes every child of the square's entity and sets the tile id to null. Both paths return an
 * already-succeeded deferred, so whatever runs next is not delayed.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.Board;
import com.belvivio.glitterdeep.net.Square;
import com.belvivio.util.async.Deferred;

public class RemoveTileAction extends Action {

    public int x;

    public int y;

    @Override
    public Deferred display(Action action) {
        final Board board = ((BoardScene)World.getInstance()).getDungeon().board;
        if (!board.valid(x, y)) {
            return Deferred.succeed(null);
        } else {
            Square square = board.getSquare(x, y);
            square.getEntity().getChildren().clear();
            square.setTileId(null);
            return Deferred.succeed(null);
        }
    }

}
