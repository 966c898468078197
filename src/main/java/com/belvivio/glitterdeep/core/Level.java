/*
 * Level reads a level XML file into a lighting Environment, a name-keyed map of ModelEntry objects
 * and a list of particle emitter slots, then attaches them to a World. The constructor calls
 * load(), and ModelEntry fetches each Model from the AssetManager then, so those assets must
 * already be loaded. LevelLoader reads the same file to list model and particle dependencies, then
 * builds the Level in loadSync. attachTo(world) creates the model entities, attaching parents
 * before children, and requests each emitter's effect, which spawns later through a Deferred
 * callback. clearParticles and dispose end and release what attachTo created.
 */
package com.belvivio.glitterdeep.core;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffect;
import com.badlogic.gdx.graphics.g3d.particles.ParticleEffectLoader;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;
import com.belvivio.BaseGame;
import com.belvivio.util.GameUtils;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

import com.badlogic.gdx.utils.SerializationException;

//-------------------------------------------------------------------------------------------------

public class Level implements Disposable
{
    /**
     * One emitter element of the file: the path of its particle system, a transform built from its
     * rotation and position, and the spawned effect, which stays null until the deferred load
     * completes and again after clearParticles.
     */
    private class EmitterSlot
    {
        public String           particlePath;
        public ParticleEffect   effect;
        public Matrix4          transform;
    }

    //---------------------------------------------------------------------------------------------

    private String                      path;
    /**
     * Set by attachTo and null before it; the particle callbacks and clearParticles use it.
     */
    private World                       world;
    private Environment                 environment;
    /**
     * Offset shared by every model, read from models/baseAnchor or else Vector3.Zero, which
     * ModelEntry copies before adding to it.
     */
    private Vector3                     baseAnchor;
    /**
     * Keyed by model name; a later model with the same name replaces the earlier one.
     */
    private ObjectMap<String, ModelEntry> models;
    private Array<EmitterSlot>			emitters;
    /**
     * Entities this level has attached, by model name; attachTo clears it, and addModelEntity
     * looks parents up here.
     */
    private ObjectMap<String, Entity>     entities = new ObjectMap<String, Entity>();

    /**
     * Read from the root's createEntities attribute, default true; when false attachTo adds no
     * model entities but still binds particles.
     */
    private boolean                     createEntities = true;

    //---------------------------------------------------------------------------------------------

    public Level(String path)
    {
        // The path must be stored before load(), which resolves and parses it.
        this.path = path;

        load();
    }

    //---------------------------------------------------------------------------------------------

