/*
 * A board tile entity with a fixed index, a current Rotation, and an optional textured overlay
 * plane drawn just above its model. rotateTo records the new rotation and either tweens the
 * transform's yaw through the tween engine, with a CompletionWatcher as the Deferred, or sets it
 * at once and returns an already-succeeded Deferred. setTileTexture rebuilds the overlay using a
 * texture from the BoardScene. getRenderables adds the overlay to the tile's own renderables, and
 * update keeps it on the tile's model. captureAttachPoint and restoreAttachPoint save and put back
 * the UI attach point.
 */
package com.belvivio.glitterdeep.core;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Tile;
import com.belvivio.glitterdeep.ui.CompletionWatcher;
import com.belvivio.gfx.Bounds;
import com.belvivio.tween.Matrix4Accessor;
import com.belvivio.util.async.Deferred;

//-------------------------------------------------------------------------------------------------

public class RotatableTile extends Tile.TileEntity
{
    private int             index;
    /**
     * The overlay plane, or null when the tile has none; it is not drawn then.
     */
    private ModelInstance   modelInstance = null;
    /**
     * Filled by captureAttachPoint and read back by restoreAttachPoint.
     */
    private String          uiAttachPoint = null;
    private Rotation        rotation = Rotation.ZERO;
    
    //---------------------------------------------------------------------------------------------

    public RotatableTile(int index, Tile tile)
    {
    	super(tile);
        this.index = index;
    }

    //---------------------------------------------------------------------------------------------

    public Deferred rotateTo(Rotation rotation, boolean animate)
    {
        // The old angle is read before the field is overwritten, since the tween runs from it.
        int fromDegrees = this.rotation.getDegrees();
        this.rotation = rotation;

        Deferred rotateDeferred;
        if (animate)
        {
            int toDegrees = this.rotation.getDegrees();
            // The tween only ever turns forward: a target below the start is lifted by a full
            // turn. Example: from 270 to 90 becomes 270 to 450.
            if (toDegrees < fromDegrees)
            {
                toDegrees += 360;
            }

            final int numQuarterSteps = 4;
            final float period = 0.25f;
            // A quarter turn (90 degrees) takes 0.25 s, so 270 to 450 lasts (180 / 90) * 0.25 =
            // 0.5 s. The division is on ints, so a difference that is not a multiple of 90 is
            // truncated, and an unchanged rotation gives zero duration.
            float duration = ((toDegrees - fromDegrees) / (360 / numQuarterSteps)) * period;

            Matrix4 transform = getTransform();
            Timeline sequence = Timeline.createSequence();
            sequence.push(Tween.to(transform, Matrix4Accessor.YAW, duration).target(toDegrees));
            sequence.start(BaseGame.getInstance().getTweenManager());

            // The returned Deferred wraps the running sequence.
            rotateDeferred = new CompletionWatcher(sequence);
        }
        else
        {
            int degrees = this.rotation.getDegrees();
            setRotation(degrees);

            // An already-succeeded Deferred lets callers handle both paths the same way.
            rotateDeferred = Deferred.succeed(null);
        }

        return rotateDeferred;
    }

    //---------------------------------------------------------------------------------------------

    public void captureAttachPoint()
    {
        // Saved so restoreAttachPoint can put it back later.
        uiAttachPoint = getUIAttachPoint();
    }

    //---------------------------------------------------------------------------------------------

    public void setTileTexture(String textureName)
    {
        // Outside a world the cast gives null and the call changes nothing, leaving any overlay as
        // it is.
        BoardScene boardScene = (BoardScene)getWorld();
        if (boardScene != null)
        {
            // The overlay's Model was built for it alone, so it goes with it.
            if (modelInstance != null)
            {
                modelInstance.model.dispose();
            }
            if (textureName == null)
            {
                // Dropping the overlay stops it being rendered.
                modelInstance = null;
            }
            else
            {
                // Diffuse texture with alpha blending; the 0.5 alpha test discards texels whose
                // alpha is below it.
                Material material = new Material();
                material.set(TextureAttribute.createDiffuse(boardScene.getTileTexture(textureName)),
                	new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA),
                	new FloatAttribute(FloatAttribute.AlphaTest, 0.5f));

                ModelBuilder builder = new ModelBuilder();
                // A flat plane at y = 0, centred on the tile and facing up, sized from the tile
                // bounds in x and z. Example: width 2 and length 3 give corners at x = ±1 and z =
                // ±1.5.
                Bounds tileBounds = getBounds();
                float width = tileBounds.size.x;
                float length = tileBounds.size.z;
                builder.begin();
                builder.part("plane", GL20.GL_TRIANGLES,
                	Usage.Position | Usage.Normal | Usage.TextureCoordinates, material)
                	.rect(
                		-0.5f * width, 0, -0.5f * length,
                		-0.5f * width, 0, 0.5f * length,
                		0.5f * width, 0, 0.5f * length,
                		0.5f * width, 0, -0.5f * length,
                		0, 1, 0);
                // Each overlay owns its own Model, which is disposed when the overlay is replaced
                // or removed.
                Model model = builder.end();
                modelInstance = new ModelInstance(model);                    
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    public void restoreAttachPoint()
    {
        // Puts back whatever captureAttachPoint saved, or null if it was never called.
        setUIAttachPoint(uiAttachPoint);
    }

    //---------------------------------------------------------------------------------------------

    public int getTileIndex()
    {
        return index;
    }

    //---------------------------------------------------------------------------------------------

    public Rotation getTileRotation()
    {
        return rotation;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void getRenderables(Array<Renderable> renderables,
        Pool<Renderable> pool)
    {
    	// The tile's own renderables come first, then the overlay if there is one.
    	super.getRenderables(renderables, pool);
    	
        if (modelInstance != null)
        {
            modelInstance.getRenderables(renderables, pool);
        }
    }

    //---------------------------------------------------------------------------------------------

	@Override
	public void update(float delta)
	{
		super.update(delta);

		if (modelInstance != null)
		{
			// The overlay copies the tile model's transform each frame, so it follows the rotation
			// tween, then is lifted 0.001 in the tile's local y so it sits just above the surface
			// without flickering against it.
			modelInstance.transform.set(getModelInstance().transform);
			modelInstance.transform.translate(0, 0.001f, 0);
		}
	}

    //---------------------------------------------------------------------------------------------
}

//-------------------------------------------------------------------------------------------------
