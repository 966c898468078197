/*
 * Checks graphics pieces against one running game: bounding boxes with rays and camera frustums,
 * particle effects drawn through a ParticleRenderer, levels attaching their entities to a World,
 * assets released and loaded again, and entity transforms and parenting. Every touch of game
 * objects goes through harness.call. Asynchronous loads report through a Deferred callback into an
 * AtomicReference, which the test thread polls with harness.await. Each test disposes the models,
 * effects and worlds it builds, because all of them share the one harness.
 */
package com.belvivio.gfx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.g3d.particles.batches.BufferedParticleBatch;
import com.badlogic.gdx.graphics.g3d.particles.batches.ParticleBatch;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.Level;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.test.GameHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class GfxTest {

	/**
	 * Created once in start and closed in stop, so all tests share one game and its asset manager.
	 */
	private static GameHarness harness;

	@BeforeAll
	static void start() throws Exception {
		harness = new GameHarness(true);
		// The town is loaded first: an asset queued meanwhile would restart the progress the town waits for.
		harness.playNow();
	}

	@AfterAll
	static void stop() throws Exception {
		harness.close();
	}

	@Test
	void boundsMeetRaysAndCameras() throws Exception {
		harness.call(() -> {
			// The 2x2x2 box is centred on the origin, so its dimensions are 2 and its half extent
			// is 1 on each axis.
			Model box = new ModelBuilder().createBox(2, 2, 2, new Material(ColorAttribute.createDiffuse(Color.RED)),
					VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
			Bounds bounds = new Bounds(new ModelInstance(box));
			assertEquals(2, bounds.dimensions.x, 0.001f);
			assertEquals(1, bounds.extent.y, 0.001f);

			Ray ray = new Ray(new Vector3(0, 0, 10), new Vector3(0, 0, -1));
			// The ray starts at z=10 and points along -z. It meets the box face at z=1, so the
			// distance is 10 - 1 = 9.
			assertEquals(9, bounds.intersects(new Matrix4(), ray), 0.001f);
			// Translated 5 along x, the box spans x from 4 to 6. The ray at x=0 misses it, and the
			// test expects -1 for a miss.
			assertEquals(-1, bounds.intersects(new Matrix4().setToTranslation(5, 0, 0), ray), 0.001f);

			PerspectiveCamera camera = new PerspectiveCamera(60, 100, 100);
			camera.position.set(0, 0, 10);
			camera.lookAt(0, 0, 0);
			camera.update();
			// isInView is checked after update places the bounds with a transform. The camera's
			// 60-degree field seen from 10 units away covers about ±5.8 vertically, so a box moved
			// up by 100 is outside it.
			bounds.update(new Matrix4());
			assertTrue(bounds.isInView(camera));
			bounds.update(new Matrix4().setToTranslation(0, 100, 0));
			assertFalse(bounds.isInView(camera));
			box.dispose();
			return null;
		});
	}

	@Test
	void aRegisteredEffectIsDrawnUntilItIsRemoved() throws Exception {
		// Carries the effect out of the load callback so the test thread can wait for it with
		// await.
		AtomicReference<ParticleEffect> loaded = new AtomicReference<>();
		harness.call(() -> {
			harness.game.loadAsset("particles/Stunned.pfx", ParticleEffect.class)
					.addCallback((effect, args) -> { loaded.set((ParticleEffect) effect); return effect; });
			return null;
		});
		harness.await(() -> loaded.get() != null);

		AtomicReference<ParticleRenderer> renderer = new AtomicReference<>();
		ParticleEffect effect = harness.call(() -> {
			PerspectiveCamera camera = new PerspectiveCamera(60, 100, 100);
			camera.position.set(0, 0, 10);
			camera.lookAt(0, 0, 0);
			camera.update();
			// The override hands this test's camera to the buffered batch, so the batch has a
			// camera to sort and draw against.
			renderer.set(new ParticleRenderer(harness.game.getAssetManager()) {
				@Override
				protected void prepareBatch(ParticleBatch<?> batch) {
					((BufferedParticleBatch<?>) batch).setCamera(camera);
				}
			});
			// The loaded asset is copied so that a running copy is registered, and init is called
			// on the copy before register and start.
			ParticleEffect copy = loaded.get().copy();
			copy.init();
			renderer.get().register(copy);
			// The sparks are born where the effect is placed, as on a stunned character.
			copy.setTransform(new Matrix4().setToTranslation(5, 0, 0));
			copy.start();
			return copy;
		});
		Array<Renderable> drawn = new Array<>();
		// The pool supplies the Renderable objects that getRenderables fills.
		Pool<Renderable> pool = new Pool<Renderable>() {
			@Override
			protected Renderable newObject() {
				return new Renderable();
			}
		};
		// The effect emits by frame time, so it is updated frame after frame until a spark is out.
		harness.await(() -> {
			// update, flush, sort and getRenderables run in this order on every poll, one frame at
			// a time, until at least one renderable comes out.
			renderer.get().update();
			renderer.get().flush();
			renderer.get().sort();
			drawn.clear();
			renderer.get().getRenderables(drawn, pool);
			return drawn.size > 0;
		});
		harness.call(() -> {
			com.badlogic.gdx.graphics.g3d.particles.ParallelArray.FloatChannel positions = effect.getControllers().first()
					.particles.getChannel(com.badlogic.gdx.graphics.g3d.particles.ParticleChannels.Position);
			// The first particle's x position must be within 1 of 5, the x translation that was
			// set before start.
			assertEquals(5, positions.data[com.badlogic.gdx.graphics.g3d.particles.ParticleChannels.XOffset], 1);

			// After remove, the same frame sequence must produce no renderables, even though the
			// effect itself has not been disposed yet.
			renderer.get().remove(effect);
			renderer.get().update();
			renderer.get().flush();
			renderer.get().sort();
			drawn.clear();
			renderer.get().getRenderables(drawn, pool);
			assertEquals(0, drawn.size);
			effect.dispose();
			return null;
		});
	}

	@Test
	void aLevelAttachesAParentListedAfterItsChild() throws Exception {
		AtomicReference<Level> loaded = new AtomicReference<>();
		harness.call(() -> {
			harness.game.loadAsset("scenes/parent_after_child.xml", Level.class)
					.addCallback((level, args) -> { loaded.set((Level) level); return level; });
			return null;
		});
		harness.await(() -> loaded.get() != null);
		harness.call(() -> {
			World world = new World();
			loaded.get().attachTo(world);
			Entity town = loaded.get().getModel("town").getModelInstance();
			Entity banner = loaded.get().getModel("banner").getModelInstance();
			// After attachTo, the banner's parent is the town entity, and the town belongs to the
			// world the level was attached to.
			assertSame(town, banner.getParent());
			assertSame(world, town.getWorld());
			world.dispose();
			return null;
		});
	}

	@Test
	void anAssetReleasedWhileLoadingLoadsWhenAskedAgain() throws Exception {
		AtomicReference<Object> loaded = new AtomicReference<>();
		harness.call(() -> {
			// The texture is released while its first load is still queued. The second load's
			// callback must still fire, and the wait below fails if it never does.
			harness.game.loadAsset("ui/tip_portrait.png", com.badlogic.gdx.graphics.Texture.class);
			harness.game.releaseAsset("ui/tip_portrait.png");
			harness.game.loadAsset("ui/tip_portrait.png", com.badlogic.gdx.graphics.Texture.class)
					.addCallback((texture, args) -> { loaded.set(texture); return texture; });
			return null;
		});
		harness.await(() -> loaded.get() != null);
		// Releases the texture that the second load took, so later tests start without it.
		harness.call(() -> { harness.game.releaseAsset("ui/tip_portrait.png"); return null; });
	}

	@Test
	void aLevelWithoutModelsLoadsAndIsReleasedWhenReplaced() throws Exception {
		World world = harness.call(World::new);
		harness.call(() -> world.loadLevel("scenes/no_models.xml"));
		harness.await(() -> world.getLevel() != null);
		harness.call(() -> world.loadLevel("scenes/parent_after_child.xml"));
		harness.await(() -> world.getLevel().getModel("town") != null);
		harness.call(() -> {
			// Loading a second level into the same world unloads the first level's file and keeps
			// the new one loaded.
			assertFalse(harness.game.getAssetManager().isLoaded("scenes/no_models.xml"));
			assertTrue(harness.game.getAssetManager().isLoaded("scenes/parent_after_child.xml"));
			world.dispose();
			return null;
		});
	}

	@Test
	void anEntityTurnsKeepingItsScaleAndLeavesItsParent() throws Exception {
		harness.call(() -> {
			Entity unbuilt = new Entity();
			// An entity without a model instance still takes the rotation into its transform, read
			// back as a yaw of 90.
			unbuilt.setRotation(90);
			assertEquals(90, com.belvivio.tween.Matrix4Accessor.getYaw(unbuilt.getTransform()), 0.01f);

			Model box = new ModelBuilder().createBox(1, 1, 1, new Material(), VertexAttributes.Usage.Position);
			Entity scaled = new Entity();
			scaled.createModelInstance(box, 2);
			scaled.setRotation(90);
			// Rotating must keep the scale of 2 that was given to createModelInstance.
			assertEquals(2, scaled.getTransform().getScaleY(), 0.001f);

			scaled.addChild(unbuilt);
			// Clearing the parent detaches on both sides: the child has no parent and the former
			// parent has no children.
			unbuilt.setParent(null);
			assertNull(unbuilt.getParent());
			assertEquals(0, scaled.getChildren().size);
			box.dispose();
			return null;
		});
	}
}
