/*
 * Combat state: the round number and the ids of the player character and opponent, each resolved
 * to a Character through the deserializer on every call.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.BaseGame;
import com.belvivio.net.ServerObject;

public class Combat extends ServerObject {

    public int opponent_id;
    public int pc_id;
    public int round;

    public Character getOpponent() {
        return BaseGame.getInstance().getDeserializer().findById(Character.class, opponent_id);
    }

    public Character getPC() {
        return BaseGame.getInstance().getDeserializer().findById(Character.class, pc_id);
    }
}
