package com.belvivio.glitterdeep.net;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.Constructor;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.core.BoardEntity;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.util.Log;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

/**
 * Server-level class for sprite-like animated objects. 
 */
public class Sprite {
    /**
     * Asset name for model.
     */
	public String model;
	
	/**
	 * Particle effects to attach.
	 */
	public ParticleAttachment[] particles;
	
	/**
	 * Initial scaling factor.
	 */
	public float scale;
	
	/**
	 * Class for attached particle effects.
	 */
	public static class ParticleAttachment {
        /**
         * User-friendly name for effect.
         */
	    public String name;
	    
		/**
		 * Name of bone to attach to.
		 */
		public String bone;

		/**
		 * Whether to play the effect once it is loaded.
		 */
		public boolean play_on_load;
		
		/**
		 * Asset name of particle effect.
		 */
		public String system;
	}

	/**
	 * Class for animated object.
	 */
	public static class SpriteToken extends BoardEntity {
	    /**
	     * Sprite info.
	     */
		protected Sprite _sprite;
		
		/**
		 * Whether particles should be created on added-to-world.
		 */
		protected boolean _createParticlesOnAddedToWorld = true;
		
		/**
		 * Model load deferred.
		 */
		protected Deferred _modelLoadDeferred;
		
		/**
		 * Empty constructor.
		 */
		public SpriteToken() {
		}
			
		/**
		 * Constructor from sprite.
		 * 
		 * @param sprite	Sprite info.
		 */
		public SpriteToken(Sprite sprite) {
			// The sprite is kept so dispose can release the same asset name that was loaded.
			_sprite = sprite;

			// Load the model.
			BaseGame.getInstance().getAssetManager();
			// The deferred is kept so dispose can release the asset even if loading has not
			// finished yet.
			_modelLoadDeferred = BaseGame.getInstance().loadAsset(_sprite.model, Model.class);
			_modelLoadDeferred.addCallback(new Callback() {
                public Object call(Object result, Object... outs) {
                    // Particles are only created here when the token is already in a world;
                    // otherwise onAddedToWorld creates them once the model exists.
                    createModel((Model) result);
                    return result;
                }
			});
		}
		
        @Override
		public void dispose()
		{
		    // Release the asset from asset manager.
		    if (_modelLoadDeferred != null)
		    {
    		    // Releasing before the load completes would leave the asset loaded once it
    		    // arrives, so the release is chained after the load instead.
    		    if (_modelLoadDeferred.called)
    		    {
    		        BaseGame.getInstance().releaseAsset(_sprite.model);
    		    }
    		    else
    		    {
    		        _modelLoadDeferred.addCallback(new Callback() {
                        public Object call(Object deferred, Object... outs) {
                            // This runs after the load callback in the constructor, so the model
                            // instance may still be created before the asset is released.
                            BaseGame.getInstance().releaseAsset(_sprite.model);
                            return null;
                        }
    		        });
    		    }
		    }
		    
			// The base class is disposed immediately, without waiting for a pending load to
			// finish.
			super.dispose();
		}
		
		/**
		 * Create the model that has been loaded.
		 * 
		 * @param model	Model to create instance from.
		 */
		private void createModel(Model model) {
			// The model instance must exist before particles are attached, because they bind to
			// bones of this model.
			createModelInstance(model);
			
            // Only create particles if requested. 
			if (_createParticlesOnAddedToWorld && this.getWorld() != null) {
				createParticles();
			}
		}
		
        /**
         * Create the specified particle systems.
         */
        public void createParticles()
        {
            // A null particles array means the sprite has no effects; each effect is added stopped
            // and only started when play_on_load is set.
            if (_sprite.particles != null)
            {
                // Create additional particle emitters.
                for (final ParticleAttachment attachment : _sprite.particles)
                {
                    Deferred particleDeferred = addParticleSystem(attachment.name, 
                            attachment.system, attachment.bone, false);
                    
                    if (attachment.play_on_load)
                    {
                        // Playing waits for the particle system to load, because the effect cannot
                        // start before it exists.
                        particleDeferred.addCallback(new Callback() {
                            public Object call(Object result, Object... outs) {
                                playParticle(attachment.name);
                                return result;
                            }
                        });
                    }
                }
            }
        }
		
		/**
		 * @see com.belvivio.glitterdeep.core.BoardEntity#onAddedToWorld(com.belvivio.glitterdeep.core.World)
		 */
		  @Override
		protected void onAddedToWorld(World world)
		{
		  // The base call runs first so the world is set before particles are attached.
		  super.onAddedToWorld(world);
		  
	      // Only create particles if requested. 
		  if (_model != null && _createParticlesOnAddedToWorld) {
              // Particles are created here only if the model has already loaded; otherwise
              // createModel creates them once loading finishes.
              createParticles();
          }
		}
		
        /**
         * Set whether to create particles when the object is added to the 
         * world.
         * 
         * @param create     Whether to create particle.
         */
		public void setCreateParticlesOnAddedToWorld(boolean create)
		{
		    // This must be set before the token joins the world or the model finishes loading,
		    // since both of those points read it.
		    _createParticlesOnAddedToWorld = create;
		}
		
        /**
         * Wait for the model to load.
         * 
         * @return     Deferred to wait on.
         */
		public Deferred waitForLoad()
		{
		    // This is null for tokens made with the empty constructor.
		    return _modelLoadDeferred;
		}
	}
	
    /**
     * Create the sprite token from the sprite.
     * 
     * @return  Created sprite via reflection. 
     */
    public SpriteToken createEntity() {
        // The default token class needs a constructor that takes a Sprite, as do subclasses passed
        // to the overload.
        return createEntity(SpriteToken.class);
    }
	
    /**
     * Create the sprite token from the sprite.
     * 
     * @param cls   Sprite class to use for entity. 
     *                  
     * @return  Created sprite via reflection. 
     */
	public SpriteToken createEntity(Class<? extends SpriteToken> cls) {
        SpriteToken sprite;
        try {
            // Any subclass passed in must declare a public constructor taking a Sprite, or this
            // returns null after logging.
            Constructor constructor = ClassReflection.getConstructor(cls, Sprite.class);
            sprite = (SpriteToken) constructor.newInstance(this);
        } catch (ReflectionException e) {
            Log.logException(e);
            return null;
        }
        
		Matrix4 transform = sprite.getTransform();
	    // The scale is applied on top of the token's existing transform, so a scale of 0 collapses
	    // the model, and 2 doubles it on every axis.
	    transform.scale(scale, scale, scale);
	    
		return sprite;
	}
}
