/*
 * Keeps a scene's entities, a scene camera and an overlay camera, a model batch, and pooled
 * particle effects loaded by asset name. Each frame, update advances entities and both cameras.
 * render draws the scene entities, a post-render pass, the particles and optional debug axes.
 * renderOverlay then draws the entities flagged to appear over the UI with the overlay camera. The
 * cameras must be built with setupOrthoCameras or setupPerspectiveCameras before update, render or
 * picking. The static instance and render flags are shared by every World.
 */
package com.belvivio.glitterdeep.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.g3d.particles.batches.BufferedParticleBatch;
import com.badlogic.gdx.graphics.g3d.particles.batches.ParticleBatch;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.SnapshotArray;
import com.belvivio.BaseGame;
import com.belvivio.gfx.EffectHandle;
import com.belvivio.gfx.ParticleRenderer;
import com.belvivio.ui.screens.Screen;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

import java.util.EnumSet;

public class World implements Disposable {
	
	public static enum RenderFlag {ENTITIES, PARTICLES, DEBUG_ORIGIN, DEBUG_ENTITIES};

	/**
	 * Feeds u_time the seconds since the shader was constructed. For example, 2500 ms after
	 * construction it sets 2.5.
	 */
	public static class TimeShader extends DefaultShader {
		
		/**
		 * register runs during field initialisation, after the superclass constructor, so the
		 * index is valid before any render.
		 */
		public final int timeUniform = register("u_time");
		
		private final long startTime;
		
		public TimeShader(Renderable renderable, Config config) {
			super(renderable, config);
			startTime = System.currentTimeMillis();
		}
		
		public TimeShader(Renderable renderable, Config config, String prefix) {
			super(renderable, config, prefix);
			startTime = System.currentTimeMillis();
		}
		
		@Override
		public void render(Renderable renderable) {
			long delta = System.currentTimeMillis() - startTime;
			set(timeUniform, delta / 1000.0f);
			super.render(renderable);
		}
		
	}
	
	/**
	 * Reusable record of the nearest pick hit; a distance of -1 means nothing has been hit yet.
	 */
	private class PickHit {
	
		Entity entity;
		float distance;
		
		public PickHit() {
			reset();
		}
		
		public void reset() {
			entity = null;
			distance = -1;
		}
		
	}
	
	/**
	 * Keeps the asset name next to the pool so dispose can release the asset that backs it.
	 */
	private class EffectEntry {
		
		public EffectHandle effect;
		public String name;
	
		public EffectEntry(EffectHandle effect, String name) {
			this.effect = effect;
			this.name = name;
		}
		
	}
	
	public static final Vector3 FORWARD = new Vector3(0, 0, -1);
	
	/**
	 * The first World constructed while this is null becomes the instance; dispose clears it only
	 * if it still points at that world.
	 */
	private static World instance = null;
	
	/**
	 * Static, so toggling a flag affects every world; the range enables ENTITIES and PARTICLES and
	 * leaves both debug flags off.
	 */
	private static EnumSet<RenderFlag> renderFlags = EnumSet.range(RenderFlag.ENTITIES, RenderFlag.PARTICLES);
	
	/**
	 * Keyed by shader name and filled by loadShaderConfig; a name never loaded yields null from
	 * get, and createShader passes that on as the config.
	 */
	protected ObjectMap<String, DefaultShader.Config> shaderConfigs = new ObjectMap<String, DefaultShader.Config>();
	
	/**
	 * The scene camera and the overlay camera both stay null until one of the camera setup methods
	 * runs.
	 */
	protected Camera camera;	
	protected Camera uiCamera;
	
	/**
	 * A SnapshotArray, so loops that use begin/end see a stable copy even if entities are added or
	 * removed during the loop.
	 */
	protected SnapshotArray<Entity> entities;
	
	protected ModelBatch modelBatch;
	
	/**
	 * A name is moved from loadingEffects to particleEffects when its asset finishes loading.
	 */
	protected ObjectMap<String, EffectEntry> particleEffects;
	protected ObjectMap<String, Deferred> loadingEffects;
	
