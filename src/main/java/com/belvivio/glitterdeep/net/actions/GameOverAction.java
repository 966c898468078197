/*
 * Ends a dungeon run on screen. display pauses the board and stops the music. When stars is above
 * zero it plays a win sound and shows the rewards screen; otherwise it plays a lose sound and
 * shows the defeat screen. Either screen is skipped when it has nothing to show. PopupCallback
 * turns the player's choice into the next step: CONTINUE applies the updates and drops back to the
 * HUD. NEXT_LEVEL checks the next dungeon's cost, asks the server to start it behind a loading
 * screen, then swaps in a new HUD. Any other choice ends the chain.
 */
package com.belvivio.glitterdeep.net.actions;

import com.badlogic.gdx.utils.Array;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.GlitterdeepApp;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.Asset;
import com.belvivio.glitterdeep.net.Cost;
import com.belvivio.glitterdeep.net.Dungeon;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.Reward;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.GameHudScreen;
import com.belvivio.glitterdeep.ui.LoadingScreen;
import com.belvivio.glitterdeep.ui.RewardsScreen;
import com.belvivio.net.SyncResponse;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class GameOverAction extends Action {

    public Cost next_dungeon_cost;
    public int next_dungeon_id;
    public String defeat_action;
    public Asset defeat_icon;
    public String defeat_name;
    public String defeat_subject;
    public Array<Reward> rewards;
    public int stars;

    /**
     * Set in display and read later for the dungeon's stars and for the campaign id sent with the
     * start request.
     */
    private Dungeon _dungeon;

    /**
     * Handles the choice made on the rewards or defeat screen.
     */
    private class PopupCallback implements Callback {

        @Override
        public Object call(Object result, Object... args) {
            // Each result must be a RewardsResult from the rewards or defeat screen; any other
            // type fails this cast.
            RewardsScreen.RewardsResult res = (RewardsScreen.RewardsResult) result;
            Deferred second_result;
            switch (res) {
                case NEXT_LEVEL:
                    // Returns the cost-check chain, or null when there is no cost.
                    second_result = tryNextDungeon();
                    break;

                case CONTINUE:
                    // Applies the updates, then pops every screen above the HUD. CONTINUE and any
                    // other result both return null.
                    processUpdates();
                    popBelowHUD();
                    // falls through

                default:
                    second_result = null;
                    break;
            }
            return second_result;
        }
    }

    private Deferred displayLoss() {
        Deferred result;
        // Without a defeat icon no defeat screen is shown, and the run goes straight back to the
        // HUD.
        if (defeat_icon != null) {
            result =
                    RewardsScreen.showDefeat(
                            defeat_icon,
                            defeat_action,
                            defeat_name,
                            defeat_subject,
                            next_dungeon_id,
                            next_dungeon_cost);
            result.addCallback(new PopupCallback());
        } else {
            processUpdates();
            popBelowHUD();
            result = Deferred.succeed(null);
        }
        return result;
    }

    private Deferred displayRewards() {
        Deferred result;
        // With no rewards, the victory screen is skipped in the same way.
        if (rewards.size > 0) {
            result =
                    RewardsScreen.showVictoryRewards(
                            rewards, _dungeon.stars, stars, next_dungeon_cost);
            result.addCallback(new PopupCallback());
        } else {
            processUpdates();
            popBelowHUD();
            result = Deferred.succeed(null);
        }
        return result;
    }

    private Deferred onCostCheckResult(int dungeon_id, boolean result) {
        ScreenManager s_mgr = BaseGame.getInstance().getScreenManager();
        Deferred second_result;
        // The player cannot pay. The code waits for another choice on the rewards screen and
        // handles it with a new PopupCallback.
        if (!result) {
            RewardsScreen screen = s_mgr.findScreen(RewardsScreen.class);
            second_result = screen.getResult();
            second_result.addCallback(new PopupCallback());
        } else {
            // The updates are applied before the request is sent. The loading screen is given the
            // same Deferred as the request.
            processUpdates();
            second_result =
                    BaseGame.getInstance()
                            .getServerConnection()
                            .request(
                                    "campaign/start_dungeon",
                                    SyncResponse.class,
                                    "POST",
                                    new Object[] {"id", _dungeon.campaign_id,
                                            "dungeon_id", dungeon_id});
            LoadingScreen screen =
                    new LoadingScreen(s_mgr, BaseGame.getInstance().getSkin(), second_result);
            // Pops the top screen, then swaps the loading screen in.
            s_mgr.popScreen();
            s_mgr.swapScreen(screen, true);
            second_result.addCallback(
                    new Callback() {
                        @Override
                        public Object call(Object result, Object... args) {
                            return onNextDungeonStarted(result);
                        }
                    });
        }
        return second_result;
    }

    private Deferred onNextDungeonStarted(Object result) {
        Deferred second_result;
        // A failed request arrives as a Throwable result, so the loading screen is popped and an
        // error is shown.
        if (result instanceof Throwable) {
            BaseGame.getInstance().getScreenManager().popScreen();
            second_result = ConfirmScreen.showError(result);
        } else {
            ScreenManager s_mgr = BaseGame.getInstance().getScreenManager();
            // The HUD takes the loading screen's place.
            s_mgr.swapScreen(new GameHudScreen(s_mgr, BaseGame.getInstance().getSkin()), true);
            second_result = null;
        }
        return second_result;
    }

    private void popBelowHUD() {
        BaseGame game = BaseGame.getInstance();
        game.getScreenManager().popBelow(GameHudScreen.class);
    }

    private Deferred tryNextDungeon() {
        Deferred result = null;
        // Without a next dungeon cost, no request is made: the updates are applied and null ends
        // the chain, leaving the screens as they are.
        if (next_dungeon_cost != null) {
            Player player =
                    BaseGame.getInstance().getDeserializer().findFirst(Player.class);
            // checkCost's Deferred yields a Boolean saying whether the player can pay.
            result = player.checkCost(next_dungeon_cost);
            result.addCallback(
                    new Callback() {
                        @Override
                        public Object call(Object canPay, Object... args) {
                            return onCostCheckResult(next_dungeon_id, (Boolean) canPay);
                        }
                    });
        } else {
            processUpdates();
        }
        return result;
    }

    @Override
    public Deferred display(Action parent) {
        // Read first because displayRewards and onCostCheckResult need the dungeon later.
        _dungeon = ((BoardScene) World.getInstance()).getDungeon();
        ((BoardScene) World.getInstance()).pause();
        ((GlitterdeepApp) BaseGame.getInstance()).stopMusic();
        Deferred result;
        // Any positive star count is a win; for example, 1 star plays the win sound and 0 plays
        // the lose sound.
        if (stars > 0) {
            AudioManager audioManager = AudioManager.getInstance();
            audioManager.playSound("sfx/game_win.mp3");
            result = displayRewards();
        } else {
            AudioManager audioManager = AudioManager.getInstance();
            audioManager.playSound("sfx/game_lose.mp3");
            result = displayLoss();
        }
        return result;
    }
}
