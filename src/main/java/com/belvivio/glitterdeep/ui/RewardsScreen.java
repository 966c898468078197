/*
 * Shows reward modals one at a time, or a single defeat screen offering a replay, and reports the
 * player's choice through Deferreds. RewardsBuilder creates one screen and pushes it. For each
 * further reward it fades the content out, fills in the next reward and fades back in, then waits
 * for the next button press. The last reward gets the caller's title, earned stars and next-level
 * cost. The screen listens for Player updates to keep the currency labels current. It holds one
 * Disposable for the shown reward icon and releases it when the icon is replaced or the screen is
 * disposed.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.net.Asset;
import com.belvivio.glitterdeep.net.Cost;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.Reward;
import com.belvivio.net.SyncedObject;
import com.belvivio.ui.ActorActionDeferred;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

public class RewardsScreen extends Screen implements SyncedObject.UpdateListener {

    /**
     * Filled in the constructor from ids star00, star01 and so on, stopping at the first missing
     * id.
     */
    private Array<Image> stars = new Array<Image>();

    private Label goldLabel = (Label) getActor("gold");
    private Label gemsLabel = (Label) getActor("gems");
    private Label energyLabel = (Label) getActor("energy");
    private Image energyInfiniteIcon = (Image) getActor("energyInfinite");

    private Label actionLabel = (Label) getActor("action");
    private Label rewardNameLabel = (Label) getActor("rewardName");
    private Image rewardIcon = (Image) getActor("rewardIcon");
    private Label rewardSubjectLabel = (Label) getActor("rewardSubject");

    private WidgetGroup goldValueGroup = (WidgetGroup) getActor("goldValue");
    private Image goldValueIcon = (Image) getActor("goldValueIcon");
    private Label goldValueAmountLabel = (Label) getActor("goldValueAmount");
    private WidgetGroup gemValueGroup = (WidgetGroup) getActor("gemValue");
    private Label gemValueAmountLabel = (Label) getActor("gemValueAmount");

    private Table buttonsTable = (Table) getActor("buttonsTable");

    private Button nextLevelButton = (Button) getActor("nextLevelButton");
    private Label nextLevelTextLabel = (Label) getActor("nextLevelText");
    private Label nextLevelCostLabel = (Label) getActor("nextLevelCost");
    private Image nextLevelCurrencyIcon = (Image) getActor("nextLevelCurrency");
    /**
     * Taken at init so setContinueVisible can detach the button and later put it back in the same
     * slot.
     */
    private Cell<?> nextLevelCell = buttonsTable.getCell(nextLevelButton);

    private TextButton continueButton = (TextButton) getActor("continueButton");

    private WidgetGroup currencyRewardGroup = (WidgetGroup) getActor("currencyRewardGroup");
    /**
     * Actors faded between rewards; entries can be null when the layout lacks an id.
     */
    private Array<Actor> fadeTargets;

    /**
     * Must be set before setContinueVisible(true), which reads its amount and currency.
     */
    private Cost cost;
    private int goldReward;
    private int gemReward;
    private String soundEffect;
    /**
     * Resolved once with a RewardsResult by onContinue or onNextLevel; replaced with a new
     * Deferred once it has been called.
     */
    private Deferred pendingResult;

    private Disposable pendingDisposable;
    private int starTotal;

    public enum RewardsResult {
        CONTINUE,
        NEXT_LEVEL
    }

    public static class RewardsBuilder {
        protected RewardsScreen owner;
        protected Array<Reward> rewardQueue;
        protected String title;
        protected int starCount;
        protected String layout;
        protected int starsEarned;
        protected Cost cost;

        public RewardsBuilder(Array<Reward> rewardQueue, String title) {
            // Copies the caller's array so reversing it and popping from it leave the original
            // untouched.
            this.rewardQueue = new Array<Reward>(rewardQueue);
            // pop takes from the end, so reversing makes rewards come out in their original order.
            this.rewardQueue.reverse();
            this.title = title;
            // -1 makes setupReward hide every star; the victory constructor overrides it.
            starCount = -1;
            this.layout = "ui/rewards_modal.xml";

            // Prime the queue for fetching
            for (Reward reward : rewardQueue) {
                // Starts each image fetch early; the returned Deferreds are ignored here.
                reward.getImage();
            }
        }

        public RewardsBuilder(Array<Reward> rewardQueue, String title, int starCount, int starsEarned, Cost cost) {
            this(rewardQueue, title);
            this.starCount = starCount;
            this.starsEarned = starsEarned;
            this.cost = cost;
            this.layout = "ui/rewards_modal_victory.xml";
        }

        /**
         * With three queued rewards, the first two show "NEXT", zero stars and no cost. The third,
         * found with the queue empty after pop, shows the builder's title, starsEarned and cost.
         * this.starCount only decides whether the stars are shown at all.
         */
        private Deferred buildNext() {
            Reward reward = rewardQueue.pop();
            int starCount = 0;
            String title = Localization.get("NEXT");
            Cost cost = null;
            if (rewardQueue.size == 0) {
                title = this.title;
                starCount = this.starsEarned;
                cost = this.cost;
            }
            return owner.setupReward(reward, this.starCount, title, starCount, cost);
        }

        /**
         * Resolves with the choice made on the last reward. With an empty queue, no screen is
         * pushed and it resolves with null at once.
         */
        public Deferred build() {
            return buildChain(null);
        }

        protected Deferred buildChain(Object result) {
            Deferred deferred;

            if (rewardQueue.size == 0) {
                // End of recursion: hands the previous button result to the caller.
                deferred = Deferred.succeed(result);
            } else {
                if (owner == null) {
                    ScreenManager screenManager = BaseGame.getInstance().getScreenManager();
                    owner = new RewardsScreen(screenManager, BaseGame.getInstance().getSkin(), layout);
                    // The first reward is set up before the push, so the screen appears already
                    // filled in.
                    buildNext();
                    screenManager.pushScreen(owner, true);
                } else {
                    // Later rewards fade out over an eighth of a second, swap content once the
                    // fade completes, then fade in over a tenth.
                    Deferred out = owner.fadeRewards(false, 1 / 8.0f);
                    out.addCallback(new Callback() {
                        @Override
                        public Object call(Object result, Object... args) {
                            return buildNext();
                        }
                    });
                    out.addCallback(new Callback() {
                        @Override
                        public Object call(Object result, Object... args) {
                            return owner.fadeRewards(true, 1 / 10.0f);
                        }
                    });
                }
                // Because the previous Deferred has been called, getResult makes a fresh one.
                // setupReward, running after the fade, finds it uncalled and keeps it, so this
                // callback waits for the next press and recurses.
                Deferred pending = owner.getResult();
                pending.addCallback(new Callback() {
                    @Override
                    public Object call(Object result, Object... args) {
                        return buildChain(result);
                    }
                });
                deferred = pending;
            }

            return deferred;
        }
    }

    public RewardsScreen(ScreenManager screenManager, DSGSkin skin, String layout) {
        super(screenManager, skin, BaseGame.getInstance().resolveFile(layout));

        // Ids are zero-padded below 10: i=3 looks up "star03", i=12 looks up "star12". A layout
        // with star00 to star02 yields 3 stars.
        int i = 0;
        Image star = getActor("star00");
        while (star != null) {
            stars.add(star);
            if (++i < 10) {
                star = getActor("star0" + i);
            } else {
                star = getActor("star" + i);
            }
        }

        fadeTargets = new Array<Actor>(new Actor[]{
                getActor("rewardTable")
                , getActor("buttonsTable")
                , getActor("rewardIcon")
        });

        // Subscribes to Player changes; dispose removes this listener again.
        Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
        updateCurrencies(player);
        player.addUpdateListener(this);
    }

    public static Deferred showVictoryRewards(Array<Reward> rewardQueue, int starCount, int starsEarned, Cost cost) {
        return new RewardsBuilder(rewardQueue, Localization.get("HOME"), starCount, starsEarned, cost).build();
    }

    public static Deferred showRewards(Array<Reward> rewardQueue, String title) {
        return new RewardsBuilder(rewardQueue, title).build();
    }

    /**
     * clearActions stops any fade still running on an actor before the new one starts. The
     * DeferredAll combines one transition per non-null target.
     */
    private Deferred fadeRewards(boolean in, float duration) {
        Array<Deferred> transitions = new Array<Deferred>();
        for (Actor actor : fadeTargets) {
            if (actor != null) {
                actor.clearActions();
                AlphaAction action = in ? Actions.fadeIn(duration) : Actions.fadeOut(duration);
                ActorActionDeferred transition = new ActorActionDeferred(actor, action);
                transition.start();
                transitions.add(transition);
            }
        }
        return new DeferredAll(transitions);
    }

    /**
     * Releases the previous resource first, so at most one is held at a time.
     */
    private void setPendingDisposable(Disposable newDisposable) {
        disposePending();
        pendingDisposable = newDisposable;
    }

    private void updateCurrencies(Player player) {
        goldLabel.setText(GameUtils.localize(player.gold));
        gemsLabel.setText(GameUtils.localize(player.gems));

        // With the infinite_energy entitlement, the number is hidden and the optional infinity
        // icon is shown instead.
        if (player.hasEntitlement("infinite_energy")) {
            energyLabel.setVisible(false);
            if (energyInfiniteIcon != null) {
                energyInfiniteIcon.setVisible(true);
            }
        } else {
            energyLabel.setVisible(true);
            energyLabel.setText(GameUtils.localize(player.energy));
            if (energyInfiniteIcon != null) {
                energyInfiniteIcon.setVisible(false);
            }
        }
    }

    /**
     * A custom reward reuses the gold group for its own icon and quantity. Otherwise totals
     * restart at zero and each group is re-added only if its total is positive. For example, a
     * chest holding 50 and 5 gold shows 55 gold and no gem group.
     */
    private void updateRewardValues(Reward reward) {
        if (reward instanceof Reward.CustomReward) {
            Reward.CustomReward customReward = (Reward.CustomReward) reward;
            if (customReward.valueIcon != null) {
                goldValueIcon.setDrawable(_skin.getDrawable(customReward.valueIcon));
                goldValueAmountLabel.setText(customReward.valueQuantity);
                currencyRewardGroup.addActor(goldValueGroup);
            }
        } else {
            goldValueIcon.setDrawable(_skin.getDrawable("gold"));

            goldReward = 0;
            gemReward = 0;

            accumulateCurrency(reward);
            if (goldReward > 0) {
                currencyRewardGroup.addActor(goldValueGroup);
            }
            if (gemReward > 0) {
                currencyRewardGroup.addActor(gemValueGroup);
            }
        }
    }

    /**
     * Uses a single screen rather than the builder; the returned Deferred resolves on the first
     * continue or replay press.
     */
    public static Deferred showDefeat(Asset lastLevel, String action, String levelName, String levelDescription, int numDifficulties, Cost cost) {
        ScreenManager screenManager = BaseGame.getInstance().getScreenManager();
        RewardsScreen rewardsScreen = new RewardsScreen(screenManager, BaseGame.getInstance().getSkin(), "ui/rewards_modal_defeat.xml");
        rewardsScreen.setupReplay(lastLevel, action, levelName, levelDescription, numDifficulties, cost);
        screenManager.pushScreen(rewardsScreen, true);
        return rewardsScreen.getResult();
    }

    private void disposePending() {
        if (pendingDisposable != null) {
            pendingDisposable.dispose();
            pendingDisposable = null;
        }
    }

    /**
     * Recurses into treasure chests, so nested chests also count; other reward types add nothing.
     * The label shows the running total after each addition.
     */
    private void accumulateCurrency(Reward reward) {
        if (reward instanceof Reward.CurrencyReward) {
            Reward.CurrencyReward currencyReward = (Reward.CurrencyReward) reward;
            switch (currencyReward.currency) {
                case gold:
                    goldReward += currencyReward.amount;
                    goldValueAmountLabel.setText(GameUtils.localize(goldReward));
                    break;
                case gems:
                    gemReward += currencyReward.amount;
                    gemValueAmountLabel.setText(GameUtils.localize(gemReward));
                    break;
            }
        } else if (reward instanceof Reward.TreasureChestReward) {
            // Unwrap
            for (Reward subReward : ((Reward.TreasureChestReward) reward).rewards) {
                accumulateCurrency(subReward);
            }
        }
    }

    /**
     * Returns the uncalled Deferred if one exists, so repeated calls before a button press share
     * it.
     */
    public Deferred getResult() {
        if (pendingResult == null || pendingResult.called) {
            pendingResult = new Deferred();
        }
        return pendingResult;
    }

    /**
     * Returns the image Deferred, or null when the reward has no image. A fetched image becomes
     * visible when it arrives, and only then does the reward become the pending disposable.
     */
    public Deferred setupReward(Reward reward, int starCount, String description, int newStarCount, Cost cost) {
        Deferred pendingRewardIcon = null;

        actionLabel.setText(reward.getLocalizedAction());
        if (rewardNameLabel != null) {
            rewardNameLabel.setText(reward.getLocalizedName());
        }
        if (rewardSubjectLabel != null) {
            rewardSubjectLabel.setText(reward.getLocalizedSubject());
        }
        soundEffect = reward.getSoundEffect();

        rewardIcon.setVisible(false);
        pendingRewardIcon = reward.getImage();
        if (pendingRewardIcon != null) {
            pendingRewardIcon.addCallback(new RewardIconCallback(reward));
        } else {
            Drawable icon = reward.getIcon(_skin);
            if (icon != null) {
                rewardIcon.setDrawable(icon);
                rewardIcon.setVisible(true);
            }
            // With no image to wait for, the reward itself is held and disposed when the next icon
            // or disposal replaces it.
            setPendingDisposable(reward);
        }

        // Remove the currency value groups, then re-add those that have accumulated values
        if (currencyRewardGroup != null) {
            // Removed rather than hidden, so updateRewardValues decides which groups come back for
            // this reward.
            goldValueGroup.remove();
            gemValueGroup.remove();
        }
        updateRewardValues(reward);

        continueButton.setText(description);

        this.starTotal = newStarCount;
        this.cost = cost;
        // The next-level button appears only when a cost was given, which on victory is only the
        // last reward.
        setContinueVisible(this.cost != null);
        nextLevelTextLabel.setText(Localization.get("NEXT_DUNGEON"));

        // A star count of -1 hides all stars. Otherwise the first newStarCount stars are shown as
        // earned and the rest as empty.
        if (starCount > -1) {
            for (int i = 0; i < stars.size; ++i) {
                Image star = stars.get(i);
                star.setVisible(true);
                if (i < newStarCount) {
                    star.setDrawable(getResourceAsDrawable("ui/Rewards_Star_Earned.png"));
                } else {
                    star.setDrawable(getResourceAsDrawable("ui/Rewards_Star_Empty.png"));
                }
            }
        } else {
            for (Image star : stars) {
                star.setVisible(false);
            }
        }

        // Kept if still uncalled, so a Deferred already handed out by getResult stays the one that
        // buttons resolve.
        if (pendingResult == null || pendingResult.called) {
            pendingResult = new Deferred();
        }

        return pendingRewardIcon;
    }

    public void setupReplay(final Asset level, String action, String levelName, String levelDescription, int numDifficulties, Cost cost) {
        actionLabel.setText(action);
        if (rewardNameLabel != null) {
            rewardNameLabel.setText(levelName);
        }
        if (rewardSubjectLabel != null) {
            rewardSubjectLabel.setText(levelDescription);
        }
        // Here the value groups are hidden, not removed, since the defeat screen never shows
        // currency values.
        if (goldValueGroup != null) {
            goldValueGroup.setVisible(false);
        }
        if (gemValueGroup != null) {
            gemValueGroup.setVisible(false);
        }
        continueButton.setText(Localization.get("HOME"));

        rewardIcon.setVisible(false);
        // The level's texture is requested after the download; the callback shows it and takes
        // ownership of a disposable that unloads the level.
        level.download();
        level.load().addCallback(new RewardIconCallback(new Disposable() {
            @Override
            public void dispose() {
                level.unload();
            }
        }));

        this.starTotal = numDifficulties;
        this.cost = cost;
        // Always shown, so the caller must pass a non-null cost.
        setContinueVisible(true);
        nextLevelTextLabel.setText(Localization.get("REPLAY"));

        // Every star gets the locked image; visibility is left as the layout set it.
        for (Image star : stars) {
            star.setDrawable(getResourceAsDrawable("ui/Rewards_Star_Locked.png"));
        }

        if (pendingResult == null || pendingResult.called) {
            pendingResult = new Deferred();
        }
    }

    @Override
    public void onUpdate(SyncedObject object) {
        if (object instanceof Player) {
            updateCurrencies((Player) object);
        }
    }

    /**
     * Showing re-attaches the button only if it is detached, with 20 units of left padding. Hiding
     * empties the cell and zeroes the padding so no gap remains.
     */
    public void setContinueVisible(boolean visible) {
        if (visible) {
            if (nextLevelButton.getParent() == null) {
                nextLevelCell.setActor(nextLevelButton);
                nextLevelCell.padLeft(20);
            }
            nextLevelCostLabel.setText(GameUtils.localize(cost.amount));
            nextLevelCurrencyIcon.setDrawable(_skin.getDrawable(cost.currency.toString()));
        } else if (!visible && nextLevelButton.getParent() != null) {
            nextLevelCell.setActor(null);
            nextLevelCell.padLeft(0);
        }
    }

    /**
     * Expects a Texture as the result. It wraps the texture for the icon and transfers ownership
     * of the given disposable to the screen once the icon is shown.
     */
    private class RewardIconCallback implements Callback {

        private Disposable disposable;

        public RewardIconCallback(Disposable disposable) {
            this.disposable = disposable;
        }

        @Override
        public Object call(Object result, Object... args) {
            Texture texture = (Texture) result;
            TextureRegionDrawable drawable = new TextureRegionDrawable(new TextureRegion(texture));
            rewardIcon.setDrawable(drawable);
            rewardIcon.setVisible(true);
            setPendingDisposable(disposable);
            return null;
        }
    }

    @Override
    public void dispose() {
        // Removes the listener from the same first Player found at construction, then releases any
        // held icon resource.
        Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
        player.removeUpdateListener(this);
        disposePending();
        super.dispose();
    }

    @Override
    public void fireEvent(String event) {
        // Plays the current reward's sound when the layout fires this event; rewards without a
        // sound stay silent.
        if ("showRewardGoldValue".equals(event)) {
            if (soundEffect != null) {
                AudioManager.getInstance().playSound(soundEffect);
            }
        } else if ("onContinue".equals(event)) {
            // Assumes setupReward or setupReplay has created pendingResult. The called check
            // ignores repeated presses until a new Deferred replaces it.
            if (!pendingResult.called) {
                pendingResult.callback(RewardsResult.CONTINUE);
            }
        } else if ("onNextLevel".equals(event)) {
            if (!pendingResult.called) {
                pendingResult.callback(RewardsResult.NEXT_LEVEL);
            }
        }

        // The base class sees every event after this screen's own handling.
        super.fireEvent(event);
    }
}
