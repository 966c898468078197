/*
 * ModelEntry holds one model element of a level: its name, an optional parent and bone, placement
 * values, and the Model, which the constructor takes from the AssetManager. getModelInstance
 * lazily builds one BoundModelInstance entity, whose transform is either copied from a bone of its
 * parent's model or built from rotation, offset, position and scale. That transform is computed
 * again when the entity is added to a World. dispose releases the entity, so a later
 * getModelInstance builds a new one.
 */
package com.belvivio.glitterdeep.core;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.XmlReader;
import com.belvivio.util.GameUtils;

//-------------------------------------------------------------------------------------------------

public class ModelEntry
{
    /**
     * An inner class, so it reads the placement fields of the ModelEntry that created it.
     */
    private class BoundModelInstance extends Entity
    {
        /**
         * Does nothing while the entity has no world; onAddedToWorld runs it again once it has
         * one.
         */
        private void updateTransform()
        {
        	World world = getWorld();
        	if (world != null)
        	{
        		// The steps below multiply onto this matrix in place.
        		Matrix4 transform = getTransform();
        		
                if (parentName != null)
                {
                    Entity parent = getParent();
                    // Without a parent entity yet there is no bone to copy, and the transform is
                    // left as it is.
                    if (parent != null)
                    {
                        // The child takes the named bone's local transform; true makes getNode
                        // search the parent's whole node tree.
                        transform.set(parent.getModelInstance().getNode(boneName, true).calculateLocalTransform());
                    }
                }
                else
                {
                    // Rotations in degrees about X, then Y, then Z, as for emitters in Level.
                    transform.rotate(1, 0, 0, rotation.x);
                    transform.rotate(0, 1, 0, rotation.y);
                    transform.rotate(0, 0, 1, rotation.z);

                    Pool<Vector3> vector3Pool = Pools.get(Vector3.class);
                    Vector3 effectivePosition = vector3Pool.obtain();
            		// On a BoardScene the offset is a fraction of the board's dimensions:
            		// effective = dimensions * offset + position. Example: dimensions (8, 1, 6),
            		// offset (0.5, 0, 0.5) and position (0, 0.2, 0) give (4, 0.2, 3). Elsewhere
            		// the offset is an absolute amount added to position.
            		if (world instanceof BoardScene)
            		{
            			BoardScene boardScene = (BoardScene)world;
            			boardScene.getBoardDimensions(effectivePosition);
                        effectivePosition.scl(offset).add(position);
            		}
            		else
            		{
            			effectivePosition.set(offset).add(position);
            		}
                    transform.translate(effectivePosition);
                	// Scale is applied after the translation, so it scales the model and not its
                	// offset.
                	transform.scl(scale);

                	// Returned to the pool after use, so the vector must not be kept.
                	vector3Pool.free(effectivePosition);
                }
        	}
        }

        //-----------------------------------------------------------------------------------------

        @Override
        protected void onAddedToWorld(World world)
        {
        	super.onAddedToWorld(world);
        	// Computed again here because before the entity had a world updateTransform did
        	// nothing.
        	updateTransform();
        }
    }

    //---------------------------------------------------------------------------------------------

    private Model                   model;
    private BoundModelInstance      modelInstance;
    private String                  name;
    private String                  parentName;
    private String                  boneName;
    /**
     * Starts at zero; the constructor replaces it with a copy of baseAnchor plus any anchor.
     */
    private Vector3                 offset = new Vector3(Vector3.Zero);
    private Vector3                 position = new Vector3(Vector3.Zero);
    private Vector3                 rotation = new Vector3(Vector3.Zero);
    /**
     * Position, rotation and scale keep these defaults only for entries with a parent, where they
     * are not used.
     */
    private Vector3                 scale = new Vector3(1.0f, 1.0f, 1.0f);

    //---------------------------------------------------------------------------------------------

    public ModelEntry(XmlReader.Element node, AssetManager assetManager, Vector3 baseAnchor)
    {
        name = node.getAttribute("name");

        XmlReader.Element parentNode = node.getChildByName("parent");
        // A parent element puts the entry in bone mode, and position, scale and rotation are then
        // not read.
        if (parentNode != null)
        {
            parentName = parentNode.getAttribute("name");
            boneName = parentNode.getAttribute("bone");
        }
        else
        {
            XmlReader.Element positionNode = node.getChildByName("position");
            position = GameUtils.readVector3(positionNode);

            XmlReader.Element scaleNode = node.getChildByName("scale");
            scale = GameUtils.readVector3(scaleNode);

            XmlReader.Element rotationNode = node.getChildByName("rotation");
            rotation = GameUtils.readVector3(rotationNode);
        }
        
        // A copy, so adding the anchor does not change the level's shared baseAnchor. Example:
        // base (0.5, 0, 0.5) plus anchor (0, 0, -0.25) gives an offset of (0.5, 0, 0.25).
        offset = new Vector3(baseAnchor);
        XmlReader.Element anchorNode = node.getChildByName("anchor");
        if (anchorNode != null)
        {
        	Vector3 anchor = GameUtils.readVector3(anchorNode);
        	offset.add(anchor);
        }

        String modelPath = node.getAttribute("path");
        modelPath = modelPath.replace("public/", "");
        // The Model must already be loaded; LevelLoader lists this same stripped path as a
        // dependency.
        model = assetManager.get(modelPath, Model.class);
    }

    //---------------------------------------------------------------------------------------------

    public Entity getModelInstance()
    {
        // Built once; later calls return the same entity until dispose clears it.
        if (modelInstance == null)
        {
        	modelInstance = new BoundModelInstance();        
        	modelInstance.createModelInstance(model);
            // Computes the transform now if the entity already has a world.
            modelInstance.updateTransform();
        }
        return modelInstance;
    }

    //---------------------------------------------------------------------------------------------

    public void dispose()
    {
        // Does nothing if no entity was built; clearing the field lets getModelInstance build a
        // new one later.
        if (modelInstance != null)
        {
            modelInstance.dispose();
            modelInstance = null;
        }
    }

    //---------------------------------------------------------------------------------------------

    public String getName()
    {
        return name;
    }
    
    //---------------------------------------------------------------------------------------------
    
    public String getParentName()
    {
        return parentName;
    }

    //---------------------------------------------------------------------------------------------
    
    public String getBoneName()
    {
        return boneName;
    }

    //---------------------------------------------------------------------------------------------
    
    public Vector3 getScale()
    {
        // Returns the live vector, not a copy.
        return scale;
    }

    //---------------------------------------------------------------------------------------------
    
    public Model getModel()
    {
        return model;
    }
}

//-------------------------------------------------------------------------------------------------
