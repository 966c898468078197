/*
 * A character synced from the server, with its 3D board token, a floating stat bar and a diffuse
 * tint used for damage flashes. preLoad records health, tile unlock count and stun, and postLoad
 * compares the new values against them. On the first load in a board scene, postLoad creates the
 * token and stat bar. On later loads it animates any health change, toggles stun particles and
 * flags new tile unlocks. showDamage keeps the newest damage animation as a Deferred, and
 * preDelete waits on it before firing "onDestroyed" and disposing the token. The token draws the
 * shared stat bar group each frame, facing the camera above the model.
 */
package com.belvivio.glitterdeep.net;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.core.BoardConfig;
import com.belvivio.glitterdeep.core.BoardEntity;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.actions.Action;
import com.belvivio.glitterdeep.net.actions.SequenceAction;
import com.belvivio.glitterdeep.net.actions.TargetedAction;
import com.belvivio.glitterdeep.ui.CompletionWatcher;
import com.belvivio.glitterdeep.ui.StatBar;
import com.belvivio.glitterdeep.ui.TipScreen;
import com.belvivio.net.ServerObject;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Log;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

public class Character extends ServerObject implements BoardEntity.Controller {

    /**
     * Token linked back to its Character. render, update and setStatBarTag all dereference
     * _character, so setCharacter must run before any of them.
     */
    public static class CharacterToken extends Sprite.SpriteToken {

        private Character _character;
        private String _statBarTag;
        private boolean _needsStatBarCalc = true; // Calculate when tag is set or first render of tag
        /**
         * Model-space position of the tag node, cached by getTagPos and transformed by the token's
         * world matrix on every call.
         */
        private Vector3 _statBarTagPos = new Vector3();

        public CharacterToken(Sprite sprite) {
            super(sprite);
            _statBarTagPos.set(Vector3.Zero);
        }

        /**
         * Caches the tag node's position within the model the first time, and places it by the
         * token's current world transform on every call. A missing node returns false and leaves
         * the cache flag set, so the lookup is retried next time.
         */
        private boolean getTagPos(String tag, Vector3 pos) {
            if(_needsStatBarCalc) {
                Node tagNode = _model.getNode(tag);
                if(tagNode == null) {
                    Log.warning("Could not find node {0} on model {1}.", tag, _sprite.model);
                    return false;
                }
                tagNode.calculateWorldTransform().getTranslation(_statBarTagPos);
                Log.info("STATBAR Calculated position for {0} to {1}", _character.name, _statBarTagPos);
                _needsStatBarCalc = false;
            }
            // Pooled matrix, returned to the pool before the method returns; holding it afterwards
            // would share it with other callers.
            Pool<Matrix4> pool = Pools.get(Matrix4.class);
            Matrix4 mat = pool.obtain();
            // Start from identity so the token's world transform is composed from its root down.
            mat.idt();
            updateWorldTransform(mat);
            pos.set(_statBarTagPos).mul(mat);
            pool.free(mat);
            return true;
        }

        /**
         * Uses the tag node when one is set and found. Otherwise it takes the model transform's
         * translation and adds the bounds extent's y times the token's y scale. For example,
         * extent.y 1 and scale y 2 put the bar 2 units above that point.
         */
        public void getStatBarPosition(World world, Vector3 out) {

            // Short-circuit: getTagPos runs only when a tag is set. When it fails, the fallback
            // overwrites out.
            if(_statBarTag == null || !getTagPos(_statBarTag, out)) {

                // Name tag relative to center of model, at top
                Pool<Vector3> pool = Pools.get(Vector3.class);
                Vector3 offset = pool.obtain();
                Vector3 scale = pool.obtain();
                _model.transform.getTranslation(out);
                offset.set(_bounds.extent).scl(0, 1, 0);
                _transform.getScale(scale);
                offset.scl(scale);
                out.add(offset);
                pool.free(offset);
                pool.free(scale);
            }
        }

