/*
 * Declares the account service that each platform supplies: environment selection, login state and
 * identity, and deferred fetches of profile, leaderboard and store.
 */
package com.belvivio.glitterdeep;

import com.belvivio.util.async.Deferred;

public interface AccountPlatform
{
	public enum LoginResult { LOGIN_SUCCESS, LOGIN_CANCELED, LOGIN_FAILURE }
	
	void setEnvironment(String environment);
	boolean isLoggedIn();
	
	/**
	 * Performs platform-specific account log-in.
	 */
	Deferred login();
	
	void logout();
	String getUsername();
	String getSessionToken();
	Deferred fetchProfile();
	Deferred fetchLeaderboard();
	Deferred fetchStore();
	
}
