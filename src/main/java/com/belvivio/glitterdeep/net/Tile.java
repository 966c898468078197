/*
 * Tile holds a board tile's server data: its exit directions and its named model and texture
 * assets. Callers pair load() with unload(). load starts asset loading once and counts references,
 * and the assets are released when that count falls to zero or the object is deleted. postLoad
 * turns the raw exit indices into a Direction set for hasExit. The nested TileEntity builds model
 * instances from those loaded assets, keeps a hide counter for each model, and moves every part
 * with the entity's transform.
 */
package com.belvivio.glitterdeep.net;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.Direction;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.net.ServerObject;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

import java.util.EnumSet;

public class Tile extends ServerObject {

    /**
     * Raw exit direction indices as received; postLoad converts each one with Direction.fromIndex
     * into _exitSet, which hasExit reads.
     */
    public Array<Integer> exits;
    /**
     * Keyed by model name. The entry "base" is the tile's main model, and every other entry that
     * has a model becomes an extra model in TileEntity.createModels.
     */
    public ObjectMap<String, TileModel> models = new ObjectMap<>();

    public static class TileModel {
        public String model;
        public String texture;
    }

    /**
     * Non-null from the first load() until releaseAssets. Every load() caller gets this same
     * joined Deferred.
     */
    private Deferred _loadDeferred;
    private Model _model;
    private Texture _texture;
    private EnumSet<Direction> _exitSet = EnumSet.noneOf(Direction.class);
    /**
     * Number of load() calls not yet matched by unload(). For example, two load() calls followed
     * by one unload() leave the assets loaded.
     */
    private int _refCount = 0;

    /**
     * Releases each model and texture path named in models. It does nothing unless load() has run
     * since the last release, so a second call releases nothing twice.
     */
    private void releaseAssets() {
        if (_loadDeferred != null) {
            BaseGame game = BaseGame.getInstance();
            for (TileModel tileModel : models.values()) {
                if (tileModel.model != null) {
                    game.releaseAsset(tileModel.model);
                }
                if (tileModel.texture != null) {
                    game.releaseAsset(tileModel.texture);
                }
            }
            _loadDeferred = null;
        }
    }

    public EnumSet<Direction> getExits() {
        return _exitSet;
    }

    public boolean hasExit(Direction direction) {
        return getExits().contains(direction);
    }

    /**
     * Only the first call queues the model and texture assets and joins them in one DeferredAll.
     * Later calls reuse it, but each call still adds a reference that unload() must balance.
     */
    public Deferred load() {
        if (_loadDeferred == null) {
            BaseGame game = BaseGame.getInstance();
            Array<Deferred> assetDeferreds = new Array<>();
            for (TileModel tileModel : models.values()) {
                if (tileModel.model != null) {
                    assetDeferreds.add(game.loadAsset(tileModel.model, Model.class));
                }
                if (tileModel.texture != null) {
                    assetDeferreds.add(game.loadAsset(tileModel.texture, Texture.class));
                }
            }
            _loadDeferred = new DeferredAll(assetDeferreds);
        }
        ++_refCount;
        return _loadDeferred;
    }

    @Override
    public void postLoad() {
        // Starts from an empty set so that exits absent from the current list do not remain.
        _exitSet = EnumSet.noneOf(Direction.class);
        for (int direction : exits) {
            _exitSet.add(Direction.fromIndex(direction));
        }
    }

    @Override
    public void preDelete() {
        // Releases the assets whatever the reference count is.
        releaseAssets();
    }

    public void unload() {
        if (--_refCount <= 0) {
            releaseAssets();
        }
    }

    /**
     * The client-side tile graphic.
     */
    public static abstract class TileEntity extends Entity {

        /**
         * hiddenCount counts hide requests, and the model renders only while the count is below 1.
         * Two hides therefore need two shows.
         */
        public static class ModelWrapper {

            public ModelInstance model;
            public int hiddenCount;

            public ModelWrapper(ModelInstance model) {
                this.model = model;
                hiddenCount = 0;
            }
        }

        protected Tile _tile;
        private ObjectMap<String, ModelWrapper> _models;

        public TileEntity(Tile tile) {
            _tile = tile;
            _models = new ObjectMap<>();
        }

        /**
         * Putting a name that is already present replaces its wrapper.
         */
        private void addModel(String name, ModelInstance model) {
            _models.put(name, new ModelWrapper(model));
        }

        /**
         * Only the first material is changed, and a null texture leaves the model's own material
         * as it is. Alpha blending lets the texture's transparency show through.
         */
        private void updateModelInstance(ModelInstance modelInstance, String textureName) {
            if (textureName != null) {
                AssetManager assetManager = BaseGame.getInstance().getAssetManager();
                Texture texture = assetManager.get(textureName, Texture.class);
                Material material =  modelInstance.materials.get(0);
                material.set(TextureAttribute.createDiffuse(texture));
                material.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
            }
        }

        /**
         * Builds the base model and any extra models of the tile.
         */
        public void createModels(BoardScene scene) {
            // Requires load() to have finished, because AssetManager.get fails for an asset that
            // is not yet loaded. Without a tile or a "base" entry, the scene's model is used
            // untextured.
            final String BASE_MODEL_NAME = "base";

            TileModel baseTileModel = _tile != null ? _tile.models.get(BASE_MODEL_NAME) : null;
            Model baseModel =
                    baseTileModel != null
                            ? BaseGame.getInstance().getAssetManager().get(baseTileModel.model)
                            : scene.getModel();
            ModelInstance baseModelInstance = createModelInstance(baseModel);
            if (baseTileModel != null) {
                updateModelInstance(baseModelInstance, baseTileModel.texture);
            }
            addModel(BASE_MODEL_NAME, baseModelInstance);

            if (_tile != null) {
                for (ObjectMap.Entry<String, TileModel> e : _tile.models) {
                    // An entry with no model, such as a texture alone, has nothing to build.
                    if (!BASE_MODEL_NAME.equals(e.key) && e.value.model != null) {
                        Model model = BaseGame.getInstance().getAssetManager().get(e.value.model);
                        ModelInstance modelInstance = new ModelInstance(model);
                        updateModelInstance(modelInstance, e.value.texture);
                        addModel(e.key, modelInstance);
                    }
                }
            }
        }

        @Override
        public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
            for (ModelWrapper mw : _models.values()) {
                // Hidden models are skipped. A count pushed below zero by extra shows still
                // renders.
                if (mw.hiddenCount < 1) {
                    mw.model.getRenderables(renderables, pool);
                }
            }
        }

        public Tile getTile() {
            return _tile;
        }

        public void setModelVisible(String modelName, boolean visible) {
            if (visible) {
                // modelName must be a key added by createModels; otherwise get returns null.
                _models.get(modelName).hiddenCount--;
            } else {
                _models.get(modelName).hiddenCount++;
            }
        }

        @Override
        public void update(float delta) {
            super.update(delta);
            for (ModelWrapper mw : _models.values()) {
                // Copies the entity's own model instance transform into every part each frame, so
                // all parts move together.
                mw.model.transform.set(getModelInstance().transform);
            }
        }

    }

}
