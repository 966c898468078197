/*
 * Shows modal dialogs built from the confirm layout and reports the user's choice through a
 * Deferred, which fires true for OK and false for Cancel after the dialog has been popped. The
 * static helpers build, push and return that Deferred: showConfirm and showMessage for plain
 * prompts, showServerError for error text with a support option, and showError, which first turns
 * an exception or other value into display text. Callers chain further steps onto the returned
 * Deferred. showError adds two of its own: exiting the app for an outdated client, and returning
 * to the splash screen when authentication has expired.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.belvivio.BaseGame;
import com.belvivio.net.ApiClient.AuthExpiredException;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.Localization;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class ConfirmScreen extends Screen
{
    /**
     * Created at the end of construction and fired only from fireEvent, with the Boolean choice.
     */
    private Deferred    result;

    public ConfirmScreen(ScreenManager screenManager, DSGSkin skin, String title, String message, String okText, String cancelText)
    {
        super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/confirm.xml"));

        Label label = getActor("title");
        // A null title removes the title label from the layout instead of leaving it empty.
        if (title == null) {
            label.remove();
        } else {
            label.setText(title);
        }

        label = getActor("message");
        // Two-character backslash-n sequences in the text become real line breaks; message must
        // not be null here.
        label.setText(message.replace("\\n", "\n"));
        // Sizing the label to its preferred height and invalidating up the hierarchy lets
        // layoutModal size the dialog around the wrapped text.
        label.setHeight(label.getPrefHeight());
        label.invalidateHierarchy();

        TextButton button = getActor("buttonOK");
        // A null button text removes that button, so showMessage, which passes no cancel text,
        // yields a dialog with OK only.
        if (okText != null) {
            button.setText(okText);
        } else {
            button.remove();
        }

        button = getActor("buttonCancel");
        if (cancelText != null) {
            button.setText(cancelText);
        } else {
            button.remove();
        }

        layoutModal();
        result = new Deferred();
    }

    /**
     * Text comes from the exception message, or its toString when there is none. If that text
     * parses as JSON, its "message" field is shown instead. Any value that is not a Throwable is
     * shown by toString.
     */
    public static Deferred showError(Object result)
    {
        String msg;
        if (result instanceof Throwable) {
            Throwable t = (Throwable) result;
            // An exception without a message is shown by its name.
            msg = t.getMessage() != null ? t.getMessage() : t.toString();
            try {
                JsonReader reader = new JsonReader();
                // If parsing or the "message" lookup throws, msg keeps the raw text.
                JsonValue msgText = reader.parse(msg);
                msg = msgText.getString("message");
            }
            catch (Exception e) {
                // Doesn't look like JSON, let's bundle it up and show it to user.
            }
        } else {
            msg = result.toString();
        }

        // For an outdated client the text is used as a localization key. The platform info becomes
        // the support URL, which removes the Support button and makes OK open that URL.
        boolean badVersion = isBadVersion(msg);
        final String supportUrl;
        if (badVersion) {
            msg = Localization.get(msg);
            supportUrl = BaseGame.getInstance().getPlatformInfo();
        } else {
            supportUrl = null;
        }

        Deferred deferred = showServerError(msg, supportUrl);
        if (badVersion) {
            // Added after showServerError's own callback, so the support URL is opened before the
            // app exits.
            deferred.addCallback(new Callback() {
                @Override
                public Object call(Object result, Object... args) {
                    Gdx.app.exit();
                    return result;
                }
            });
        }
        // Expired authentication returns to the splash screen and disposes everything held by the
        // deserializer once the dialog is dismissed.
        if (result instanceof AuthExpiredException) {
            deferred.addCallback(new Callback() {
                @Override
                public Object call(Object result, Object... args) {
                    BaseGame.getInstance().getScreenManager().popToScreen(SplashScreen.class);
                    BaseGame.getInstance().getDeserializer().disposeAll();
                    return result;
                }
            });

        }
        return deferred;
    }

    /**
     * Returns the dialog's own Deferred with a callback attached. Cancel, labelled as Support,
     * opens a support screen carrying the full untruncated message; when a support URL is given,
     * OK opens that URL instead.
     */
    public static Deferred showServerError(String message, final String supportUrl)
    {
        final String fullMsg = message;
        // Truncate to avoid layout explosion.
        int i = -1;
        int xCount = 0;
        // Counts newlines and cuts the text just before the fifth one, keeping five lines plus a
        // notice. For example, six lines (five newlines) show the first five lines and the
        // truncation line, while five lines pass unchanged.
        do {
            i = message.indexOf('\n', i+1);
            if (i == -1) {
                break;
            }
            xCount++;
            if (xCount > 4) {
                message = message.substring(0, i) + "\n... error truncated ...";
                break;
            }
        } while (true);

        ScreenManager screenManager = BaseGame.getInstance().getScreenManager();
        // The Support button exists only when there is no support URL; otherwise the cancel button
        // is removed.
        String supportText = (supportUrl == null) ? Localization.get("SUPPORT") : null;
        ConfirmScreen screen = new ConfirmScreen(screenManager, BaseGame.getInstance().getSkin(), Localization.get("SERVER_ERROR"), message, Localization.get("OK"), supportText);

        final String supportLabel = supportText;
        screenManager.pushScreen(screen, true);
        Deferred result = screen.getResult();
        result.addCallback(new Callback() {

            @Override
            public Object call(Object result, Object... args) {
                // The result must be a Boolean; false comes from the Support (cancel) button.
                if (!((Boolean) result).booleanValue() && supportLabel != null) {
                    ScreenManager screenManager = BaseGame.getInstance().getScreenManager();
                    SupportScreen screen = new SupportScreen(screenManager, BaseGame.getInstance().getSkin(), Localization.get("TICKET_SUBJECT_ERROR"), fullMsg);
                    screenManager.pushScreen(screen, true);
                    // The support screen's Deferred replaces the value passed along from this
                    // callback.
                    result = screen.getResult();
                } else if (supportUrl != null) {
                    BaseGame.getInstance().openUrl(supportUrl);
                }
                return result;
            }
        });
        return result;
    }

    public static Deferred showMessage(String title, String message, String okText)
    {
        return showConfirm(title, message, okText, null);
    }

    public static Deferred showConfirm(String title, String message, String okText, String cancelText)
    {
        ScreenManager screenManager = BaseGame.getInstance().getScreenManager();
        ConfirmScreen screen = new ConfirmScreen(screenManager, BaseGame.getInstance().getSkin(), title, message, okText, cancelText);
        screenManager.pushScreen(screen, true);
        return screen.getResult();
    }

    public static boolean isBadVersion(String msg)
    {
        // Matches either the exact key or the English phrase inside a longer server message; null
        // gives false.
        return "BAD_VERSION".equals(msg) || (msg != null && msg.contains("A newer version of the game is required."));
    }

    private void layoutModal()
    {
        ((Table) getActor("main")).layout();
    }

    /**
     * Moves the OK and Cancel buttons into the modal table cells that hold the two button groups,
     * with 20 units of padding below OK.
     */
    public void arrangeButtons()
    {
        TextButton okButton = getActor("buttonOK");
        TextButton cancelButton = getActor("buttonCancel");

        Table modal = getActor("modal");
        Cell cellOK = modal.getCell((HorizontalGroup) getActor("buttonGroup"));
        Cell cellCancel = modal.getCell((HorizontalGroup) getActor("buttonGroup2"));

        cellOK.setActor(okButton);
        cellOK.padBottom(20);

        cellCancel.setActor(cancelButton);

    }

    public Deferred getResult()
    {
        return result;
    }

    @Override
    public void fireEvent(String id)
    {
        super.fireEvent(id);
        if ("onOK".equals(id)) {
            // The dialog is popped before the result fires, so a screen pushed from a callback,
            // such as the support screen, is not the one removed here.
            _screenManager.popScreen();
            result.callback(true);
        } else if ("onCancel".equals(id)) {
            _screenManager.popScreen();
            result.callback(false);
        }
    }
}