	protected Level level;
	/**
	 * Set only by loadLevel, so a level passed straight to setLevel is never released through the
	 * asset system.
	 */
	protected String levelName;
	
	protected ParticleRenderer particles;
	
	protected CameraAnchor lights;
	
	/**
	 * Created lazily the first time DEBUG_ORIGIN is rendered.
	 */
	protected ShapeRenderer debugRenderer;
	
	protected boolean started = false;
	
	/**
	 * One shared scratch hit, so pickEntity must not be re-entered while a pick is in progress.
	 */
	private PickHit pickHit = new PickHit();

	/**
	 * Builds a ray from the chosen camera at the screen point and walks every top-level entity
	 * tree, keeping the nearest hit in hit.
	 */
	private void pickAll(float x, float y, PickHit hit, boolean ui) {
		Camera pickCamera = ui ? uiCamera : camera;
		Ray ray = pickCamera.getPickRay(x, y);
		for (Entity entity : entities) {
			testPick(ray, hit, entity, ui);
		}
	}
	
	private void testPick(Ray ray, PickHit hit, Entity entity, boolean ui) {
		// The XOR is true only when renderedOverUI equals ui, so each pass tests only its own kind
		// of entity. Children are still walked either way.
		if (!entity.renderedOverUI() ^ ui) {
			if (canPick(entity)) {
				float distance = entity.intersects(ray);
				if (distance >= 0) {
					// A negative intersects result is a miss; a strictly nearer hit replaces the
					// stored one, so on a tie the first entity found is kept.
					if (hit.distance < 0 || distance < hit.distance) {
						hit.entity = entity;
						hit.distance = distance;
					}
				}
			}
		}
		
		final SnapshotArray<Entity> children = entity.getChildren();
    	final Entity[] entities = children.begin();
    	for (int i = 0, n = children.size; i < n; i++) {
    		Entity child = entities[i];
    		testPick(ray, hit, child, ui);
    	}
    	children.end();
	}
		
	public static void setInstance(World instance) {
		World.instance = instance;
	}

	/**
	 * Stores the effect only if the name is still pending; dispose clears the pending map, so a
	 * load that finishes after dispose is dropped.
	 */
	private void onEffectLoaded(String name, ParticleEffect effect) {
		if (loadingEffects.containsKey(name)) {
			loadingEffects.remove(name);
			EffectHandle effectPool = new EffectHandle(effect);
			particleEffects.put(name, new EffectEntry(effectPool, name));
		}
	}
	
	/**
	 * Returns the flag's new state: true if it was just turned on.
	 */
	public static boolean toggleFlag(RenderFlag flag) {
		boolean set;
		if (renderFlags.contains(flag)) {
			renderFlags.remove(flag);
			set = false;
		} else  {
			renderFlags.add(flag);
			set = true;
		}
		return set;
	}

	private void createLights() {
		lights = new CameraAnchor(camera);
		addEntity(lights);
	}
	
	public World()
	{
		this(true);
	}
	
