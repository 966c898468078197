/*
 * Runs the game in a 600 by 800 LWJGL3 window with a local account platform and a desktop purchase
 * store. The server base URL comes from the first argument or a local default. It is stored as the
 * "server" setting and forms the helpdesk setting and the store page by plain concatenation, so it
 * must end with a slash.
 */
package com.belvivio.glitterdeep.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.belvivio.glitterdeep.GlitterdeepApp;
import com.belvivio.store.PurchaseStore;
import standin.DesktopPurchaseStore;
import standin.LocalAccountPlatform;

import java.text.DecimalFormat;

/**
 * Starts the game in a desktop window. The argument is the game server's base URL.
 */
public class DesktopLauncher
{
	public static class DesktopGame extends GlitterdeepApp
	{
		private final String server;

		public DesktopGame(String server)
		{
			this.server = server;
		}

		@Override
		public void create()
		{
			// Settings and platform are set before super.create(), so they are in place when the
			// base create runs.
			putSetting("server", server);
			putSetting("helpdesk", server + "helpdesk/tickets");
			setPlatform(new LocalAccountPlatform());
			super.create();
		}

		@Override
		public PurchaseStore createIapManager()
		{
			return new DesktopPurchaseStore();
		}

		@Override
		public String formatFloat(String format, float value)
		{
			return new DecimalFormat(format).format(value);
		}

		/** The store page of the game, which the stand-in server serves. */
		@Override
		public String getPlatformInfo()
		{
			// For a base ending in "/", this gives the base followed by "store".
			return server + "store";
		}
	}

	public static void main(String[] args)
	{
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Game");
		config.setWindowedMode(600, 800);
		// Without an argument, a local address on port 8080 is used.
		new Lwjgl3Application(new DesktopGame(args.length > 0 ? args[0] : "http://127.0.0.1:8080/"), config);
	}
}