        @Override
        public void renderAttachedUI(Camera camera, Batch batch) {
            super.renderAttachedUI(camera, batch);

            // Drawn while a damage animation shows the bar or while it is pinned on; model and
            // bounds must have loaded.
            if((_character._showStatBar || _character._alwaysShowStatBar) && _model != null && _bounds != null) {

                World world = getWorld();
                if(world != null) {

                    Pool<Vector3> vecPool = Pools.get(Vector3.class);
                    Pool<Matrix4> matPool = Pools.get(Matrix4.class);
                    Vector3 modelInstanceScreenPos = vecPool.obtain();
                    getStatBarPosition(world, modelInstanceScreenPos);

                    // Create a projection matrix which will reverse the 3d perspective
                    Matrix4 barTransform = matPool.obtain();
                    barTransform.setToTranslation(modelInstanceScreenPos);
                    barTransform.rotate(World.FORWARD, camera.direction);

                    Matrix4 projection = matPool.obtain();
                    // Camera combined times bar transform lets the batch draw the group in the
                    // bar's local 2D units, with its origin at the stat bar position.
                    projection.set(camera.combined).mul(barTransform);

                    // Scale relative to the screen manager's reference width
                    float s = camera.viewportWidth / BaseGame.getInstance().getScreenManager().getReferenceWidth() * 0.5f;
                    projection.scale(s, s, s);

                    batch.setProjectionMatrix(projection);

                    _character._statBarGroup.draw(batch, 1.0f);

                    vecPool.free(modelInstanceScreenPos);
                    matPool.free(barTransform);
                    matPool.free(projection);
                }
            }
        }

        public void setCharacter(Character character) {
            _character = character;
        }

        public void setStatBarTag(String tag) {
            Log.info("STATBAR: Set {0} to tag {1}", _character.name, tag);
            _statBarTag = tag;
            _needsStatBarCalc = true;
        }

        /**
         * The particle system is created on the first show and replayed by name afterwards. Hiding
         * stops it without removing it.
         */
        public void showStunned(boolean show) {
            if(show) {
                if(hasParticleSystem("stunned")) {
                    playParticle("stunned");
                } else {
                    addParticleSystem("stunned", "particles/Stunned.pfx", "tag_anchor", true, true);
                }
            } else {
                stopParticle("stunned");
            }
        }

        @Override
        public void update(float delta) {
            super.update(delta);
            // Advances actions on the stat bar group once per token frame.
            _character._statBarGroup.act(delta);
        }
    }

    /**
     * Diffuse colour attribute that is also its own tween accessor. It starts white. Tween type 1
     * reads and writes r, g and b, and keeps alpha as it is.
     */
    private class TintAttribute extends ColorAttribute implements TweenAccessor {

        public TintAttribute () {
            super(ColorAttribute.Diffuse, 1, 1, 1, 1);
        }

        // Tween -----------------------------------------------------

        public int getColorValues(TintAttribute target, int tweenType, float[] returnValues) {
            int returnVal = -1;
            switch (tweenType) {
                case 1:
                    returnValues[0] = target.color.r;
                    returnValues[1] = target.color.g;
                    returnValues[2] = target.color.b;
                    returnVal = 3;
                    break;
            }
            return returnVal;
        }

        public void setRgba(float r, float g, float b, float a) {
            color.r = r;
            color.g = g;
            color.b = b;
            color.a = a;
        }

        // Tween -----------------------------------------------------

        public void setColorValues(TintAttribute target, int tweenType, float[] newValues) {
            switch (tweenType) {
                case 1:
                    target.setRgba(newValues[0], newValues[1], newValues[2], target.color.a);
                    break;
            }
        }

        // Accessor -----------------------------------------------------

        @Override
        public int getValues(Object target, int tweenType, float[] returnValues) {
            return getColorValues((TintAttribute)target, tweenType, returnValues);
        }

        @Override
        public void setValues(Object target, int tweenType, float[] newValues) {
            setColorValues((TintAttribute)target, tweenType, newValues);
        }
    };

    // Constants ---------------------------------------------------------------

    private static float STAT_BAR_WIDTH = 300.f;
    private static float STAT_BAR_HEIGHT = 100.f;

