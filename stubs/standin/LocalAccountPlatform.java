package standin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.AccountPlatform;
import com.belvivio.glitterdeep.GlitterdeepApp;
import com.belvivio.util.async.Deferred;

/**
 * Stand-in for a platform sign-in service (a games or social account), which cannot be had here.
 * Logging in always succeeds as a local player, logging out signs that player out. The platform
 * keeps one saved game profile across starts, in preferences of its own: fetching the leaderboard
 * saves the game's credentials into it, and fetching the profile puts them into the game's settings,
 * or clears those when there is no profile. The store fetch answers with nothing.
 */
public class LocalAccountPlatform implements AccountPlatform {

	private boolean loggedIn;
	private String environment;

	@Override
	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	@Override
	public boolean isLoggedIn() {
		return loggedIn;
	}

	@Override
	public Deferred login() {
		loggedIn = true;
		return Deferred.succeed(LoginResult.LOGIN_SUCCESS);
	}

	@Override
	public void logout() {
		loggedIn = false;
	}

	@Override
	public String getUsername() {
		return loggedIn ? "local-player@" + environment : null;
	}

	/** The name of the platform's icon in the skin. */
	@Override
	public String getSessionToken() {
		return "platform";
	}

	private static Preferences saved() {
		return Gdx.app.getPreferences("standin.platform");
	}

	/** Puts the credentials saved in the profile into the settings, or clears them; true once done. */
	@Override
	public Deferred fetchProfile() {
		String profile = saved().getString("profile", null);
		if (profile != null) {
			((GlitterdeepApp) BaseGame.getInstance()).restoreCredentials(profile);
		} else {
			BaseGame.getInstance().getSettings().remove("username");
			BaseGame.getInstance().getSettings().remove("password");
		}
		return Deferred.succeed(true);
	}

	/** Saves the game's credentials into the profile. */
	@Override
	public Deferred fetchLeaderboard() {
		saved().putString("profile", ((GlitterdeepApp) BaseGame.getInstance()).getCredentialsJson()).flush();
		return Deferred.succeed(null);
	}

	@Override
	public Deferred fetchStore() {
		return Deferred.succeed(null);
	}
}
