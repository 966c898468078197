/*
 * Builds the options menu from the ui/options.xml layout and reacts to the named events its
 * widgets fire: music and sound toggles, feedback and account-switch screens, and platform login
 * or logout. show() re-reads the audio volumes, the saved username and the platform login state
 * each time the screen appears, so the widgets reflect settings changed elsewhere. loginPlatform()
 * chains two callbacks on the platform's login Deferred. The first records the login preference
 * and passes on the profile fetch result. The second compares the saved username from before the
 * login with the one after it, to decide whether to keep the old account, restore it, or go back
 * to the splash screen.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.AccountPlatform;
import com.belvivio.glitterdeep.BuildInfo;
import com.belvivio.glitterdeep.GlitterdeepApp;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.Preferences;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class OptionsScreen extends Screen {

    /**
     * Field initializers run after the Screen constructor has received the layout file, so these
     * lookups by id can see the layout's actors.
     */
    private Label accountIdLabel = (Label)getActor("accountId");
    private TextButton musicToggle = (TextButton)getActor("musicToggle");
    private TextButton soundToggle = (TextButton)getActor("soundToggle");
    private Button loginPlatformButton = (Button)getActor("loginPlatform");
    private Image loginPlatformIcon = (Image)getActor("loginPlatformIcon");
    private Label loginPlatformText = (Label)getActor("loginPlatformText");

    /**
     * Keeps the table slot of the login button so refreshLoginPlatform can empty it and put the
     * button back in the same place.
     */
    private Cell loginPlatformCell;

    public OptionsScreen(ScreenManager screenManager, DSGSkin skin) {
        super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/options.xml"));

        // The cell must be found here, while the button is still in it; once clearActor has run,
        // getCell(loginPlatformButton) could no longer locate it.
        loginPlatformCell = ((Table)getActor("root")).getCell(loginPlatformButton);

        // The version label is optional in the layout; the null check lets layouts without it
        // load.
        final Label version = getActor("version");
        if (version != null) {
            version.setText(Localization.get("VERSION", BuildInfo.getVersion(), BuildInfo.getBuildNumber()));
        }

        Button quitDungeon = getActor("quitDungeonButton");
        // Shrinking the cell to size 0 before removing the button leaves no empty gap in the root
        // table.
        if (quitDungeon != null) {
            ((Table)getActor("root")).getCell(quitDungeon).size(0);
            quitDungeon.remove();
        }
    }

    /**
     * Treats the button's checked state as the requested state. Checked sets music volume 1 and
     * starts track 0; unchecked sets volume 0 and stops the music.
     */
    private void toggleMusic() {
        if (musicToggle.isChecked()) {
            musicToggle.setText(Localization.get("MUSIC_ON"));
            AudioManager.getInstance().setMusicVolume(1);
            ((GlitterdeepApp)BaseGame.getInstance()).playTrack(0);
        } else {
            musicToggle.setText(Localization.get("MUSIC_OFF"));
            AudioManager.getInstance().setMusicVolume(0);
            ((GlitterdeepApp)BaseGame.getInstance()).stopMusic();
        }
    }

    /**
     * Same pattern as toggleMusic but only changes the sound effect volume; there is no track to
     * start or stop.
     */
    private void toggleSound() {
        if (soundToggle.isChecked()) {
            soundToggle.setText(Localization.get("SOUND_EFFECTS_ON"));
            AudioManager.getInstance().setSoundVolume(1);
        } else {
            soundToggle.setText(Localization.get("SOUND_EFFECTS_OFF"));
            AudioManager.getInstance().setSoundVolume(0);
        }
    }

    /**
     * Does nothing when the app has no account platform. When logged in, it logs out and clears
     * stored credentials; otherwise it starts an asynchronous login.
     */
    private void loginPlatform() {
        final AccountPlatform gameCircle = ((GlitterdeepApp)BaseGame.getInstance()).getPlatform();
        if (gameCircle != null) {
            final Preferences preferences = BaseGame.getInstance().getSettings();
            if (gameCircle.isLoggedIn()) {
                gameCircle.logout();
                // Clearing the flag and both credentials means the next start does not try the
                // platform or the old account automatically.
                preferences.putBoolean("PLATFORM_LOGIN_ENABLED", false);
                preferences.remove("username");
                preferences.remove("password");
                BaseGame.getInstance().getScreenManager().popToScreen(SplashScreen.class);
                // Objects are disposed only after popping back to the splash screen.
                BaseGame.getInstance().getDeserializer().disposeAll();
            } else {
                final String username = preferences.getString("username"); // Saved before the login so they can be restored afterwards
                final String password = preferences.getString("password");
                // Set before the login starts; only a cancel turns it back off, so other
                // non-success results leave it true.
                BaseGame.getInstance().getSettings().putBoolean("PLATFORM_LOGIN_ENABLED", true);
                Deferred loginResult = gameCircle.login();
                loginResult.addCallback(new Callback() {
                    @Override
                    public Object call(Object result, Object... args) {
                        // Defaults to false so the second callback skips its work on a failed or
                        // canceled login; only success hands on fetchProfile's result.
                        Object profileResult = false;
                        if (result == AccountPlatform.LoginResult.LOGIN_SUCCESS) {
                            BaseGame.getInstance().getSettings().putBoolean("PLATFORM_LOGIN_ENABLED", true);
                            profileResult = gameCircle.fetchProfile();
                        } else if (result == AccountPlatform.LoginResult.LOGIN_CANCELED) {
                            BaseGame.getInstance().getSettings().putBoolean("PLATFORM_LOGIN_ENABLED", false);
                        }

                        return profileResult;
                    }
                });
                loginResult.addCallback(new Callback() {
                    @Override
                    public Object call(Object result, Object... args) {
                        // The chained value is cast to Boolean, so whatever fetchProfile yields
                        // must resolve to a Boolean here.
                        if ((Boolean)result) {
                            final String newUsername = preferences.getString("username"); // May have been replaced by the platform login
                            boolean noOldUsername = username == null || username.isEmpty();
                            boolean noNewUsername = newUsername == null || newUsername.isEmpty();
                            boolean transferProfile = false;

                            // Cases: old "1234" and no new username restores "1234" with its
                            // password. The same username, or none before and after, just
                            // refreshes the button. Any non-empty new username that differs from
                            // the saved one goes to the splash screen, including when none was
                            // saved.
                            if (noNewUsername || newUsername.equals(username)) {
                                // No new username or the same one as before: keep the old account
                                transferProfile = !noOldUsername && noNewUsername;
                            } else {
                                // Both an old and a different new username: go back to the splash screen to log in again
                                SplashScreen splashScreen = (SplashScreen)BaseGame.getInstance().getScreenManager().popToScreen(SplashScreen.class);
                                // Disposal happens after the pop, matching the logout path, before
                                // the splash screen resumes login.
                                BaseGame.getInstance().getDeserializer().disposeAll();
                                splashScreen.showMessageOnly();
                                splashScreen.resumeLogin();
                                return null;
                            }

                            if (transferProfile) {
                                // The platform login may have cleared the stored credentials, so
                                // the values captured before login are written back.
                                preferences.putString("username", username);
                                preferences.putString("password", password);
                                refreshLoginPlatform();

                                // Returning this Deferred passes the leaderboard fetch to any
                                // callbacks added later in the chain.
                                return gameCircle.fetchLeaderboard();
                            } else {
                                refreshLoginPlatform();
                            }
                        }
                        return null;
                    }
                });
            }
        }
    }

    /**
     * The cell is always emptied first, so without a platform the button slot stays empty. With
     * one, the button comes back with a red logout style or a green login style.
     */
    private void refreshLoginPlatform() {
        final AccountPlatform gameCircle = ((GlitterdeepApp)BaseGame.getInstance()).getPlatform();
        loginPlatformCell.clearActor();
        if (gameCircle != null) {
            boolean loggedIn = gameCircle.isLoggedIn();
            loginPlatformCell.setActor(loginPlatformButton);
            String style = loggedIn ? "Button_Red" : "Button_Green";
            loginPlatformButton.setStyle(_skin.get(style, Button.ButtonStyle.class));
            // The icon is looked up in the skin by the string that getSessionToken returns.
            loginPlatformIcon.setDrawable(_skin.getDrawable(gameCircle.getSessionToken()));
            loginPlatformText.setText(Localization.get(loggedIn ? "LOGOUT" : "LOGIN"));
        }
    }

    @Override
    public void fireEvent(String event) {
        // The base class handles the event first; names not matched below are left to it alone.
        super.fireEvent(event);

        if ("onOK".equals(event)) {
            _screenManager.popScreen();
        } else if ("onToggleMusic".equals(event)) {
            toggleMusic();
        } else if ("onToggleSound".equals(event)) {
            toggleSound();
        } else if ("onSendFeedback".equals(event)) {
            _screenManager.pushScreen(new SupportScreen(_screenManager, _skin, Localization.get("TICKET_SUBJECT_FEEDBACK")), true);
        } else if ("onLoginPlatform".equals(event)) {
            loginPlatform();
        } else if ("onSwitchAccount".equals(event)) {
            _screenManager.pushScreen(new SwitchAccountScreen(_screenManager, _skin), true);
        }
    }

    @Override
    public void show() {
        super.show();

        // Settings are read on every show, so a username changed by the switch-account screen
        // appears on return.
        Preferences preferences = BaseGame.getInstance().getSettings();
        String username = preferences.getString("username");

        accountIdLabel.setText(GameUtils.insertSpaceEvery(username, 4));

        // Any volume above zero counts as on; the labels are then derived from the checked state
        // just set.
        musicToggle.setChecked(AudioManager.getInstance().getMusicVolume() > 0);
        soundToggle.setChecked(AudioManager.getInstance().getSoundVolume() > 0);
        musicToggle.setText(Localization.get(musicToggle.isChecked() ? "MUSIC_ON" : "MUSIC_OFF"));
        soundToggle.setText(Localization.get(soundToggle.isChecked() ? "SOUND_EFFECTS_ON" : "SOUND_EFFECTS_OFF"));
        refreshLoginPlatform();

        Table root = getActor("root");
        root.invalidate(); // Mark it for size updates
        // Sizing the inner root to its preferred size first gives the outer table correct
        // dimensions to center it.
        root.setSize(root.getPrefWidth(), root.getPrefHeight());
        getTable().layout(); // Now we can layout the whole table which should set the position for the inner root
    }
}
