/*
 * Base application that builds the game's shared services in initialize, publishes itself as a
 * static instance and drives the per-frame loop. Assets are requested through loadAsset and
 * returned through releaseAsset, which keep a reference count per name; loads in flight are
 * PendingAssetLoad deferreds that render polls each frame. File names resolve to the download
 * cache first, then internal files, and missing images fall back to a default texture. render
 * clamps the frame time, then updates audio, assets, tweens and screens, draws an optional stats
 * overlay and finally runs delayed tasks. initialize must run before render, resolveFile,
 * loadAsset or dispose, because they use the fields it creates.
 */
package com.belvivio;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.profiling.GLProfiler;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.belvivio.audio.AudioManager;
import com.belvivio.gfx.BetterParticleEffectLoader;
import com.belvivio.glitterdeep.BuildInfo;
import com.belvivio.glitterdeep.core.BoardConfig;
import com.belvivio.net.ApiClient;
import com.belvivio.net.DownloadManager;
import com.belvivio.net.ServerStateDeserializer;
import com.belvivio.store.PurchaseStore;
import com.belvivio.tween.AccessorRegistry;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.AbstractScreen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.Localization;
import com.belvivio.util.Log;
import com.belvivio.util.Preferences;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.random.RandomUtils;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;

public abstract class BaseGame extends ApplicationAdapter {
	/**
	 * Starts the load in the constructor; poll hands the loaded asset to callback only while the
	 * inherited called flag is false.
	 */
	public static class PendingAssetLoad extends Deferred {
		private AssetManager manager;
		private String fileName;
		private Class<?> assetType;
		
		public PendingAssetLoad(AssetManager manager, String fileName, Class assetType, AssetLoaderParameters params) {
			this.manager = manager;
			this.fileName = fileName;
			this.assetType = assetType;
			
			if (params != null) {
				manager.load(fileName, assetType, params);
			} else { 
				manager.load(fileName, assetType);
			}
		}
		
		/**
		 * Returns true once the file is loaded, whether or not the callback ran on this call;
		 * render drops the entry from loadingAssets when this returns true.
		 */
		public boolean poll() {
			boolean loaded = manager.isLoaded(fileName);
			if (!called && loaded) {
				callback(manager.get(fileName, assetType));
			}
			return loaded;
		}
	}
	
	private class AssetFileResolver implements FileHandleResolver {
		@Override
		public FileHandle resolve(String fileName) {
			FileHandle file;
			
			// Strips the 10-character "downloads/" prefix, so "downloads/a.png" is looked up as
			// "a.png" both in the cache and in internal files.
			if (fileName.startsWith("downloads/")) {
				fileName = fileName.substring(10);
			}
			
			file = downloadManager.getCachedFile(fileName);
			
			if (file == null || !file.exists()) {				
				file = Gdx.files.internal(fileName);
				
				if (!file.exists()) {
					// Only .png and .jpg names get the fallback texture; any other missing file
					// comes back as an internal handle that does not exist.
					if (fileName.endsWith(".png") || fileName.endsWith(".jpg")) {
						file = Gdx.files.internal("default_texture.png");
					}
				} 
			}
			
			return file;
		}
	}
	
	/**
	 * The main game instance. 
	 */
	private static BaseGame instance;
	/**
	 * Matches on the path suffix alone, so any file whose path ends in that name counts as the
	 * fallback.
	 */
	public static boolean isDefaultTexture(FileHandle file) {
		return file.path().endsWith("default_texture.png");
	}
	public static BaseGame getInstance() {
		return instance;
	}
	
	/**
	 * External systems and handlers.
	 */
	private ApiClient serverConnection;
	private ServerStateDeserializer deserializer;
	private DownloadManager downloadManager;
	
	private FileHandleResolver fileResolver;
	private AssetManager assetManager;
	private ObjectMap<String, Integer> refCounts;
	
	private Preferences settings;
	
	private DSGSkin skin;
	
	private ScreenManager screenManager;
	
	private PurchaseStore iapManager;
	
	private TweenManager tweenManager;
	
	private BoardConfig config;
	
	protected Log.LogLevel logLevel;
	
	/**
	 * The clamped frame time set by render, also read by runDelayedTasks later in the same frame.
	 */
	private float deltaTime = 0;
	private boolean showFps = false;
	private boolean showProfiler = false;
	private GLProfiler profiler;
	
	/**
	 * Holds values from putSetting until initialize creates the Preferences.
	 */
	private ObjectMap<String, String> pendingSettings = new ObjectMap<String, String>();
	
	private Array<DelayedTask> delayedTasks = new Array<DelayedTask>();
	
