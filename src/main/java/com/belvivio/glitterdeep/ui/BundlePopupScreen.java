/*
 * Shows a popup for a single bundle, built from an XML layout file, and reports when it closes
 * through a Deferred. The constructor wraps the "bundleItem" table in a BundleView, and that
 * view's callback fires "onClose". Handling "onClose" logs an analytics event, pops the screen and
 * resolves the result with null. Showing the screen logs a matching "shown" event for the same
 * bundle symbol.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Bundle;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.ui.screens.actors.ActorDescriptor;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class BundlePopupScreen extends Screen
{
    protected Bundle bundle;
    protected Player player;

    protected BundleView bundleContent;
    /**
     * Created at the end of the constructor and handed out by getResult. It resolves with null on
     * the first close.
     */
    private Deferred result = null;

    public BundlePopupScreen(ScreenManager screenManager, DSGSkin skin, Bundle bundle)
    {
        this(screenManager, skin, bundle, BaseGame.getInstance().resolveFile("ui/bundle_popup.xml"));
    }

    public BundlePopupScreen(ScreenManager screenManager, DSGSkin skin, Bundle bundle, FileHandle descriptorFile)
    {
        super(screenManager, skin, descriptorFile);
        this.bundle = bundle;
        player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);

        Table bundleTable = getActor("bundleItem");
        ActorDescriptor bundleDescriptor = getActorDescriptor("bundleContent");
        bundleContent = new BundleView(this, bundleTable, bundleDescriptor, bundle);
        bundleContent.setCallback(new Callback()
        {

            @Override
            public Object call(Object result, Object... args)
            {
                BundlePopupScreen.this.fireEvent("onClose");
                return null;
            }

        });

        result = new Deferred();
    }

    public Deferred getResult()
    {
        return result;
    }

    @Override
    public void fireEvent(String functionName)
    {
        // The base handler runs first, so its own work on the event happens before the screen is
        // popped.
        super.fireEvent(functionName);

        if ("onClose".equals(functionName))
        {
            BaseGame.getInstance().getAnalytics().logEvent("bundle_popup_closed", bundle.symbol);
            _screenManager.popScreen();
            // The called check stops a second "onClose" from resolving the Deferred again, so
            // waiting callbacks run once.
            if (!result.called) result.callback(null);
        }
    }

    @Override
    public void show()
    {
        super.show();
        BaseGame.getInstance().getAnalytics().logEvent("bundle_popup_shown", bundle.symbol);
    }

}
