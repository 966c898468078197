/*
 * Shows download and then asset-loading progress and pops itself when both are done. When given a
 * deferred, it waits for that request first: success clears it and starts progress polling, while
 * failure shows an error dialog and polling never starts. Version and account labels are filled
 * when the layout has them.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.BuildInfo;
import com.belvivio.net.DownloadManager;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.ProgressBar;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class LoadingScreen extends Screen
{
	protected ProgressBar progressBar;
	protected Label messageLabel;
	protected boolean autoPopOnLoad = true;
	protected Deferred loadCallback = null;
	
	public LoadingScreen(ScreenManager screenManager, DSGSkin skin)
	{
		this(screenManager, skin, null);
	}
	
	public LoadingScreen(ScreenManager screenManager, DSGSkin skin, Deferred loadCallback)
	{
		super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/loading.xml"));
	
		this.loadCallback = loadCallback;
		progressBar = getActor("progress");
		messageLabel = getActor("message");
		
		Label versionLabel = getActor("version");
		if (versionLabel != null)
			versionLabel.setText(Localization.get("VERSION", BuildInfo.getVersion(), BuildInfo.getBuildNumber()));

		Label accountIdLabel = getActor("accountID");
		if (accountIdLabel != null)
		{
			String username = BaseGame.getInstance().getSettings().getString("username", "");
			// The account label shows the ACCOUNT text and the username in groups of four
			// characters; an empty username leaves the label blank.
			if (!username.isEmpty())
				username = Localization.get("ACCOUNT") + " " + GameUtils.insertSpaceEvery(username, 4);
		
			accountIdLabel.setText(username);
		}
		
		if (this.loadCallback != null)
		{
			this.loadCallback.addCallback(new Callback()
			{
				public Object call(Object result, Object... args) 
				{
					// On failure the error dialog's result replaces the outcome and loadCallback
					// stays set, so update never polls progress.
					if (result instanceof Throwable)
					{
						result = ConfirmScreen.showError(result);
					}
					else
					{
						LoadingScreen.this.loadCallback = null;
					}
					return result;
				}
			});
		}
		
	}
	
	public void update(float dtSeconds)
	{
		super.update(dtSeconds);
		
		// Polling waits until no request is pending.
		if (loadCallback == null)
		{
			DownloadManager dm = BaseGame.getInstance().getDownloadManager();
			AssetManager am = BaseGame.getInstance().getAssetManager();
			
			float progress = dm.getProgress();
			// Asset progress counts only once downloads reach 1.0. Example: downloads at 0.5 show
			// DOWNLOADING with the bar at 0.5; at 1.0 the bar follows asset progress under
			// LOADING.
			if (progress == 1.0f)
			{
				messageLabel.setText(Localization.get("LOADING"));
				progress = am.getProgress();
			}
			else
			{
				messageLabel.setText(Localization.get("DOWNLOADING"));
			}
			// At 1.0 the bar is not updated; the screen pops itself when autoPopOnLoad is set.
			if (progress == 1.0f)
			{
				if (autoPopOnLoad)
					BaseGame.getInstance().getScreenManager().popScreen();
			}
			else
			{
				progressBar.setValue(progress);
			}
		}
		
	}
}