	/**
	 * Cameras are not made here, so a camera setup call must follow before the world is used.
	 */
	public World(boolean perspective) {
		entities = new SnapshotArray<Entity>(Entity.class);
		
		// Materials with a CustomShaderAttribute get the config named by that attribute. Every
		// other material gets the "default" config with the colorFlag define stripped from the
		// prefix.
		DefaultShaderProvider shaderProvider = new DefaultShaderProvider() {
			
			@Override
			protected Shader createShader(Renderable renderable) {
				Shader shader;
				if (renderable.material.has(CustomShaderAttribute.TYPE)) {
					CustomShaderAttribute attribute = (CustomShaderAttribute)renderable.material.get(CustomShaderAttribute.TYPE);
					String shaderName = attribute.getShaderName();
					// A null prefix lets DefaultShader build its own prefix from the renderable.
					shader = World.this.createShader(renderable, shaderName, false, null);
				} else {
					// The default shader is built without the color flag
					String prefix = DefaultShader.createPrefix(renderable, config);
					// Only the exact text "#define colorFlag\n" is removed; if it is absent the
					// prefix is unchanged.
					prefix = prefix.replace("#define colorFlag\n", "");
					shader = World.this.createShader(renderable, "default", false, prefix);
				}
				return shader;
			}
			
		};
		
		modelBatch = new ModelBatch(shaderProvider);
		
		particleEffects = new ObjectMap<String, EffectEntry>();
		loadingEffects = new ObjectMap<String, Deferred>();
		
		// prepareBatch reads the camera field at call time, not at construction, so it picks up
		// the camera set later by a setup method.
		particles = new ParticleRenderer(BaseGame.getInstance().getAssetManager()) {
			
			@Override
			protected void prepareBatch(ParticleBatch<?> batch) {
				if (batch instanceof BufferedParticleBatch) {
					BufferedParticleBatch buffer = (BufferedParticleBatch)batch;
					buffer.setCamera(camera);
				}
			}
			
		};
		
		if (getInstance() == null) {
			setInstance(this);
		}
	}
	
	public static boolean isFlagSet(RenderFlag flag) {
		return renderFlags.contains(flag);
	}
	
	public static World getInstance() {
		return instance;
	}

	/**
	 * Picks one of four constructors, depending on whether a TimeShader is wanted and whether a
	 * prefix was given.
	 */
	public Shader createShader(Renderable renderable, String shaderName, boolean timeShader, String prefix) {
		DefaultShader.Config config = shaderConfigs.get(shaderName);
		return timeShader
				? prefix != null ? new TimeShader(renderable, config, prefix) : new TimeShader(renderable, config)
				: prefix != null ? new DefaultShader(renderable, config, prefix) : new DefaultShader(renderable, config);
	}
	
	public Entity pickEntity(float x, float y) {
		// Entities rendered over the UI are picked first
		pickHit.reset();
		pickAll(x, y, pickHit, true);
		
		// The scene pass runs only if no overlay entity was hit; null is returned when neither
		// pass hits.
		if (pickHit.entity == null) {
			pickHit.reset();
			pickAll(x, y, pickHit, false);
		}
		
		return pickHit.entity;
	}

	/**
	 * Returns the first non-null result from the top-level entities in list order, or null.
	 */
	public Entity findEntity(int id) {
		Entity result = null;
		for (Entity entity : entities) {
			result = entity.findEntity(id);
			if (result != null) {
				break;
			}
		}
		return result;
	}
	
	/**
	 * Attaches a level that is already set; after this, setLevel attaches new levels at once.
	 */
	public void start() {
		if (level != null) {
			level.attachTo(this);
		}
		started = true;
	}
	
	public void update(float delta) {
		Entity[] entities = this.entities.begin();
		
		for (int i = 0, n = this.entities.size; i < n; i++) {
			entities[i].update(delta);
		}
		this.entities.end();
		
		// Cameras are updated after the entities, so any camera changes the entities made show up
		// in this frame's matrices.
		camera.update();
		uiCamera.update();
	}
	
	public void renderUI(Batch batch) {
		batch.begin();
		// One begin/end wraps all entities, and attachments are projected with the scene camera.
		for (Entity entity : entities) {
			entity.renderAttachedUI(camera, batch);
		}
		batch.end();
	}