	/**
	 * Starts as a sink that drops everything, so analytics calls before setAnalytics do nothing.
	 */
	private AnalyticsProvider analytics = new AnalyticsProvider.NoOpAnalyticsSink();
	
	public BaseGame() {
		logLevel = Log.LogLevel.WARNING;
		
		listener = new EventListener2.NoOpEventListener();
		
		loadingAssets = new ObjectMap<String, PendingAssetLoad>();
		
		glyphLayout = new GlyphLayout();
	}
	
	/**
	 * Draws the label 500 units left of the right edge and right-aligns the value by measuring it
	 * with glyphLayout; formatFloat as defined here throws, so the overlay works only where a
	 * subclass overrides it.
	 */
	private void drawStat(AbstractScreen screen, Batch batch, BitmapFont font, String label, float value, float nextLinePos) {
		float statOffset = 500;
		
		font.draw(batch, label, screen.getViewportWidth() - statOffset, nextLinePos);
		
		String formattedValue = formatFloat("#####.##", value);
		
		glyphLayout.setText(font, formattedValue);
		font.draw(batch, formattedValue, screen.getViewportWidth() - glyphLayout.width, nextLinePos);
	}
	
	/**
	 * Each task that fires this frame is removed through the iterator, so it runs exactly once.
	 */
	private void runDelayedTasks() {
		if (delayedTasks.size > 0) {
			Iterator<DelayedTask> it = delayedTasks.iterator();
			
			while (it.hasNext()) {
				DelayedTask task = it.next();
				if (task.tick(deltaTime)) {
					it.remove();
				}
			}
		}
	}
	
	/**
	 * Creates a FileHandleResolver that will be used to load assets. 
	 * Override this to customize the asset path. 
	 */
	public FileHandleResolver createResolver() {
		return new AssetFileResolver();
	}

	/**
	 * Needs initialize to have created fileResolver first.
	 */
	public FileHandle resolveFile(String path) {
		return fileResolver.resolve(path);
	}
	
	/**
	 * Load an asset and return its instance asynchronously
	 */
	public Deferred loadAsset(String assetName, Class<?> type) {		
		return loadAsset(assetName, type, null);
	}
	
	/**
	 * Load an asset with parameters and return its instance asynchronously
	 */
	public Deferred loadAsset(String assetName, Class assetType, AssetLoaderParameters parameters) {
		// Every call adds a reference, including calls that return an existing pending load or an
		// already loaded asset; for example, two requests during one load share one
		// PendingAssetLoad and leave the count at 2, needing two releaseAsset calls.
		int refCount = refCounts.get(assetName, 0);
		refCounts.put(assetName, refCount + 1);
		
		if (loadingAssets.containsKey(assetName)) {
			return loadingAssets.get(assetName);
		} else if (assetManager.isLoaded(assetName)) {
			// Already loaded assets are returned through a deferred that has already succeeded,
			// with no new load started.
			return Deferred.succeed(assetManager.get(assetName, assetType));
		}		
		
		PendingAssetLoad pending = new PendingAssetLoad(assetManager, assetName, assetType, parameters);
		loadingAssets.put(assetName, pending);
		
		return pending;
	}
	
	private ObjectMap<String, PendingAssetLoad> loadingAssets;
	
	//----- FORMATTING DATA -----//
	
	private GlyphLayout glyphLayout;
	
	public String formatFloat(float value) {
		// Throws unless a platform subclass overrides it.
		throw new RuntimeException("Float formatter not implemented on this platform");
	}
	
	public String formatFloat(String format, float value) {
		throw new RuntimeException("Float formatter not implemented on this platform");
	}
	
	//----- DELAYED TASK HANDLING -----//
	
	public void postDelayed(float delay, Runnable action) {
		// The delay is measured in the clamped frame time, so after a long stall a task fires
		// later in wall-clock time than asked.
		delayedTasks.add(new DelayedTask(delay, action));
	}
	
	private static class DelayedTask {
		private float remaining;
		private Runnable action;
		
		public DelayedTask(float remaining, Runnable action) {
			this.remaining = remaining;
			this.action = action;
		}
		
		/**
		 * Counts down by each frame's time and fires when the remainder reaches zero or below; a
		 * 0.25 delay with 0.1 frames leaves 0.15, then 0.05, then -0.05, so it runs on the third
		 * tick.
		 */
		public boolean tick(float deltaTime) {
			remaining -= deltaTime;
			
			if (remaining <= 0) {
				action.run();
				return true;
			}
			
			return false;
		}
	}
	
	public void setAnalytics(AnalyticsProvider analytics) {
		this.analytics = analytics;
	}
	
	public void setEventListener(EventListener2 listener) {
		this.listener = listener;
	}

