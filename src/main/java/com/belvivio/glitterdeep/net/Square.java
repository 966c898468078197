package com.belvivio.glitterdeep.net;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.belvivio.BaseGame;
import com.belvivio.gfx.Bounds;
import com.belvivio.glitterdeep.core.BoardEntity;
import com.belvivio.glitterdeep.core.BoardEntity.Controller;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.Direction;
import com.belvivio.glitterdeep.core.Rotation;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.ui.CompletionWatcher;
import com.belvivio.net.ServerObject;
import com.belvivio.tween.Matrix4Accessor;
import com.belvivio.tween.NodeAccessor;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Server object for tile squares in a board.
 */
public class Square extends ServerObject implements Controller
{    
    /**
     * X and Y coordinates.
     */
    public int x, y;
    
    /**
     * Tile id of the tile on the square.
     */
    public Integer tile_id;
    
    /**
     * Rotation the tile is facing. 
     */
    public Integer rotation;
    
    /**
     * Array of entities in this square.
     */
    private Array<BoardEntity> _entities;
    
    /**
     * Entity that represents this square.
     */
    private SquareToken          _entity = null;
    
    /**
     * Whether the target is shown on this square.
     */
    private boolean              _targetShown = false;
    
    /**
     * Whether the square is raised up. 
     */
    private boolean              _lifted = false;
    
    /**
     * Whether this square is showing a placement tile.
     */
    private boolean              _showingPlacement = false;
    
    /**
     * Class for sorting entities.
     */
    private static class EntitySorter implements Comparator<BoardEntity>
    {
        /**
         * Positions are truncated to ints first, so entities within the same board column compare
         * equal and keep their relative order after sorting.
         */
        public int compareBoardX(BoardEntity o1, BoardEntity o2)
        {
            return (int)o1.getBoardPosition().x - (int)o2.getBoardPosition().x;
        }

        @Override
        public int compare(BoardEntity o1, BoardEntity o2)
        {
            return compareBoardX(o1, o2);
        }
    }
    
    /**
     * Entity sorter.
     */
    private final static EntitySorter ENTITY_SORTER = new EntitySorter();
    
    /**
     * Entity class with all info just to support square.
     */
    public class SquareToken extends Tile.TileEntity
    {
        /**
         * Model instance of target, to show next to occupant.
         */
        private ModelInstance _target = null;
        
        /**
         * Model instance of overlay, with logo or effect.
         */
        private ModelInstance _overlay = null;
        
        /**
         * Model instance of the cooldown effect. 
         */
        private ModelInstance _cooldown = null;
        
        /**
         * Square associated with this entity. 
         */
        private Square _square;
        
        /**
         * Create a new entity for the specified square.
         * 
         * @param square        Square to represent.
         */
        public SquareToken(Square square)
        {
            // The base tile is read at construction and is refreshed by updateModel whenever the
            // tile id changes.
            super(square.getTile());
            _square = square;
        }
        
        /**
         * Create the model for the cooldown. 
         * 
         * @param texture   Texture of the cooldown.
         */
        private void createCooldownModel(Texture texture)
        {
            // Create the cooldown plane.
            Material material = new Material(); 
            
            // Depth test 0 turns off depth testing, so the cooldown is drawn over the tile instead
            // of being hidden by it.
            material.set(
                    TextureAttribute.createDiffuse(texture),
                    new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA),
                    new FloatAttribute(FloatAttribute.AlphaTest, 0.1f),
                    new DepthTestAttribute(0));
            
            ModelBuilder builder = new ModelBuilder();
            
            Bounds tileBounds = getBounds();
            float fTileWidth = tileBounds.size.x;
            float fTileDepth = tileBounds.size.z;

            builder.begin();
            // This is a quarter-size plane, half the tile width across, centred on the origin;
            // update offsets it toward the tile's -X/+Z corner.
            builder.part("plane", GL20.GL_TRIANGLES, 
                    VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal |
                    VertexAttributes.Usage.TextureCoordinates, material)
                    .rect( -fTileWidth * 0.25f, 0, fTileDepth * 0.25f,
                            fTileWidth * 0.25f, 0, fTileDepth * 0.25f,
                            fTileWidth * 0.25f, 0, -fTileDepth * 0.25f,
                           -fTileWidth * 0.25f, 0,  -fTileDepth * 0.25f,
                            0, 1, 0);

