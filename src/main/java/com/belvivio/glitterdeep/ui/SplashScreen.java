/*
 * Drives startup and sign-in from the splash layout. retryLaunchConfig schedules the launch-config
 * request. On success the config is applied and assets are downloaded, and the next show() reloads
 * the skin, swaps in a fresh SplashScreen and calls resumeLogin on it. resumeLogin chooses between
 * platform login, a profile fetch and auto-login, each ending in the main menu on success or in
 * the Play Now and platform buttons on failure.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.AccountPlatform;
import com.belvivio.glitterdeep.BuildInfo;
import com.belvivio.glitterdeep.ConsoleMethods;
import com.belvivio.glitterdeep.GlitterdeepApp;
import com.belvivio.glitterdeep.net.Asset;
import com.belvivio.glitterdeep.net.ConfigResponse;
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

public class SplashScreen extends Screen {
    private Label accountLabel;
    private TextButton playNowButton;
    private Button loginPlatformButton;
    private Image loginPlatformIcon;
    private Label messageLabel;
    /**
     * Reset after each trigger, so the next trigger needs six more taps.
     */
    private int tapCount = 0;
    /**
     * Set by downloadAssets and consumed by the next show().
     */
    private boolean reloadPending = false;
    
    public SplashScreen(ScreenManager screenManager, DSGSkin skin) {
        super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/splash.xml"));

        Label version = getActor("version");
        version.setText(Localization.get("VERSION", BuildInfo.getVersion(),
                BuildInfo.getBuildNumber())); 
        version.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onVersionTapped();
            }
        });
        
        accountLabel = getActor("accountID");
        playNowButton = getActor("playNow");
        loginPlatformButton = getActor("loginPlatform");
        loginPlatformIcon = getActor("loginPlatformIcon");
        messageLabel = getActor("message");

        playNowButton.setVisible(false);
        loginPlatformButton.setVisible(false);
        messageLabel.setVisible(true);
        
        updateAccountLabel();
    }
    
    /**
     * The callback continues to auto-login and returns null whatever fetchProfile produced. The
     * promise returned is fetchProfile's own.
     */
    private Deferred loginWithPlatform(final AccountPlatform platform) {
        Deferred promise = platform.fetchProfile();
        
        promise.addCallback(new Callback() {
            @Override
            public Object call(Object result, Object... originalArgs) {
                updateAccountLabel();
                loginPlatformButton.setVisible(false);
                loginAccount();
                return null;
            }
        });
        
        return promise;
    }
    
    /**
     * Forgets the stored username and password so the next auto-login does not reuse them, brings
     * back the login buttons and returns the error dialog's promise. It is given either a
     * Throwable or a status message.
     */
    private Deferred handleLoginError(Object error) {
        Preferences settings = BaseGame.getInstance().getSettings();
        settings.remove("username");
        settings.remove("password");
        
        Log.warning(error.toString());
        showLoginOptions();
        
        return ConfirmScreen.showError(error);
    }
    
    private void downloadAssets(Asset.VersionResponse versionResponse) {
        for(Asset asset: versionResponse.assets) {
            asset.download();
        }
        
        // Set before either branch so the next show() of this screen reloads the skin; when all
        // downloads are already done, show() is called directly.
        reloadPending = true;
        
        float progress = BaseGame.getInstance().getDownloadManager().getProgress();
        if(progress < 1.0f) {
            _screenManager.pushScreen(new LoadingScreen(_screenManager, _skin), true);
        }
        else {
            show();
        }
    }
    
    private void applyLaunchConfig(ConfigResponse configResponse) {
        ((GlitterdeepApp)(BaseGame.getInstance())).applyConfig(configResponse);
        downloadAssets(configResponse);
    }
    
    /**
     * On failure, the error dialog is shown and, once it is dismissed, the request repeats after
     * 0.1 seconds, so the cycle continues until a config arrives.
     */
    private Deferred fetchLaunchConfig() {
        Deferred promise = BaseGame.getInstance().getServerConnection().request("config/launch_config", 
                ConfigResponse.class, "GET", new Object[] { 
                        "client_version", BuildInfo.getFullVersion() });
        
        promise.addCallback(new Callback() {
            @Override
            public Object call(Object result, Object... originalArgs) {
                Deferred resultPromise = null;
                
                if(result instanceof Throwable) {
                    resultPromise = ConfirmScreen.showError(result);
                    resultPromise.addCallback(new Callback() {
                        @Override
                        public Object call(Object result, Object... originalArgs) {
                            retryLaunchConfig(0.1f);
                            return null;
                        }
                    });
                }
                else {
                    ConfigResponse configResponse = (ConfigResponse)result;
                    applyLaunchConfig(configResponse);
                }
                
                return resultPromise;
            }
        });
        
        return promise;
    }
    
    /**
     * A Throwable or a status with success false goes through handleLoginError; only success
     * continues to the leaderboard and main menu.
     */
    private void loginAccount() {
        ((GlitterdeepApp)(BaseGame.getInstance())).autoLogin().addCallback(new Callback() {            
            @Override
            public Object call(Object result, Object... originalArgs) {
                Object returnValue = result;
                
                if(result instanceof Throwable) {
                    returnValue = handleLoginError(result);
                }
                else {
                    ApiClient.ResultStatus loginResult = (ApiClient.ResultStatus)result;
                    if(!loginResult.success) {
                        returnValue = handleLoginError(loginResult.message);
                    }
                    else {
                        completeLogin();
                    }
                }
                
                return returnValue;
            }
        });
    }
    
    /**
     * The leaderboard is fetched only for a platform that exists and is logged in; the menu opens
     * either way.
     */
    private void completeLogin() {
    	final AccountPlatform platform = ((GlitterdeepApp)(BaseGame.getInstance())).getPlatform();
    	if(platform != null && platform.isLoggedIn()) {
    		platform.fetchLeaderboard();
    	}
    	
        openMainMenu();
    }
    
    /**
     * The platform is not null-checked here. It is reached from resumeLogin after its null check,
     * or from the platform button, which showLoginOptions shows only when a platform exists.
     * Success stores PLATFORM_LOGIN_ENABLED as true. A cancel stores false, so resumeLogin will
     * not start platform login on its own. Any non-success brings the buttons back.
     */
    private void platformLogin() {
        final AccountPlatform platform = ((GlitterdeepApp)(BaseGame.getInstance())).getPlatform();
        
        platform.login().addCallback(new Callback() {           
            @Override
            public Object call(Object result, Object... originalArgs) {
                Object returnValue = false;

                if(result == AccountPlatform.LoginResult.LOGIN_SUCCESS) {
                    BaseGame.getInstance().getSettings().putBoolean("PLATFORM_LOGIN_ENABLED", true); 
                    returnValue = loginWithPlatform(platform);
                } 
                else {
                    showLoginOptions();
                    if(result == AccountPlatform.LoginResult.LOGIN_CANCELED) {
                        BaseGame.getInstance().getSettings().putBoolean("PLATFORM_LOGIN_ENABLED", false); 
                    } 
                    else if(result == AccountPlatform.LoginResult.LOGIN_FAILURE) {
                        ConfirmScreen.showError(
                                (Object)platform.getUsername()
                              );
                    }
                }
                
                return returnValue;
            }
        });
    }
    
    /**
     * The login buttons are restored before the menu is pushed, so this screen beneath the menu
     * shows them instead of the message.
     */
    private void openMainMenu() {
        showLoginOptions();
        
        MainMenuScreen mainMenu = new MainMenuScreen(_screenManager, _skin);
        _screenManager.pushScreen(mainMenu, true);        
    }
    
    /**
     * An empty stored username leaves the label blank; otherwise the username is prefixed with the
     * localized ACCOUNT text and split into groups of four.
     */
    private void updateAccountLabel() {
        String username = BaseGame.getInstance().getSettings().getString("username", "");
        if(!username.isEmpty()) {
            username = Localization.get("ACCOUNT") + " " + GameUtils.insertSpaceEvery(username, 4);
        }
        accountLabel.setText(username);
    }
    
    // More than five taps on the version label call ConsoleMethods.vegas
    private void onVersionTapped() {
        if(++tapCount > 5) {
            tapCount = 0;
            ConsoleMethods.vegas(new String[0]);
        }
    }
    
    /**
     * Without a platform, or with PLATFORM_LOGIN_ENABLED false (default true), only the buttons
     * are shown. A platform not logged in starts platform login. A logged-in platform with no
     * stored username fetches the profile first; with a username it goes straight to auto-login.
     */
    public void resumeLogin() {
        AccountPlatform platform = ((GlitterdeepApp)(BaseGame.getInstance())).getPlatform();
        
        if(platform != null) {
            Preferences preferences = BaseGame.getInstance().getSettings();
            boolean platformLoginEnabled = preferences.getBoolean("PLATFORM_LOGIN_ENABLED", true);
            
            if(!platformLoginEnabled) {
                showLoginOptions();
            } 
            else {
                if(!platform.isLoggedIn()) {
                    platformLogin();
                } 
                else {
                    String username = preferences.getString("username");
                    if(username == null) {
                        loginWithPlatform(platform);
                    } 
                    else {
                        loginAccount();
                    }
                }
            } 
        } 
        else {
            showLoginOptions();
        }
    }
    
    /**
     * Used both for the first launch-config request and for the retry after a failed one.
     */
    public void retryLaunchConfig(float delaySeconds) {
        BaseGame.getInstance().postDelayed(delaySeconds, new Runnable() {
            @Override
            public void run() {
                fetchLaunchConfig();
            }
        });
    }
    
    /**
     * The platform button and icon are shown only when a platform exists; the icon drawable is
     * looked up in the skin by the platform's session token.
     */
    public void showLoginOptions() {
        messageLabel.setVisible(false);
        
        playNowButton.setVisible(true);
        
        AccountPlatform platform = ((GlitterdeepApp)(BaseGame.getInstance())).getPlatform();
        if(platform != null) {
            loginPlatformButton.setVisible(true);
            loginPlatformIcon.setDrawable(_skin.getDrawable(platform.getSessionToken()));
        }
    }
    
    public void showMessageOnly() {
        messageLabel.setVisible(true);
        
        playNowButton.setVisible(false);
        loginPlatformButton.setVisible(false);
    }

    @Override
    public void fireEvent(String id) {
        super.fireEvent(id);
        
        if("onPlayNow".equals(id)) {
            loginAccount();
        }
        else if("onLoginPlatform".equals(id)) {
            platformLogin();
        }
    }


    @Override
    public void show() {
        super.show();
        
        // After new assets were downloaded, reload the skin and recreate this screen
        if(reloadPending) {
            reloadPending = false;
            
            // reloadPending is cleared first so this screen reloads only once. The skin is
            // reloaded before the new SplashScreen is built so its actors use the downloaded
            // assets. resumeLogin then runs on the new screen, since this one is swapped out.
            BaseGame.getInstance().loadSkin();
            
            SplashScreen refreshedSplash = new SplashScreen(_screenManager, BaseGame.getInstance().getSkin());
            _screenManager.swapScreen(refreshedSplash, true);
            refreshedSplash.resumeLogin();
        }
    }
}
