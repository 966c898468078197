/*
 * Lets the player pick a character and fill six tile slots with that character's unlocked tiles,
 * then posts the choice to the server. selectCharacter copies the character's saved tile ids into
 * selectedTiles, where 0 means an empty slot, and rebuilds the slot images and the four tile
 * option buttons. Tapping an empty slot raises it and shows the options, and choosing an option
 * fills it with the first unused unlock of that tile symbol. Tapping a filled slot empties it.
 * selectedTileIndex and tileOptionsVisible track the raised slot and the option panel, and
 * refreshTileCounts keeps the option counts in step with selectedTiles.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.GlitterdeepApp;
import com.belvivio.glitterdeep.net.Character;
import com.belvivio.glitterdeep.net.ConfigResponse;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.TileUnlock;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.ui.screens.actors.ActorDescriptor;
import com.belvivio.util.GameUtils;
import com.belvivio.util.async.Callback;

import java.util.HashSet;
import java.util.Set;

public class CharacterOptionsScreen extends Screen
{
    private HorizontalGroup characterGroup;
    private WidgetGroup tileOptionsGroup;
    /**
     * Maps each character button to its owned Character. Locked buttons map to null.
     */
    private ObjectMap<Button, Character> characterByButton;
    private ButtonGroup<Button> characterButtonGroup;
    private ActorDescriptor tileButtonDescriptor;
    /**
     * The selected character's unlocks grouped by tile symbol, rebuilt on every character change.
     */
    private ObjectMap<String, Array<TileUnlock>> unlocksByTile;
    /**
     * Holds only the symbols that received one of the four option buttons.
     */
    private ObjectMap<String, Button> tileButtons;

    /**
     * Unlock ids for slots tile00 to tile05. A value of 0 marks an empty slot.
     */
    private int[] selectedTiles;
    /**
     * Slot that is currently raised, or -1 when none is raised.
     */
    private int selectedTileIndex = -1;
    private boolean tileOptionsVisible = false;
    private Player player;
    private Character selectedCharacter;

    public CharacterOptionsScreen(ScreenManager screenManager, DSGSkin skin)
    {
        super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/character-options_new.xml"));

        player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
        selectedCharacter = player.getSelectedCharacter();
        characterGroup = getActor("characterSelectionGroup");
        // Allocated before selectCharacter, which writes all six entries.
        selectedTiles = new int[6];

        tileButtonDescriptor = getActorDescriptor("tileButton");
        tileOptionsGroup = getActor("tileOptions");

        // Runs before rebuildCharacterButtons because that method checks each button against
        // selectedCharacter. firstTime is true so the slot listeners are attached exactly once.
        selectCharacter(player.getSelectedCharacter(), true);
        rebuildCharacterButtons();
    }

    /**
     * Re-create and initialize all character selection buttons according to <code>selectedCharacter</code>.  This
     * is called when a character is added to the roster and needs to be included.
     */
    private void rebuildCharacterButtons()
    {
        characterGroup.clear();

        ActorDescriptor buttonDescriptor = getActorDescriptor("characterButton");
        // The flag is static, so it is turned off only while these buttons are created and turned
        // back on at the end of the method.
        ActorDescriptor.setRecordInScreenOnCreate(false);

        ConfigResponse config = ((GlitterdeepApp) BaseGame.getInstance()).getServerConfig();
        Array<Button> characterButtons = new Array<Button>(Button.class);
        Array<String> characterOptions = new Array<>(config.character_symbols);

        characterByButton = new ObjectMap<>();

        // n is the count of server symbols, taken before any removal. Owned characters fill the
        // first slots and their symbols are struck from the options; later slots take the first
        // remaining symbol. Example: config [a,b,c], player owns [b]: slot 0 is b, leaving [a,c],
        // so slot 1 is locked a and slot 2 is locked c.
        for (int i = 0, n = characterOptions.size; i < n; i++)
        {
            Character character = null;
            String symbol = null;

            if (i < player.characters.size)
            {
                character = player.characters.get(i);
                characterOptions.removeValue(character.symbol, false);
                symbol = character.symbol;
            }
            else
            {
                symbol = characterOptions.removeIndex(0);
            }

            Button button = (Button) buttonDescriptor.createActor(this);
            characterByButton.put(button, character);
            button.setChecked(selectedCharacter == character);

            Image image = button.findActor("characterButtonIcon");

            if (character != null)
            {
                image.setDrawable(_skin.getDrawable(character.icon));
                button.addListener(new ChangeListener()
                {

                    @Override
                    public void changed(ChangeEvent event, Actor actor)
                    {
                        Character character = characterByButton.get((Button) actor);
                        CharacterOptionsScreen.this.selectCharacter(character, false);
                    }

                });

                characterButtons.add(button);
            }
            else
            {
                // Locked characters show a per-symbol locked icon, and their button opens that
                // character's shop instead of selecting.
                image.setDrawable(_skin.getDrawable(GameUtils.format("character_{0}_locked", symbol)));
                button.addListener(new ShopButtonListener(symbol));
            }

            characterGroup.addActor(button);
        }

        // Only owned buttons join the group, so the exclusive checked state never includes a
        // locked button.
        characterButtonGroup = new ButtonGroup<Button>(characterButtons.toArray());
        ActorDescriptor.setRecordInScreenOnCreate(true);
    }

    /**
     * Remove any tile with the given index from the current selection
     */
    private void clearTileSlot(int index)
    {
        // When the slot holds a tile, it is emptied, faded out and recounted, and the raised slot
        // is lowered. When the slot is empty, it becomes the active slot instead.
        if (selectedTiles[index] != 0)
        {
            selectedTiles[index] = 0;

            Image selectedTileImage = getActor("tile0"+index+"Selection");
            selectedTileImage.addAction(Actions.fadeOut(0.2f));
            refreshTileCounts();

            // Collapse the active slot.
            index = -1;
        }

        setActiveTileSlot(index);
    }

    /**
     * Update state to new character.
     */
    private void selectCharacter(Character character, boolean firstTime)
    {
        selectedCharacter = character;

        // Copies at most six saved tiles. Slots beyond the character's list are set to 0.
        for (int i = 0; i < selectedTiles.length; i++)
        {
            if (i < selectedCharacter.selected_tiles.length)
            {
                selectedTiles[i] = selectedCharacter.selected_tiles[i];
            }
            else
            {
                selectedTiles[i] = 0;
            }
        }

        refreshTileSlots(firstTime);
        rebuildTileOptions();
        // rebuildTileOptions has already cleared tileOptionsVisible, so this call only lowers a
        // raised slot and does not hide the panel a second time.
        setActiveTileSlot(-1);
    }

    /**
     * Select the character associated with the given symbol.  If no character exists
     * for that symbol (e.g. user doesn't own the character yet), do nothing.
     */
    private void selectCharacterBySymbol(String symbol)
    {
        Character character = player.getCharacterBySymbol(symbol);

        if (character != null)
        {
            // Called after a shop closes. The buttons are rebuilt so a newly bought character gets
            // an active, checked button; a symbol that is still unowned changes nothing.
            selectCharacter(character, false);
            rebuildCharacterButtons();
        }
    }

    /**
     * Display the tiles currently selected.
     */
    private void refreshTileSlots(boolean firstTime)
    {
        for (int i = 0; i < 6; i++)
        {
            Button tileButton = getActor("tile0"+i);
            Image tileSelectedImage = getActor("tile0"+i+"Selection");

            if (selectedTiles[i] != 0)
            {
                TileUnlock unlock = selectedCharacter.getTileUnlock(selectedTiles[i]);
                tileSelectedImage.setDrawable(_skin.getDrawable(unlock.icon));
                tileSelectedImage.setColor(1f, 1f, 1f, 1f);
            }
            else
            {
                // Alpha 0 hides the selection image without removing it, so a later fill or fade
                // can reuse it.
                tileSelectedImage.setColor(1f, 1f, 1f, 0f);
            }

            // The slot buttons outlive each refresh, so adding a listener on every call would
            // stack them and run clearTileSlot several times per tap.
            if (firstTime)
            {
                final int finalI = i;
                tileButton.addListener(new ChangeListener() {

                    @Override
                    public void changed(ChangeEvent event, Actor actor)
                    {
                        clearTileSlot(finalI);
                    }

                });
            }
        }
    }

    /**
     * Re-create tile selection buttons to reflect newly unlocked tiles
     */
    private void rebuildTileOptions()
    {
        unlocksByTile = new ObjectMap<String, Array<TileUnlock>>();

        for (TileUnlock unlock : selectedCharacter.unlocked_tiles)
        {
            // Unlocks are appended in the character's order, so chooseTileUnlock prefers earlier
            // unlocks of a symbol.
            Array<TileUnlock> list = unlocksByTile.get(unlock.tile_symbol, null);

            if (list == null)
            {
                list = new Array<TileUnlock>();
                unlocksByTile.put(unlock.tile_symbol, list);
            }

            // We'll need to track which are selected
            list.add(unlock);
        }

        tileOptionsGroup.clear();
        // Buttons follow the map's key order, and symbols past the fourth get no button.
        Array<String> tileSymbols = unlocksByTile.keys().toArray();
        tileButtons = new ObjectMap<String, Button>();

        // Always four buttons; unused ones keep an empty look.
        for (int i = 0; i < 4; i++)
        {
            Button button = (Button) parseActor(tileButtonDescriptor);
            tileOptionsGroup.addActor(button);

            if (i < tileSymbols.size)
            {
                final String symbol = tileSymbols.get(i);
                Array<TileUnlock> tiles = unlocksByTile.get(symbol);

                Image image = button.findActor("tileIcon");
                image.setVisible(true);
                image.setDrawable(_skin.getDrawable(tiles.get(0).icon));

                button.addListener(new ChangeListener() {

                    @Override
                    public void changed(ChangeEvent event, Actor actor)
                    {
                        chooseTileUnlock(symbol);
                    }

                });

                tileButtons.put(symbol, button);
            }
            else
            {
                // No tile for this slot; hide its icon and quantity
                ((Image) button.findActor("tileIcon")).setVisible(false);
                ((Label) button.findActor("tileQuantity")).setVisible(false);
            }
        }

        // Lays out the new buttons before the counts are applied and the panel is hidden.
        tileOptionsGroup.validate();
        refreshTileCounts();
        fireEvent("hideTileOptions");
        tileOptionsVisible = false;
    }

    /**
     * Set the currently selected slot.  UI for this slot is selected and tile options are displayed beneath
     * that slot.
     */
    private void setActiveTileSlot(int slotIndex)
    {
        // The raised slot moves up 80 units over 0.2 seconds and moves back down by the same
        // amount, so exactly the slot at selectedTileIndex is raised. Example: slot 2 is active
        // and slot 4 is tapped: tile02 drops 80, tile04 rises 80, and the panel stays shown.
        float slotShift = 80f;
        float bounceTime = 0.2f;

        if (selectedTileIndex != slotIndex)
        {
            if (slotIndex == -1)
            {
                Button button = getActor("tile0"+selectedTileIndex);
                button.addAction(Actions.moveBy(0, -slotShift, bounceTime));

                if (tileOptionsVisible)
                {
                    tileOptionsVisible = false;
                    fireEvent("hideTileOptions");
                }
            }
            else
            {
                if (selectedTileIndex != -1)
                {
                    ((Button) getActor("tile0"+selectedTileIndex)).addAction(Actions.moveBy(0, -slotShift, bounceTime));
                }

                Button b1 = getActor("tile0"+slotIndex);
                b1.addAction(Actions.moveBy(0, +slotShift, bounceTime));

                if (!tileOptionsVisible)
                {
                    tileOptionsVisible = true;
                    fireEvent("showTileOptions");
                }
            }

            selectedTileIndex = slotIndex;
        }
    }

    /**
     * Choose a tile of the given symbol to fill the selected slot, skipping unlocks that are
     * already part of the selection.
     */
    private void chooseTileUnlock(String symbol)
    {
        // The set also holds 0 from empty slots, which no unlock id is expected to match.
        Set<Integer> unlockIds = new HashSet<Integer>();

        for (int id : selectedTiles)
        {
            unlockIds.add(id);
        }

        Array<TileUnlock> tiles = unlocksByTile.get(symbol);

        // Example: symbol unlocks ids 5 and 7, and slot 0 already holds 5, so the active slot gets
        // 7. If every id is used the slot is left unchanged, though refreshTileCounts disables
        // that button first. The write requires an active slot, not -1.
        for (TileUnlock unlock : tiles)
        {
            if (!unlockIds.contains(unlock.id))
            {
                selectedTiles[selectedTileIndex] = unlock.id;
                break;
            }
        }

        refreshTileSlots(false);
        refreshTileCounts();
        setActiveTileSlot(-1);
    }

    /**
     * Hide tiles in the tile options popup when they are in the active selection.  When
     * an unused quality is selected, display the quality and show how many more of that
     * quality are available.
     */
    private void refreshTileCounts()
    {
        Set<Integer> unlockIds = new HashSet<Integer>();

        for (int id : selectedTiles)
        {
            unlockIds.add(id);
        }

        for (String symbol : unlocksByTile.keys())
        {
            Array<TileUnlock> tiles = unlocksByTile.get(symbol);
            // Only the first four symbols have a button; the others are not shown.
            Button button = tileButtons.get(symbol);
            if (button == null)
            {
                continue;
            }

            // Counts unlocks of this symbol not yet placed. Example: 3 unlocks with 1 placed gives
            // 2, shown as "2". A count of 1 shows the icon without a number, and 0 hides both and
            // disables the button.
            int count = 0;

            for (TileUnlock unlock : tiles)
            {
                if (!unlockIds.contains(unlock.id))
                {
                    count++;
                }
            }

            Image image = button.findActor("tileIcon");
            Label label = button.findActor("tileQuantity");

            if (count > 0)
            {
                image.setVisible(true);
                label.setVisible(count > 1);
                label.setText(GameUtils.localize(count));
                button.setDisabled(false);
            }
            else
            {
                image.setVisible(false);
                label.setVisible(false);
                button.setDisabled(true);
            }

        }
    }

    /**
     * Submit the selected tiles to the server.
     */
    private void submitSelection()
    {
        WaitScreen.showWaitScreen();

        // Sent as name/value pairs: the character id, then one "tiles[]" entry per non-empty slot
        // in slot order.
        Array<Object> fields = new Array<Object>();
        fields.add("id");
        fields.add(selectedCharacter.id);

        for (int tileId : selectedTiles)
        {
            if (tileId != 0)
            {
                fields.add("tiles[]");
                fields.add(tileId);
            }
        }

        BaseGame.getInstance().getServerConnection().requestSync(
                "character/select_tiles",
                "POST",
                fields.toArray()
       ).addCallback(new Callback() {

                @Override
                public Object call(Object result, Object... args)
                {
                    WaitScreen.hideWaitScreen();
                    BaseGame.getInstance().getScreenManager().popScreen();

                    return null;
                }

       });
    }

    @Override
    public void fireEvent(String functionName)
    {
        super.fireEvent(functionName);

        if ("onOK".equals(functionName))
        {
            submitSelection();
        }
        else if ("onCancel".equals(functionName))
        {
            // Leaves without sending, so tile changes are discarded.
            _screenManager.popScreen();
        }
    }

    @Override
    public boolean tap(float x, float y, int count, int button)
    {
        boolean handled = true;

        // A tap the stage didn't handle closes an open option panel and is consumed. With the
        // panel closed, the tap is passed on.
        if (!super.tap(x, y, count, button))
        {
            if (tileOptionsVisible)
            {
                setActiveTileSlot(-1);
                fireEvent("hideTileOptions");
                tileOptionsVisible = false;
            }
            else
            {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Opens the shop named symbol + "_shop" for a locked character. When that shop's Deferred
     * fires, it tries to select the character, which now succeeds only if it was bought.
     */
    private class ShopButtonListener extends ChangeListener
    {
        private String symbol;

        public ShopButtonListener(String symbol)
        {
            this.symbol = symbol;
        }

        @Override
        public void changed(ChangeEvent event, Actor actor)
        {
           ShopScreen.openShop(
                    symbol + "_shop",
                    BaseGame.getInstance().getScreenManager(),
                    BaseGame.getInstance().getSkin()
                ).addCallback(new Callback() {

                    @Override
                    public Object call(Object result, Object... args)
                    {
                        selectCharacterBySymbol(symbol);
                        return null;
                    }

                });
        }
    }
}