            Model model = builder.end();
            if (_cooldown != null)
            {
                _cooldown.model.dispose();
            }
            _cooldown = new ModelInstance(model);
            
            // Dilate.
            Timeline sequence = Timeline.createSequence();
            // The node scales to 1.1 and then settles back to 1.0, taking 0.2 seconds for each
            // step.
            sequence.push(Tween.to(_cooldown.nodes.get(0), 
                    NodeAccessor.SCALE, .2f).target(1.1f).ease(TweenEquations.easeOutQuad));
            sequence.push(Tween.to(_cooldown.nodes.get(0), 
                    NodeAccessor.SCALE, .2f).target(1.0f).ease(TweenEquations.easeInQuad));
            sequence.start(BaseGame.getInstance().getTweenManager());
        }
        
        /**
         * Create a layer for the tile by adding a plane. Used for the
         * target and the overlay, to put marks on the square.
         * 
         * @param texture       Texture to show. 
         * @param modulate      Whether to put the plane at the tile's origin
         *                      instead of inset below it.
         * 
         * @return  Created model.
         */
        private ModelInstance createLayer(Texture texture, boolean modulate)
        {
            // Create the layer material.
            Material material = new Material(); 
            
            material.set(
                    TextureAttribute.createDiffuse(texture),
                    new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA),
                    new FloatAttribute(FloatAttribute.AlphaTest, 0.1f));
            
            ModelBuilder builder = new ModelBuilder();
            
            Bounds tileBounds = getBounds();
            float fTileWidth = tileBounds.size.x;
            float fTileHeight = tileBounds.size.y;
            float fTileDepth = tileBounds.size.z;
            
            // Put an inset tile on the ground.
            final float fOffset = modulate?0:0.9f*fTileHeight;
            
            builder.begin();
            builder.part("plane", GL20.GL_TRIANGLES, 
                    VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal |
                    VertexAttributes.Usage.TextureCoordinates, material)
                    .rect( -fTileWidth * 0.5f, -fOffset, -fTileDepth * 0.5f,
                           -fTileWidth * 0.5f, -fOffset,  0.5f * fTileDepth,
                           0.5f * fTileWidth,  -fOffset,  0.5f * fTileDepth,
                           0.5f * fTileWidth,  -fOffset,  0.5f * -fTileDepth,
                           0, 1, 0);

            Model model = builder.end();
            
