/*
 * Shows the dungeons of one campaign and starts the one the player picks, either as a plain
 * campaign or for a tournament. The constructor posts a campaign/list request, and the dungeon
 * list is built only when show finds that the request has called back and both the download and
 * asset managers report full progress; until then a LoadingScreen waits on the request. Picking an
 * unlocked dungeon checks its cost, posts campaign/start_dungeon and pushes the game HUD. Between
 * show and hide the screen listens for Player updates to keep the currency display current, and
 * dispose unloads the campaign elements loaded when the list arrived.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Asset;
import com.belvivio.glitterdeep.net.Currency;
import com.belvivio.glitterdeep.net.DungeonHistory;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.RateUsRequest;
import com.belvivio.glitterdeep.net.Tournament;
import com.belvivio.net.SyncResponse;
import com.belvivio.net.SyncedObject;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.ui.screens.actors.ActorDescriptor;
import com.belvivio.ui.screens.actors.TableDescriptor;
import com.belvivio.util.GameUtils;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

import java.util.EnumSet;

public class DungeonSelectionScreen extends Screen implements SyncedObject.UpdateListener {

    /**
     * Sent both in the campaign/list request and in every campaign/start_dungeon request.
     */
    private int campaignId;
    private Player player;
    /**
     * Stays null until the list request succeeds; dispose checks for null before unloading its
     * elements.
     */
    private DungeonHistory.ListResponse listResponse;
    private Table dungeonTable;
    /**
     * Holds the currency of every listed dungeon's cost, deduplicated by the EnumSet. It is null
     * until buildDungeonList runs, and refreshCurrency reads it without a check.
     */
    private EnumSet<Currency> currencies;
    private Image currencyIcon;
    private Label energyLabel;
    private Image energyInfiniteIcon;
    /**
     * Set once by isReady; only loadCampaign clears it.
     */
    private boolean dungeonsBuilt;
    /**
     * isReady reads its called flag, and show hands it to the LoadingScreen.
     */
    private Deferred campaignRequest;
    /**
     * When non-null, onDungeonSelected uses a silent cost check and offers the tournament's ticket
     * bundle if the player can't pay.
     */
    private Tournament tournament;

    public DungeonSelectionScreen(int campaignId, ScreenManager manager, DSGSkin skin) {
        super(manager, skin, BaseGame.getInstance().resolveFile("ui/dungeon-selection_new.xml"));
        loadCampaign(campaignId);
    }

    /**
     * The tournament must be non-null, since its campaign_id is read at once.
     */
    public DungeonSelectionScreen(Tournament tournament, ScreenManager mScreenManager, DSGSkin skin) {
        super(mScreenManager, skin, BaseGame.getInstance().resolveFile("ui/dungeon-selection_new.xml"));
        this.tournament = tournament;
        loadCampaign(this.tournament.campaign_id);
    }

    /**
     * Builds one dungeon button from the prefab. The title label, the background table and a
     * Button root are required, while the cost label and currency image are optional. Stars: a
     * locked dungeon shows every star as locked; otherwise the first history.stars are earned and
     * the rest empty, so stars = 2 with three images gives earned, earned, empty.
     */
    private Actor createDungeonActor(final ActorDescriptor prefab, DSGSkin skin, final DungeonHistory history) {

        Group actor = (Group)parseActor(prefab);
        Label titleLabel = actor.findActor("enterDungeonTitle");
        titleLabel.setText(history.name);

        Label costLabel = actor.findActor("dungeonCost");
        if (costLabel != null) {
            costLabel.setText(GameUtils.localize(history.cost.amount));
        }

        Image currencyImage = actor.findActor("dungeonCurrency");
        if (currencyImage != null) {
            currencyImage.setDrawable(skin.getDrawable(history.cost.currency.toString()));
        }

        Array<Image> starImages = collectStarImages(actor);
        for (int i = 0; i < starImages.size; i++) {
            String imageName = "ui/DungeonList_Star_Empty.png";
            if (history.locked) {
                imageName = "ui/DungeonList_Star_Locked.png";
            }
            else {
                if (i < history.stars) {
                    imageName = "ui/DungeonList_Star_Earned.png";
                }
            }
            starImages.get(i).setDrawable(getResourceAsDrawable(imageName));
        }

        Table dungeonBackground = actor.findActor("dungeonBackground");
        String imageName = "ui/Dungeon_Basic_Unexplored.png";
        // Locked wins over explored; a dungeon counts as explored once it has at least one win.
        if (history.locked) {
            imageName = "ui/Dungeon_Basic_Locked.png";
        }
        else if (history.wins > 0) {
            imageName = "ui/Dungeon_Basic_Explored.png";
        }
        dungeonBackground.setBackground(getResourceAsDrawable(imageName));

        Button button = (Button)actor;
        // Locked buttons are disabled, so a click on them doesn't fire the change listener below.
        button.setDisabled(history.locked);
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                onDungeonSelected(history);
            }
        });

        return actor;
    }

    /**
     * The texture must already be loaded in the AssetManager, which is why isReady waits for its
     * progress to reach 1. TiledDrawable repeats the texture to fill the cell.
     */
    private Drawable loadAssetDrawable(Asset asset) {
        Texture texture = BaseGame.getInstance().getAssetManager().get(asset.path);
        return new TiledDrawable(new TextureRegion(texture));
    }

    /**
     * Looks up star00 to star09 and then star10, star11 and so on, stopping at the first missing
     * name. With star00 to star02 present and star03 absent, three images come back; without
     * star00 the array is empty.
     */
    private Array<Image> collectStarImages(Group actor) {

        Array<Image> images = new Array<Image>();

        int count = 0;
        Image image = actor.findActor("star00");
        while (image != null) {
            images.add(image);
            count++;
            if (count < 10) {
                image = actor.findActor("star0" + count);
            }
            else {
                image = actor.findActor("star" + count);
            }
        }

        return images;
    }

    /**
     * Caches the currency actors, marks the list as unbuilt and posts the list request. On success
     * the elements are loaded; on failure the error handling below runs.
     */
    private void loadCampaign(int campaignId) {

        this.campaignId = campaignId;
        player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
        dungeonsBuilt = false;
        energyLabel = getActor("energyText");
        energyInfiniteIcon = getActor("energyInfinite");
        currencyIcon = getActor("currencyIcon");
        campaignRequest = BaseGame.getInstance().getServerConnection().request("campaign/list", DungeonHistory.ListResponse.class, "POST", "id", this.campaignId);
        campaignRequest.addCallback(new Callback() {
            @Override
            public Object call(Object result, Object... args) {
                Deferred deferred = null;
                if (result instanceof Throwable) {
                    deferred = ConfirmScreen.showError(result);
                    // Without a list there is nothing to show, so the screen closes with the error.
                    deferred.addCallback(new Callback() {
                        @Override
                        public Object call(Object result, Object... args) {
                            _screenManager.popBelow(DungeonSelectionScreen.class);
                            return result;
                        }
                    });
                }
                else {
                    onCampaignLoaded((DungeonHistory.ListResponse)result);
                }
                return deferred;
            }
        });
    }

    /**
     * Loading the elements is what the download and asset progress checks in isReady wait on
     * before the list is built.
     */
    private void onCampaignLoaded(DungeonHistory.ListResponse listResponse) {
        this.listResponse = listResponse;
        for (DungeonHistory.CampaignElement elem : this.listResponse.elements) {
            elem.load();
        }
    }

    private void onDungeonSelected(final DungeonHistory dungeon) {

        if (tournament != null) {
            // In tournament mode the affordability check is synchronous. If it fails, the screen
            // offers the ticket bundle instead of starting.
            if (player.checkCostSilent(dungeon.cost)) {
                startDungeon(dungeon);
            } else {
                BundlePopupScreen popupScreen = new BundlePopupScreen(_screenManager, _skin, tournament.ticket_bundle);
                _screenManager.pushScreen(popupScreen, true);
            }
        } else {
            // checkCost resolves to a Boolean, and the dungeon starts only when it is true. The
            // start request's Deferred is handed back to the chain.
            player.checkCost(dungeon.cost).addCallback(new Callback() {
                @Override
                public Object call(Object result, Object... args) {
                    Deferred deferred = null;
                    if ((Boolean) result) {
                        deferred = startDungeon(dungeon);
                    }
                    return deferred;
                }
            });
        }
    }

    /**
     * Shows the icon of the first collected currency. When that currency is energy and the player
     * has the infinite_energy entitlement, the amount label is swapped for the infinite icon. Both
     * of those actors are optional.
     */
    private void refreshCurrency(Player player) {

        // Note: EnumSet is ordered on its natural order, so the first element is guaranteed to be whichever is first in the enum.
        Currency currency = currencies.iterator().next();
        Skin skin = BaseGame.getInstance().getSkin();
        currencyIcon.setDrawable(skin.getDrawable(currency.toString()));

        if (currency == Currency.energy && player.hasEntitlement("infinite_energy")) {
            if (energyLabel != null)
                energyLabel.setVisible(false);
            if (energyInfiniteIcon != null)
                energyInfiniteIcon.setVisible(true);
        }
        else {
            if (energyLabel != null) {
                energyLabel.setVisible(true);
                energyLabel.setText(GameUtils.localize(player.getCurrencyAmount(currency)));
            }
            if (energyInfiniteIcon != null)
                energyInfiniteIcon.setVisible(false);
        }
    }

    /**
     * Rebuilds the scroll content from the XML descriptors. Each transition becomes a full-width
     * image row, and each group becomes a row holding its dungeon buttons, one per row. The cells
     * reuse the layout the descriptors give for those children inside dungeonList and
     * dungeonGroup. If scrollToLast is set, the pane scrolls to the last unlocked dungeon in list
     * order.
     */
    private void buildDungeonList(boolean scrollToLast) {

        final TableDescriptor dungeonListDescriptor = (TableDescriptor)getActorDescriptor("dungeonList");
        TableDescriptor dungeonGroupPrefab = (TableDescriptor)getActorDescriptor("dungeonGroup");
        ActorDescriptor dungeonTransitionPrefab = getActorDescriptor("transition");
        ActorDescriptor dungeonButtonPrefab = getActorDescriptor("dungeonButton");

        TableDescriptor.Cell dungeonGroupCell = new TableDescriptor.Cell(dungeonListDescriptor.cellDescriptorFor(dungeonGroupPrefab));
        TableDescriptor.Cell dungeonTransitionCell = new TableDescriptor.Cell(dungeonListDescriptor.cellDescriptorFor(dungeonTransitionPrefab));
        TableDescriptor.Cell dungeonButtonCell = new TableDescriptor.Cell(dungeonGroupPrefab.cellDescriptorFor(dungeonButtonPrefab));

        dungeonTable = getActor("dungeonList");

        /* We'll use this to order the currencies */
        currencies = EnumSet.noneOf(Currency.class);

        Actor lastUnlockedDungeon = null;

        // Switched off only while the rows are parsed and restored after the loop.
        ActorDescriptor.setRecordInScreenOnCreate(false);
        // Clearing first lets the list be rebuilt on every show without duplicating rows.
        dungeonTable.clear();

        for (DungeonHistory.CampaignElement elem : this.listResponse.elements) {

            Table dungeonGroup = (Table)parseActor(dungeonGroupPrefab);
            dungeonGroup.clear();

            if (elem instanceof DungeonHistory.Transition) {

                // Starting a new row keeps each transition on its own line between groups.
                dungeonTable.row();

                DungeonHistory.Transition transition = (DungeonHistory.Transition)elem;
                Image image = new Image(loadAssetDrawable(transition.image));
                dungeonTransitionCell.applyAll(this, dungeonTable.add(image));
            }
            else if (elem instanceof DungeonHistory.Group) {

                DungeonHistory.Group group = (DungeonHistory.Group)elem;

                Drawable background = loadAssetDrawable(group.background);
                // A zero min height keeps the background image from setting the group's height, so
                // the dungeon rows decide it.
                background.setMinHeight(0);
                dungeonGroup.setBackground(background);

                dungeonTable.row();
                dungeonGroupCell.applyAll(this, dungeonTable.add(dungeonGroup));

                for (DungeonHistory dungeon : group.dungeons) {

                    Actor dungeonButton = createDungeonActor(dungeonButtonPrefab, getSkin(), dungeon);
                    dungeonGroup.row();
                    dungeonButtonCell.applyAll(this, dungeonGroup.add(dungeonButton));

                    if (!dungeon.locked) {
                        // Overwritten on each unlocked dungeon, so it ends as the last one in list
                        // order.
                        lastUnlockedDungeon = dungeonButton;
                    }

                    currencies.add(dungeon.cost.currency);
                }
            }
        }
        ActorDescriptor.setRecordInScreenOnCreate(true);

        ScrollPane scroller = getActor("scroller");
        scroller.setFillParent(true);

        /* Build here and then update again below, so we get the height correct */
        getTable().invalidate();

        /* Scroll to the last unlocked dungeon */
        if (scrollToLast && lastUnlockedDungeon != null) {
            // Layout must run first so the button's size and position are valid before they are
            // converted and scrolled to. For a button 80 high, the target point is (0, 160) in
            // button space, mapped into dungeonTable space.
            scroller.layout();
            // The pooled vector is returned after use.
            Pool<Vector2> pool = Pools.get(Vector2.class);
            Vector2 point = pool.obtain();
            // Targets a point two button heights above the last unlocked dungeon's origin, so the
            // pane scrolls a little past it. With no unlocked dungeon there is nothing to scroll to.
            point.set(0, lastUnlockedDungeon.getHeight() * 2);
            point = lastUnlockedDungeon.localToAscendantCoordinates(dungeonTable, point);
            scroller.scrollTo(point.x, point.y, lastUnlockedDungeon.getWidth(), lastUnlockedDungeon.getHeight());
            pool.free(point);
        }
    }

    /**
     * Builds the list at most once, with scrolling, after the list request has called back and the
     * download and asset managers both report a progress of exactly 1.
     */
    private boolean isReady() {
        if (!dungeonsBuilt && campaignRequest.called && BaseGame.getInstance().getDownloadManager().getProgress() == 1.f && BaseGame.getInstance().getAssetManager().getProgress() == 1.f) {
            buildDungeonList(true);
            dungeonsBuilt = true;
        }
        return dungeonsBuilt;
    }

    /**
     * Shows the wait screen and clears the main menu's scene, which must be on the screen stack.
     * Then it posts the start request. The callback hides the wait screen and then either pops the
     * top screen and shows the error, or pushes the game HUD.
     */
    private Deferred startDungeon(final DungeonHistory dungeon) {

        WaitScreen.showWaitScreen();

        /* Clear out the menu scene */
        MainMenuScreen menuScreen = _screenManager.findScreen(MainMenuScreen.class);
        menuScreen.clearScene();

        Deferred deferred = BaseGame.getInstance().getServerConnection().request("campaign/start_dungeon", SyncResponse.class, "POST",
                                                                           "id", this.campaignId,
                                                                           "dungeon_id", dungeon.id);
        deferred.addCallback(new Callback() {
            @Override
            public Object call(Object result, Object... args) {
                Deferred deferred = null;
                WaitScreen.hideWaitScreen();
                if (result instanceof Throwable) {
                    BaseGame.getInstance().getScreenManager().popScreen();
                    deferred = ConfirmScreen.showError(result);
                } else {
                    openPlayScreen();
                }
                return deferred;
            }
        });

        return deferred;
    }

    private void openPlayScreen() {
        GameHudScreen screen = new GameHudScreen(_screenManager, _skin);
        _screenManager.pushScreen(screen, true);
    }

    @Override
    public void onUpdate(SyncedObject object) {
        // Updates from any other synced object are ignored.
        if (object instanceof Player) {
            refreshCurrency((Player)object);
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        if (listResponse != null) {
            for (DungeonHistory.CampaignElement elem : listResponse.elements) {
                elem.unload();
            }
        }
    }

    @Override
    public void fireEvent(String event) {
        super.fireEvent(event);
        // The onClose event from the layout closes this screen.
        if ("onClose".equals(event)) {
            _screenManager.popScreen();
        }
    }

    /**
     * Removes the listener that show adds, so a hidden screen no longer refreshes the currency.
     */
    @Override
    public void hide() {
        super.hide();

        Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
        player.removeUpdateListener(this);
    }

    /**
     * If the data isn't ready yet, a LoadingScreen waits on the list request. Otherwise the list
     * is rebuilt without scrolling, the currency is refreshed, this screen subscribes to Player
     * updates and the rate-us flow is checked. On the first show where isReady succeeds, the list
     * is built twice: once with scrolling inside isReady and once more here without it.
     */
    @Override
    public void show() {
        super.show();

        if (!isReady()) {
            ScreenManager manager = BaseGame.getInstance().getScreenManager();
            LoadingScreen screen = new LoadingScreen(manager, BaseGame.getInstance().getSkin(), campaignRequest);
            manager.pushScreen(screen, true);
        }
        else {
            buildDungeonList(false);

            Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
            refreshCurrency(player);
            player.addUpdateListener(this);

            RateUsRequest.checkRateUsFlow();
        }
    }
}
