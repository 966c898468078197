/*
 * Shop screen for one character, with bundles in a single column and a stat bar for that
 * character. The constructor sets the title, lays the bundles out again with one column, fills the
 * stats and, if the shop has a character background, downloads and loads it as the stats bar
 * background. Bundle views get an info button that opens a TileInfoScreen for the first content
 * item with info. show and hide add and remove this screen as the character's update listener, so
 * stats refresh only while it is shown.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Bundle;
import com.belvivio.glitterdeep.net.Character;
import com.belvivio.glitterdeep.net.Shop;
import com.belvivio.net.SyncedObject;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.async.Callback;

public class CharacterShopScreen extends ShopScreen
{
    private Character character;
    protected StatBar statBar;

    public CharacterShopScreen(ScreenManager screenManager, DSGSkin skin, Shop shop, Character character)
    {
        super(screenManager, skin, shop, "ui/character-shop_new.xml");

        this.character = character;

        Label title = getActor("title");

        if (title != null)
        {
            title.setText(this.character.name);
        }

        // Force bundles to be single column
        columnCount = 1;
        // columnCount changes after the parent constructor, so the bundles are refreshed to use
        // it.
        refreshBundles();

        statBar = getActor("playerStats");
        refreshStats();

        if (this.shop.character_bg != null)
        {
            this.shop.character_bg.download();

            // Returning the texture passes it on to any later callbacks on the same load.
            this.shop.character_bg.load().addCallback(new Callback() {

                @Override
                public Object call(Object result, Object... args)
                {
                    applyBackground((Texture) result);
                    return result;
                }

            });
        }
    }

    private void applyBackground(Texture texture)
    {
        TextureRegionDrawable drawable = new TextureRegionDrawable(new TextureRegion(texture));
        Table bottomBar = getActor("stats");
        bottomBar.setBackground(drawable);

        // Adjust scroll pane to account for overlap
        float backgroundHeight = texture.getHeight() - 80;
        ScrollPane scrollPane = getActor("scrollPane");

        if (scrollPane != null)
        {
            scrollPane.setSize(stage.getWidth(), stage.getHeight() - backgroundHeight);
        }
    }

    private void refreshStats()
    {
        statBar.setMaxHealth(character.max_health);
        // Health is set to the maximum, so the bar always shows full health.
        statBar.setHealth(character.max_health);
        statBar.setDamage(character.damage);
        statBar.setArmor(character.armor);
        statBar.setRangedDamage(character.ranged_damage);
    }

    @Override
    protected BundleView createBundle(Bundle bundle)
    {
        BundleView view = super.createBundle(bundle);

        // If a bundle has a tile info popup, let the info button open it; otherwise hide the info icon
        boolean found = false;

        // Stops at the first item with info, so the button gets one listener. Without such an item
        // the info icon is hidden, while the button stays.
        for (final Bundle.Content item : bundle.content)
        {
            if (item.info != null)
            {
                found = true;

                Button button = (Button) view.getRoot().findActor("bundleInfoButton");
                button.addListener(new ChangeListener()
                {

                    @Override
                    public void changed(ChangeEvent event, Actor actor)
                    {

                        ScreenManager sm = BaseGame.getInstance().getScreenManager();
                        TileInfoScreen tileInfo = new TileInfoScreen(
                                sm,
                                BaseGame.getInstance().getSkin(),
                                item.info,
                                item.info_image
                        );

                        sm.pushScreen(tileInfo, true);
                    }

                });

                break;
            }
        }

        if (!found)
        {
            Image image = (Image) view.getRoot().findActor("iconInfo");
            image.setVisible(false);
        }

        return view;
    }

    @Override
    public void onUpdate(SyncedObject object)
    {
        super.onUpdate(object);

        // Stats refresh only for updates to this character; other objects go to the parent alone.
        if (object == character)
        {
            refreshStats();
        }
    }

    @Override
    public void hide()
    {
        super.hide();
        character.removeUpdateListener(this);
    }

    @Override
    public void show()
    {
        super.show();
        character.addUpdateListener(this);
    }


}