            return new ModelInstance(model);
        }
        
        /**
         * Get the dungeon this tile belongs to.
         * 
         * @return    The dungeon of the tile.
         */
        protected Dungeon getDungeon()
        {
            // This only works while the token belongs to a BoardScene; without a world the cast
            // receives null and the call throws.
            return ((BoardScene)getWorld()).getDungeon();
        }
        
        /**
         * Override to hide the tile when there isn't one.
         * 
         * @see com.badlogic.gdx.graphics.g3d.RenderableProvider#getRenderables(com.badlogic.gdx.utils.Array, com.badlogic.gdx.utils.Pool)
         */
        @Override
        public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool)
        {
            // Only show the tile if there is one.
            if (Square.this.hasTile()) {
                // When the square has no tile, the tile model is never drawn; the target appears
                // only while showTarget is active.
                super.getRenderables(renderables, pool);
            }
            // Otherwise show the potential target.
            else if (_target != null && Square.this._targetShown) {
                _target.getRenderables(renderables, pool);
            }
            
            if (_overlay != null)
            {
                _overlay.getRenderables(renderables, pool);
            }
        }
        
        /**
         * Get the square this entity is associated with. 
         * 
         * @see     Square
         * 
         * @return  Square associated with this entity.
         */
        public Square getSquare()
        {
            return _square;
        }
        
        /**
         * Remove the cooldown.
         */
        public void killCooldown()
        {
            if (_cooldown != null)
            {
                _cooldown.model.dispose();
            }
            _cooldown = null;
        }
        
        /**
         * Override to update model when the square is added. 
         * 
         * @see com.belvivio.glitterdeep.net.Tile.TileEntity#onAddedToWorld(com.belvivio.glitterdeep.core.World)
         */
        @Override
        public void onAddedToWorld(World world)
        {
            super.onAddedToWorld(world);
            
            updateModel();
        }
        
        @Override
        public void postRender(ModelBatch modelBatch)
        {
            if (_cooldown != null)
            {
                BoardScene dungeon = (BoardScene)getWorld();
                
                // Only render the cooldown while the world is not swooping.
                if (dungeon != null && !dungeon.isSwooping())
                {
                    modelBatch.render(_cooldown);
                }
            }
        }
        
        /**
         * Reset the model to the correct XZ position and rotation.
         */
        public void resetModelPosition()
        {
            Matrix4 transform = getTransform();
            Pool<Vector3> pool = Pools.get(Vector3.class);
            Vector3 pos = pool.obtain();
            
            // A null world is passed on when the token is not in a scene; the transform is then
            // reset using whatever values pos already holds.
            if (_square.getDesiredPosition((BoardScene)getWorld(), pos))
            {
                // The rotation is set first because setTranslation keeps the rotation part of the
                // matrix and replaces only the translation.
                transform.setToRotation(0, 1, 0, getRotation());
                transform.setTranslation(pos);
            }
            
            pool.free(pos);
        }

        /**
         * Set a new cooldown.
         * 
         * @param texture   Asset name of texture showing the cooldown.
         */
        public void setCooldown(String texture)
        {
            BoardScene dungeon = (BoardScene)getWorld();
            if (dungeon != null)
            {
                if (texture == null)
                {
                    if (_cooldown != null)
                    {
                        final float fadeTime = .25f;
                        final ModelInstance fading = _cooldown;
                        // The cooldown fades out over a quarter second before it is dropped,
                        // instead of disappearing at once.
                        Tween tween = Tween.to(_cooldown.nodes.get(0), 
                                NodeAccessor.SCALE, fadeTime)
                                .target(0)
                                .ease(TweenEquations.easeInBack);
                        tween.start(BaseGame.getInstance().getTweenManager());
                        new CompletionWatcher(tween).addCallback(new Callback() {
                            // Kill the cooldown when the animation is finished, unless a new one
                            // has replaced it meanwhile.
                            public Object call(Object result, Object... outs) {
                                if (_cooldown == fading)
                                {
                                    _cooldown.model.dispose();
                                    _cooldown = null;
                                }
                                return null;
                            }
                        });
                    }
                }
                else
                {
                    // The texture must already be loaded in the asset manager, and each call
                    // replaces the current cooldown with a freshly built model.
                    createCooldownModel(
                            BaseGame.getInstance().getAssetManager().get(texture, Texture.class));
                }
            }
        }

        /**
         * Set the texture for the overlay.
         * 
         * @param overlay   Texture asset of overlay to apply.
         */
        public void setOverlay(String overlay)
        {
            // Overlay changes are ignored while the token is outside a board scene.
            BoardScene dungeon = (BoardScene)getWorld();
            if (dungeon != null)
            {
                if (_overlay != null)
                {
                    _overlay.model.dispose();
                }
                if (overlay == null)
                {
                    _overlay = null;
                }
                else
                {
                    Texture texture = dungeon.getTileTexture(overlay);
                    _overlay = createLayer(texture, true);
                }
            }
        }
        
        /**
         * @see com.belvivio.glitterdeep.net.Tile.TileEntity#update(float)
         */
        @Override
        public void update(float dt)
        {
            super.update(dt);

            if (_target != null) {
                _target.transform.set(getModelInstance().transform);
                // Raising the layer by 0.001 lifts it just above the tile surface, which keeps the
                // two from z-fighting.
                _target.transform.translate(0, 0.001f, 0);
            }
            
            if (_overlay != null)
            {
                _overlay.transform.set(getModelInstance().transform);
                _overlay.transform.translate(0, 0.001f, 0);
            }
            
            // Add in offset for cooldown as well.
            if (_cooldown != null)
            {
                Pool<Vector3> pool = Pools.get(Vector3.class);
                Vector3 p = pool.obtain();
                
                float fTileWidth = _bounds.size.x;
                float fTileDepth = _bounds.size.z;

                // The cooldown copies only the tile's position, so it keeps its own scale from the
                // dilate tween and ignores the tile's rotation.
                _model.transform.getTranslation(p);
                // Shifting by a quarter of the width and depth centres the half-size plane in the
                // tile's -X/+Z quadrant; for a 2x2 tile the shift is -0.5 on X and +0.5 on Z.
                p.x -= fTileWidth * 0.25f;
                p.z += fTileDepth * 0.25f;
                p.y += 0.001f;
                
                _cooldown.transform.setTranslation(p);
                
                pool.free(p);
            }
        }
        
        /**
         * Rebuild the models for the square's current tile.
         */
        public void updateModel()
        {
            BoardScene dungeon = (BoardScene)getWorld();
            // Only update model if part of a board/dungeon.
            if (dungeon != null)
            {
                // Update size and tile id.
                _tile = _square.getTile();
                
                // This rebuilds from the tile assigned just above, so tile id changes made through
                // setTileId take effect here.
                createModels(dungeon);
                
                // Add the target to the tile.
                if (_target != null)
                {
                    _target.model.dispose();
                }
                _target = createLayer(dungeon.getWallTexture(), false);
                
                resetModelPosition();
            }
        }
    }

    /**
     * Add an entity to this square.
     * 
     * @param entity    Entity to add.
     */
    public void addEntity(BoardEntity entity)
    {
        if (!containsEntity(entity))
        {
            _entities.add(entity);
            
            // Reparent the entity under this square's entity if needed.
            if (entity.getParent() != _entity)
            {
                entity.remove();
                
                // This expects postLoad to have run already; before that, _entity is null.
                _entity.addChild(entity);
            }
        }
    }

    /**
     * @return True if a tile can be placed on this square.
     */
    public boolean canPlaceTile()
    {
        boolean result = false;
        if (!hasTile())
        {
            Dungeon dungeon = _entity.getDungeon();
            Board board = dungeon.board;
            
            // A square with no tile becomes placeable when any neighbour has an exit that faces
            // it, such as the west neighbour's east exit.
            if (board.hasExit(x - 1, y, Direction.EAST) ||
                board.hasExit(x + 1, y, Direction.WEST) ||
                board.hasExit(x, y + 1, Direction.SOUTH) ||
                board.hasExit(x, y - 1, Direction.NORTH))
            {
                result = true;
            }
        }
        
        return result;
    }

    /**
     * @param tile          Tile to check if it can be placed on this square.
     * @param rotation      Proposed rotation to check.
     * 
     * @return True if a tile can be placed on this square.
     */
    public boolean canPlaceTile(Tile tile, Rotation rotation)
    {
        boolean result = false;
        if (!hasTile())
        {
            Dungeon dungeon = _entity.getDungeon();
            Board board = dungeon.board;
            
            // Each neighbour's exit that faces this square has to meet a matching exit on the tile
            // after rotation; a single matching pair is enough.
            if ((board.hasExit(x - 1, y, Direction.EAST) && tile.hasExit(Direction.WEST.turnBy(rotation))) ||
                (board.hasExit(x + 1, y, Direction.WEST) && tile.hasExit(Direction.EAST.turnBy(rotation))) ||
                (board.hasExit(x, y + 1, Direction.SOUTH) && tile.hasExit(Direction.NORTH.turnBy(rotation))) ||
                (board.hasExit(x, y - 1, Direction.NORTH) && tile.hasExit(Direction.SOUTH.turnBy(rotation))))
            {
                result = true;
            }
        }
        
        return result;
    }

    /**
     * @param x    X coordinate to check.
     * @param y    Y coordinate to check.
     * @param pc   Whether the teleport target is for the PC.
     * 
     * @return     True if the pog on this square can teleport to the specified square.
     */
    public boolean canTeleportTo(int x, int y, boolean pc)
    {
        Dungeon dungeon = _entity.getDungeon();
        // Only pogs standing on this square are checked, and any of them offering the target for
        // the matching pc flag is enough to allow the teleport.
        for (Pog pog : new Array.ArrayIterator<Pog>(dungeon.pogs))
        {
            if (pog.x == this.x && pog.y == this.y)
            {
                for (TeleportTarget target : pog.teleport_targets)
                {
                    if (target.x == x && target.y == y && target.pc == pc)
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * @param entity    Entity to check for.
     * 
     * @return True if the square contains the entity.
     */
    public boolean containsEntity(BoardEntity entity)
    {
        return _entities.contains(entity, true);
    }

    /**
     * Get the desired position for this square.
     * 
     * @param      dungeon      Dungeon associated with the square.
     * @param      pos          Location for output.
     * 
     * @return     Whether the desired position can be calculated.
     */
    protected boolean getDesiredPosition(BoardScene dungeon, Vector3 pos)
    {
        // Set the initial location on the floor.
        if (dungeon != null)
        {
            // The 0.5 offsets place the square at its cell centre; square (2,3) maps to board
            // position (2.5, 3.5).
            dungeon.boardToWorld((float)x + 0.5f, (float)y + 0.5f, pos);
        }
        
        // Lift the square if necessary. 
        if (_lifted)
        {
            pos.add(0, getLiftHeight(), 0);
        }
        
        // This always returns true, even when dungeon is null and pos was not set.
        return true;
    }
    
    /**
     * Get the direction from this square to the other.
     * 
     * @param otherSquare       Other square to get direction.
     * 
     * @return  Direction from this square to the other.
     */
    public Direction getDirectionTo(Square otherSquare)
    {
        final int otherX = otherSquare.x;
        final int otherY = otherSquare.y;
        
        // Only squares in the same row or column get a direction; diagonal squares and the square
        // itself return null.
        if ((x == otherX) || (y == otherY)) 
        {
            // Get the direction
            if (x > otherX) {
                return Direction.WEST;
            }
            
            if (x < otherX) {
                return Direction.EAST;
            }
            
            if (y > otherY) {
                return Direction.SOUTH;
            }
            
            if (y < otherY) {
                return Direction.NORTH;
            }
        }
        
        return null;
    }
    
    /**
     * @return Entities for this square.
     */
    public Array<BoardEntity> getEntities()
    {
        return _entities;
    }
    
    /**
     * Get the entity for this square.
     * 
     * @return Entity for this square.
     */
    public SquareToken getEntity()
    {
        return _entity;
    }
    
    /**
     * Get the height of this square if it's lifted.
     * 
     * @return  Height of this square if it's lifted.
     */
    public float getLiftHeight()
    {
        // The lift distance equals the tile's height, which raises the square by one full tile.
        return _entity.getBounds().size.y;
    }
    
    /**
     * Fill the array with all of the mobile entities on this square.
     * 
     * @param      entities      List to fill.
     */
    public void getMobileEntities(Array<BoardEntity> entities)
    {
        for (BoardEntity entity : _entities)
        {
            if (entity.isMobile())
            {
                entities.add(entity);
            }
        }
    }

    /**
     * Fill the array with all of the NPC characters on this square.
     * 
     * @param      entities      List to fill.
     */
    public void getNPCs(Array<Character> entities)
    {
        Character player = ((BoardScene)_entity.getWorld()).getPlayer();
        
        for (BoardEntity entity : _entities)
        {
            Controller controller = entity.getController();
            
            // The player's own character is not counted, even though it is a Character.
            if (controller != player && (controller instanceof Character))
            {
                entities.add((Character)controller);
            }
        }
    }

    /**
     * Get the square's rotation.
     * 
     * @return  Square's rotation.
     */
    public Rotation getRotation()
    {
        // This requires rotation to be set; a null rotation throws when it is unboxed.
        return Rotation.fromIndex(rotation);
    }

    /**
     * Get the tile for this square.
     * 
     * @return Tile for this square.
     */
    public Tile getTile()
    {
        return tile_id == null?null:
            BaseGame.getInstance().getDeserializer().findById(Tile.class, tile_id);
    }

    /**
     * Get the tile id.
     * 
     * @return Tile id.
     */
    public int getTileId()
    {
        // This unboxes tile_id, so calling it when hasTile is false throws.
        return tile_id;
    }
    
    /**
     * @return True if this square has an entity.
     */
    public boolean hasEntity()
    {
        return _entities.size > 0;
    }
    
    /**
     * @param      direction     Direction to test.
     * 
     * @return   Whether the square has an exit in the specified direction.
     */
    public boolean hasExit(Direction direction)
    {
        Tile tile = getTile();
        return tile != null?tile.getExits().contains(direction.turnBy(getRotation())):false;
    }

    /**
     * @return True if this square has a tile placed on it.
     */
    public boolean hasTile()
    {
        return tile_id != null;
    }
    
    /**
     * Hide the target shown for selecting this square.
     */
    public void hideTarget()
    {
        _targetShown = false;
    }
    
    /**
     * Move the specified entities to this square. They are sorted by their
     * board X position and spread out across the square.
     * 
     * @param         entities         Entities to move. 
     * 
     * @return    Deferred to wait on.
     */
    public Deferred moveEntitiesHere(BoardEntity... entities)
    {
        Deferred result;
        
        if (_entity != null && entities.length >= 1)
        {
            // The square's width is divided evenly among the entities; with 3 entities on square
            // x=4, they stand at 4.167, 4.5 and 4.833.
            float fWidth = 1f / entities.length; 
            int index = 0;
            
            // Sorting by their current board X keeps entities on the same side, so they do not
            // cross paths while moving.
            Arrays.sort(entities, ENTITY_SORTER);
            
            // Wait on all deferreds.
            Array<Deferred> deferreds = new Array<Deferred>();
            
            for (BoardEntity entity : entities)
            {
                final float fX = (float)x + (index + 0.5f) * fWidth;
                final float fZ = (float)y + 0.5f;
                
                deferreds.add(entity.moveToBoardPosition(fX, fZ));
                
                index++;
            }

            // Return deferred out. 
            result = new DeferredAll(deferreds);
        }
        else
        {
            // With no token or no entities, an already completed deferred is returned, so callers
            // can always wait on the result.
            result = Deferred.succeed(null);
        }
        
        return result;
    }

    /**
     * Move the specified entity to this square, together with the mobile
     * entities already on it.
     * 
     * @param         entity         Entity to move. 
     * 
     * @return    Deferred to wait on.
     */
    public Deferred moveEntityHere(BoardEntity entity)
    {
        // Get the mobile entities from the square.
        Array<BoardEntity> entities = new Array<BoardEntity>(BoardEntity.class); 
        getMobileEntities(entities);
        
        // Make sure the new entity is inserted.
        if (!entities.contains(entity, true))
        {
            // The identity check stops the entity from getting two slots when it is already on
            // this square.
            entities.add(entity);
        }
        
        return moveEntitiesHere(entities.toArray());
    }

    /**
     * @return Number of NPC's on this square.
     */
    public int numNPCs()
    {
        int num = 0;
        
        for (BoardEntity entity : _entities)
        {
            Controller controller = entity.getController();
            
            if (controller != ((BoardScene)_entity.getWorld()).getPlayer() && (controller instanceof Character))
            {
                num++;
            }
        }
        
        return num;
    }

    /**
     * @see com.belvivio.net.ServerObject#postLoad()
     */
    @Override
    public void postLoad()
    {
        // Disregard transient info such as rotation and entity during placement.
        if (!_showingPlacement)
        {
            // Create the entity, if it isn't set yet.
            if (_entity == null)
            {
                // Create the entity array.
                _entities = new Array<BoardEntity>(BoardEntity.class);
                
                // The entity array and the token are created only once; later loads keep the
                // existing entities and token.
                _entity = new SquareToken(this);
                _entity.updateModel();
            }
        
            // Initialize the rotation.
            _entity.setRotation(getRotation().getDegrees());
            _entity.resetModelPosition();
        }
        
        super.postLoad();
    }
    
    /**
     * @see com.belvivio.net.ServerObject#preDelete()
     */
    @Override
    public void preDelete()
    {
        // Kill the tile entity.
        if (_entity != null)
        {
            _entity.dispose();
            // Clearing the reference lets a later postLoad build a fresh token.
            _entity = null;
        }
    }
    
    /**
     * Realign the entities on this square.
     */
    public Deferred realignEntities()
    {
        // Get the mobile entities from the square.
        Array<BoardEntity> entities = new Array<BoardEntity>(BoardEntity.class); 
        getMobileEntities(entities);
        
        // Move the entities to the current location of the square.
        return moveEntitiesHere(entities.toArray());
    }

    /**
     * Remove an entity from this square.
     * 
     * @param entity    Entity to use.
     */
    public void removeEntity(BoardEntity entity)
    {
        _entities.removeValue(entity, true);
    }
    
    /**
     * Set whether this square is lifted up. 
     * 
     * @param    lifted     Whether to raise the square.
     * @param    animate    Whether to animate the change.
     * 
     * @return   The tween created to lift the square.
     */
    public Tween setLifted(boolean lifted, boolean animate)
    {
        Tween tween = null;
        
        // When the state is unchanged, nothing happens and null is returned, so callers have to
        // handle a null tween.
        if (_lifted != lifted)
        {
            _lifted = lifted;
            
            // Lift up the square. 
            if (animate)
            {
                float fY = 0;
                if (_lifted)
                {
                    fY += getLiftHeight();
                }
                
                tween =
                        Tween.to(_entity.getTransform(), 
                                Matrix4Accessor.TY, .25f);
                tween.target(fY);
                tween.start(BaseGame.getInstance().getTweenManager());
            }
            else
            {
                _entity.resetModelPosition();
            }
        }
        
        return tween;
    }
    
    /**
     * Set the tile id.
     */
    public void setTileId(Integer id)
    {
        tile_id = id;
        
        if (_entity != null)
        {
            _entity.updateModel();
        }
    }
    
    /**
     * Set the rotation of the tile if it exists.
     * 
     * @param    newRotation         New rotation to set.
     * @param    show                Whether to show the rotation.
     * 
     * @return                       Deferred that returns when the rotation is finished. 
     */
    public Deferred setTileRotation(Rotation newRotation, boolean show)
    {
        Deferred deferred;
        if (show)
        {
            deferred = showTileRotation(newRotation);
            
            // The rotation field changes only after the tween is built, because the animation
            // starts from the old rotation.
            rotation = newRotation.getIndex();
        }
        else
        {
            // Without show, only the visual rotation changes and the rotation field is left as it
            // was.
            _entity.setRotation(newRotation.getDegrees());
            deferred = Deferred.succeed(null);
        }
        
        return deferred;
    }
    
    /**
     * Show the tile for placement.
     * 
     * @param    tileId          Id of the tile being placed.
     * @param    rotation        Rotation of the tile.
     * 
     * @return     Deferred that completes when the placement is done.
     */
    public Deferred showPlacement(int tileId, Rotation rotation)
    {
        // Show the tile.
        setTileId(tileId);
        
        // Show the rotation.
        setTileRotation(rotation, false);
        
        // Move the tile off the board temporarily.
        _lifted = true;
        _entity.resetModelPosition();
        
        // This flag is set after the tile id and rotation are applied, so postLoad during the
        // animation skips the token's rotation and position.
        _showingPlacement = true;
        
        // Move back to the origin.
        Tween placementTween = setLifted(false, true);

        // Create a deferred for the tween.
        CompletionWatcher rotateDeferred = new CompletionWatcher(placementTween);
        
        // Stop showing placement once the tween completes.
        rotateDeferred.addCallback(new Callback() {
            public Object call(Object result, Object... outs) {
                _showingPlacement = false;
                return result;
            }
        });
        
        return rotateDeferred;
    }
    
    /**
     * Show the target for this square.
     */
    public void showTarget()
    {
        _targetShown = true;
    }
    
    /**
     * Rotate the square's tile to the specified rotation.
     * 
     * @param       newRotation       Rotation to turn to.
     * 
     * @return      Deferred to wait on.
     */
    public Deferred showTileRotation(Rotation newRotation)
    {
        Timeline sequence;
        
        final float fTime = 0.5f;
        
        int fromDegrees = getRotation().getDegrees();
        int toDegrees = newRotation.getDegrees(); 
        
        // Make rotating to left and right more predictable.
        if (toDegrees == 0 && fromDegrees == 270)
        {
            toDegrees = 360;
        }
        else if (toDegrees == 270 && fromDegrees == 0)
        {
            toDegrees = -90;
        }
        
        // Create tween to rotate to new rotation. 
        Matrix4 transform = _entity.getTransform();  
        sequence = Timeline.createSequence();
        // A square on the floor is raised before turning and lowered afterwards; a square that is
        // already lifted turns in place.
        if (!_lifted) {
            sequence.push(Tween.to(transform, Matrix4Accessor.TY, .25f).target(getLiftHeight()));
        }
        
        sequence.push(Tween.to(transform, 
                    Matrix4Accessor.YAW, fTime).target(toDegrees));
        
        if (!_lifted) {
            sequence.push(Tween.to(transform, Matrix4Accessor.TY, .25f).target(0));
        }
        
        sequence.start(BaseGame.getInstance().getTweenManager());
        
        return new CompletionWatcher(sequence);
    }
}