	public void render(Environment environment) {
		if (isFlagSet(RenderFlag.ENTITIES)) {
			modelBatch.begin(camera);
			modelBatch.getRenderContext().setCullFace(GL20.GL_BACK);
			// Overlay entities are skipped here and drawn by renderOverlay with the overlay
			// camera.
			for (Entity entity : entities) {
				if (!entity.renderedOverUI()) {
					entity.render(modelBatch, environment);
				}
			}
			modelBatch.end();
			
			// A separate batch pass, so postRender output for every entity, overlay ones included,
			// is drawn after all main geometry.
			modelBatch.begin(camera);
			for (Entity entity : entities) {
				entity.postRender(modelBatch);
			}
			modelBatch.end();
		}
		
		if (isFlagSet(RenderFlag.PARTICLES)) {
			// Particles are updated, flushed and sorted before the batch draws them.
			particles.update();
			particles.flush();
			particles.sort();
			
			modelBatch.begin(camera);
			modelBatch.render(particles);
			modelBatch.end();
		}
		
		if (isFlagSet(RenderFlag.DEBUG_ORIGIN)) {
			if (debugRenderer == null) {
				debugRenderer = new ShapeRenderer();
			}
			debugRenderer.setProjectionMatrix(camera.combined);
			debugRenderer.begin(ShapeRenderer.ShapeType.Line);
			debugRenderer.setColor(Color.RED);
			// Axes are three units long: red X, green Y, blue Z. The circle has radius 0.5 in the
			// XY plane.
			debugRenderer.line(0, 0, 0, 3, 0, 0);
			debugRenderer.setColor(Color.GREEN);
			debugRenderer.line(0, 0, 0, 0, 3, 0);
			debugRenderer.setColor(Color.BLUE);
			debugRenderer.line(0, 0, 0, 0, 0, 3);
			debugRenderer.setColor(Color.GRAY);
			debugRenderer.circle(0, 0, 0.5f);
			debugRenderer.end();
		}
	}
	
	public void removeParticleEffect(ParticleEffect effect) {
		particles.remove(effect);
	}
	
	public void unprojectToPlane(Vector2 screen, Vector3 out) {
		Ray pickRay = uiCamera.getPickRay(screen.x, screen.y);
		// The result lies along the pick ray at a distance equal to the overlay camera's Y
		// position. For example, with the camera at y = 10 the point is 10 units from the ray
		// origin.
		pickRay.getEndPoint(out, uiCamera.position.y);
	}
	
	public void projectToScreen(Vector3 world, Vector2 out) {
		// Camera.project overwrites the passed vector with screen coordinates, so the caller's
		// world vector is changed.
		camera.project(world);
		out.set(world.x, world.y);
	}
	
	/**
	 * Both cameras get the same settings but are separate objects, so each can move on its own; a
	 * light anchor entity is added on each call.
	 */
	public void setupOrthoCameras(Vector3 position, Vector3 lookAt, float viewPortWidth, float viewPortHeight, float near, float far) {
		camera = createOrthographicCamera(position, lookAt, viewPortWidth, viewPortHeight, near, far);
		uiCamera = createOrthographicCamera(position, lookAt, viewPortWidth, viewPortHeight, near, far);
		
		createLights();
	}
	
	public void setupPerspectiveCameras(Vector3 position, Vector3 lookAt, float viewPortWidth, float viewPortHeight, float near, float far, float fieldOfView) {
		camera = createPerspectiveCamera(position, lookAt, viewPortWidth, viewPortHeight, near, far, fieldOfView);
		uiCamera = createPerspectiveCamera(position, lookAt, viewPortWidth, viewPortHeight, near, far, fieldOfView);
		
		createLights();
	}
	
	/**
	 * Disposes the old level and releases its asset if it came from loadLevel. The new level is
	 * attached now only if start has run; otherwise start attaches it.
	 */
	public void setLevel(Level level) {
		if (this.level != null) {
			this.level.dispose();
			if (levelName != null) {
				BaseGame.getInstance().releaseAsset(levelName);
				levelName = null;
			}
		}
		this.level = level;
		if (started && this.level != null) {
			this.level.attachTo(this);
		}
	}
	
