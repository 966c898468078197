/*
 * Animates collecting a reward from the target entity through the game HUD and resolves when that
 * animation does. For a treasure chest reward, it also sets PlacementState's pending message after
 * the animation, passing the animation's result through unchanged.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.state.PlacementState;
import com.belvivio.glitterdeep.net.Reward;
import com.belvivio.glitterdeep.ui.GameHudScreen;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class DropRewardAction extends TargetedAction {

    public Reward reward;

    @Override
    public Deferred display(Action parent) {
        BaseGame game = BaseGame.getInstance();
        GameHudScreen hud = game.getScreenManager().findScreen(GameHudScreen.class);
        Deferred result = hud.animateRewardCollect(getTarget(), reward);
        if (reward instanceof Reward.TreasureChestReward) {
            result.addCallback(new Callback() {
                @Override
                public Object call(Object result, Object... args) {
                    PlacementState.pendingMessage = "COLLECT_TREASURE_CHEST";
                    return result;
                }
            });
        }
        return result;
    }

}
