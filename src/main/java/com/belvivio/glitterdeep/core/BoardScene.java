/*
 * Runs one dungeon board as a 3D world: it downloads and loads the dungeon's assets, fits the
 * camera to the board, builds an optional shadow map, and creates tokens for the board, squares,
 * player, NPCs and pogs. Input, taps and per-frame updates go to whichever GameState is on top of
 * an overlay stack. Registered Refreshable listeners are told each time that stack changes. Board
 * coordinates map to world space by scaling with the bounds of one tile model, with board y
 * running toward negative world z. Movement checks combine square positions, teleport rules and
 * tile exits turned by each square's rotation.
 */
package com.belvivio.glitterdeep.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalShadowLight;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.state.GameState;
import com.belvivio.glitterdeep.state.PlacementEntryState;
import com.belvivio.glitterdeep.net.Asset;
import com.belvivio.glitterdeep.net.Character;
import com.belvivio.glitterdeep.net.Dungeon;
import com.belvivio.glitterdeep.net.Pog;
import com.belvivio.glitterdeep.net.Square;
import com.belvivio.glitterdeep.net.Tile;
import com.belvivio.tween.ValueAccessor;
import com.belvivio.tween.Vector3Accessor;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Log;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import java.util.EnumSet;

public class BoardScene
extends World
{
  public enum PickFilter
  {
    SQUARES,
    NPCS,
    PLAYER,
    TILE_TOKENS
  }

  public static interface Refreshable
  {
    public void refresh();
  }

  private Dungeon dungeon;
  private Character player;

  /**
   * Tile model for a single square; bounds is its bounding box, so it gives the size of one board
   * square used by every coordinate conversion.
   */
  private Model model;
  private BoundingBox bounds;
  private Texture floorTexture;
  private Texture wallTexture;
  private ObjectMap<String, Texture> tileTextures;

  private DirectionalShadowLight shadowLight;
  private ModelBatch shadowBatch;

  /**
   * Only the last element is active; pushOverlay, swapOverlay and popOverlay each call exit on the
   * state that leaves and enter on the one that becomes active, then notify listeners.
   */
  private Array<GameState> overlayStack = new Array<GameState>();
  private boolean paused = false;
  private boolean swooping = false;
  private Array<Refreshable> listeners = new Array<BoardScene.Refreshable>();

  /**
   * Starts empty, so canPick rejects squares, characters and rotatable tiles until setPickFilters
   * is called.
   */
  private EnumSet<PickFilter> pickFilters = EnumSet.noneOf(PickFilter.class);

  /**
   * Camera position saved by swoopToPlayer and restored by returnFromSwoop.
   */
  private Vector3 savedCameraPosition = new Vector3();

  public BoardScene(Dungeon dungeon)
  {
    this.dungeon = dungeon;
    this.player = dungeon.getPC();
    // Loading starts at once: assets are downloaded first, and loadAssets runs only once those
    // downloads resolve.
    downloadAssets();
  }

  private void loadAssets()
  {
    // Shadows depend on the level's environment, so they are set up again once the level has
    // loaded; setupShadows does nothing until both level and camera exist.
    loadLevel(dungeon.scene).addCallback(new Callback() {public Object call(Object result, Object... args) {setupShadows(); return result;}});
    loadBoardModel();

    BoardConfig config = BaseGame.getInstance().getConfig();
    BaseGame.getInstance().loadAsset(config.boardTexture, Texture.class).addCallback(new Callback() {public Object call(Object result, Object... args) {floorTexture = (Texture)result; return null;}});
    BaseGame.getInstance().loadAsset(config.targetSquareTexture, Texture.class).addCallback(new Callback() {public Object call(Object result, Object... args) {wallTexture = (Texture)result; return null;}});
    tileTextures = new ObjectMap<String, Texture>();
    // The overlay key is passed as an extra callback argument, so each asynchronously loaded
    // texture is stored under its own key as args[0].
    for (ObjectMap.Entry<String, String> texture: config.tileOverlays)
      BaseGame.getInstance().loadAsset(texture.value, Texture.class).addCallback(new Callback() {public Object call(Object result, Object... args) {tileTextures.put((String)args[0], (Texture)result); return null;}}, texture.key);

    for (Asset asset: dungeon.assets)
      asset.load();

    for (Tile tile: dungeon.tiles)
      tile.load();

    // Preloads tiles/Cooldown_1.png through tiles/Cooldown_8.png; unloadAssets releases the same
    // eight paths.
    for (int i = 1; i < 9; i++)
      BaseGame.getInstance().loadAsset(GameUtils.format("tiles/Cooldown_{0}.png", i), Texture.class);
  }

  /**
   * Frames the whole board: the camera looks at the board centre (x = width/2, z = -depth/2 in
   * world units), and the view size follows the longer side. Example: an 8 by 6 board with squares
   * 2 units wide on a 1280 by 720 screen (aspect 0.5625) gives dimension (8 + 1) * 2 = 18 and
   * viewHeight 18 * 0.5625 = 10.125. A taller board instead sets viewHeight from height + 3
   * squares and derives the width by dividing by the aspect.
   */
  private void fitCamera(boolean ortho)
  {
    float aspect = (float)Gdx.graphics.getHeight() / (float)Gdx.graphics.getWidth();
    Pool<Vector3> pool = Pools.get(Vector3.class); 
    Vector3 squareSize = pool.obtain();
    getBounds().getDimensions(squareSize);
    float fullWidth = dungeon.board.width * squareSize.x;
    float halfWidth = fullWidth * 0.5f;
    float fullDepth = dungeon.board.height * squareSize.z;
    float halfDepth = fullDepth * 0.5f;
    float dimension = 0;
    float viewHeight = 0;
    if (dungeon.board.width >= dungeon.board.height) {
      dimension = (dungeon.board.width + 1) * squareSize.x;
      viewHeight = dimension * aspect;
    } else {
      viewHeight = (dungeon.board.height + 3) * squareSize.x;
      dimension = viewHeight * (1.0f / aspect);
    }
    Vector3 cameraTarget = pool.obtain();
    cameraTarget.set(halfWidth, 0, -halfDepth);
    Vector3 pos = pool.obtain();
    BoardConfig config = BaseGame.getInstance().getConfig();
    if (ortho) {
      pos.set(cameraTarget);
      // Ortho camera starts half a view width above the target and is then rotated about the world
      // X axis by the configured camera angle.
      pos.add(0, dimension * 0.5f, 0);
      pos.rotate(config.gameCamera.angle, 1, 0, 0);
      setupOrthoCameras(pos, cameraTarget, dimension, viewHeight, -fullDepth, config.gameCamera.far);
    } else {
      // atan of the aspect in radians, turned into degrees; an aspect of 1 gives 45 degrees.
      float fov = (float)Math.atan(aspect);
      fov = MathUtils.radiansToDegrees * fov;
      pos.set(cameraTarget);
      pos.add(0, dimension * 1.25f, 0);
      pos.rotate(config.gameCamera.angle, 1, 0, 0);
      setupPerspectiveCameras(pos, cameraTarget, dimension, viewHeight, config.gameCamera.near, config.gameCamera.far, fov);
    }
    // Pooled vectors go back to the shared pool; they must not be used after these calls.
    pool.free(squareSize);
    pool.free(cameraTarget);
    pool.free(pos);
    setupShadows();
  }

  private void setupShadows()
  {
    // Shadows are on unless the "shadows" setting is false.
    if (BaseGame.getInstance().getSettings().getBoolean("shadows", true))
      if (level != null && camera != null) {
      DirectionalLight sun =
        ((DirectionalLightsAttribute)level.getEnvironment().get(DirectionalLightsAttribute.Type)).lights.get(0);
      // A 2048 by 2048 depth map covering twice the camera viewport, with the camera's near and
      // far planes; it copies the environment's first directional light and then replaces it, so
      // the scene is not lit twice.
      shadowLight = new DirectionalShadowLight
        (2048, 2048, camera.viewportWidth * 2, camera.viewportHeight * 2, camera.near, camera.far);
      shadowLight.set(sun);
      level.getEnvironment().add(shadowLight);
      level.getEnvironment().shadowMap = shadowLight;
      shadowBatch = new ModelBatch(new DepthShaderProvider());
      level.getEnvironment().remove(sun);
    }
  }

  /**
   * Builds, but does not start, a parallel one-second timeline. The ValueAccessor carries two
   * values: type 0 is the X rotation, applied as the change since the previous step so the camera
   * turns incrementally, and type 1 is the zoom, which needs the camera to be an
   * OrthographicCamera. The camera position is tweened alongside to the target point.
   */
  public Timeline swoopCamera(final float rxFrom, final float zoomFrom, final float rxTo, final float zoomTo, final float xTo, final float yTo, final float zTo)
  {
    Timeline result = Timeline.createParallel();

    /* Tween the camera rotation and zoom. */
    result.push(Tween.to(new ValueAccessor(rxFrom, zoomFrom) {
      @Override
      public void applyValue(int type, float oldValue, float newValue)
      {
        switch (type) {
          case 0: camera.rotate(newValue - oldValue, 1, 0, 0); break;
          case 1: ((OrthographicCamera)camera).zoom = newValue;
        }
        camera.update();
      }
    }, 0, 1).target(rxTo, zoomTo));

    /* Tween the camera position. */
    result.push(Tween.to(camera.position, Vector3Accessor.XYZ, 1).target(xTo, yTo, zTo));
    Log.info("Swooping to: {0}, {1}, {2}", xTo, yTo, zTo);
    return result;
  }

  /**
   * @return the tile texture with the given name
   */
  public Texture getTileTexture(String textureName)
  {
    return tileTextures.get(textureName);
  }
  @Override
  public void start()
  {
    super.start();
    // Board and square entities are added before tokens are created, and PlacementEntryState is
    // pushed last as the first active overlay.
    addEntity(dungeon.board.getOrCreateEntity());
    for(Square square: dungeon.board.squares) {
      Square.SquareToken entity = square.getEntity();
      addEntity(entity);
      entity.updateModel();
    }
    player.getOrCreateToken();
    for (Character character: dungeon.npcs)
      character.getOrCreateToken();
    for (Pog pog: dungeon.pogs)
      pog.getOrCreateToken();
    pushOverlay(new PlacementEntryState(this));
  }

  @Override
  public void update(float delta)
  {
    super.update(delta);
    // Only the top overlay is updated; states lower in the stack stay idle.
    GameState currentOverlay = currentOverlay();
    if (currentOverlay != null)
      currentOverlay.update(delta);
  }

  /**
   * Divides world x by the square width and world z by the negative square depth. Example: with 2
   * by 2 squares, world (3, 0, -4) gives board (1.5, 2); y is ignored.
   */
  public void worldToBoard(float x, float y, float z, Vector2 boardCoord)
  {
    boardCoord.set(x, z);
    boardCoord.scl(1 / bounds.getWidth(), -1 / bounds.getDepth());
  }

  /**
   * Inverse of worldToBoard, placing the point at height 0: board (1, 2) with 2 by 2 squares gives
   * world (2, 0, -4).
   */
  public void boardToWorld(float x, float y, Vector3 world)
  {
    world.set(x, 0, y);
    world.scl(bounds.getWidth(), 1, -bounds.getDepth());
  }

  @Override
  public void render(Environment environment)
  {
    // Depth pass: every entity is drawn into the shadow map from the light's camera before the
    // normal render, which then reads that map through the environment.
    if (shadowLight != null) {
      shadowLight.begin(Vector3.Zero, camera.direction);
      shadowBatch.begin(shadowLight.getCamera());
      for (Entity entity : entities)
        entity.render(shadowBatch);
      shadowBatch.end();
      shadowLight.end();
    }

    super.render(environment);
  }

  protected void setModel(Model model)
  {
    this.model = model;
    bounds = new BoundingBox();
    // Bounds are recalculated whenever the model changes; conversions and camera fitting read
    // them, so they fail before the model has loaded.
    this.model.calculateBoundingBox(bounds);
  }

  public void getBoardDimensions (Vector3 dimensions) {
    dimensions.set(dungeon.board.width, 1, dungeon.board.height);
    // Total board size in world units; depth is negative because the board extends toward negative
    // z.
    dimensions.scl(bounds.getWidth(), bounds.getHeight(), -bounds.getDepth());
  }

  public void pushOverlay(GameState overlay)
  {
    GameState currentOverlay = currentOverlay();
    if (currentOverlay != null)
      currentOverlay.exit();
    overlayStack.add(overlay);
    overlay.enter();
    notifyListeners();
  }

  public void addListener(Refreshable listener)
  {
    listeners.add(listener);
  }

  public void setPickFilters(PickFilter... filters)
  {
    pickFilters.clear();
    for (PickFilter filter: filters)
      pickFilters.add(filter);

  }

  @Override
  public boolean onTouchDrag(float x, float y, float dx, float dy)
  {
    GameState overlay = currentOverlay();
    return overlay == null ? false : overlay.onDrag (x, y, dx, dy);
  }

  public boolean onTouchDown(float x, float y, int pointer, int button)
  {
    GameState overlay = currentOverlay();
    return overlay == null ? false : overlay.onTouchDown (x, y, pointer, button);
  }

  /**
   * Both squares must exist. A teleport onto a square holding a tile is checked before the
   * distance rule, so it may cover any distance. Otherwise the move must be at most one step on
   * each axis, including diagonals, and both ends need a matching exit: the source toward the
   * destination and the destination in the opposite direction.
   */
  public boolean canMove(int fromX, int fromY, int toX, int toY)
  {
    Log.debug("Testing movement from {0},{1} to {2},{3}", fromX, fromY, toX, toY);
    boolean moveAllowed = true;
    Square fromSquare = dungeon.board.getSquare(fromX, fromY);
    Square toSquare = dungeon.board.getSquare(toX, toY);
    if (fromSquare == null || toSquare == null) {
      /* Both squares need to be on the board. */
      moveAllowed = false;
    } else if (toSquare.hasTile() && fromSquare.canTeleportTo(toX, toY, true)) {
      /* Teleporting onto a square with a tile is allowed. */
    } else if (Math.abs(toY - fromY) > 1
      || Math.abs(toX - fromX) > 1) {
      /* We can't move more than one square in any direction,
       * except when teleporting. */
      moveAllowed = false;
    } else {
      /* Otherwise, check to see if there's an exit in
       * that direction. */
      Direction moveDirection = fromSquare.getDirectionTo(toSquare);
      if (moveDirection == null) {
        Log.debug("  null diretion, no move allowed.");
        moveAllowed = false;
      } else if (!hasExitToward(fromX, fromY, moveDirection)) {
        Log.debug("  no exit found in direction, no move allowed.");
        moveAllowed = false;
      } else if (!hasExitToward(toX, toY, moveDirection.turnBy(Rotation.ONE_EIGHTY))) {
        Log.debug("  no exit found in {0},{1} {2}, no move allowed.", toX, toY, moveDirection.turnBy(Rotation.ONE_EIGHTY).toString());
        moveAllowed = false;
      } else {
        Log.debug("  move allowed.");
      }
    }
    return moveAllowed;
  }

  public boolean hasExitToward(int tileX, int tileY, Direction direction)
  {
    boolean result = false;
    Square tileSquare = dungeon.board.getSquare(tileX, tileY);
    if (tileSquare != null) {
      Tile tile = tileSquare.getTile();
      if (tile != null) {
        // The board direction is turned by the square's rotation before it is looked up in the
        // tile's own exit set. Off-board squares and squares without a tile have no exits.
        Direction exitDirection = direction.turnBy(tileSquare.getRotation());
        result = tile.getExits().contains(exitDirection);
      }
    }
    return result;
  }

  @Override
  protected boolean canPick(Entity entity)
  {
    if (entity instanceof Square.SquareToken)
      return pickFilters.contains(PickFilter.SQUARES);
    else if (entity instanceof Character.CharacterToken)
      return ((BoardEntity)entity).getController() == player ? 
          pickFilters.contains(PickFilter.PLAYER) : pickFilters.contains(PickFilter.NPCS);
    else if (entity instanceof RotatableTile)
      return pickFilters.contains(PickFilter.TILE_TOKENS);

    // Entities outside the three filtered kinds fall back to their own pickable flag.
    return entity.isPickable();
  }

  @Override
  public boolean onEntityTouchDown(Entity entity, int pointer, int button)
  {
    GameState overlay = currentOverlay();
    return overlay == null ? false : overlay.onTap (entity, button);
  }

  public void downloadAssets()
  {
    Array<Deferred> assetDeferreds = new Array<Deferred>();
    for (Asset asset: dungeon.assets)
      assetDeferreds.add(asset.download());

    if (assetDeferreds.size < 0) {
      loadAssets();
    } else {
      // loadAssets runs once, after every asset download has resolved.
      new DeferredAll(assetDeferreds).addCallback(new Callback() {public Object call(Object result, Object... args) {loadAssets(); return null;}});
    }
  }

  public void swapOverlay(GameState overlay)
  {
    // Replaces the top overlay without re-entering the one below, unlike a pop followed by a push.
    GameState oldOverlay = overlayStack.pop();
    if (oldOverlay != null)
      oldOverlay.exit();
    overlayStack.add(overlay);
    overlay.enter();
    notifyListeners();
  }

  public void removeListener(Refreshable listener)
  {
    listeners.removeValue (listener, true);
  }

  @Override
  public boolean onEntityTouchUp(Entity entity, int pointer, int button)
  {
    GameState overlay = currentOverlay();
    return overlay == null ? false : overlay.onDragStart (entity, button);
  }

  protected void unloadAssets()
  {
    for (int i = 1; i < 9; i++)
      BaseGame.getInstance().releaseAsset(GameUtils.format("tiles/Cooldown_{0}.png", i));

    BoardConfig config = BaseGame.getInstance().getConfig();
    BaseGame.getInstance().releaseAsset(config.tileModel);
    BaseGame.getInstance().releaseAsset(config.targetSquareTexture);
    BaseGame.getInstance().releaseAsset(config.boardTexture);
    for (ObjectMap.Entry<String, String> texture: config.tileOverlays)
      BaseGame.getInstance().releaseAsset(texture.value);
  }

  public Deferred loadBoardModel()
  {
    Deferred boardDef = BaseGame.getInstance().loadAsset(BaseGame.getInstance().getConfig().tileModel, Model.class);
    boardDef.addCallback(new Callback() {public Object call(Object result, Object... args) {setModel((Model)result); fitCamera(true); return null;}});
    return boardDef;
  }

  @Override
  public void dispose()
  {
    // Shadow resources are disposed before the world, and the asset paths requested in loadAssets
    // are released last.
    player.disposeEntity();
    player = null;
    if (shadowLight != null) {
      shadowLight.dispose();
      shadowLight = null;
    }
    if (shadowBatch != null) {
      shadowBatch.dispose();
      shadowBatch = null;
    }
    super.dispose();
    unloadAssets();
  }

  public GameState currentOverlay()
  {
    return overlayStack.size > 0 ? overlayStack.get(overlayStack.size - 1) : null;
  }

  public void popOverlay()
  {
    if (overlayStack.size == 0)
      return;
    GameState oldOverlay = overlayStack.pop();
    if (oldOverlay != null)
      oldOverlay.exit();
    // The state below the removed one is entered again, which matches the exit that pushOverlay
    // called on it.
    GameState newOverlay = currentOverlay();
    if (newOverlay != null)
      newOverlay.enter();
    notifyListeners();
  }

  public void notifyListeners()
  {
    for (Refreshable listener: listeners)
      listener.refresh();
  }

  public void pause()
  {
    paused = true;
  }

  public boolean isPaused()
  {
    return paused;
  }

  public Timeline swoopToPlayer()
  {
    // Returns null while already swooping, so a second swoop cannot overwrite the saved camera
    // position, and while the player's model is still loading (a fight resumed at the start).
    if (swooping || getPlayer().getToken().getBounds() == null) return null;
    BoardConfig config = BaseGame.getInstance().getConfig();
    Pool<Vector3> pool = Pools.get(Vector3.class);
    Vector3 playerPos = pool.obtain();
    BoardEntity playerToken = getPlayer().getToken();
    // Camera target is the player's square translation, plus the centre of the token's bounds,
    // plus the configured combat camera offset.
    Square playerSquare = playerToken.getSquare(dungeon.board);
    Square.SquareToken entity = playerSquare.getEntity();
    entity.getTransform().getTranslation (playerPos);
    playerPos.add(playerToken.getBounds().center);
    playerPos.add (config.combatCameraPosition);
    savedCameraPosition.set (camera.position);
    // Rotates from the game camera angle to the combat angle and zooms from 1 to the combat zoom;
    // returnFromSwoop runs the reverse toward savedCameraPosition.
    Timeline swoopAction = swoopCamera (config.gameCamera.angle, 1, config.combatAngle, config.combatZoom, playerPos.x, playerPos.y, playerPos.z);
    pool.free(playerPos);
    swooping = true;
    return swoopAction;
  }

  public Timeline returnFromSwoop()
  {
    if (!swooping) return null;
    // Cleared before the timeline runs, so a new swoop may start while the return animation is
    // still playing.
    swooping = false;
    BoardConfig config = BaseGame.getInstance().getConfig();
    return swoopCamera (config.combatAngle, config.combatZoom, config.gameCamera.angle, 1, savedCameraPosition.x, savedCameraPosition.y, savedCameraPosition.z);
  }

  public boolean isSwooping()
  {
    return swooping;
  }

  public Dungeon getDungeon()
  {
    return dungeon;
  }

  /**
   * @return the model
   */
  public Model getModel()
  {
    return model;
  }

  /**
   * @return the bounds
   */
  public BoundingBox getBounds()
  {
    return bounds;
  }

  /**
   * @return the floorTexture
   */
  public Texture getFloorTexture()
  {
    return floorTexture;
  }

  /**
   * @return the wallTexture
   */
  public Texture getWallTexture()
  {
    return wallTexture;
  }

  public Character getPlayer()
  {
    return player;
  }
}
