/*
 * Describes a reward for display: an icon, an optional asynchronously loaded image, localized
 * action, name and subject text, and a sound. The base class throws on every getter, so each kind
 * overrides them. CurrencyReward uses fixed chest text and art; CustomReward returns whatever
 * fields its builder set; TrashReward keeps CurrencyReward's fields but supplies its own icon,
 * image, text and a rarity-based sound; TreasureChestReward also holds nested rewards and a
 * multiplier. dispose unloads an image asset where one exists and does nothing otherwise.
 */
package com.belvivio.glitterdeep.net;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Disposable;
import com.belvivio.ui.DSGSkin;
import com.belvivio.util.Localization;
import com.belvivio.util.async.Deferred;

public class Reward implements Disposable {
    
    /**
     * currency and amount are filled in by the creator; the name comes from the currency's
     * localized string, while icon, action, subject and sound are fixed chest values.
     */
    public static class CurrencyReward extends Reward {
        
        public Currency currency;
        public int amount;
        
        @Override
        public Drawable getIcon(DSGSkin skin) {
            return skin.getDrawable("treasure_chest");
        }
        
        @Override
        public Deferred getImage() {
            // null means there is no image to wait for.
            return null;
        }
        
        @Override
        public String getLocalizedAction() {
            return Localization.get("REWARD_ACTION_CHEST");
        }

        @Override
        public String getLocalizedName() {
            return currency.toLocalizedString();
        }

        @Override
        public String getLocalizedSubject() {
            return Localization.get("REWARD_SUBJECT_CHEST");
        }

        @Override
        public String getSoundEffect() {
            return "sfx/door_open.mp3";
        }
        
    }

    /**
     * Each getter returns a field set by whoever builds the reward; the sound is always null and
     * there is no image.
     */
    public static class CustomReward extends Reward {

        public String action;
        public Drawable icon;
        public String name;
        public String subject;
        public String valueIcon;
        public String valueQuantity;
        
        @Override
        public Drawable getIcon(DSGSkin skin) {
            return icon;
        }
        
        @Override
        public Deferred getImage() {
            return null;
        }
        
        @Override
        public String getLocalizedAction() {
            return action;
        }

        @Override
        public String getLocalizedName() {
            return name;
        }

        @Override
        public String getLocalizedSubject() {
            return subject;
        }

        @Override
        public String getSoundEffect() {
            return null;
        }

    }
    
    public static class TrashReward extends CurrencyReward {

        /**
         * Load of image, started on the first getImage call and reused after.
         */
        private Deferred _imageDeferred;

        public String icon;
        public Asset image;
        public String name;
        public Rarity rarity;
        public String subject;

        @Override
        public void dispose() {
            // Unloads the asset and drops the reference, so later getImage calls return null.
            if (image != null) {
                image.unload();
                image = null;
            }
        }

        @Override
        public Drawable getIcon(DSGSkin skin) {
            // icon is a drawable name looked up in the skin.
            return skin.getDrawable(icon);
        }

        @Override
        public Deferred getImage() {
            // Starts download and load once and hands every caller the same Deferred; returns null
            // when there is no image.
            Deferred d = null;
            if (this.image != null) {
                if (_imageDeferred == null) {
                    this.image.download();
                    _imageDeferred = this.image.load();
                }
                d = _imageDeferred;
            }
            return d;
        }

        @Override
        public String getLocalizedAction() {
            return Localization.get("REWARD_ACTION_TRASH");
        }

        @Override
        public String getLocalizedName() {
            return name;
        }

        @Override
        public String getLocalizedSubject() {
            return subject;
        }

        @Override
        public String getSoundEffect() {
            String sound;
            // Higher rarity plays a bigger coin sound; any value outside the three tiers falls
            // back to the single coin.
            switch (rarity) {
                case common:
                    sound = "sfx/coin_single.mp3";
                    break;
                case uncommon:
                    sound = "sfx/coin_several.mp3";
                    break;
                case rare:
                    sound = "sfx/coin_sack.mp3";
                    break;
                default:
                    sound = "sfx/coin_single.mp3";
                    break;
            }
            return sound;
        }
        
    }

    public static class TreasureChestReward extends Reward {
    
        private Deferred _imageDeferred;

        public String icon;
        public Asset image;
        public int multiplier;
        public String name;
        public Reward[] rewards;
        public String subject;
        
        @Override
        public void dispose() {
            if (image != null) {
                image.unload();
                image = null;
            }
        }
        
        @Override
        public Drawable getIcon(DSGSkin skin) {
            return skin.getDrawable(icon);
        }
        
        /**
         * Same single-start caching as TrashReward.getImage: download and load run once, and null
         * comes back when there is no image.
         */
        @Override
        public Deferred getImage() {
            Deferred d = null;
            if (this.image != null) {
                if (_imageDeferred == null) {
                    this.image.download();
                    _imageDeferred = this.image.load();
                }
                d = _imageDeferred;
            }
            return d;
        }

        @Override
        public String getLocalizedAction() {
            return Localization.get("REWARD_ACTION_CHEST");
        }

        @Override
        public String getLocalizedName() {
            return name;
        }

        @Override
        public String getLocalizedSubject() {
            return subject;
        }

        @Override
        public String getSoundEffect() {
            return "sfx/door_open.mp3";
        }
        
    }
    
    /**
     * Empty so any reward can be disposed; the image-holding kinds override it.
     */
    @Override
    public void dispose() {
        
    }
    
    /**
     * The base getters throw, so a reward kind missing an override fails with an error instead of
     * showing empty data.
     */
    public Drawable getIcon(DSGSkin skin) {
        throw new RuntimeException("Unknown reward type");
    }
    
    public Deferred getImage() {
        throw new RuntimeException("Unknown reward type");
    }
    
    public String getLocalizedAction() {
        throw new RuntimeException("Unknown reward type");
    }

    public String getLocalizedName() {
        throw new RuntimeException("Unknown reward type");
    }

    public String getLocalizedSubject() {
        throw new RuntimeException("Unknown reward type");
    }

    public String getSoundEffect() {
        throw new RuntimeException("Unknown reward type");
    }

}