	/**
	 * For each entity with a UI attach point, the actor's centre goes from actor to stage to
	 * screen coordinates and is then unprojected. idt() resets the entity's transform to a pure
	 * translation, so any rotation or scale is dropped.
	 */
	public void syncUIAttachments(Screen screen) {
		for (Entity entity : entities) {
			String attachPoint = entity.getUIAttachPoint();
			if (attachPoint != null) {
				Pool<Vector2> vector2Pool = Pools.get(Vector2.class);
				Pool<Vector3> vector3Pool = Pools.get(Vector3.class);
			
				Vector2 screenPosition = vector2Pool.obtain();
				Vector3 worldPosition = vector3Pool.obtain();
				
				Actor actor = screen.getActor(attachPoint);
				screenPosition.set(actor.getWidth() * 0.5f, actor.getHeight() * 0.5f);
				actor.localToStageCoordinates(screenPosition);
				screen.stage.stageToScreenCoordinates(screenPosition);
				unprojectToPlane(screenPosition, worldPosition);
				
				entity.getTransform().idt().translate(worldPosition);
				
				vector2Pool.free(screenPosition);
				vector3Pool.free(worldPosition);
			}
		}
	}

	/**
	 * Input hooks return false, meaning the input was not handled; subclasses override them.
	 */
	public boolean onTouchDrag(float x, float y, float dx, float dy) {
		return false;
	}
	
	public boolean onTap(float x, float y, int count, int button) {
		return false;
	}
	
	public boolean touchDown(float x, float y, int pointer, int button) {
		// The hook is called even when nothing is hit, with a null entity. touchUp instead calls
		// its hook only on a hit.
		Entity entity = pickEntity(x, y);
		return onEntityTouchDown(entity, pointer, button);
	}
	
	protected boolean canPick(Entity entity) {
		return entity.isPickable();
	}
	
	public boolean onEntityTouchDown(Entity entity, int pointer, int button) {
		return false;
	}
	
	public boolean onEntityTouchUp(Entity entity, int pointer, int button) {
		return false;
	}

	/**
	 * Position and lookAt are set before update, so the returned camera's matrices are ready at
	 * once.
	 */
	protected Camera createOrthographicCamera(Vector3 position, Vector3 lookAt, float viewPortWidth, float viewPortHeight, float near, float far) {
		OrthographicCamera cam = new OrthographicCamera(viewPortWidth, viewPortHeight);
		cam.position.set(position);
		cam.near = near;
		cam.far = far;
		cam.lookAt(lookAt);
		cam.update();
		return cam;
	}
	
	protected Camera createPerspectiveCamera(Vector3 position, Vector3 lookAt, float viewPortWidth, float viewPortHeight, float near, float far, float fieldOfView) {
		PerspectiveCamera cam = new PerspectiveCamera(fieldOfView, viewPortWidth, viewPortHeight);
		cam.position.set(position);
		cam.near = near;
		cam.far = far;
		cam.lookAt(lookAt);
		cam.update();
		return cam;
	}
	
	public void addEntity(Entity entity) {
		// Compared by identity; an entity already in this list or owned by any world causes an
		// exception.
		if (!entities.contains(entity, true) && entity.getWorld() == null) {
			entities.add(entity);
			entity.setWorld(this);
		} else {
			throw new RuntimeException("Entity already in world.");
		}
	}
	
	/**
	 * Three cases. An already loaded name gets an already succeeded deferred with a null result. A
	 * pending name gets the deferred it already has, so one load is shared. Otherwise a new load
	 * starts and its callback stores the effect.
	 */
	public Deferred loadParticleEffect(final String name) {
		Deferred deferred;
		if (particleEffects.containsKey(name)) {
			deferred = Deferred.succeed(null);
		} else if (loadingEffects.containsKey(name)) {
			deferred = loadingEffects.get(name);
		} else {
			deferred = BaseGame.getInstance().loadAsset(name, ParticleEffect.class);
			loadingEffects.put(name, deferred);
			deferred.addCallback(new Callback() {

				@Override
				public Object call(Object result, Object... rest) {
					onEffectLoaded(name, (ParticleEffect)result);
					return null;
				}
				
			});
		}
		return deferred;
	}
	
