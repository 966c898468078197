/*
 * Drives one particle effect by hand and keeps it attached to a named node of a model. play
 * switches every RegularEmitter on and starts the effect, and stop switches them off while live
 * particles run out. update must be called with the owning model so the effect follows it. The
 * played and stopped flags, together with the particle counts, tell the owner when the emitter is
 * done.
 */
package com.belvivio.gfx;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.particles.ParticleController;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.g3d.particles.emitters.RegularEmitter;
import com.badlogic.gdx.math.Matrix4;

/**
 * A particle effect that follows a node of an entity's model, or the model itself when the node
 * is missing.
 */
public class ParticleEmitter {

	private final String name;
	private final ParticleEffect effect;
	private final String nodeName;
	private final boolean loop;
	private final Matrix4 transform = new Matrix4();
	private boolean played;
	private boolean stopped;

	public ParticleEmitter(String name, ParticleEffect effect, String nodeName, boolean loop) {
		this.name = name;
		this.effect = effect;
		this.nodeName = nodeName;
		this.loop = loop;
	}

	public void play() {
		for (ParticleController controller : effect.getControllers()) {
			if (controller.emitter instanceof RegularEmitter) {
				RegularEmitter emitter = (RegularEmitter) controller.emitter;
				emitter.setEmissionMode(RegularEmitter.EmissionMode.Enabled);
				// Only a looping emitter is forced continuous; a one-shot emitter keeps whatever
				// continuous setting its effect already had.
				if (loop) {
					emitter.setContinuous(true);
				}
			}
		}
		effect.start();
		// Marks that start has run, so isStopped can treat a finished one-shot effect as stopped.
		played = true;
		stopped = false;
	}

	/** Stops emitting; particles already out live on. */
	public void stop() {
		for (ParticleController controller : effect.getControllers()) {
			if (controller.emitter instanceof RegularEmitter) {
				((RegularEmitter) controller.emitter).setEmissionMode(RegularEmitter.EmissionMode.Disabled);
			}
		}
		stopped = true;
	}

	public void update(ModelInstance model) {
		// A null name or a node the model lacks both fall back to the model's own transform.
		Node node = nodeName == null ? null : model.getNode(nodeName);
		transform.set(model.transform);
		if (node != null) {
			// The node's global transform is multiplied on the right, so the node's offset is
			// taken in model space. For example, with no rotation or scale, a node at (0,1,0) in a
			// model at (5,0,0) puts the effect at (5,1,0).
			transform.mul(node.globalTransform);
		}
		effect.setTransform(transform);
	}

	public boolean isStopped() {
		// A looping effect only counts as stopped after stop(). A one-shot effect also counts as
		// stopped once it has been played and reports complete, but never before play.
		return stopped || (played && !loop && effect.isComplete());
	}

	public boolean hasNoParticles() {
		// Returns true only when every controller's particle array is empty, and also when there
		// are no controllers at all.
		for (ParticleController controller : effect.getControllers()) {
			if (controller.particles.size > 0) {
				return false;
			}
		}
		return true;
	}

	public String getName() {
		return name;
	}

	public ParticleEffect getEffect() {
		return effect;
	}

	public void dispose() {
		effect.dispose();
	}
}
