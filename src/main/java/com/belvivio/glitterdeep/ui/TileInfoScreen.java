/*
 * A modal screen that shows a message and an image taken from an Asset. The constructor starts the
 * download and the load, and the image fills in when the load's Deferred delivers a Texture. The
 * asset is unloaded on dispose, and "onOK" pops the screen.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Asset;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.async.Callback;

public class TileInfoScreen extends Screen {

    private Asset asset;

    public TileInfoScreen(ScreenManager screenManager, DSGSkin skin, String message, Asset asset) {

        super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/tile-info.xml"));

        this.asset = asset;

        // download is called before load. The image callback may run after the constructor
        // returns, and it only sets the drawable of the "infoImage" actor.
        this.asset.download();

        this.asset.load().addCallback(new Callback() {
            @Override
            public Object call(Object texture, Object... args) {
                showImage((Texture)texture);
                return null;
            }
        });

        Label infoLabel = getActor("message");
        infoLabel.setText(message);
    }

    private void showImage(Texture texture) {

        Image img = getActor("infoImage");
        img.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
    }

    /**
     * The asset loaded in the constructor is released together with the screen.
     */
    @Override
    public void dispose() {
        super.dispose();
        asset.unload();
    }

    @Override
    public void fireEvent(String eventName) {
        super.fireEvent(eventName);

        if("onOK".equals(eventName)) {
            _screenManager.popScreen();
        }
    }
}
