/*
 * Builds and runs the shop UI. openShop shows a wait screen, fetches the shop inventory, redeems
 * entitlements for its SKUs and hands the outcome to showShop. showShop picks a character shop, an
 * unlock screen, a lock message or a plain ShopScreen. A plain ShopScreen lays out its bundles
 * from shop.bundle_index and is only shown once all pending bundle image loads finish. While open,
 * it listens to the shop and to the first Player found by the deserializer, and its result promise
 * resolves with null when it is closed.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Array;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Bundle;
import com.belvivio.glitterdeep.net.Character;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.Shop;
import com.belvivio.net.SyncedObject;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.ui.screens.actors.ActorDescriptor;
import com.belvivio.util.Localization;
import com.belvivio.util.GameUtils;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

public class ShopScreen extends Screen implements SyncedObject.UpdateListener {
    /**
     * Maximum bundles per visual row; the public constructor raises it from 1 to 3 before the
     * first build.
     */
    protected int columnCount = 1;
    protected Array<BundleView> bundleEntries = new Array<BundleView>();
    protected Shop shop;
    protected WidgetGroup bundleRoot;
    protected ActorDescriptor bundleHeaderDescriptor;
    protected ActorDescriptor bundleRowDescriptor;
    protected ActorDescriptor bundleItemDescriptor;
    protected ActorDescriptor bundleContentDescriptor;
    protected Label goldLabel;
    protected Label gemsLabel;
    protected Deferred resultPromise;

    protected Player player;


    /**
     * Loads the default layout, fills the optional title and builds the bundles once; the
     * protected constructor builds nothing, so with it bundles appear only after refreshBundles
     * runs.
     */
    public ShopScreen(ScreenManager screenManager, DSGSkin skin, Shop shop) {
        this(screenManager, skin, shop, "ui/shop_v3.xml");

        Label title = getActor("title");
        if(title != null) {
            title.setText(shop.name);
        }

        columnCount = 3;
        refreshBundles();
    }
    
    protected ShopScreen(ScreenManager screenManager, DSGSkin skin, Shop shop, String qmlPath) {
        super(screenManager, skin, BaseGame.getInstance().resolveFile(qmlPath));

        this.shop = shop;
        bundleRoot = getActor("bundleRoot");
        bundleHeaderDescriptor = getActorDescriptor("bundleHeader");
        bundleRowDescriptor = getActorDescriptor("bundleRow");
        bundleItemDescriptor = getActorDescriptor("bundleItem");
        bundleContentDescriptor = getActorDescriptor("bundleContent");
        goldLabel = getActor("goldText");
        gemsLabel = getActor("gemsText");
        resultPromise = new Deferred();

        // The screen registers with both the player and the shop here; dispose removes both
        // registrations, so updates keep arriving until the screen is disposed.
        player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
        player.addUpdateListener(this);
        this.shop.addUpdateListener(this);
    }
    
    private Label createHeaderLabel(String name) {
        Label label = (Label)parseActor(bundleHeaderDescriptor);
        label.setText(name);
        
        return label;
    }

    /**
     * Returns the chosen screen's result promise, the lock message's promise, or null when the
     * shop is not opened. skuInfo is whatever entitlement redemption produced, and a Throwable
     * there means redemption failed. When showWaitScreen is true, the chosen screen replaces the
     * wait screen instead of being pushed.
     */
    private static Deferred showShop(final ScreenManager screenManager, final DSGSkin skin, 
    		final Shop shop, Object skuInfo, final boolean showWaitScreen) {
        Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
        Character character = player.getCharacterForShop(shop.symbol);
        
        boolean okToOpen = true;
        
        if(skuInfo instanceof Throwable) {
            // A player who is not an admin gets the warning instead of the shop, so the wait
            // screen opened by openShop is closed first.
            if(!player.admin && showWaitScreen) {
                WaitScreen.hideWaitScreen();
            }
            ConfirmScreen.showConfirm(Localization.get("SHOP_UNAVAILABLE_TITLE"), 
                    Localization.get("SHOP_UNAVAILABLE_MESSAGE"),
                    Localization.get("OK"), null);
            // Admins may still open the shop when the SKU lookup failed
            okToOpen = player.admin;
        }
           
        Deferred result = null;
        
        if(okToOpen) {
            Screen screenToOpen;
            Deferred pendingScreen = null;
            
            // A shop tied to one of the player's characters takes precedence over any lock.
            if(character != null) {
                CharacterShopScreen shopScreen = new CharacterShopScreen(screenManager, 
                        skin, shop, character);
                result = shopScreen.getResult();
                screenToOpen = shopScreen;
            }
            else {
                if(shop.lock != null) {
                    // A lock with bundles is handled by UnlockScreen. A lock without bundles only
                    // shows its title and message, and that dialog's promise is returned directly,
                    // skipping analytics and screen display.
                    if(shop.lock.bundles != null && shop.lock.bundles.size > 0) {
                        UnlockScreen unlockScreen = new UnlockScreen(screenManager, skin, 
                                shop.lock);
                        result = unlockScreen.getResult();
                        screenToOpen = unlockScreen;
                    } 
                    else {
                        if(showWaitScreen) {
                            WaitScreen.hideWaitScreen();
                        }
                        
                        return ConfirmScreen.showMessage(shop.lock.title, shop.lock.message, 
                                Localization.get("OK"));
                    }
                }
                else { 
                    ShopScreen shopScreen = new ShopScreen(screenManager, skin, shop);
                    // Read right after construction because the constructor has already built the
                    // bundle views and their image loads; null when no load is pending, which
                    // shows the screen at once.
                    pendingScreen = shopScreen.getCombinedResult();
                    result = shopScreen.getResult();
                    screenToOpen = shopScreen;
                }
            }
            
            // Wait for the bundle images before showing the screen
            if(pendingScreen == null) {
                showScreen(screenToOpen, screenManager, showWaitScreen, shop);
            }
            else {
                // The screen travels as the extra callback argument, is read back from
                // originalArgs[0], and the result passes through unchanged.
                pendingScreen.addCallback(new Callback() {
                    @Override
                    public Object call(Object result, Object... originalArgs) {
                        Screen screenToOpen = (Screen)originalArgs[0];
                        showScreen(screenToOpen, screenManager, showWaitScreen, shop);
                        return result;
                    }
                }, screenToOpen);
            }
        }
        
        return result;
    }
    
    private static void showScreen(Screen screenToOpen, ScreenManager screenManager, boolean showWaitScreen, Shop shop) {
    	
    	BaseGame.getInstance().getAnalytics().trackEvent("open_shop", shop.symbol, 0);
    	
        if(showWaitScreen) {
            WaitScreen.replaceWaitScreen(screenToOpen, true);
        }
        else {
            screenManager.pushScreen(screenToOpen, true);
        }        
    }

    /**
     * Shows the wait screen at once and returns the inventory request's promise, with the rest of
     * the flow attached as callbacks. A failed request hides the wait screen and shows an error.
     * Otherwise the shop's SKUs are redeemed first, and the redemption result, success or
     * Throwable, reaches showShop as skuInfo.
     */
    public static Deferred openShop(String shopId, final ScreenManager screenManager, final DSGSkin skin) {
        WaitScreen.showWaitScreen();

        Deferred promise = BaseGame.getInstance().getServerConnection().request("shop/inventory", 
                Shop.class, "GET", new Object[] { "id", shopId });
        
        promise.addCallback(new Callback() {
            @Override
            public Object call(Object result, Object... originalArgs) {
                Deferred resultPromise = null;
                
                if(result instanceof Throwable) {
                    WaitScreen.hideWaitScreen();
                    resultPromise = ConfirmScreen.showError(result);
                }
                else {
                    final Shop shop = (Shop)result;
                    Array<String> allSkus = shop.getAllSkus();
                    if(allSkus.size > 0) {
                        resultPromise = BaseGame.getInstance().getIapManager().redeemEntitlements(allSkus);
                        resultPromise.addCallback(new Callback() {
                            @Override
                            public Object call(Object result, Object... originalArgs) {
                                return showShop(screenManager, skin, shop, result, true);
                           }
                        });
                    }
                    else {
                        // With no SKUs there is nothing to redeem, so skuInfo is null and no
                        // warning is shown.
                        resultPromise = showShop(screenManager, skin, shop, null, true);
                    }
                }
                
                return resultPromise;
            }
        });
        
        return promise;
    }
    
    private void updateCurrency(Player player) {
        if(goldLabel != null) {
            goldLabel.setText(GameUtils.localize(player.gold));
        }
        
        if(gemsLabel != null) {
            gemsLabel.setText(GameUtils.localize(player.gems));
        }
    }
    
    /**
     * Disposes the Bundle held by each view, then empties the list so the next build starts from
     * nothing.
     */
    private void disposeBundles() {
        for(BundleView entry: bundleEntries) {
            entry.getBundle().dispose();
        }
        bundleEntries.clear();
    }
    
    protected BundleView createBundle(Bundle bundle) {
        return new BundleView(this, bundleItemDescriptor, bundleContentDescriptor, bundle);
    }
    
    public Deferred getResult() {
        return resultPromise;
    }
    
    /**
     * A shop update rebuilds every bundle view. A player update keeps the views and only refreshes
     * the currency text and each view's state. The shop test uses identity, so only the shop this
     * screen was built with triggers a rebuild.
     */
    @Override
    public void onUpdate(SyncedObject syncedObject) {
        if(syncedObject == shop) {
            refreshBundles();
        }
        else if(syncedObject instanceof Player) {
            updateCurrency((Player)syncedObject);
            updateBundles();
        }
    }
    
    /**
     * Each inner array of shop.bundle_index is one logical row, split into visual rows of at most
     * columnCount bundles. With columnCount 3 and seven ids, wraps happen after the third and
     * sixth bundles, giving rows of 3, 3 and 1. With exactly three ids, the wrap test fails at the
     * last one, so no empty row is added.
     */
    protected void refreshBundles() {
        bundleRoot.clear();
        
        disposeBundles();
        
        // Recording is off while header, row and item actors are parsed and is switched back on
        // after the last row.
        ActorDescriptor.setRecordInScreenOnCreate(false);
        
        if(bundleHeaderDescriptor != null) {
            Label headerLabel = createHeaderLabel(shop.name);
            bundleRoot.addActor(headerLabel);
        }

        for(int row = 0; row < shop.bundle_index.length; ++row) {
            WidgetGroup bundleRow = (WidgetGroup)parseActor(bundleRowDescriptor);
            // Clearing the parsed row template leaves only the bundles added below.
            bundleRow.clear();
            bundleRoot.addActor(bundleRow);
            
            String[] bundleIds = shop.bundle_index[row];

            int colCount = 0;
            
            for(int col = 0; col < bundleIds.length; ++col) {
                Bundle bundle = shop.findBundle(bundleIds[col]);
                BundleView bundleEntry = createBundle(bundle);
                bundleRow.addActor(bundleEntry.getRoot());
                bundleEntries.add(bundleEntry);

                // Start a new row once the current one is full and more bundles follow
                if(++colCount >= columnCount && col + 1 < bundleIds.length) {
                    bundleRow = (WidgetGroup)parseActor(bundleRowDescriptor);
                    bundleRow.clear();
                    
                    bundleRoot.addActor(bundleRow);
                    colCount = 0;
                }
            } 
        }

        ActorDescriptor.setRecordInScreenOnCreate(true);
    }
    
    /**
     * Combines the current views' image-load promises into one DeferredAll, returning null rather
     * than an empty DeferredAll when none is pending.
     */
    public Deferred getCombinedResult() {
        Array<Deferred> pendingPromises = new Array<Deferred>();

        for(BundleView entry: bundleEntries) {
            Deferred imagePromise = entry.getImageLoad();
            if(imagePromise != null) {
                pendingPromises.add(imagePromise);
            }
        }
        
        return pendingPromises.size > 0 ? new DeferredAll(pendingPromises) : null;
    }
    
    protected void updateBundles() {
        for(BundleView entry: bundleEntries) {
            entry.updateState();
        }
    }
    
    @Override
    public void dispose() {
        disposeBundles();
        player.removeUpdateListener(this);
        shop.removeUpdateListener(this);
        super.dispose();
    }

    public Shop getShop() {
        return shop;
    }
    
    @Override
    public void fireEvent(String id) {
        super.fireEvent(id);

        // Pops this screen before resolving the result with null, so code waiting on getResult
        // runs after the screen is gone.
        if("onClose".equals(id)) {
            BaseGame.getInstance().getAnalytics().trackEvent("close_shop", shop.symbol, 0);
            
            _screenManager.popScreen();
            resultPromise.callback(null);
        }
    }

    @Override
    public void show() {
        super.show();
        
        updateCurrency(player);
    }
}