    // Public ------------------------------------------------------------------

    public int current_health = -1;

    public int damage;
    public int max_health;
    public String name;
    public int x;
    public int y;
    public int stunned;
    public int armor;
    public float crit;

    public String symbol;
    public String icon;
    public int ranged_damage;
    public Sprite ranged_sprite;
    public Sprite sprite;
    public String ranged_fire_sfx;
    public String ranged_hit_sfx;

    /**
     * Keyed by event name, such as "onCreated" or "onDestroyed". All sequences under a key play
     * together in fireAnimations.
     */
    public ObjectMap<String, SequenceAction[]> animations;
    public int[] selected_tiles;
    public TileUnlock[] unlocked_tiles;

    // Private -----------------------------------------------------------------

    private Deferred _damageDeferred;
    private int _previousHealth;
    /**
     * -1 means there was no unlock list before this load, so postLoad raises no unlock notice.
     */
    private int _previousTileUnlockCount = -1;
    private int _previousStun;

    /**
     * Null until getOrCreateToken runs in a board scene, and null again after disposeEntity.
     */
    private CharacterToken _entity;
    private StatBar _statBar;
    private Group _statBarGroup;
    private TintAttribute _tint;

    private boolean _showStatBar = false;
    private boolean _alwaysShowStatBar = false;


    /**
     * Walks nested sequences and binds each targeted action's symbolic target in place. src binds
     * this token, entity binds the given entity, and square binds the entity of the square under
     * this token. Actions with a null target are left as they are. The binding stays on the shared
     * action until the next call rebinds it.
     */
    private void parseTargetedActions(Action action, final Entity entity) {
        if (action instanceof TargetedAction) {
            TargetedAction targetedAction = (TargetedAction) action;
            if (targetedAction.target != null) {
                switch (targetedAction.target) {
                    case src:
                        targetedAction.setTargetOverride(_entity);
                        break;
                    case entity:
                        targetedAction.setTargetOverride(entity);
                        break;
                    case square:
                        // Needs a live token, because the square is found from its position on the
                        // dungeon board.
                        Square sq = _entity.getSquare(_entity.getDungeon().board);
                        targetedAction.setTargetOverride(sq.getEntity());
                        break;
                }
            }
        } else if (action instanceof SequenceAction) {
            for (Action a : ((SequenceAction)action).sequence) {
                parseTargetedActions(a, entity);
            }
        }
    }

    /**
     * Calling it again is harmless. Nulling the token lets getOrCreateToken build a new one.
     */
    public void disposeEntity() {
        if (_entity != null) {
            _entity.dispose();
            _entity = null;
        }
    }

    public Deferred fireAnimations(String animation) {
        return fireAnimations(animation, _entity);
    }

    /**
     * An unknown name yields an already-succeeded Deferred. Otherwise each sequence's actions are
     * bound to targets, every sequence is displayed at once, and their Deferreds are joined in a
     * DeferredAll. The animations map must be non-null.
     */
    public Deferred fireAnimations(String animation, final Entity entity) {
        SequenceAction[] animations = this.animations.get(animation, null);
        if(animations == null) {
            return Deferred.succeed(null);
        } else {
            Array<Deferred> deferreds = new Array<Deferred>();
            for (SequenceAction a : animations) {
                for (Action x : a.sequence) {
                    parseTargetedActions(x, entity);
                }
                deferreds.add(a.display(null));
            }
            return new DeferredAll(deferreds);
        }
    }

    public Deferred getDamageDeferred() {
        return _damageDeferred;
    }

