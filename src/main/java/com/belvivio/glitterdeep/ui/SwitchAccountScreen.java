/*
 * Lets the player view the stored account credentials or sign in to a different account, switching
 * among three panels in the ui/switch-account.xml layout. UI events arrive through fireEvent.
 * "onLogin" asks for confirmation, then submitLogin sends the whitespace-stripped credentials
 * through GlitterdeepApp.login with a SwitchAccountTask, and this screen's own call method
 * receives the outcome on the returned Deferred. On success the main menu is opened; on a
 * Throwable or a failed status the form is reset and an error dialog is shown.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.AccountPlatform;
import com.belvivio.glitterdeep.GlitterdeepApp;
import com.belvivio.net.ApiClient;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.Log;
import com.belvivio.util.Preferences;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class SwitchAccountScreen extends Screen implements Callback {

    private Label currentUsernameLabel;
    private Label currentPasswordLabel;

    private TextField usernameField;
    private TextField passwordField;

    private Table infoBlock;
    private Table showBlock;
    private Table switchBlock;

    /**
     * Sign-in listener for the switch. On success it first returns to SplashScreen and discards
     * all deserialized data, and only then lets the base listener's run proceed.
     */
    private class SwitchAccountTask extends ApiClient.SignInListener {

        @Override
        public void run() {

            if(status.success) {
                // Sign in was successful: return to the splash screen and
                // clear out the cached data so everything is reloaded.
                BaseGame.getInstance().getScreenManager().popToScreen(SplashScreen.class);
                BaseGame.getInstance().getDeserializer().disposeAll();
            }

            super.run();
        }
    }

    private class FormattingListener implements TextField.TextFieldListener {

        private int formatMode;

        public FormattingListener(int formatMode) {
            this.formatMode = formatMode;
        }

        /**
         * Runs on each keystroke. It strips all whitespace from the field, re-groups the text with
         * GameUtils.insertSpaceEvery using formatMode, and writes it back. Because setText
         * replaces the content, the cursor is then placed at the end, so an edit in the middle
         * moves the cursor there.
         */
        @Override
        public void keyTyped(TextField textField, char key) {

            String enteredText = textField.getText().replaceAll("\\s+", "");

            String formattedText = GameUtils.insertSpaceEvery(enteredText, formatMode);

            textField.setText(formattedText);

            textField.setCursorPosition(formattedText.length());
        }
    }

    public SwitchAccountScreen(ScreenManager screenManager, DSGSkin skin) {

        super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/switch-account.xml"));

        currentUsernameLabel = getActor("currentUsername");
        currentPasswordLabel = getActor("currentPassword");

        usernameField = getActor("username");
        passwordField = getActor("password");

        // Both fields show their input in groups of four; submitLogin strips the spaces again
        // before sending.
        usernameField.setTextFieldListener(new FormattingListener(4));
        passwordField.setTextFieldListener(new FormattingListener(4));

        infoBlock = getActor("infoBlock");
        showBlock = getActor("showBlock");
        switchBlock = getActor("switchBlock");

        // The show-password button from the layout is hidden when present, and a layout without it
        // is tolerated.
        Button showPasswordButton = getActor("showPassword");
        if (showPasswordButton != null) {
            showPasswordButton.setVisible(false);
        }
    }

    /**
     * Fires "onReset" so the layout can restore the form, logs the value's text, and returns the
     * error dialog's Deferred so call can hand it back as its result.
     */
    private Deferred showError(Object o) {

        fireEvent("onReset");

        Log.warning(o.toString());

        return ConfirmScreen.showError(o);
    }

    /**
     * Exactly one of the three panels ends up visible; passing any other table hides all three.
     */
    private void showPanel(Table panel) {
        infoBlock.setVisible(panel == infoBlock);
        showBlock.setVisible(panel == showBlock);
        switchBlock.setVisible(panel == switchBlock);
    }

    /**
     * The cast requires the running game to be a GlitterdeepApp. The leaderboard is only fetched
     * when a platform exists and reports a login.
     */
    private void openMainScreen() {
        AccountPlatform platform = ((GlitterdeepApp)BaseGame.getInstance()).getPlatform();

        if(platform != null && platform.isLoggedIn()) {
            platform.fetchLeaderboard();
        }

        ScreenManager sm = _screenManager;
        MainMenuScreen mainMenuScreen = new MainMenuScreen(sm, _skin);
        sm.pushScreen(mainMenuScreen, true);
    }

    protected void submitLogin() {

        // The fields are looked up again by id, and the grouping spaces added by
        // FormattingListener are removed so only the raw characters are sent.
        TextField username = getActor("username");
        TextField password = getActor("password");

        String usernameStr = username.getText();
        String passwordStr = password.getText();

        usernameStr = usernameStr.replaceAll("\\s+", "");
        passwordStr = passwordStr.replaceAll("\\s+", "");

        ((GlitterdeepApp)BaseGame.getInstance()).login(usernameStr, passwordStr, new SwitchAccountTask()).addCallback(this);
    }

    /**
     * Receives the login Deferred's value, which is either a Throwable or a ResultStatus. Success
     * opens the main menu and returns null. A Throwable, or an unsuccessful status, returns the
     * error dialog's Deferred; for a failed status the dialog shows the status message.
     */
    @Override
    public Object call(Object o, Object... args) {

        if(o instanceof Throwable) {
            return showError(o);
        } else {
            ApiClient.ResultStatus status = (ApiClient.ResultStatus)o;

            if(status.success) {
                openMainScreen();
            } else {
                return showError(status.message);
            }
        }

        return null;
    }

    @Override
    public void fireEvent(String eventName) {
        super.fireEvent(eventName);

        if("onLogin".equals(eventName)) {

            // The keyboard is hidden before the confirmation dialog is pushed. A true answer
            // submits the login; any other answer fires "onReset".
            Gdx.input.setOnscreenKeyboardVisible(false);

            ConfirmScreen.showConfirm(Localization.get("SWITCH_ACCOUNT"), Localization.get("SWITCH_CONFIRM"), Localization.get("YES"), Localization.get("NO")).addCallback(new Callback() {
                @Override
                public Object call(Object o, Object... args) {

                    if ((Boolean) o) {
                        submitLogin();

                    } else {
                        fireEvent("onReset");
                    }

                    return null;
                }
            });

        } else if("onCancel".equals(eventName)) {
            // Cancelling hides the on-screen keyboard and pops this screen.
            Gdx.input.setOnscreenKeyboardVisible(false);
            _screenManager.popScreen();
        } else if("onShowInfo".equals(eventName)) {
            showPanel(infoBlock);
        } else if("onShowCurrent".equals(eventName)) {
            showPanel(showBlock);
        } else if("onShowSwitch".equals(eventName)) {
            showPanel(switchBlock);
        }
    }

    @Override
    public void show() {
        super.show();

        // On each show, the saved "username" and "password" settings are displayed grouped in
        // fours like the input fields, and keyboard focus goes to the username field.
        Preferences settings = BaseGame.getInstance().getSettings();

        currentUsernameLabel.setText(GameUtils.insertSpaceEvery(settings.getString("username"), 4));
        currentPasswordLabel.setText(GameUtils.insertSpaceEvery(settings.getString("password"), 4));

        stage.setKeyboardFocus(usernameField);
    }
}