	public void renderOverlay(Environment environment) {
		int overlaysRendered = 0;
		for (Entity entity : entities) {
			if (entity.renderedOverUI()) {
				// The depth buffer is cleared and the batch begun only at the first overlay
				// entity, so overlays draw on top and nothing happens if there are none.
				if (overlaysRendered == 0) {
					Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
					modelBatch.begin(uiCamera);
				}
				entity.render(modelBatch, environment);
				overlaysRendered++;
			}
		}
		if (overlaysRendered > 0) {
			modelBatch.end();
		}
	}

	public boolean touchUp(float x, float y, int pointer, int button) {
		Entity entity = pickEntity(x, y);
		if (entity != null) {
			return onEntityTouchUp(entity, pointer, button);
		}
		return false;
	}
	
	public Deferred loadLevel(final String levelName) {
		// When the asset arrives, setLevel attaches it if the world has started.
		Deferred deferred = BaseGame.getInstance().loadAsset(levelName, Level.class);
		deferred.addCallback(new Callback() {
			
			@Override
			public Object call(Object result, Object... rest) {
				// setLevel releases the level it replaces, so the new name is kept only after it,
				// for the release when this level is later replaced.
				setLevel((Level)result);
				World.this.levelName = levelName;
				return null;
			}
			
		});
		return deferred;
	}
	
	public void removeEntity(Entity entity) {
		// Removes by identity and clears the entity's world even if it was not in the list; the
		// entity is not disposed.
		entities.removeValue(entity, true);
		entity.setWorld(null);
	}
	
	public ParticleEffect spawnParticles(String type) {
		// The type must have finished loading through loadParticleEffect, or get returns null
		// here. The effect is taken from the pool, initialised and registered, so render draws it
		// until removeParticleEffect is called.
		EffectHandle effectPool = particleEffects.get(type).effect;
		ParticleEffect effect = effectPool.obtain();
		effect.init();
		particles.register(effect);
		return effect;
	}

	@Override
	public void dispose() {
		if (getInstance() == this) {
			setInstance(null);
		}
		
		modelBatch.dispose();
		modelBatch = null;
		
		Entity[] entities = this.entities.begin();
		for (int i = 0, n = this.entities.size; i < n; i++) {
			entities[i].dispose();
		}
		this.entities.end();
		this.entities.clear();
		
		// Releases each effect's asset by the name it was loaded under. Clearing loadingEffects
		// makes any later load callbacks no-ops.
		for (EffectEntry entry : particleEffects.values()) {
			entry.effect.dispose();
			BaseGame.getInstance().releaseAsset(entry.name);
		}
		particleEffects.clear();
		loadingEffects.clear();
		
		// Disposes the current level and releases its asset; with null nothing is attached.
		setLevel(null);
		
		particles.dispose();
		if (debugRenderer != null) {
			debugRenderer.dispose();
		}
		
		shaderConfigs.clear();
	}
	
	public Camera getCamera() {
		return camera;
	}
	
	public Camera getUICamera() {
		return uiCamera;
	}
	
	public Level getLevel() {
		return level;
	}
	
	/**
	 * Reads shaders/<type>.vertex.glsl and shaders/<type>.fragment.glsl. A missing file leaves
	 * that source null in the config. The shader provider looks up "default" for materials without
	 * a custom shader.
	 */
	public void loadShaderConfig(String type) {
		FileHandle vertexHandle = BaseGame.getInstance().resolveFile("shaders/" + type + ".vertex.glsl");
		String vert = vertexHandle.exists() ? vertexHandle.readString() : null;
		FileHandle fragmentHandle = BaseGame.getInstance().resolveFile("shaders/" + type + ".fragment.glsl");
		String frag = fragmentHandle.exists() ? fragmentHandle.readString() : null;
		shaderConfigs.put(type, new DefaultShader.Config(vert, frag));
	}

	public ModelBatch getModelBatch() {
		return modelBatch;
	}

	public void renderBegin() {
		// Passes a null environment when no level is set.
		render(level == null ? null : level.getEnvironment());
	}
	
	public void renderOverlays() {
		renderOverlay(level == null ? null : level.getEnvironment());
	}

}
