/*
 * Shows one-time tutorial tips from tips.xml, each tied to a named game event. loadTips builds a
 * static map from each event name to its unseen tips. queueEvent records events, and showNextTip
 * and showTip push one TipScreen at a time; when the screen's finished Deferred fires after a tap,
 * the tip is marked seen on the Player and the next one is shown. Each TipScreen fills its top,
 * middle and bottom groups from the tip's XML, loading portrait or image textures asynchronously.
 * The static state is shared across all screens, and loadTips must run before queueEvent.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.ui.screens.actors.ActorDescriptor;
import com.belvivio.util.Localization;
import com.belvivio.util.Log;
import com.belvivio.util.Preferences;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class TipScreen extends Screen {

    /**
     * Maps each event name to the tips still to show for it. An event's entry is removed once its
     * list runs empty.
     */
    private static ObjectMap<String, Array<XmlReader.Element>> tipsByEvent;

    /**
     * Events waiting to show tips. New ones are inserted at index 0 and showNextTip peeks the
     * last, so events are served oldest first.
     */
    private static Array<String> pendingEvents;

    /**
     * True while a TipScreen is on the stack, so queueEvent only records new events instead of
     * pushing a second tip.
     */
    private static boolean tipShowing = false;

    private ActorDescriptor textLeftDescriptor;
    private ActorDescriptor textRightDescriptor;
    private ActorDescriptor imageDescriptor;

    /**
     * Resolved once, by tap, when the player dismisses the tip.
     */
    private Deferred finished;

    public TipScreen(ScreenManager screenManager, DSGSkin skin, XmlReader.Element tipXml) {

        super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/tip.xml"));

        // The descriptors are fetched before the groups are filled, since the texture callbacks
        // started there build actors from them.
        textLeftDescriptor = getActorDescriptor("textWithPortraitLeft");
        textRightDescriptor = getActorDescriptor("textWithPortraitRight");
        imageDescriptor = getActorDescriptor("imageInFrame");

        Group top = getActor("top");
        Group middle = getActor("middle");
        Group bottom = getActor("bottom");

        fillTipGroup(top, tipXml.getChildByName("top"));
        fillTipGroup(middle, tipXml.getChildByName("middle"));
        fillTipGroup(bottom, tipXml.getChildByName("bottom"));

        finished = new Deferred();
    }

    /**
     * Recording in the screen is switched off while the template is parsed, so the copy is only
     * added to root. Recording is set back to true afterwards.
     */
    private void addImageTip(Group root, Texture texture) {

        ActorDescriptor.setRecordInScreenOnCreate(false);

        Table container = (Table)parseActor(imageDescriptor);

        Image image = (Image)container.findActor("image");
        image.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));

        root.addActor(container);

        ActorDescriptor.setRecordInScreenOnCreate(true);
    }

    /**
     * Works like addImageTip, but fills the "portrait" image and sets the "text" label from the
     * localization key passed in text.
     */
    private void addTextTip(Group root, Texture texture, String text, ActorDescriptor descriptor) {

        ActorDescriptor.setRecordInScreenOnCreate(false);

        Table container = (Table)parseActor(descriptor);

        Image portrait = (Image)container.findActor("portrait");
        portrait.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));

        Label textLabel = (Label)container.findActor("text");
        textLabel.setText(Localization.get(text));

        root.addActor(container);

        ActorDescriptor.setRecordInScreenOnCreate(true);
    }

    /**
     * The group is cleared first, so a missing section leaves it empty. A "text" child wins over
     * an "image" child, and only one of the two is shown.
     */
    private void fillTipGroup(Group root, XmlReader.Element xml) {

        root.clear();

        if(xml == null) {
            return;
        }

        XmlReader.Element textElement = xml.getChildByName("text");

        if(textElement != null) {

            addTextFromXml(root, textElement);

        } else {

            XmlReader.Element imageElement = xml.getChildByName("image");

            if(imageElement != null) {
                addImageFromXml(root, imageElement);
            }
        }
    }

    /**
     * Builds tipsByEvent from tips.xml, skipping tips the player has already seen. A legacy
     * "seentip_<id>" preference is moved to the player and then removed; such a tip is still
     * queued here, but showTip skips it as seen. Both static collections are replaced, which drops
     * any pending events.
     */
    public static void loadTips(final Player player) {

        Preferences settings = BaseGame.getInstance().getSettings();

        FileHandle file = BaseGame.getInstance().resolveFile("tips.xml");

        tipsByEvent = new ObjectMap<String, Array<XmlReader.Element>>();

        XmlReader xmlReader = new XmlReader();

        XmlReader.Element tipsXml = xmlReader.parse(file);

        for(XmlReader.Element tip : tipsXml.getChildrenByName("tip")) {

            String tipId = tip.getAttribute("id");

            if(player.tipSeen(tipId)) {
                continue;
            }

            String registeredFlagName = "seentip_" + tipId;

            if(settings.contains(registeredFlagName)) {

                // We have a preference for this tip flag. Port it over, and clean up.
                settings.remove(registeredFlagName);
                player.setTipSeen(tipId);
            }

            // Each tip needs an "event" child. Tips that share an event keep their file order.
            String eventName = tip.getChildByName("event").getText();

            if(!tipsByEvent.containsKey(eventName)) {
                tipsByEvent.put(eventName, new Array<XmlReader.Element>());
            }

            tipsByEvent.get(eventName).add(tip);
        }

        pendingEvents = new Array<String>();
    }

    /**
     * Events with no tips left, or already pending, are ignored. Example: queueing A and then B
     * while a tip is showing gives [B, A]. When the tip closes, A is peeked, and all of A's tips
     * show before B's.
     */
    public static void queueEvent(String eventName) {

        if(!tipsByEvent.containsKey(eventName)) {
            return;
        }

        if(pendingEvents.contains(eventName, false)) {
            return;
        }

        pendingEvents.insert(0, eventName);

        if(!tipShowing) {
            showNextTip();
        }
    }

    /**
     * If no Player is deserialized yet, nothing is shown and tipShowing stays false. The event
     * stays pending until the next queueEvent or showNextTip call.
     */
    private static void showTip(final String eventName, final String tipId, XmlReader.Element tipXml) {

        final Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);

        if(player == null) {
            Log.warning("Attempt to check tip {0} pre-login.", eventName);
            return;
        }

        // A tip already seen is skipped for the event's next one.
        if(player.tipSeen(tipId)) {
            showNextTip();
            return;
        }

        tipShowing = true;

        ScreenManager sm = BaseGame.getInstance().getScreenManager();
        TipScreen tipScreen = new TipScreen(sm, BaseGame.getInstance().getSkin(), tipXml);

        sm.pushScreen(tipScreen, true);

        // On dismissal the flag is cleared and the tip is marked seen before the next tip is
        // looked up, so a repeat of this tip is skipped.
        tipScreen.getFinished().addCallback(new Callback() {
            @Override
            public Object call(Object value, Object... args) {

                tipShowing = false;

                player.setTipSeen(tipId);

                showNextTip();

                return null;
            }
        });
    }

    /**
     * The "portrait" path has "public/" removed before loading. A portraitAlign of "right" picks
     * the right-hand layout; any other value, or none, picks the left one.
     */
    private void addTextFromXml(final Group root, final XmlReader.Element xml) {

        String path = xml.getAttribute("portrait").replace("public/", "");

        final String text = xml.getText();

        final ActorDescriptor descriptor = "right".equals(xml.getAttribute("portraitAlign", "")) ? textRightDescriptor : textLeftDescriptor;

        BaseGame.getInstance().loadAsset(path, Texture.class).addCallback(new Callback() {
            @Override
            public Object call(Object texture, Object... args) {

                addTextTip(root, (Texture)texture, text, descriptor);

                return null;
            }
        });
    }

    /**
     * Takes the next tip of the oldest pending event. An event whose list is empty is popped and
     * removed from tipsByEvent, so later queueEvent calls for it do nothing, and the next event is
     * then tried recursively.
     */
    private static void showNextTip() {

        if(pendingEvents.size == 0) {
            return;
        }

        String eventName = pendingEvents.peek();

        Array<XmlReader.Element> options = tipsByEvent.get(eventName);

        if(options.size < 1) {
            pendingEvents.pop();
            tipsByEvent.remove(eventName);
            showNextTip();
            return;
        }

        XmlReader.Element nextTipXml = options.removeIndex(0);

        showTip(eventName, nextTipXml.getAttribute("id"), nextTipXml);
    }

    private void addImageFromXml(final Group root, XmlReader.Element xml) {

        // The element text is the image path, also with "public/" removed.
        String path = xml.getText().replace("public/", "");

        BaseGame.getInstance().loadAsset(path, Texture.class).addCallback(new Callback() {
            @Override
            public Object call(Object texture, Object... args) {

                addImageTip(root, (Texture)texture);

                return null;
            }
        });
    }

    public Deferred getFinished() {
        return finished;
    }

    /**
     * Any tap closes the tip. The called check resolves finished only once, even if tap fires
     * again.
     */
    @Override
    public boolean tap(float x, float y, int count, int button) {

        getScreenManager().popScreen();

        if(!finished.called) {
            finished.callback(null);
        }

        return true;
    }
}
