package standin;

import com.belvivio.glitterdeep.AccountPlatform;
import com.belvivio.util.async.Deferred;

/**
 * Stand-in for a platform sign-in service (a games or social account), which cannot be had here.
 * Logging in always succeeds as a local player, logging out signs that player out; profile,
 * leaderboard and store fetches answer with nothing.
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

	@Override
	public Deferred fetchProfile() {
		return Deferred.succeed(null);
	}

	@Override
	public Deferred fetchLeaderboard() {
		return Deferred.succeed(null);
	}

	@Override
	public Deferred fetchStore() {
		return Deferred.succeed(null);
	}
}
