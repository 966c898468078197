package standin;

import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.AccountPlatform;
import com.belvivio.glitterdeep.GlitterdeepApp;
import com.belvivio.util.async.Deferred;

/**
 * Stand-in for a platform sign-in service (a games or social account), which cannot be had here.
 * Logging in always succeeds as a local player, logging out signs that player out. The platform
 * keeps one saved game profile: fetching the leaderboard saves the game's credentials into it, and
 * fetching the profile restores them. The store fetch answers with nothing.
 */
public class LocalAccountPlatform implements AccountPlatform {

	private boolean loggedIn;
	private String environment;
	private String profile;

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

	/** Restores the credentials saved in the profile, if any; true once done. */
	@Override
	public Deferred fetchProfile() {
		if (profile != null) {
			((GlitterdeepApp) BaseGame.getInstance()).restoreCredentials(profile);
		}
		return Deferred.succeed(true);
	}

	/** Saves the game's credentials into the profile. */
	@Override
	public Deferred fetchLeaderboard() {
		profile = ((GlitterdeepApp) BaseGame.getInstance()).getCredentialsJson();
		return Deferred.succeed(null);
	}

	@Override
	public Deferred fetchStore() {
		return Deferred.succeed(null);
	}
}