    public BoardEntity getOrCreateToken() {
        World currentScene = World.getInstance();
        // A token is built only once, and only while a BoardScene is the current world. In any
        // other scene this returns the existing token or null.
        if(_entity == null && currentScene != null && currentScene instanceof BoardScene) {
            BoardScene bs = (BoardScene)currentScene;
            _entity = (CharacterToken) sprite.createEntity(CharacterToken.class);
            _entity.setCharacter(this);
            _entity.setMobile(true);
            _entity.setController(this);
            // +0.5 centres the token on its tile; for example, x 3 and y 2 place it at 3.5, 2.5.
            _entity.addToSquare(bs, (float)x + 0.5f, (float)y + 0.5f);

            _entity.debugStrings.clear();
            _entity.debugStrings.add(GameUtils.format("ID: {0} (EID: {1})", new Object[]{id, _entity.getId()}));
            _entity.debugStrings.add(GameUtils.format("{0} / {1}", new Object[]{current_health, max_health}));

            _tint = new TintAttribute();
            // The model instance exists only after loading. So the tint goes onto the first
            // material, and stun particles are shown, inside this callback.
            _entity.waitForLoad().addCallback(new Callback() {
                @Override
                public Object call(Object callbackResult, Object... extraParams) {
                    _entity.getModelInstance().materials.get(0).set(_tint);
                    _entity.showStunned(stunned > 0);
                    // The event name is built from the symbol; for example, symbol "KNIGHT" queues
                    // "CHARACTER_KNIGHT".
                    TipScreen.queueEvent("CHARACTER_" + symbol);
                    return callbackResult;
                }
            });
        }

        return _entity;
    }

    public Group getStatBarGroup() {
        return _statBarGroup;
    }


    /**
     * Linear scan that returns null when no unlock has the id. unlocked_tiles must be non-null.
     */
    public TileUnlock getTileUnlock(int tileId) {
        TileUnlock result = null;
        for(TileUnlock tile : this.unlocked_tiles) {
            if(tile.id == tileId) {
                result = tile;
                break;
            }
        }
        return result;
    }


    public CharacterToken getToken() {
        return _entity;
    }

    /**
     * The -1 default and 0 both count as not alive.
     */
    public boolean isAlive() {
        return current_health > 0;
    }

    @Override
    public void postLoad() {

        // Create the token once the board scene is active
        if (World.getInstance() instanceof BoardScene && _entity == null ) {
            getOrCreateToken();
            fireAnimations("onCreated");
        }

        // Create stat bar
        if(_statBar == null) {
            // Health is clamped at creation; for example, 120 health with a max of 100 shows 100.
            _statBar = new StatBar(armor, Math.min(current_health, max_health), max_health, damage, 0, BaseGame.getInstance().getSkin(), "default");
            _statBar.setSize(STAT_BAR_WIDTH, STAT_BAR_HEIGHT);
            _statBar.setPosition(-_statBar.getWidth() / 2.f, 0.f);

            _statBarGroup = new Group();
            _statBarGroup.addActor(_statBar);

            // Start off hidden
            _showStatBar = false;
        } else {
            _statBar.setDamage(damage);
            _statBar.setMaxHealth(max_health);
            // Only a change since preLoad updates the bar. A -1 snapshot, or no token yet, sets
            // the bar directly. Otherwise the change is animated; for example, 80 to 65 calls
            // showDamage(-15).
            if(_previousHealth != current_health) {
                if(_previousHealth == -1 || _entity == null) {
                    _statBar.setHealthWithArmor(current_health);
                } else {
                    // showDamage needs the token, and the enclosing check guarantees it here.
                    showDamage(current_health - _previousHealth);
                }
            }
        }

        if(_entity != null) {
            _entity.debugStrings.clear();
            _entity.debugStrings.add(GameUtils.format("ID: {0} (EID: {1})", new Object[]{id, _entity.getId()}));
            _entity.debugStrings.add(GameUtils.format("{0} / {1}", new Object[]{current_health, max_health}));
        }

        // Check for new tile unlocks and signal to client
        if(_previousTileUnlockCount != -1 && _previousTileUnlockCount < unlocked_tiles.length) {
            BaseGame.getInstance().getSettings().putBoolean("notify_mine_entrance", true);
        }

        // Particles toggle only when stun changes. A new token gets its initial state from its
        // load callback instead.
        if(_entity != null && _previousStun != stunned) {
            _entity.showStunned(stunned > 0);
        }
        _previousStun = stunned;

        // The base postLoad runs last, after the local state has been brought up to date.
        super.postLoad();
    }

