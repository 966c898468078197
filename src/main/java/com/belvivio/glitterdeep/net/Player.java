/*
 * Holds the player's server-synced state and decides whether a cost can be paid. checkCost answers
 * through a Deferred and drives dialogs when funds fall short. An energy shortfall offers to buy
 * energy with gems through purchaseEnergyForGems, which runs checkCost on the purchase price,
 * posts to the server and shows a rewards screen. Other shortfalls go to showInsufficientFunds.
 * checkCostSilent and getCurrencyAmount read the same four balances without any UI. preLoad
 * records the character count so postLoad can compare it after a reload, and postLoad schedules a
 * server energy refresh when a refill is pending.
 */
package com.belvivio.glitterdeep.net;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.RewardsScreen;
import com.belvivio.glitterdeep.ui.ShopScreen;
import com.belvivio.net.RefArray;
import com.belvivio.net.ServerObject;
import com.belvivio.ui.screens.AbstractScreen;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.Log;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class Player extends ServerObject {
    
    public boolean admin;
    public RefArray<Character> characters;
    public int current_dungeon_id;
    public int energy;
    public int energy_purchase_amount;
    /**
     * Price of one energy purchase; checkCost's energy dialog quotes it and purchaseEnergyForGems
     * runs checkCost on it.
     */
    public Cost energy_purchase_cost;
    public Array<String> entitlements;
    public float full_energy_time;
    public int gems;
    public int gold;
    public RefArray<Item> items;
    public ServerMessage motd;
    public String name;
    /**
     * A value above zero makes postLoad schedule a refresh request after next_energy_refill_time.
     */
    public int next_energy_refill_amount;
    public float next_energy_refill_time;
    public RefArray<Offer> offers;
    /**
     * Tip ids; setTipSeen appends here only after the server accepts the request.
     */
    public Array<String> seen_tips;
    public int selected_character_id;
    /**
     * Keys are returned as shop ids by getShopIDForModel, which searches the values for a model.
     */
    public ObjectMap<String, String> shops;
    public int tournament_tickets;
    
    /**
     * Character count before the latest reload, or -1 when there was no list to count.
     */
    private int _previousCharacterCount = -1;
    
    /**
     * Chains an affordability check on energy_purchase_cost, then the purchase request, then a
     * rewards screen. The Deferred ends with false when the price can't be paid, with the
     * request's error if it fails, or, after the rewards screen, with the request's result.
     */
    private Deferred purchaseEnergyForGems() {
        Deferred d = checkCost(energy_purchase_cost);
        d.addCallback(new Callback() {
            @Override
            public Object call(Object result, Object... userParams) {
                // result here is checkCost's answer; when it is false it is returned unchanged at
                // the end.
                if ((Boolean)result) {
                    // result is replaced by the request's Deferred, so returning it hands the rest
                    // of the chain to the server call and its callbacks.
                    result = BaseGame.getInstance().getServerConnection().requestSync("player/purchase_energy", "POST", "id", id);
                    ((Deferred)result).addCallback(new Callback() {
                        @Override
                        public Object call(Object result, Object... userParams) {
                            // A failed request bought nothing; the error is passed on to be shown.
                            if (result instanceof Throwable) {
                                return result;
                            }
                            // A single CustomReward describes the purchase, with
                            // energy_purchase_amount as the shown quantity.
                            Array<Reward> rewards = new Array<Reward>();
                            Reward.CustomReward reward = new Reward.CustomReward();
                            reward.name = GameUtils.toTitleCase(Localization.get("ENERGY"));
                            reward.action = "";
                            reward.subject = Localization.get("PURCHASE_SUCCESS_MESSAGE");
                            reward.icon = BaseGame.getInstance().getSkin().getDrawable("energy");
                            reward.valueIcon = Currency.energy.toString();
                            reward.valueQuantity = GameUtils.localize(energy_purchase_amount);
                            rewards.add(reward);
                            AudioManager.getInstance().playSound("sfx/purchase_complete.mp3");
                            Deferred d = RewardsScreen.showRewards(rewards, Localization.get("OK"));
                            d.addCallback(new Callback() {
                                @Override
                                public Object call(Object result, Object... userParams) {
                                    // Pops the top screen once the rewards screen resolves.
                                    BaseGame.getInstance().getScreenManager().popScreen();
                                    // userParams[0] is the server result passed in below, so the
                                    // chain yields that instead of the rewards screen's answer.
                                    return userParams[0];
                                }
                            }, result);
                            return d;
                        }
                    });
                }
                return result;
            }
        });
        return d;
    }
    
    /**
     * Tells the player a cost can't be paid. When the active screen is already the tavern_shop,
     * only a message is shown; elsewhere the dialog asks whether to open that shop, and a yes
     * opens it. The body uses the localized currency name and the title its title-cased form.
     */
    private Deferred showInsufficientFunds(Cost cost) {
        AbstractScreen activeScreen = BaseGame.getInstance().getScreenManager().getActiveScreen();
        final boolean fromShop = activeScreen instanceof ShopScreen && "tavern_shop".equals(((ShopScreen)activeScreen).getShop().symbol);
        String currency = cost.currency.toLocalizedString();
        String currencyTC = currency;
        currencyTC = GameUtils.toTitleCase(currencyTC);
        Deferred d;
        if (fromShop) {
            d = ConfirmScreen.showMessage(Localization.get("INSUFICIENT_FUNDS_TITLE", currencyTC), Localization.get("INSUFICIENT_FUNDS", currency), Localization.get("OK"));
        } else {
            d = ConfirmScreen.showConfirm(Localization.get("INSUFICIENT_FUNDS_TITLE", currencyTC), Localization.get("INSUFICIENT_FUNDS_UPSELL", currency), Localization.get("YES"), Localization.get("NO"));
            d.addCallback(new Callback() {
                @Override
                public Object call(Object result, Object... userParams) {
                    if ((Boolean)result && !fromShop) {
                        ShopScreen.openShop("tavern_shop", BaseGame.getInstance().getScreenManager(), BaseGame.getInstance().getSkin());
                    }
                    // The upsell dialog's chain yields null, whatever the answer.
                    return null;
                }
            });
        }
        return d;
    }

    /**
     * Resolves true at once when the matching balance covers cost.amount, for example gold 120
     * against a cost of 80. Every other case ends false: an energy shortfall asks to buy energy
     * and, if accepted, runs the purchase and turns its outcome into false, showing any error;
     * other shortfalls show the insufficient-funds dialog.
     */
    public Deferred checkCost(Cost cost) {
        Deferred d = null;
        // Only the four currencies below are compared; any other currency leaves d null and falls
        // to the insufficient-funds path.
        switch (cost.currency) {
            case energy:
                if (this.energy >= cost.amount) {
                    d = Deferred.succeed(true);
                } else {
                    String message = Localization.get("INSUFICIENT_ENERGY", this.energy_purchase_amount, this.energy_purchase_cost.toLocalizedString());
                    d = ConfirmScreen.showConfirm(Localization.get("INSUFICIENT_ENERGY_TITLE"), message, Localization.get("YES"), Localization.get("NO"));
                    d.addCallback(new Callback() {

                        @Override
                        public Object call(Object result, Object... userParams) {
                            if ((Boolean)result) {
                                Deferred purchase = purchaseEnergyForGems();
                                purchase.addCallback(new Callback() {

                                    @Override
                                    public Object call(Object result, Object... userParams) {
                                        if (result instanceof Throwable) {
                                            ConfirmScreen.showError(result);
                                        }
                                        return false;
                                    }
                                    
                                });
                                // Returning the purchase keeps the chain waiting on it, and the
                                // callback added above replaces its result with false.
                                return purchase;
                            }
                            return false;
                        }
                        
                    });
                    // Returns early so the generic insufficient-funds dialog below is not shown on
                    // top of the energy prompt.
                    return d;
                }
                break;
            case gold:
                if (this.gold >= cost.amount) {
                    d = Deferred.succeed(true);
                }
                break;
            case gems:
                if (this.gems >= cost.amount) {
                    d = Deferred.succeed(true);
                }
                break;
            case tournament_tickets:
                if (this.tournament_tickets >= cost.amount) {
                    d = Deferred.succeed(true);
                }
                break;
        }
        // d is still null only when the balance fell short or the currency is not handled, e.g.
        // gold 50 against a cost of 80. The dialog is not waited for, so callers get false at
        // once.
        if (d == null) {
            this.showInsufficientFunds(cost);
            d = Deferred.succeed(false);
        }
        return d;
    }
    
    /**
     * Same comparison as checkCost with no dialogs or purchase offer: true only when one of the
     * four handled balances is at least cost.amount, so a cost of 0 in a handled currency passes.
     */
    public boolean checkCostSilent(Cost cost) {
        switch (cost.currency) {
            case energy:
                if (this.energy >= cost.amount) {
                    return true;
                }
                break;
            case gold:
                if (this.gold >= cost.amount) {
                    return true;
                }
                break;
            case gems:
                if (this.gems >= cost.amount) {
                    return true;
                }
                break;
            case tournament_tickets:
                if (this.tournament_tickets >= cost.amount) {
                    return true;
                }
                break;
        }
        return false;
    }
    
    /**
     * Linear scan returning the first character whose symbol matches, or null.
     */
    public Character getCharacterBySymbol(String symbol) {
        for (Character character : characters) {
            if (character.symbol.equals(symbol)) {
                return character;
            }
        }
        return null;
    }

    /**
     * Matches a shop id built as the character's symbol plus "_shop", so symbol x maps to shop
     * x_shop; returns null when no character fits.
     */
    public Character getCharacterForShop(String shop) {
        for (Character character : characters) {
            if (shop.equals(character.symbol + "_shop")) {
                return character;
            }
        }
        return null;
    }
    
    /**
     * Currencies other than the four handled ones count as 0.
     */
    public int getCurrencyAmount(Currency currency) {
        switch (currency) {
            case energy:
                return energy;
            case gold:
                return gold;
            case gems:
                return gems;
            case tournament_tickets:
                return tournament_tickets;
            default:
                return 0;
        }
    }

    /**
     * An id of 0 means no current dungeon; otherwise the object is looked up by id through the
     * game's deserializer.
     */
    public Dungeon getCurrentDungeon() {
        return current_dungeon_id == 0 ? null : BaseGame.getInstance().getDeserializer().findById(Dungeon.class, current_dungeon_id);
    }

    public Character getSelectedCharacter() {
        return selected_character_id == 0 ? null : BaseGame.getInstance().getDeserializer().findById(Character.class, selected_character_id);
    }

    /**
     * Reverse lookup in shops: returns the key of the first entry whose value equals model, or
     * null. ObjectMap has no fixed order, so when several shops share one model, which key comes
     * back is not defined.
     */
    public String getShopIDForModel(String model) {
        for (ObjectMap.Entry<String, String> shopEntry : shops) {
            if (model.equals(shopEntry.value)) {
                return shopEntry.key;
            }
        }
        return null;
    }
    
    /**
     * contains with identity set to false compares with equals, as tipSeen does too.
     */
    public boolean hasEntitlement(String name) {
        return entitlements.contains(name, false);
    }
    
    @Override
    public void postLoad() {
        super.postLoad();
        // Schedules one refresh request after next_energy_refill_time when a refill is pending;
        // each load that sees a pending refill schedules another.
        if (next_energy_refill_amount > 0)  {
            BaseGame.getInstance().postDelayed(next_energy_refill_time, new Runnable() {

                @Override
                public void run() {
                    BaseGame.getInstance().getServerConnection().requestSync("player/refresh_energy", "POST", "id", id);
                }
            });
        }
        // A grown character list means a new character became available
        if (_previousCharacterCount != -1 && _previousCharacterCount < characters.size) {
            // Only set when preLoad saw a list; on the first load the count is -1, so the flag is
            // not set.
            BaseGame.getInstance().getSettings().putBoolean("notify_mine_entrance", true);
        }
    }

    @Override
    public void preLoad() {
        // Reset first so a load with no existing character list reads as having no earlier count.
        _previousCharacterCount = -1;
        if (characters != null) {
            _previousCharacterCount = characters.size;
        }
    }
    
    /**
     * The tip is added to seen_tips only after the server accepts it; a failed request is logged
     * and the local list stays as it was, so tipSeen keeps returning false unless the tip was
     * already there.
     */
    public void setTipSeen(final String tipId) {
        BaseGame.getInstance().getServerConnection().requestSync("player/tip_seen", "POST", "id", id, "tip_id", tipId).addCallback(new Callback() {

            @Override
            public Object call(Object result, Object... userParams) {
                if (result instanceof Throwable) {
                    Log.logException((Throwable) result);
                } else {
                    seen_tips.add(tipId);
                }
                return null;
            }
            
        });
    }

    public boolean tipSeen(String tip) {
        return seen_tips.contains(tip, false);
    }
    
}
