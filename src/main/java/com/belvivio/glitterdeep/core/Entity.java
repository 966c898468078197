/*
 * Gives an object in the scene its model, its place in a parent–child tree, its animations, its
 * particle emitters and its debug overlays. Only a root entity holds a World reference, and every
 * other entity finds its world through its parent chain. setParent, setWorld and remove keep the
 * child lists and the world in step, and they fire onAddedToWorld and onRemovedFromWorld
 * recursively. Each frame, update rebuilds the model's world matrix from the chain of local
 * transforms and refreshes the bounds and emitters before recursing into the children. render and
 * renderAttachedUI then walk the same tree.
 */
package com.belvivio.glitterdeep.core;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.SnapshotArray;

import com.belvivio.BaseGame;
import com.belvivio.gfx.Bounds;
import com.belvivio.gfx.ParticleEmitter;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Log;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class Entity implements RenderableProvider, Disposable
{
   /**
    * A Deferred that also listens to an AnimationController, so the caller's callbacks fire when
    * the animation it was attached to ends.
    */
   public static class AnimationEndResult extends Deferred implements AnimationController.AnimationListener
   {
      @Override
      public void onEnd(AnimationController.AnimationDesc animation)
      {
         // Guards against firing the Deferred a second time if the controller reports the end
         // again.
         if (!called)
            callback(null);
      }
      
      @Override
      public void onLoop(AnimationController.AnimationDesc animation)
      {
      }
   }

   /**
    * A shared counter, so ids go 0, 1, 2 and so on in order of construction, and no two entities
    * made in one run share an id.
    */
   private static int NEXT_ID = 0;
   protected AnimationController _animationController;
   protected Bounds _bounds;
   /**
    * The angle set by setRotation, applied about the Y axis in degrees; it is kept separately
    * because it cannot be read back from the matrix.
    */
   protected float _rotation = 0;
   private GlyphLayout _glyphLayout = new GlyphLayout();
   protected int _id;
   protected ModelInstance _model;
   /**
    * The local transform, relative to the parent or to the world for a root; update multiplies it
    * onto the parents' transforms to place the model.
    */
   protected Matrix4 _transform;
   
   // Notes:
   //
   // - An entity may belong to only one parent entity or the world.
   // - It is not necessary to remove children before adding them to another entity.
   protected SnapshotArray<Entity> _children;
   protected Entity _parent;
   protected World _world;
   
   /**
    * Any non-null value makes renderedOverUI return true.
    */
   protected String _uiAttachPoint;
   
   /**
    * Keyed by the particle system name given to addParticleSystem, which is also the key for
    * playParticle, stopParticle and hasParticleSystem.
    */
   protected ObjectMap<String, ParticleEmitter> _particleEmitters;
   
   protected boolean _pickable = false;
   protected boolean _visible = true;
   
   public Array<String> debugStrings = new Array<String>();
   /**
    * A translucent box the size of the bounds, present only while setBoundsVisible(true) is in
    * effect.
    */
   private ModelInstance _visibleBounds = null;
   
   public Entity()
   {
      _id = NEXT_ID++;
      _transform = new Matrix4();
      _children = new SnapshotArray<Entity>(Entity.class);
      _particleEmitters = new ObjectMap<String, ParticleEmitter>();
   }
   
   private void addToParent(Entity parentEntity)
   {
      _parent = parentEntity;
      // Must not run while still listed under another parent, or the entity would appear in two
      // child lists; callers go through setParent, which detaches first. A null parent detaches.
      if (_parent != null)
      {
         _parent._children.add(this);
      }
   }
   
   public void addChild(Entity child)
   {
      child.setParent(this);
   }
   
   /**
    * Needs getWorld() to be non-null; it is reached only through onRemovedFromWorld, which runs
    * while the entity is still attached.
    */
   protected void destroyParticleSystems()
   {
      // Each effect is taken out of the world before its emitter disposes it.
      for (ParticleEmitter emitter : _particleEmitters.values())
      {
         emitter.stop();
         getWorld().removeParticleEffect(emitter.getEffect());
         emitter.dispose();
      }
      
      _particleEmitters.clear();
   }
   
   public Deferred addParticleSystem(String particleSystemName, String effectName, String emitterName, boolean loop)
   {
      return addParticleSystem(particleSystemName, effectName, emitterName, loop, false);
   }
   
   /**
    * Returns the world's load Deferred, so callers can wait until the emitter exists; a duplicate
    * name returns an already succeeded Deferred with false, and no emitter is made before the
    * entity is in a world.
    */
   public Deferred addParticleSystem(final String particleSystemName, final String effectName, final String emitterName, final boolean loop, final boolean autoPlay)
   {
      Deferred result;
      
      if (_particleEmitters.containsKey(particleSystemName))
      {
         Log.warning(GameUtils.format("Particle system with name {0} already attached to entity.", particleSystemName));
         result = Deferred.succeed(false);
      }
      else
      {
         final World world = getWorld();
         
         if (world == null)
         {
            throw new RuntimeException("Cannot add particle system before adding entity to world.");
         }
         
         result = world.loadParticleEffect(effectName);
         result.addCallback(new Callback() {
            public Object call(Object arg, Object... extra)
            {
               // Checked again because two calls with the same name can both start a load before
               // either callback runs; the second to finish is dropped.
               if (!_particleEmitters.containsKey(particleSystemName))
               {
                  ParticleEffect effect = world.spawnParticles(effectName);
                  _particleEmitters.put(particleSystemName, new ParticleEmitter(particleSystemName, effect, emitterName, loop));
                  Log.info("Added particle system {0} to entity {1}.", particleSystemName, _id);
                  
                  if (autoPlay)
                     playParticle(particleSystemName);
               }
               else
               {
                  Log.warning("Particles: Ignoring duplicate system: {0}", particleSystemName);
               }
               
               return null;
            }
         });
      }
      
      return result;
   }
   
   public ModelInstance createModelInstance(Model model)
   {
      return createModelInstance(model, 1.0f);
   }
   
   /**
    * Returns _model, which initModelInstance has just set to the new instance, so the result is
    * the instance this entity now renders.
    */
   public ModelInstance createModelInstance(Model model, float scale)
   {
      ModelInstance modelInstance = new ModelInstance(model);
      initModelInstance(modelInstance, scale, scale, scale);
      return _model;
   }
   
   public String debugName()
   {
      return GameUtils.format("{0}:{1}", this.getClass().getSimpleName(), getId());
   }
   
   @Override
   public void dispose()
   {
      // Iterates a snapshot, because each child's dispose calls remove, which takes that child out
      // of this very list during the loop.
      int length = _children.size;
      Entity[] children = _children.begin();
      
      for (int i = 0; i < length; ++i)
      {
         children[i].dispose();
      }
      
      _children.end();
      _children.clear();
      
      // Detaches this entity only after its children are gone, so their own removal still finds
      // the world through this parent.
      remove();
      
      _model = null;
   }
   
   /**
    * Depth-first search that checks this entity before its children and returns the first match,
    * or null if the subtree has no such id.
    */
   public Entity findEntity(int id)
   {
      Entity result = this;
      
      if (id != _id)
      {
         result = null;
         
         for (Entity child : _children)
         {
            Entity entity = child.findEntity(id);
            
            if (entity != null)
            {
               result = entity;
               break;
            }
         }
      }
      
      return result;
   }
   
   public Bounds getBounds()
   {
      return _bounds;
   }
   
   public SnapshotArray<Entity> getChildren()
   {
      return _children;
   }
   
   /**
    * Starts from the model's world translation and moves it along Y by the bounds origin's y,
    * negated and scaled by the local scale. For example, a translation of (2,3,0), an origin y of
    * 1 and a scale of 2 give (2,1,0).
    */
   public void getDebugStringsPosition(World world, Vector3 output)
   {
      Pool<Vector3> vectorPool = Pools.get(Vector3.class);
      Vector3 bottom = vectorPool.obtain();
      Vector3 scale = vectorPool.obtain();
      
      // Get current location:
      _model.transform.getTranslation(output);
      
      // Adjust to bottom:
      // Negating the y component makes the offset always down.
      // The offset is then scaled by the entity's own scale.
      bottom.set(_bounds.origin).scl(0f, -1f, 0f);
      _transform.getScale(scale);
      bottom.scl(scale);
      output.add(bottom);

      vectorPool.free(bottom);
      vectorPool.free(scale);
   }
   
   public int getId()
   {
      return _id;
   }
   
   public ModelInstance getModelInstance()
   {
      return _model;
   }
   
   public Entity getParent()
   {
      return _parent;
   }

   /**
    * Assumes a model is set; render reaches this only after isVisible has checked _model.
    */
   @Override
   public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool)
   {
      _model.getRenderables(renderables, pool);
   }
   
   public float getRotation()
   {
      return _rotation;
   }

   public Matrix4 getTransform()
   {
      return _transform;
   }
   
   public String getUIAttachPoint()
   {
      return _uiAttachPoint;
   }

   /**
    * Walks up to the root, so a child resolves to the root's world, or to null if the tree has not
    * been added to one.
    */
   public World getWorld()
   {
      return _parent != null ? _parent.getWorld() : _world;
   }
   
   public boolean hasParticleSystem(String name)
   {
      return _particleEmitters.containsKey(name);
   }

   /**
    * The scale is multiplied into the existing local transform, and the animation controller is
    * bound to this instance; allowSameAnimation lets playAnimation restart an animation that is
    * already playing.
    */
   public void initModelInstance(ModelInstance modelInstance, float sx, float sy, float sz)
   {
      _model = modelInstance;
      _bounds = new Bounds(_model);
      if (sx != 1f || sy != 1f || sz != 1f)
         _transform.scale(sx, sy, sz);
      _animationController = new AnimationController(_model);
      _animationController.allowSameAnimation = true;
   }
   
   public void initModelInstance(ModelInstance modelInstance, Vector3 scale)
   {
      initModelInstance(modelInstance, scale.x, scale.y, scale.z);
   }
   
   /**
    * Returns the bounds' ray hit result in the model's current world transform, or -1 when no
    * model or bounds are set.
    */
   public float intersects(Ray ray)
   {
      return _model != null && _bounds != null ? _bounds.intersects(_model.transform, ray) : -1;
   }
   
   public boolean isPickable()
   {
      return _pickable;
   }
   
   public boolean isVisible(Camera camera)
   {
      // False while hidden or without a model, otherwise the result of a frustum test against the
      // bounds.
      return _visible && _model != null && _bounds != null ? _bounds.isInView(camera) : false;
   }
   
   public void logDetails()
   {
      Log.info("Entity {0}: {1} model {2}, world: {3}", _id, this.getClass().getSimpleName(), _model != null, _world != null);
   }
   
   /**
    * Only forwards to the children here; a null world does nothing, which lets setWorld pass a
    * world that may not be set.
    */
   protected void onAddedToWorld(World world)
   {
      if (world != null)
      {
         for (Entity entity : _children)
         {
            entity.onAddedToWorld(world);
         }
      }
   }
   
   /**
    * Tears down this entity's emitters before recursing, so every emitter in the subtree leaves
    * the world.
    */
   protected void onRemovedFromWorld(World world)
   {
      if (world != null)
      {
         destroyParticleSystems();
         
         for (Entity entity : _children)
         {
            entity.onRemovedFromWorld(world);
         }
      }
   }
   
   /**
    * When the model lacks the animation, returns an already succeeded Deferred, so chained
    * callbacks still run right away.
    */
   public Deferred playAnimation(String animationId)
   {
      Deferred result;
      
      if (_model != null && _model.getAnimation(animationId) != null)
      {
         AnimationEndResult animationEnd = new AnimationEndResult();
         result = animationEnd;
         _animationController.setAnimation(animationId, animationEnd);
      }
      else
      {
         result = Deferred.succeed(null);
      }
      
      return result;
   }
   
   public void playParticle(String particleName)
   {
      ParticleEmitter emitter = _particleEmitters.get(particleName, null);
      if (emitter != null)
         emitter.play();
   }

   public void postRender(ModelBatch modelBatch)
   {
   }
   
   /**
    * Fires the removal hooks while the world can still be reached, then unregisters the entity if
    * it is a root, then detaches it from its parent.
    */
   public void remove()
   {
      World world = getWorld();
      
      if (world != null)
      {
         onRemovedFromWorld(world);
      }
      
      if (_world != null)
      {
         _world.removeEntity(this);
      }
      
      removeFromParent();
   }
   
   public void render(ModelBatch modelBatch)
   {
      render(modelBatch, null);
   }
   
   /**
    * Children are drawn only when their parent is visible, so hiding an entity hides its whole
    * subtree.
    */
   public void render(ModelBatch modelBatch, Environment environment)
   {
      if (isVisible(modelBatch.getCamera()))
      {
         if (environment != null)
         {
            modelBatch.render(this, environment);
         }
         else
         {
            modelBatch.render(this);
         }
         
         for (Entity child : _children)
         {
            child.render(modelBatch, environment);
         }
      }
      
      // The bounds box is drawn even when the entity itself is culled or hidden.
      if (_visibleBounds != null)
      {
         if (environment != null)
         {
            modelBatch.render(_visibleBounds, environment);
         }
         else
         {
            modelBatch.render(_visibleBounds);
         }
      }
   }
   
   /**
    * Debug text is drawn only while the DEBUG_ENTITIES flag is set, but the walk into the children
    * always happens.
    */
   public void renderAttachedUI(Camera camera, Batch batch)
   {
      if (World.isFlagSet(World.RenderFlag.DEBUG_ENTITIES))
      {
         renderDebugStrings(camera, batch);
      }
      
      for (Entity child : _children)
      {
         child.renderAttachedUI(camera, batch);
      }
   }
   
   public boolean renderedOverUI()
   {
      return _uiAttachPoint != null;
   }
   
   private void removeFromParent()
   {
      if (_parent != null)
      {
         _parent._children.removeValue(this, true);
         _parent = null;
      }
   }
   
   private void renderDebugStrings(Camera camera, Batch batch)
   {
      if (debugStrings.size >= 1 && _model != null)
      {
         World world = getWorld();
         
         if (world != null)
         {
            Pool<Vector3> vectorPool = Pools.get(Vector3.class);
            Pool<Matrix4> matrixPool = Pools.get(Matrix4.class);
            Vector3 translation = vectorPool.obtain();
            getDebugStringsPosition(world, translation);
            
            Matrix4 entityTransform = matrixPool.obtain();
            entityTransform.setToTranslation(translation);
            
            // Turn the text from the world's forward direction toward the camera direction.
            entityTransform.rotate(World.FORWARD, camera.direction);
            
            Matrix4 transform = matrixPool.obtain();
            // Builds camera.combined × entityTransform, so the batch draws in a plane that sits at
            // the entity and faces along the camera direction.
            transform.set(camera.combined).mul(entityTransform);
            
            // Get UI scale:
            float w = camera.viewportWidth;
            // Sizes the text for the reference width, so a 1920 wide viewport with a reference
            // width of 960 draws the text at twice its size.
            float scale = w / BaseGame.getInstance().getScreenManager().getReferenceWidth();
            
            transform.scale(scale, scale, scale);
            
            batch.setProjectionMatrix(transform);
            
            BitmapFont font = BaseGame.getInstance().getSkin().getFont("debug");
            _glyphLayout.setText(font, "W");
            // The transform is already at the entity's position, so the text starts at its origin.
            float y = 0;
            float x = 0;
            // Works on a copy, so the rotation lines added below do not build up in debugStrings
            // from frame to frame.
            Array<String> strings = new Array<String>(debugStrings);
            strings.add("Rotation: " + _rotation);
            
            if (_parent != null)
            {
               strings.add("Parent R: " + _parent.getRotation());
            }
            
            for (String string : strings)
            {
               _glyphLayout.setText(font, string);
               // Each line is centred on the origin and drawn 1.1 line heights below the one
               // before it.
               font.draw(batch, string, x - (_glyphLayout.width / 2), y);
               y -= _glyphLayout.height * 1.1f;
            }
            
            vectorPool.free(translation);
            matrixPool.free(entityTransform);
            matrixPool.free(transform);
         }
      }
   }
   
   public void setBoundsVisible(boolean visible)
   {
      // The box uses the size of the bounds when it is made and is moved to the bounds centre each
      // update; a later change in size needs a hide and show.
      if (visible && _visibleBounds == null)
      {
         Material material = new Material();
         material.set(
               ColorAttribute.createDiffuse(new Color(0, 1, 0, 0.5f)),
               new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA),
               new FloatAttribute(FloatAttribute.AlphaTest, 0.1f),
               new DepthTestAttribute(0));
         ModelBuilder modelBuilder = new ModelBuilder();
         Vector3 size = _bounds.dimensions;
         Model model = modelBuilder.createBox(size.x, size.y, size.z, material, Usage.Position | Usage.Normal);
         _visibleBounds = new ModelInstance(model);
      }
      else if (!visible && _visibleBounds != null)
      {
         // The box model was made here and belongs only to this entity, so it is disposed along
         // with the instance.
         _visibleBounds.model.dispose();
         _visibleBounds = null;
      }
   }
   
   public void setParent(Entity parentEntity)
   {
      // Moving between parents in the same world skips the world hooks, so the entity's emitters
      // survive the move.
      if (_parent != null && parentEntity != null  &&  _parent.getWorld() == parentEntity.getWorld())
      {
         removeFromParent();
         addToParent(parentEntity);
      }
      else
      {
         // Any other change (no current parent, detaching with null, or a different world) goes
         // through a full remove, which destroys the emitters, before the hooks fire for the new
         // world.
         remove();
         addToParent(parentEntity);
         World world = getWorld();
         
         if (world != null)
         {
            onAddedToWorld(world);
         }
      }
   }
   
   public void setPickable(boolean pickable)
   {
      _pickable = pickable;
   }
   
   // This is safe to call before the model has been instantiated; the rotation keeps the
   // transform's translation and scale.
   public void setRotation(float rotation)
   {
      _rotation = rotation;
      
      Pool<Vector3> pool = Pools.get(Vector3.class);
      Vector3 translation = pool.obtain();
      Vector3 scale = pool.obtain();
      _transform.getTranslation(translation);
      _transform.getScale(scale);
      // setToRotation overwrites the whole matrix, which is why translation and scale were read
      // out first and are put back after it. For example, scale 2 and translation (3,0,0) survive
      // a turn to 90 degrees.
      _transform.setToRotation(Vector3.Y, _rotation);
      _transform.scale(scale.x, scale.y, scale.z);
      _transform.setTranslation(translation);
      pool.free(translation);
      pool.free(scale);
   }
   
   public void setUIAttachPoint(String uiAttachPoint)
   {
      _uiAttachPoint = uiAttachPoint;
   }
   
   public void setVisible(boolean visible)
   {
      _visible = visible;
   }
   
   /**
    * Only roots may hold a world, so a parented entity throws. Otherwise the old world gets the
    * removal hooks before the new one is stored and gets the added hooks.
    */
   public void setWorld(World world)
   {
      if (_parent != null)
      {
         throw new RuntimeException("Cannot add parented entity to world.");
      }
      
      onRemovedFromWorld(_world);
      _world = world;
      if (_world != null)
      {
         onAddedToWorld(_world);
      }
   }
   
   public void stopParticle(String particleName)
   {
      ParticleEmitter emitter = _particleEmitters.get(particleName, null);
      if (emitter != null)
         emitter.stop();
   }
   
   /**
    * Order matters: the animation advances first, then the world transform and bounds are rebuilt,
    * then the emitters follow the model, finished emitters are freed, and the children update
    * last, after their parent's pose is final.
    */
   public void update(float delta)
   {
      if (_animationController != null)
      {
         _animationController.update(delta);
      }
      
      if (_model != null)
      {
         // Reset to identity, because updateWorldTransform only multiplies onto what it is given.
         _model.transform.idt();
         updateWorldTransform(_model.transform);
         _bounds.update(_model.transform);
         
         if (_visibleBounds != null)
         {
            _visibleBounds.transform.setToTranslation(_bounds.center);
         }
         
         for (ParticleEmitter emitter : _particleEmitters.values())
         {
            emitter.update(_model);
         }
      }
      
      // Clean up stopped particle systems:
      for (ObjectMap.Values<ParticleEmitter> i = _particleEmitters.values();
            i.hasNext();)
      {
         ParticleEmitter emitter = i.next();
         
         // An emitter is freed only once it is stopped and has no live particles left, so
         // particles already emitted can finish before the effect is removed.
         if (emitter.isStopped() && emitter.hasNoParticles())
         {
            Log.info("Destroying complete particle system {0} on entity {1}.", emitter.getName(), _id);
            emitter.stop();
            World world = getWorld();
            if (world != null)
               world.removeParticleEffect(emitter.getEffect());
            emitter.dispose();
            i.remove();
         }
      }
      
      // Update children:
      for (Entity child : _children)
      {
         child.update(delta);
      }
   }
   
   /**
    * Recurses to the root first, so the matrices multiply as root × … × parent × this. A parent
    * translated by (0,5,0) with a child translated by (1,0,0) puts the child's model at (1,5,0).
    */
   protected void updateWorldTransform(Matrix4 worldTransform)
   {
      if (_parent != null)
      {
         _parent.updateWorldTransform(worldTransform);
      }
      
      worldTransform.mul(_transform);
   }
}