    @Override
    public void preDelete() {
        // While a damage animation is running, "onDestroyed" fires after it ends and disposal is
        // registered next. With no animation, the token is disposed at once and "onDestroyed" is
        // not fired.
        super.preDelete();
        if(_damageDeferred == null) {
            disposeEntity();
        } else {
            _damageDeferred.addCallback(new Callback() {
                @Override
                public Object call(Object callbackResult, Object... extraParams) {
                    return fireAnimations("onDestroyed");
                }
            });
            _damageDeferred.addCallback(new Callback() {
                @Override
                public Object call(Object callbackResult, Object... extraParams) {
                    disposeEntity();
                    return callbackResult;
                }
            });
        }
    }

    @Override
    public void preLoad() {
        // Snapshot taken so postLoad can compare the new values against the old ones.
        _previousHealth = current_health;

        _previousTileUnlockCount = -1;
        if(unlocked_tiles != null) {
            _previousTileUnlockCount = unlocked_tiles.length;
        }

        _previousStun = stunned;
    }

    /**
     * Keeps the bar visible whether or not a damage animation is running.
     */
    public void setAlwaysShowStatBar(boolean alwaysShow) {
        _alwaysShowStatBar = alwaysShow;
    }

    /**
     * Does nothing without a token, so the tag must be set after getOrCreateToken.
     */
    public void setStatBarTag(String tag) {
        if(_entity != null) {
            _entity.setStatBarTag(tag);
        }
    }

    /**
     * Zero returns an already-succeeded Deferred. Otherwise it shows the bar, plays a hit particle
     * and floats signed text: -15 shows "-15" in the negative colour, and 5 shows "+5" in the
     * positive one. A timeline then tweens type 0 on the bar to 1 over 0.1s, runs animateDamage to
     * current_health, and tweens back to 0. Token, stat bar and tint must already exist.
     */
    public Deferred showDamage(int healthChange) {
        Deferred result;
        if(healthChange == 0) {
            result = Deferred.succeed(null);
        } else {

            _showStatBar = true;
            _entity.playParticle("default_hit");

            BoardConfig boardConfig = BaseGame.getInstance().getConfig();

            String healthDisplayString = String.valueOf(healthChange);
            Color itemTint = boardConfig.healthText.negativeColor;
            if(healthChange > 0) {
                healthDisplayString = "+" + healthDisplayString;
                itemTint = boardConfig.healthText.positiveColor;
            }

            BaseGame.getInstance().getScreenManager().getActiveScreen().showFloatingText(healthDisplayString, boardConfig.healthText.font, itemTint, 0.0f, 0.0f, Align.center, _statBarGroup, boardConfig.healthText.duration, 0.f);

            Timeline as = Timeline.createSequence();
            as.push(Tween.to(_statBar, 0, 0.1f).target(1.0f));
            as.push(_statBar.animateDamage(current_health));
            as.push(Tween.to(_statBar, 0, 0.1f).target(0.0f));
            as.start(BaseGame.getInstance().getTweenManager());
            final CompletionWatcher damage = new CompletionWatcher(as);
            // The newest animation replaces any earlier one as the one preDelete waits on.
            _damageDeferred = damage;
            _damageDeferred.addCallback(new Callback() {
                @Override
                public Object call(Object callbackResult, Object... extraParams) {
                    // Only the newest animation's end hides the bar; an older one ending while a
                    // newer runs leaves it to the newer.
                    if(_damageDeferred == damage) {
                        _showStatBar = false;
                        _damageDeferred = null;
                    }
                    return null;
                }
            });

            // The tint jumps to the damage colour, then its r, g and b tween back to white. Alpha
            // keeps the value taken from damageTint.
            _tint.color.set(boardConfig.damageTint);
            Tween.to(_tint, 1, boardConfig.damageTintDuration).target(1.0f, 1.0f, 1.0f).start(BaseGame.getInstance().getTweenManager());

            result = _damageDeferred;
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