    private void loadEnvironment(XmlReader.Element node)
    {
        // Unlike directionalLight, the ambientLight element is not null-checked here, so a level
        // is expected to have one.
        XmlReader.Element ambientLightNode = node.getChildByName("ambientLight");
        XmlReader.Element colorNode = ambientLightNode.getChildByName("color");
        Color color = GameUtils.readColor(colorNode);
        // set replaces any ambient attribute the environment already holds.
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, color));

        XmlReader.Element directionalLightNode = node.getChildByName("directionalLight");
        // The directional light is optional; without it only ambient light is set.
        if (directionalLightNode != null)
        {
            colorNode = directionalLightNode.getChildByName("color");
            color = GameUtils.readColor(colorNode);

            XmlReader.Element directionNode = directionalLightNode.getChildByName("direction");
            Vector3 direction = GameUtils.readVector3(directionNode);

            DirectionalLight directionalLight = new DirectionalLight();
            directionalLight.setColor(color);
            directionalLight.setDirection(direction);
            environment.add(directionalLight);
        }
    }

    //---------------------------------------------------------------------------------------------

    private void loadModels(XmlReader.Element node, AssetManager assetManager)
    {
        // Created before the early return, so getModel and getModels see an empty map rather than
        // null for a level without models.
        models = new ObjectMap<String, ModelEntry>();

        XmlReader.Element modelsNode = node.getChildByName("models");
        // A level without a models element has no models, as LevelLoader also reads it.
        if (modelsNode == null)
        {
            return;
        }
        // Without a baseAnchor element the shared Vector3.Zero constant is used; ModelEntry copies
        // it into a new vector, so the constant is not changed.
        XmlReader.Element baseAnchorNode = modelsNode.getChildByName("baseAnchor");
        if (baseAnchorNode != null)
        {
            baseAnchor = GameUtils.readVector3(baseAnchorNode);
        }
        else
        {
            baseAnchor = Vector3.Zero;
        }

        // Each model element becomes a ModelEntry, whose constructor takes its Model from the
        // AssetManager using the same path LevelLoader lists as a dependency.
        Array<XmlReader.Element> modelNodes = modelsNode.getChildrenByName("model");
        for (XmlReader.Element modelNode : modelNodes)
        {
            ModelEntry model = new ModelEntry(modelNode, assetManager, baseAnchor);
            models.put(model.getName(), model);
        }
    }

    //---------------------------------------------------------------------------------------------

    private void loadParticles(XmlReader.Element node, AssetManager assetManager)
    {
        // Created even when there is no particles element, so bindParticleEffects and
        // clearParticles loop over an empty list rather than null.
        emitters = new Array<EmitterSlot>();

        XmlReader.Element particlesNode = node.getChildByName("particles");
        if (particlesNode != null)
		{
            Array<XmlReader.Element> systemNodes = particlesNode.getChildrenByName("system");
            for (XmlReader.Element systemNode : systemNodes)
            {
                String particlePath = systemNode.getAttribute("path");
                // The "public/" prefix is stripped as in LevelLoader, so the path matches the key
                // the effect was loaded under.
                particlePath = particlePath.replace("public/", "");

                Array<XmlReader.Element> emitterNodes = systemNode.getChildrenByName("emitter");
                for (XmlReader.Element emitterNode : emitterNodes)
                {
                    XmlReader.Element positionNode = emitterNode.getChildByName("position");
                    Vector3 position = GameUtils.readVector3(positionNode);

                    XmlReader.Element rotationNode = emitterNode.getChildByName("rotation");
                    Vector3 rotation = GameUtils.readVector3(rotationNode);

                    EmitterSlot emitter = new EmitterSlot();
                    emitter.particlePath = particlePath;
                    emitter.transform = new Matrix4();
                    // Rotations are applied about X, then Y, then Z, in degrees; translate
                    // post-multiplies, so the position is taken in the rotated frame. Example:
                    // rotation (0, 90, 0) and position (1, 0, 0) place the emitter at (0, 0, -1).
                    emitter.transform.rotate(1, 0, 0, rotation.x);
                    emitter.transform.rotate(0, 1, 0, rotation.y);
                    emitter.transform.rotate(0, 0, 1, rotation.z);
                    emitter.transform.translate(position);

                    // One slot per emitter element; a system with no emitter elements adds none.
                    emitters.add(emitter);
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    private void bindParticleEffects()
    {
    	for (EmitterSlot emitter : emitters)
    	{
    		// Each slot gets its own load request, and the slot is handed to the callback as its
    		// argument.
    		Deferred deferred = world.loadParticleEffect(emitter.particlePath);
    		deferred.addCallback(new Callback()
    		{
				@Override
				public Object call(Object from, Object... args)
				{
					// args[0] is the slot passed after the callback below, so each callback spawns
					// the effect for its own slot.
					EmitterSlot emitter = (EmitterSlot)args[0];
					// Spawning is deferred, so this may run after the level was disposed or replaced;
					// nothing is spawned then.
					if (world.getLevel() != Level.this)
					{
						return null;
					}
					// The spawned effect is kept in the slot so clearParticles can end and dispose
					// it.
					emitter.effect = world.spawnParticles(emitter.particlePath);
					emitter.effect.setTransform(emitter.transform);
					emitter.effect.start();

					return null;
				}
    		},
    		emitter);
    	}
    }

    //---------------------------------------------------------------------------------------------

    public ModelEntry getModel(String name)
    {
        // Returns null for a name that no model of this level has.
        return models.get(name);
    }

    //---------------------------------------------------------------------------------------------

    public void load()
    {
        // load() also runs from the constructor; the models come from this game-wide AssetManager.
        AssetManager assetManager = BaseGame.getInstance().getAssetManager();

        // Read the file as XML so we can load all referenced assets.
        //
        FileHandle file = BaseGame.getInstance().resolveFile(path);
        XmlReader xmlReader = new XmlReader();
        XmlReader.Element levelNode;
        try
        {
            // A parse failure is rethrown unchecked, so constructing a Level from a malformed file
            // throws.
            levelNode = xmlReader.parse(file);
        }
        catch (SerializationException e)
        {
            throw new RuntimeException(e);
        }

        // A fresh Environment per load, so lights from an earlier load do not accumulate.
        environment = new Environment();
        createEntities = levelNode.getBooleanAttribute("createEntities", true);

        // The environment must exist before loadEnvironment, which adds lights to it.
        loadEnvironment(levelNode);
        loadModels(levelNode, assetManager);
        loadParticles(levelNode, assetManager);
    }

    //---------------------------------------------------------------------------------------------

    public void addModelEntity(ModelEntry model)
    {
        // getModelInstance builds the entity once and returns the same one on later calls.
        Entity entity = model.getModelInstance();
        if (entity != null)
        {
            // Registered by name before being placed, so children attached later can find it as
            // their parent.
            entities.put(model.getName(), entity);

            String parentName = model.getParentName();
            if (parentName == null)
            {
                // Only top-level entities go straight into the world; a child reaches it through
                // its parent.
                world.addEntity(entity);
            }
            else
            {
                // The parent must already be registered; attachAfterParent ensures this when the
                // parent is one of this level's models.
                Entity parentEntity = entities.get(parentName);
                parentEntity.addChild(entity);
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    private void attachAfterParent(ModelEntry model)
    {
        // Already attached means it was reached earlier, for example as the parent of a model
        // visited first; it is not added twice.
        if (!entities.containsKey(model.getName()))
        {
            if (model.getParentName() != null && models.containsKey(model.getParentName()))
            {
                // Walks up the chain before attaching. Example: with C under B under A, visiting C
                // first attaches A, then B, then C, and the later visits of A and B return at
                // once.
                attachAfterParent(models.get(model.getParentName()));
            }
            addModelEntity(model);
        }
    }

    //---------------------------------------------------------------------------------------------

    public void attachTo(World world)
    {
    	// The world is stored first because addModelEntity and the particle callbacks use it.
    	this.world = world;
        // Cleared so a second attach starts with no names registered.
        entities.clear();

        if (createEntities)
        {
        	// A model's parent is attached before it, whatever their order in the file.
        	for (ModelEntry model : models.values())
        	{
                attachAfterParent(model);
	        }
        }

        // Runs even when createEntities is false, so particles are bound for every level.
        bindParticleEffects();
    }

    //---------------------------------------------------------------------------------------------

    public void clearParticles()
    {
        // Only slots whose effect was spawned have anything to release.
        for (EmitterSlot emitter : emitters)
    	{
    		if (emitter.effect != null)
    		{
    			// The effect is ended and taken out of the world before being disposed and
    			// dropped from the slot. Slots without a spawned effect are skipped, so calling
    			// this twice is harmless.
    			emitter.effect.end();

                world.removeParticleEffect(emitter.effect);

                emitter.effect.dispose();
                emitter.effect = null;    			
    		}
    	}
    }
    
    //---------------------------------------------------------------------------------------------

    public Environment getEnvironment()
    {
        return environment;
    }

    //---------------------------------------------------------------------------------------------

    public ObjectMap<String, ModelEntry> getModels()
    {
        // Returns the live map, not a copy.
        return models;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void dispose()
    {
        // Dispose of the model entities.
        //
        for (ModelEntry model : models.values())
        {
            // Releases each entry's entity; the entries stay in the map, and a later
            // getModelInstance builds a new entity.
            model.dispose();
        }
        
        // Spawned effects exist only after attachTo, so by then world is set for clearParticles.
        clearParticles();
    }

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    public static class LevelParameters extends AssetLoaderParameters<Level>
    {
    }

    //---------------------------------------------------------------------------------------------

    public static class LevelLoader extends AsynchronousAssetLoader<Level, LevelParameters>
    {
        /**
         * Passes the resolver to the libGDX base loader.
         */
        public LevelLoader(FileHandleResolver resolver)
        {
            super(resolver);
        }

        //-----------------------------------------------------------------------------------------

        public Array<AssetDescriptor> collectDependencies(String path, FileHandle file,
        		LevelParameters parameter)
        {
            // Parses the file itself, following the same element rules as Level.load, to list
            // every asset the constructor will fetch.
            Array<AssetDescriptor> dependencies = new Array<AssetDescriptor>();
            XmlReader xmlReader = new XmlReader();
            try
            {
                XmlReader.Element levelNode = xmlReader.parse(file);
                
                XmlReader.Element modelsNode = levelNode.getChildByName("models");
                // A missing models element is tolerated, as in Level.loadModels.
                if (modelsNode != null)
                {
                    Array<XmlReader.Element> modelNodes = modelsNode.getChildrenByName("model");
                    for (XmlReader.Element modelNode : modelNodes)
                    {
                        String modelPath = modelNode.getAttribute("path");
                        modelPath = modelPath.replace("public/", "");
                        // Models are registered with "public/" stripped, matching the path
                        // ModelEntry asks the AssetManager for.
                        dependencies.add(new AssetDescriptor<Model>(modelPath, Model.class));
                    }                	
                }

                // A single load parameter is shared by every particle dependency, so all those
                // effects are bound to the batches of ParticleSystem.get().
                ParticleEffectLoader.ParticleEffectLoadParameter loadParams =
                	new ParticleEffectLoader.ParticleEffectLoadParameter(ParticleSystem.get().getBatches());
                XmlReader.Element particlesNode = levelNode.getChildByName("particles");
                if (particlesNode != null)
                {
	                Array<XmlReader.Element> systemNodes = particlesNode.getChildrenByName("system");
	                for (XmlReader.Element systemNode : systemNodes)
            		{
                        String modelPath = systemNode.getAttribute("path");
                        modelPath = modelPath.replace("public/", "");
                        dependencies.add(new AssetDescriptor<ParticleEffect>(
                    		modelPath, ParticleEffect.class, loadParams));
            		}      
                }
                
                // A path used by several elements is added once for each of them.
                return dependencies;
            }
            catch (SerializationException e)
            {
                throw new RuntimeException(e);
            }
        }

        //-----------------------------------------------------------------------------------------

        public void prepareAsync(AssetManager manager, String fileName, FileHandle file,
        		LevelParameters param)
        {
        }

        //-----------------------------------------------------------------------------------------

        public Level createLevel(AssetManager manager, String fileName, FileHandle file,
        		LevelParameters param)
        {
            // All construction happens here, in the synchronous step; Level reads models from
            // BaseGame's AssetManager, not from the manager passed in, so the two must be the same
            // for the dependencies to be found.
            return new Level(fileName);
        }

        //-----------------------------------------------------------------------------------------

        @Override
        public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file,
        		LevelParameters parameter)
        {
            // Delegates to collectDependencies, which parses the level file.
            return collectDependencies(fileName, file, parameter);
        }

        //-----------------------------------------------------------------------------------------

        @Override
        public void loadAsync(AssetManager manager, String fileName, FileHandle file,
        		LevelParameters param)
        {
            // No asynchronous work is done; prepareAsync is empty.
            prepareAsync(manager, fileName, file, param);
        }

        //-----------------------------------------------------------------------------------------

        @Override
        public Level loadSync(AssetManager manager, String fileName, FileHandle file,
        		LevelParameters param)
        {
            // Builds the Level after every dependency has loaded.
            return createLevel(manager, fileName, file, param);
        }
    }
}

//-------------------------------------------------------------------------------------------------
