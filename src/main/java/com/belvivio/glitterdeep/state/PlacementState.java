/*
 * Handles the player's turn on the dungeon board: moving the player token to a highlighted
 * neighbour or teleport square, or taking a tile from the HUD hand, placing it on a square,
 * rotating it to a legal orientation and confirming it. Input comes in through the GameState touch
 * and drag hooks and through the HUD listener's cancel and confirm. The targetSquare,
 * selectedTile, draggedTile and dragging fields carry the selection between these calls. Moves and
 * placements are posted to the server; a reply with actions pushes an ActionResultState, and
 * otherwise enter rebuilds the turn. When the dungeon has an active combat, entering pushes a
 * CombatState instead.
 */
package com.belvivio.glitterdeep.state;

import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pools;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.BoardScene.PickFilter;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.core.Rotation;
import com.belvivio.glitterdeep.core.RotatableTile;
import com.belvivio.glitterdeep.net.Board;
import com.belvivio.glitterdeep.net.Character;
import com.belvivio.glitterdeep.net.Combat;
import com.belvivio.glitterdeep.net.Item;
import com.belvivio.glitterdeep.net.Pog;
import com.belvivio.glitterdeep.net.Square;
import com.belvivio.glitterdeep.net.TeleportTarget;
import com.belvivio.glitterdeep.net.actions.ActionResponse;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.GameHudScreen;
import com.belvivio.glitterdeep.ui.TipScreen;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

public class PlacementState extends GameState implements GameHudScreen.HudListener {

	/**
	 * Tip text queued by resetState the next time a turn is set up, then cleared so it shows once;
	 * being static, it outlives any one instance.
	 */
	public static String pendingMessage = null;

	/**
	 * Square the selected tile is staged on; when non-null, onConfirm sends the placement.
	 */
	private Square targetSquare;
	private RotatableTile selectedTile;
	/**
	 * Tile being dragged from the hand; set in onDragStart and cleared once it is placed,
	 * cancelled or confirmed.
	 */
	private RotatableTile draggedTile = null;
	/**
	 * True from onDragStart until the first drag event, so reselectTile runs once per drag.
	 */
	private boolean dragging = false;
	/**
	 * While set, the touch, drag and tap handlers ignore input and return false.
	 */
	private boolean requestPending = false;
    /**
     * Horizontal plane through the origin with normal +Y; drag rays are intersected with it.
     */
    private Plane groundPlane = new Plane(new Vector3(0, 1, 0), 0);
    /**
     * Screen-space vertical offset for the drag ray, computed once in the constructor.
     */
    private float tileHeight = 0;
    private GameHudScreen boardScreen;


	public PlacementState(final BoardScene host) {
		super(host);
		boardScreen = BaseGame.getInstance().getScreenManager().findScreen(GameHudScreen.class);
		tileHeight = computeTileHeight();
	}

	/**
	 * Marks a request pending and posts the dungeon id and target coordinates to dungeon/move; the
	 * caller handles the reply.
	 */
	private Deferred requestMove(final int x, final int y) {

		requestPending = true;

		Deferred d = BaseGame.getInstance().getServerConnection().request("dungeon/move", ActionResponse.class, "POST",
				"id", host.getDungeon().id, "x", x, "y", y);
		return d;

	}

	/**
	 * Clears every hand and board highlight first, so only this tile shows the selected texture.
	 */
	private void selectTile(RotatableTile tile) {
		clearHighlights();
		tile.setTileTexture("selected");
	}
 
	/**
	 * Stages the tile only when the picked entity is a square that accepts tiles. The tile's
	 * transform is copied from the square's and raised by the square's lift height. It then checks
	 * up to four quarter turns, starting from the tile's current rotation, and keeps the first one
	 * that fits.
	 */
	private void placeTile(RotatableTile tile, Entity entity) {

		if (entity instanceof Square.SquareToken) {
			Square square = ((Square.SquareToken)entity).getSquare();
			if (square.canPlaceTile()) {
				targetSquare = square;
			}
		}

		if (targetSquare != null) {
			selectedTile = tile;
			Matrix4 xform = selectedTile.getTransform();
			xform.set(targetSquare.getEntity().getTransform());
			xform.translate(0, targetSquare.getLiftHeight(), 0);
			selectedTile.setTileTexture("rotate");

			Rotation rotation = selectedTile.getTileRotation();
			for (int i = 0; i < 4; ++i) {
				if (targetSquare.canPlaceTile(selectedTile.getTile(), rotation)) {
					break;
				}
				rotation = rotation.plus(Rotation.NINETY);
			}
			
			selectedTile.rotateTo(rotation, true);
			AudioManager.getInstance().playSound("sfx/tile_clack.mp3");
		}
		else {
			// Without a target square the whole placement is cancelled and every hand tile returns
			// to the HUD.
			cancelPlacement();
		}

		// In both branches the drag ends, placement targets are hidden, and squares and tile
		// tokens become pickable again.
		draggedTile = null;
		host.getDungeon().board.hidePlacementTargets();
		host.setPickFilters(PickFilter.SQUARES, PickFilter.TILE_TOKENS);
	}

