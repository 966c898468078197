/*
 * Animates a tile turning in place. Rotation.fromIndex turns the rotation index into a Rotation,
 * and the square's rotation animation deferred is returned. Coordinates the dungeon board rejects
 * give an already-succeeded deferred and no sound.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.Rotation;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.Board;
import com.belvivio.glitterdeep.net.Square;
import com.belvivio.util.async.Deferred;

public class RotateTileAction extends Action {

    public int x;

    public int y;

    public int rotation;

    @Override
    public Deferred display(Action action) {
        final Board board = ((BoardScene)World.getInstance()).getDungeon().board;
        if (!board.valid(x, y)) {
            return Deferred.succeed(null);
        } else {
            // The sound starts before the square is looked up, so it plays as the animation
            // begins.
            AudioManager.getInstance().playSound("sfx/piece_slide.mp3");
            Square square = board.getSquare(x, y);
            return square.showTileRotation(Rotation.fromIndex(rotation));
        }
    }

}
