package com.belvivio.glitterdeep;

import com.belvivio.BaseGame;

public class BuildInfo
{
	/**
	 * Combined with the build number in getFullVersion, e.g. "1.2.2.2587".
	 */
	public static String getVersion()
	{
		return "1.2.2";
	}
	
	public static String getBuildNumber()
	{
		String value = "2587";
		// If the version build number wasn't inserted it'll start with the replace tag.
		// Default to 5555 if we end up with brackets in there.
		return value.startsWith("{") ? "5555" : value;
	}
	
	public static String getServerUrl()
	{
		String serverName = "https://game.dungeon-server.example/";
		// Falls back to a local server when the URL still holds its placeholder, which starts with
		// "{".
		return serverName.startsWith("{") ? "http://localhost:3000/" : serverName;
	}
	
	public static String getFullVersion()
	{
		// A "buildNumber" setting overrides the built-in build number.
		return BuildInfo.getVersion() + "." + BaseGame.getInstance().getSettings().getString("buildNumber", getBuildNumber());
	}
}
