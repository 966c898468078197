/*
 * Holds a width-by-height grid of squares in row-major order and answers bounds-checked lookups on
 * it. It also shows or hides placement targets on the squares. When the current World is a
 * BoardScene, it lazily builds one textured floor plane that spans the whole board.
 */
package com.belvivio.glitterdeep.net;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.Direction;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.World;

public class Board {
	public class FloorEntity extends Entity {
		private FloorEntity() {}
		
		private ModelInstance buildModel(BoardScene scene) {		
			Texture texture = scene.getFloorTexture();
			texture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
			
			Material material = new Material();
			material.set(TextureAttribute.createDiffuse(texture));
			material.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
			material.set(new FloatAttribute(FloatAttribute.AlphaTest, 0.5f));

			ModelBuilder modelBuilder = new ModelBuilder();
			Pool<Vector3> vectorPool = Pools.get(Vector3.class);
						
			// Cell size comes from the scene bounds. The plane spans width cells along x and
			// height cells along -z, one cell height below zero; for example, 2×1×2 cells on a 3×4
			// board give a 6-by-8 plane at y = -1.
			Vector3 cellDimensions = vectorPool.obtain();
			scene.getBounds().getDimensions(cellDimensions);
			float w = cellDimensions.x * width;
			float h = cellDimensions.z * height;
			float y = -cellDimensions.y;
			// Only the three floats are kept, so the pooled vector can be returned before the mesh
			// is built.
			vectorPool.free(cellDimensions);
			
			modelBuilder.begin();
			
			MeshPartBuilder mpb = modelBuilder.part("plane", GL20.GL_TRIANGLES,
					Usage.Position | Usage.Normal | Usage.TextureCoordinates, material);

			// With the Repeat wrap set above, the texture repeats once every two cells; u spans
			// height/2 and v spans width/2.
			mpb.setUVRange(0f, 0f, height / 2f, width / 2f);			
			// Corners run (0,-h), (0,0), (w,0), (w,-h) at height y, with normal +y, so the plane
			// faces upward.
			mpb.rect(0f, y, -h, 0f, y, 0f, w, y, 0f, w, y, -h, 0f, 1f, 0f);
			
			return super.createModelInstance(modelBuilder.end());
		}
	}

	private FloorEntity _entity;
	
	public int height;
	public Square[] squares;
	public int width;

	public FloorEntity getEntity() {
		return _entity;
	}
	
	/**
	 * Builds the floor only once, and only while the current World is a BoardScene; otherwise it
	 * returns the earlier entity, or null.
	 */
	public FloorEntity getOrCreateEntity() {
		World world = World.getInstance();

		if (_entity == null && world != null && world instanceof BoardScene) {
			_entity = new FloorEntity();
			_entity.buildModel((BoardScene)world);
		}
		
		return _entity;
	}
	
	/**
	 * (x, y) maps to index width*y + x, so (2, 1) on a width-4 board is index 6; coordinates
	 * outside the grid give null.
	 */
	public Square getSquare(int x, int y) {
		return !valid(x, y) ? null : squares[width * y + x];
	}
	
	public Square getSquare(Vector2 location) {
		return getSquare((int)location.x, (int)location.y);
	}
	
	public boolean hasExit(int x, int y, Direction direction) {
		// hasTile checks valid() first, so getSquare here is never null when hasExit is called on
		// it.
		return hasTile(x, y) && getSquare(x, y).hasExit(direction);
	}
	
	public boolean hasTile(int x, int y) {
		return valid(x, y) && getSquare(x, y).hasTile();
	}
	
	public void hidePlacementTargets() {
		for (Square square : squares) {
			square.hideTarget();
		}
	}
	
	public void setTileOverlay(int x, int y, String overlay) {
		Square square = getSquare(x, y);
		
		if (square != null) {
			square.getEntity().setOverlay(overlay);
		}
	}
	
	public void showPlacementTargets() {
		for (Square square : squares) {
			if (square.canPlaceTile()) {
				square.showTarget();
			}
		}
	}
	
	/**
	 * The index check against squares.length means an array shorter than width*height returns
	 * false instead of throwing.
	 */
	public boolean valid(int x, int y) {
		return x >= 0 && x < width && y >= 0 && y < height && (width * y + x) < squares.length;
	}	
}