	public abstract void initScreen(AbstractScreen screen, Actor parentRef);
	
	public void setLogLevel(Log.LogLevel level) {
		logLevel = level;
	}
	
	/**
	 * Settings written before initialize are held here and copied into the Preferences once it
	 * exists.
	 */
	public void putSetting(String key, String value) {
		if (settings != null) {
			settings.putString(key, value);
		} else {
			pendingSettings.put(key, value);
		}
	}
	
	public void initialize() {
		// Set first because loading the board config below goes through getInstance.
		instance = this;
		
		Log.setTag("Glitterdeep");
		Log.setLevel(logLevel);
		
		Log.info("Creating server connection.");
		serverConnection = new ApiClient(BuildInfo.getServerUrl());
		
		Log.info("Loading server state deserializer.");
		deserializer = new ServerStateDeserializer();
		
		Log.info("Creating download manager.");
		// Created before the resolver because AssetFileResolver reads downloadManager on every
		// lookup.
		downloadManager = new DownloadManager(serverConnection);
		
		Log.info("Creating file resolver and asset manager.");
		fileResolver = createResolver();
		assetManager = new AssetManager(fileResolver);
		assetManager.setLogger(Log.getLogger());
		// Particle effects load through the same resolver, so they also see downloaded files and
		// the texture fallback.
		assetManager.setLoader(ParticleEffect.class, new BetterParticleEffectLoader(fileResolver));
		
		refCounts = new ObjectMap<String, Integer>();		
		
		Log.info("Loading strings.ini.");
		Localization.load(resolveFile("strings.ini"));
		
		Log.info("Loading settings.ini.");
		
		FileHandle settingsFile = resolveFile("settings.ini");
		settings = new Preferences("com.belvivio.glitterdeep.settings", settingsFile);
		// Copies settings written before initialize; later putSetting calls write to settings
		// directly.
		settings.putAll(pendingSettings);
		
		Log.info("Loading config.");
		try {
			config = new BoardConfig(getInstance().resolveFile("config.xml"));
		} catch (IOException e) {
			// A missing or unreadable config aborts initialization with an unchecked exception.
			throw new RuntimeException(e);
		}
		
		// Seeding from the clock gives a different random sequence each launch.
		RandomUtils.setSeed(System.currentTimeMillis());
		
		Log.info("Creating tween manager.");
		tweenManager = new AccessorRegistry();
		
		loadSkin();
		
		Log.info("Creating screen manager.");
		screenManager = new ScreenManager(1080, 1440);
		
		Log.info("Initializing IAP manager.");
		iapManager = createIapManager();
		
		Log.info("Initialization complete.");
	}
	
	/**
	 * One call undoes one loadAsset; below zero it only warns and changes nothing, at zero it
	 * unloads, otherwise it stores the lower count, so two loads followed by two releases unload
	 * on the second release.
	 */
	public void releaseAsset(String assetName) {
		int refCount = refCounts.get(assetName, 0) - 1;
		
		if (refCount < 0) {			
			Log.warning("Release of unloaded asset: " + assetName);
		} else if (refCount == 0) {
			refCounts.remove(assetName);
			// A load still in progress is cancelled by unload, so its pending entry goes too and a
			// later request starts a fresh load.
			loadingAssets.remove(assetName);
			
			assetManager.unload(assetName);
		} else {
			refCounts.put(assetName, refCount);
		}
	}
	
	public void openUrl(String url) {
		Gdx.net.openURI(url);
	}
	public abstract DSGSkin createSkin();
	
	@Override
	public void dispose() {
		// Analytics, then screens, then the skin, and the asset manager last, so anything released
		// by screens is unloaded before the manager itself is disposed.
		analytics.dispose();
		
		screenManager.disposeAllScreens();
		skin.dispose();
		
		assetManager.dispose();
	}
	
	public abstract PurchaseStore createIapManager();
	
	public void loadSkin() {
		Log.info("Loading skin data.");
		skin = createSkin();
	}
	
	public boolean toggleFps() {
		showFps = !showFps;
		
		return showFps;
	}
	
	public boolean toggleProfiler() {		
		// The profiler is created on first use and then only enabled or disabled.
		showProfiler = !showProfiler;
		
		if (profiler == null) {
			profiler = new GLProfiler(Gdx.graphics);
		}
		
		if (showProfiler) {
			profiler.enable();
		} else {
			profiler.disable();
		}
		
		return showProfiler;
	}
	
	public void logAssetRefCounts() {				
		// Sorted so the log lists assets by name.
		Array<String> assetNames = refCounts.keys().toArray();
		assetNames.sort();
		
		for (String name : assetNames) {
			Log.info("[{0}] - RefCount {1}", name, refCounts.get(name));
		}
		
	}
	
