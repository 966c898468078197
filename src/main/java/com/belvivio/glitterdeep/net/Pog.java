/*
 * Places a server-defined object on the dungeon board at square x, y and keeps its board visuals
 * in step. A PogToken, created lazily from sprite, is centred in the square, and while it is in
 * the world it hides the square's models named in hidden_tile_models. updateCooldown writes the
 * cooldown image to the square only when the value changed since the last write. postLoad creates
 * the token and syncs the cooldown when a BoardScene is active; preDelete disposes the token and
 * removes the square's cooldown marker.
 */
package com.belvivio.glitterdeep.net;

import com.badlogic.gdx.utils.Array;
import com.belvivio.net.ServerObject;
import com.belvivio.glitterdeep.core.BoardEntity;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.actions.SequenceAction;
import com.belvivio.util.GameUtils;

public class Pog extends ServerObject implements BoardEntity.Controller {
    
    public static class PogToken extends Sprite.SpriteToken {

        public PogToken(Sprite sprite) {
            super(sprite);
        }
        
        /**
         * Shows or hides every model in the pog's hidden_tile_models on the token's square. It
         * does nothing when there is no world, no controller, no listed model, no square or no
         * square token; the world is cast to BoardScene.
         */
        private void updateSquareModel(World world, boolean visible) {
            if (world == null) {
                return;
            }
            Pog pog = (Pog)getController();
            if (pog != null && pog.hidden_tile_models.size > 0) {
                BoardScene scene = (BoardScene)world;
                Square square = getSquare(scene.getDungeon().board);
                if (square != null) {
                    Square.SquareToken sq = square.getEntity();
                    if (sq != null) {
                        for (String model : pog.hidden_tile_models) {
                            sq.setModelVisible(model, visible);
                        }
                    }
                }
            }
        }

        @Override
        public void onAddedToWorld(World world) {
            super.onAddedToWorld(world);
            // Hiding runs after the base add, and removal restores the models before the base
            // removal, mirroring this order.
            updateSquareModel(world, false);
        }

        @Override
        public void onRemovedFromWorld(World world) {
            updateSquareModel(world, true);
            super.onRemovedFromWorld(world);
        }

    }
    
    public SequenceAction[] animations;
    public int x;
    public int y;
    public int cooldown;
    public Array<String> hidden_tile_models;
    public String ranged_fire_sfx;
    public String ranged_hit_sfx;
    public Sprite ranged_sprite;
    public Sprite sprite;
    public TeleportTarget[] teleport_targets;
    
    private PogToken _entity;
    /**
     * Cooldown last written to the square; starting at 0 means a new pog with cooldown 0 writes
     * nothing.
     */
    private int _lastKnownCooldown = 0;
    
    private void updateCooldown() {
        // Outside a BoardScene nothing is written and _lastKnownCooldown keeps its old value, so
        // the change is applied on a later call.
        if (cooldown != _lastKnownCooldown) {
            World world = World.getInstance();
            if (world instanceof BoardScene) {
                BoardScene bs = (BoardScene)world;
                Square square = bs.getDungeon().board.getSquare(x, y);
                // A cooldown that has run out clears the marker.
                square.getEntity().setCooldown(cooldown != 0 ? GameUtils.format("tiles/Cooldown_{0}.png", cooldown) : null);
                // Recorded only after the write, so a later call with the same value leaves the
                // square alone.
                _lastKnownCooldown = cooldown;
            }
        }
    }
    
    /**
     * Disposes the token if there is one and, when the cooldown is not 0 and a BoardScene is
     * active, removes the square's cooldown marker.
     */
    public void disposeEntity() {
        if (_entity != null) {
            _entity.dispose();
            _entity = null;
        }
        if (cooldown != 0) {
            World world = World.getInstance();
            if (world instanceof BoardScene) {
                BoardScene bs = (BoardScene)world;
                Square square = bs.getDungeon().board.getSquare(x, y);
                square.getEntity().killCooldown();
            }
        }
    }
    
    public BoardEntity getOrCreateToken() {
        // Creates the token at most once while a world exists; if sprite is null or createEntity
        // returns null, _entity stays null and the next call tries again.
        if (_entity == null && World.getInstance() != null) {
            if (sprite != null){
                _entity = (PogToken)sprite.createEntity(PogToken.class);
                if (_entity != null) {
                    _entity.setController(this);
                    BoardScene scene = (BoardScene)World.getInstance();
                    // Adding 0.5 to each coordinate centres the token in its square, e.g. square
                    // (3, 4) puts it at (3.5, 4.5).
                    _entity.addToSquare(scene, x + 0.5f, y + 0.5f);
                    // Debug text is replaced with the server id and the entity id.
                    _entity.debugStrings.clear();
                    _entity.debugStrings.add(GameUtils.format("ID: {0} (EID: {1})", id, _entity.getId()));
                }
            }
            // Runs even when no token could be made, so the square's cooldown is still shown.
            updateCooldown();
        }
        return _entity;
    }
    
    public BoardEntity getToken() {
        return _entity;
    }
    
    @Override
    public void postLoad() {
        if (World.getInstance() instanceof BoardScene) {
            getOrCreateToken();
            // getOrCreateToken syncs the cooldown only when it builds a new token, so this call
            // covers a pog whose token already exists.
            updateCooldown();
        }
        super.postLoad();
    }

    @Override
    public void preDelete() {
        super.preDelete();
        disposeEntity();
    }
    
}