	private void highlightSquare(Board board, int fromX, int fromY, int toX, int toY) {
		// Marks the destination selected only when the host reports the move as legal.
		if (host.canMove(fromX, fromY, toX, toY)) {
			board.setTileOverlay(toX, toY, "selected");
		}
	}

	/**
	 * Shared by move and place replies: actions go to an ActionResultState overlay; otherwise
	 * enter runs again to reset the turn or start combat.
	 */
	private void handleMoveResponse(final ActionResponse response) {

		if (response.actions != null && response.actions.size > 0) {
			host.pushOverlay(new ActionResultState(host, response));
		}
		else {
			enter();
		}
	}
	
	/**
	 * Clears the pending flag and attaches the reply handler. An error shows a dialog, and that
	 * dialog's deferred is the callback's result; a success goes to handleMoveResponse and yields
	 * null.
	 */
	private void awaitRequest(Deferred request) {
		requestPending = false;
		
		request.addCallback(new Callback() {
			@Override
			public Object call(Object result, Object... args) {

				Deferred promise = null;

				if (result instanceof Throwable) {
					promise = ConfirmScreen.showError(result);
				}
				else {
					handleMoveResponse((ActionResponse)result);
				}

				return promise;

			}
		});
	}

	/**
	 * Returns false and changes nothing when the host says the player cannot reach the square.
	 * Otherwise it sends the move and animates the token at the same time; only after both the
	 * request and the animation complete does awaitRequest handle the reply, which reaches the
	 * callback as args[0].
	 */
	private boolean tryMoveTo(Square.SquareToken entity) {
		boolean handled = true;

		Square square = entity.getSquare();
		Character player = host.getPlayer();

		int x1 = player.x;
		int y1 = player.y;
		int x2 = square.x;
		int y2 = square.y;
		if (host.canMove(x1, y1, x2, y2)) {
			clearHighlights();

			Deferred moveRequest = requestMove(square.x, square.y);

			Deferred move = square.moveEntityHere(player.getToken());

			DeferredAll both = new DeferredAll(moveRequest, move);
			both.addCallback(new Callback() {
				@Override
				public Object call(Object result, Object... args) {
					Deferred request = (Deferred)args[0];
					awaitRequest(request);
					return request;
				}
			}, moveRequest);
		}
		else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Detaches the tile from its HUD slot, shows the placement targets, marks its slot as awaiting
	 * confirmation and returns every other hand tile to its slot. Clearing dragging keeps later
	 * drag events from repeating this.
	 */
	private void reselectTile(RotatableTile draggedTile) {

		draggedTile.setUIAttachPoint(null);
		host.getDungeon().board.showPlacementTargets();
		boardScreen.setTileConfirmState(boardScreen.getHandViews().indexOf(draggedTile, true), true);
		draggedTile.setVisible(true);
		for (RotatableTile view : boardScreen.getHandViews()) {
			if (view != draggedTile) {
				releaseTile(view);
			}
		}
		dragging = false;
	}

	/**
	 * Returns a hand tile to its HUD slot with confirm off, zero rotation and the default texture.
	 */
	private void releaseTile(RotatableTile tile) {
		boardScreen.setTileConfirmState(boardScreen.getHandViews().indexOf(tile, true), false);
		tile.restoreAttachPoint();
		tile.rotateTo(Rotation.ZERO,  false);
		tile.setTileTexture(null);
	}

	/**
	 * Sets up a fresh turn: drops any staged placement, registers for HUD confirm and cancel,
	 * rebuilds the hand, highlights legal moves and shows any queued tip.
	 */
	private void resetState() {

		targetSquare = null;
		selectedTile = null;
		
		boardScreen.addHudListener(this);

		host.setPickFilters(PickFilter.SQUARES, PickFilter.TILE_TOKENS);

		boardScreen.buildHand();

		highlightMoves();
		
		if (pendingMessage != null) {
			TipScreen.queueEvent(pendingMessage);
			pendingMessage = null;
		}
	}

	private void clearHighlights() {

		// Resets every hand tile's texture; the board overlays are left alone when there is no
		// player.
		Array<RotatableTile> tiles = boardScreen.getHandViews();
		for (int i = 0; i < tiles.size; ++i) {
			tiles.get(i).setTileTexture(null);
		}

		Character player = host.getPlayer();
		if (player != null) {
			Board board = host.getDungeon().board;
			// Clears the four orthogonal neighbours and the teleport targets of a pog under the
			// player, matching what highlightMoves sets.
			board.setTileOverlay(player.x - 1, player.y, null);
			board.setTileOverlay(player.x + 1, player.y, null);
			board.setTileOverlay(player.x, player.y - 1, null);
			board.setTileOverlay(player.x, player.y + 1, null);
			for (Pog pog : new Array.ArrayIterator<>(host.getDungeon().pogs)) {
				if (pog.x == player.x && pog.y == player.y) {
					for (TeleportTarget target : pog.teleport_targets) {
						board.setTileOverlay(target.x, target.y, null);
					}
				}
			}
		}
	}

	/**
	 * Checks each orthogonal neighbour, and the teleport targets of any pog on the player's square
	 * whose square exists and has a tile. For example, a player at (3,2) checks (2,2), (4,2),
	 * (3,1) and (3,3).
	 */
	private void highlightMoves() {

		clearHighlights();

		Character player = host.getPlayer();
		Board board = host.getDungeon().board;
		highlightSquare(board, player.x, player.y, player.x - 1, player.y);
		highlightSquare(board, player.x, player.y, player.x + 1, player.y);
		highlightSquare(board, player.x, player.y, player.x, player.y - 1);
		highlightSquare(board, player.x, player.y, player.x, player.y + 1);

		for (Pog pog : new Array.ArrayIterator<>(host.getDungeon().pogs)) {
			if (pog.x == player.x && pog.y == player.y) {
				
				for (TeleportTarget target : pog.teleport_targets) {
					Square square = board.getSquare(target.x, target.y);
					if (square != null && square.hasTile()) {
						highlightSquare(board, player.x, player.y, target.x, target.y);
					}
				}
			}
		}
	}

	/**
	 * Unlike placeTile, it turns ninety degrees before the first check, so the tile leaves its
	 * current rotation for the next one that fits, checking at most four quarter turns.
	 */
	private void rotateTile() {
		Rotation rot = selectedTile.getTileRotation();
		for (int i = 0; i < 4; ++i) {
			rot = rot.plus(Rotation.NINETY);
			if (targetSquare.canPlaceTile(selectedTile.getTile(), rot)) {
				break;
			}
		}
		
		selectedTile.rotateTo(rot, true);
		AudioManager.getInstance().playSound("sfx/piece_slide.mp3");
	}

	/**
	 * Returns every hand tile to the HUD, drops all drag and placement state, hides the targets
	 * and restores the move highlights.
	 */
	private void cancelPlacement() {


		Array<RotatableTile> tiles = boardScreen.getHandViews();
		for (int i = 0; i < tiles.size; ++i) {
			releaseTile(tiles.get(i));
		}

		dragging = false;
		draggedTile = null;
		targetSquare = null;
		selectedTile = null;
		host.getDungeon().board.hidePlacementTargets();
		highlightMoves();
	}

	/**
	 * Sends the target square coordinates, the tile's hand index and its rotation index; it is
	 * called from onConfirm only once targetSquare is set.
	 */
	private Deferred requestPlace() {
		requestPending = true;

		Deferred d = BaseGame.getInstance().getServerConnection().request("dungeon/place", ActionResponse.class, "POST",
				"id", host.getDungeon().id,
				"x", targetSquare.x,
				"y", targetSquare.y,
				"index", selectedTile.getTileIndex(),
				"rotation", selectedTile.getTileRotation().getIndex());
		return d;
	}
	

	
	/**
	 * Projects the bounds' dimension vector and twice that vector to screen space, and scales the
	 * vertical gap between the two points by the configured finger offset. For example, projected
	 * y values of 300 and 420 with an offset of 0.5 give 60.
	 */
	private float computeTileHeight() {
		Vector2 screenSpace1 = Pools.get(Vector2.class).obtain();
		Vector2 screenSpace2 = Pools.get(Vector2.class).obtain();
		Vector3 tileSpace = Pools.get(Vector3.class).obtain();
		host.getBounds().getDimensions(tileSpace);
		host.projectToScreen(tileSpace, screenSpace1);
		host.getBounds().getDimensions(tileSpace);
		tileSpace.scl(2);
		host.projectToScreen(tileSpace, screenSpace2);
		float height = Math.abs(screenSpace2.y - screenSpace1.y);
		Pools.get(Vector3.class).free(tileSpace);
		Pools.get(Vector2.class).free(screenSpace1);
		Pools.get(Vector2.class).free(screenSpace2);
		
		return height * BaseGame.getInstance().getConfig().fingerOffset;
	}



	/**
	 * Posts the item id through requestSync and clears the pending flag when the reply arrives,
	 * passing the result on unchanged.
	 */
	public Deferred useItem(final Item item) {

		requestPending = true;

		Deferred d = BaseGame.getInstance().getServerConnection().requestSync("item/use", "POST", "id", item.id);
		d.addCallback(new Callback() {
			public Object call(Object result, Object... args) {
				requestPending = false;
				return result;
			}
		});

		return d;
	}

	/**
	 * Does nothing while the host is paused; an active combat takes priority over setting up
	 * placement.
	 */
	@Override
	public void enter() {
		
		if (host.isPaused()) {
			return;
		}
		
		Combat combat = host.getDungeon().combat;
		if (combat != null) {
			host.pushOverlay(new CombatState(host, combat));
		}
		else {
			resetState();
		}
	}
		
	/**
	 * Ignored unless a tile is being dragged and no request is pending. The pick ray is cast from
	 * the touch point raised by tileHeight on screen, hit against the ground plane, and the tile
	 * is moved there, lifted by the lift height of the square at (0, 0).
	 */
	@Override
	public boolean onDrag(float screenX, float screenY, float deltaX, float deltaY) {
		
		if (requestPending) {
			return false;
		}

		if (draggedTile == null) {
			return false;
		}
		
		if (dragging) {
			reselectTile(draggedTile);
		}
		
		Square passable = host.getDungeon().board.getSquare(0, 0);

		Vector3 rayEnd = Pools.get(Vector3.class).obtain();
		Intersector.intersectRayPlane(host.getCamera().getPickRay(screenX, screenY - tileHeight), groundPlane, rayEnd); 
		float height = rayEnd.y + passable.getLiftHeight();

		rayEnd.y = height;
		// idt discards any earlier rotation, so the dragged tile follows the finger unrotated.
		draggedTile.getTransform().idt().translate(rayEnd); 
		Pools.get(Vector3.class).free(rayEnd);
		return true;
	}

	/**
	 * During a drag, a touch ends it: staged state is reset, only squares are made pickable for
	 * this pick, and placeTile either stages on what was hit or cancels.
	 */
	@Override
	public boolean onTouchDown(float screenX, float screenY, int pointer, int button) {
		
		if (requestPending) {
			return false;
		}
		
		if (draggedTile == null) {
			return false;
		}
		
		targetSquare = null;
		selectedTile = null;
		dragging = false;
		host.setPickFilters(PickFilter.SQUARES);
		Entity pick = host.pickEntity(screenX, screenY);
		placeTile(draggedTile, pick);

		return true;
	}

	/**
	 * Always returns false. A null entity cancels placement. Tapping the staged tile or its target
	 * square rotates it; tapping another hand tile cancels and selects that tile. With no tile
	 * selected, a square tap tries a move; with one selected, another square restages the tile
	 * there.
	 */
	@Override
	public boolean onTap(Entity entity, int button) {

		if (requestPending) {
			return false;
		}

		if (entity == null) {
			cancelPlacement();
			return false;
		}

		if (entity instanceof RotatableTile) {

			if (targetSquare != null && selectedTile == entity) {
				rotateTile();
			}
			else {
				onCancel();
				selectedTile = (RotatableTile)entity;
				selectTile(selectedTile);
				host.getDungeon().board.showPlacementTargets();
				AudioManager.getInstance().playSound("sfx/tile_clack.mp3");
			}
		}
		else if (entity instanceof Square.SquareToken) {

			if (selectedTile == null) {
				tryMoveTo((Square.SquareToken)entity);
				AudioManager.getInstance().playSound("sfx/tile_clack.mp3");
			}
			else if (selectedTile != null) {
				if (targetSquare != null && entity == targetSquare.getEntity()) {
					rotateTile();
				}
				else {
					reselectTile(selectedTile);
					placeTile(selectedTile, entity);
				}
			}
		}

		return false;
	}

	/**
	 * Clears the highlights and unregisters from the HUD, matching the registration in resetState.
	 */
	@Override
	public void exit() {
		clearHighlights();
		boardScreen.removeHudListener(this);
	}

	/**
	 * Starts a drag only for the left button on a hand tile other than the one already being
	 * dragged.
	 */
	@Override
	public boolean onDragStart(Entity entity, int button) {
		
		if (requestPending) {
			return false;
		}
		
		boolean handled = false;
		
		if (button == Buttons.LEFT && entity != draggedTile) {
			if (entity instanceof RotatableTile) {
				draggedTile = (RotatableTile)entity;
				dragging = true;
				handled = true;
			}
		}
	
	return handled;
	}
	
	@Override
	public void onCancel() {
		cancelPlacement();
	}

	/**
	 * Does nothing unless a target square is staged; when the place reply arrives it rebuilds the
	 * hand, and awaitRequest handles the reply.
	 */
	@Override
	public void onConfirm() {
		if (targetSquare != null) {
			draggedTile = null;
			Deferred  request = requestPlace();
			request.addCallback(new Callback() {
				public Object call(Object result, Object... args) {
					boardScreen.buildHand();
					return result;
				}
			});
			awaitRequest(request);
		}
	}


}
