/*
 * Moves a character's board token to square (x, y) of the token's dungeon board. The character is
 * found by entity_id. If the destination already holds the token the step resolves at once;
 * otherwise it resolves with moveEntityHere's Deferred.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Square;
import com.belvivio.net.ServerStateDeserializer;
import com.belvivio.util.async.Deferred;

public class MoveAction extends Action {

    public int entity_id;
    public int x;
    public int y;

    @Override
    public Deferred display(Action parent) {
        ServerStateDeserializer deserializer = BaseGame.getInstance().getDeserializer();
        com.belvivio.glitterdeep.net.Character c =
                deserializer.findById(com.belvivio.glitterdeep.net.Character.class, entity_id);
        Square dest = c.getToken().getDungeon().board.getSquare(x, y);
        Deferred result;
        if (dest.containsEntity(c.getToken())) {
            result = Deferred.succeed(null);
        } else {
            result = dest.moveEntityHere(c.getToken());
        }
        return result;
    }

}