	public String localize(int value) {
		// Uses the default locale's integer format, including its grouping separators.
		return NumberFormat.getIntegerInstance().format(value);
	}
	
	public String getPlatformInfo() {
		return null;
	}

	public FileHandleResolver getFileResolver() {
		return fileResolver;
	}

	public AssetManager getAssetManager() {
		return assetManager;
	}

	public Preferences getSettings() {
		return settings;
	}

	public ScreenManager getScreenManager() {
		return screenManager;
	}

	public DSGSkin getSkin() {
		return skin;
	}

	public ApiClient getServerConnection() {
		return serverConnection;
	}
	
	public ServerStateDeserializer getDeserializer() {
		return deserializer;
	}
	
	public DownloadManager getDownloadManager() {
		return downloadManager;
	}
	
	@Override
	public void render() {
		// Capped at 0.1 seconds, so a two-second stall advances audio, tweens, screens and delayed
		// tasks by only 0.1.
		deltaTime = Math.min(Gdx.graphics.getDeltaTime(), 0.1f);
		
		AudioManager.getInstance().update(deltaTime);
		
		// Updated before polling, so loads that finish in this step fire their callbacks in the
		// same frame.
		assetManager.update();
		
		Iterator<PendingAssetLoad> it = loadingAssets.values().iterator();
		
		while (it.hasNext()) {
			if (it.next().poll()) {
				it.remove();
			}
		}
		
		tweenManager.update(deltaTime);
		screenManager.update(deltaTime);
		screenManager.render();
		
		if (showFps || showProfiler) {
			// Drawn after the screens have rendered, so the stats sit on top of the frame, using
			// the active screen's batch.
			final BitmapFont font = skin.getFont("console");
			font.setColor(Color.GREEN);
			
			AbstractScreen screen = screenManager.getActiveScreen();
			Batch batch = screen.stage.getBatch();
			
			batch.begin();
			
			// Rows start 10 units below the top edge and move down by one line height plus 5 each.
			float nextLinePos = screen.getViewportHeight() - 10;
			float padding = 5;
			
			if (showFps) {				
				drawStat(screen, batch, font, "FPS", Gdx.graphics.getFramesPerSecond(), nextLinePos);
				
				nextLinePos -= font.getLineHeight() + padding;
			}
			
			if (showProfiler) {		
				drawStat(screen, batch, font, "Total Calls", profiler.getCalls(), nextLinePos);
				
				nextLinePos -= font.getLineHeight() + padding;
				
				drawStat(screen, batch, font, "Draw Calls", profiler.getDrawCalls(), nextLinePos);
				
				nextLinePos -= font.getLineHeight() + padding;
				
				drawStat(screen, batch, font, "Shader Switches", profiler.getShaderSwitches(), nextLinePos);
				
				nextLinePos -= font.getLineHeight() + padding;
				
				drawStat(screen, batch, font, "Texture Bindings", profiler.getTextureBindings(), nextLinePos);
				
				nextLinePos -= font.getLineHeight() + padding;
				
				drawStat(screen, batch, font, "Total Vert Count", profiler.getVertexCount().total, nextLinePos);
				
				nextLinePos -= font.getLineHeight() + padding;
				
				drawStat(screen, batch, font, "Average Vert Count", profiler.getVertexCount().average, nextLinePos);
				
				nextLinePos -= font.getLineHeight() + padding;
				
				drawStat(screen, batch, font, "Min Vert Count", profiler.getVertexCount().min, nextLinePos);
				
				nextLinePos -= font.getLineHeight() + padding;
				
				drawStat(screen, batch, font, "Max Vert Count", profiler.getVertexCount().max, nextLinePos);
				
				nextLinePos -= font.getLineHeight() + padding;
				
				// Reset after reading, so the profiler figures cover a single frame.
				profiler.reset();
			}
			
			batch.end();
		}
		
		// Runs after rendering, so a task's changes show from the next frame on.
		runDelayedTasks();
	}
	
	@Override
	public void resize(int width, int height) {
		// resize can arrive before initialize has created the screen manager.
		if (screenManager != null) {
			screenManager.resize(width, height);
		}
	}
	
	public PurchaseStore getIapManager() {
		return iapManager;
	}
	
	public AnalyticsProvider getAnalytics() {
		return analytics;
	}
	
	private EventListener2 listener;
	
	/**
	 * Never null unless a caller passes null to setEventListener; the constructor installs a
	 * listener that ignores every call.
	 */
	public EventListener2 getListener() {
		return listener;
	}
	
	public TweenManager getTweenManager() {
		return tweenManager;
	}
	
	public BoardConfig getConfig() {
		return config;
	}
	
}
