/*
 * Carries a turn number; display keeps the base behaviour and resolves at once.
 */
package com.belvivio.glitterdeep.net.actions;

public class NextTurnAction extends Action {

    public int turn;
}
