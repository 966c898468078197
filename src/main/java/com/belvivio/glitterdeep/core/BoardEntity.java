/*
 * Places a game entity on a dungeon board grid. It keeps a fractional board position whose integer
 * part picks the Square it is registered in, and its transform is parented to that square's
 * entity. moveToBoardPosition plays a rotate-then-slide tween. Only when that tween completes does
 * changeBoardPosition move the entity between squares and rebuild its local transform from the
 * board-to-world mapping. Facing, projectile and move helpers build tweens on the shared tween
 * manager and use pooled vectors for temporary maths.
 */
package com.belvivio.glitterdeep.core;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.net.Board;
import com.belvivio.glitterdeep.net.Dungeon;
import com.belvivio.glitterdeep.net.Square;
import com.belvivio.glitterdeep.ui.CompletionWatcher;
import com.belvivio.tween.Matrix4Accessor;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.equations.Linear;
import aurelienribon.tweenengine.equations.Quad;

public class BoardEntity extends Entity {
	public interface Controller {
	}
	
	/**
	 * Only a controller that is a net Character gets the onMoveBegin and onMoveEnd animation
	 * events.
	 */
	private Controller _controller;
	/**
	 * Kept in board units, and truncating to int gives the square. getBoardPosition returns this
	 * same object, so a caller that changes it moves the entity's logical position.
	 */
	protected Vector2 _boardPosition = new Vector2();
	protected boolean _mobile = false;
	
	/**
	 * Does nothing outside a BoardScene world. The world yaw is summed over the old parent chain
	 * before reparenting. It is then unwound over the new chain, so the facing in the world is
	 * kept across the square change.
	 */
	private void changeBoardPosition(float bx, float by) {
		BoardScene world = (BoardScene)getWorld();
		if (world != null) {
			// Figure out the global rotation
			float rotation = getRotation();
			Entity parent = _parent;
			while (parent != null) {
				rotation += parent.getRotation();
				parent = parent._parent;
			}
			
			// Get the board position as a world position
			Pool<Vector3> v3Pool = Pools.get(Vector3.class);
			Vector3 worldPosition = v3Pool.obtain();
			world.boardToWorld(bx, by, worldPosition);
			
			// Update the wrapped board position
			int oldWbX = (int)_boardPosition.x;
			int oldWbY = (int)_boardPosition.y;
			_boardPosition.set(bx, by);
			int newWbX = (int)_boardPosition.x;
			int newWbY = (int)_boardPosition.y;
			
			// Update the position in the square
			changeInSquare(world, oldWbX, oldWbY, newWbX, newWbY);
			
			// Update the local position and rotation
			Vector3 v = v3Pool.obtain();
			// Go down from the root to the new parent, subtracting each ancestor's translation and
			// undoing its rotation, to turn the world position into a local one.
			Array<Entity> ancestors = new Array<Entity>();
			for (parent = _parent; parent != null; parent = parent._parent) {
				// Inserting at 0 orders the ancestors root first, so each translate-and-unrotate
				// step is undone in the right order.
				ancestors.insert(0, parent);
			}
			for (Entity ancestor : ancestors) {
				rotation -= ancestor.getRotation();
				ancestor.getTransform().getTranslation(v);
				worldPosition.sub(v);
				worldPosition.rotate(-ancestor.getRotation(), 0, 1, 0);
			}
			_rotation = normalizeAngle(rotation);
			// The transform is rebuilt from scratch as a Y rotation plus a translation, dropping
			// any leftover tween offsets.
			_transform.setToRotation(0, 1, 0, _rotation);
			_transform.setTranslation(worldPosition);
			
			// Free stuff
			v3Pool.free(worldPosition);
			v3Pool.free(v);
		}
	}
	
	/**
	 * Turns a board offset into the parent's frame by undoing each ancestor's rotation. For
	 * example, (1,0) under a parent rotated 90 becomes (0,-1).
	 */
	private Vector2 deltaTo(Vector2 output, float x2, float y2) {
		output.set(x2 - _boardPosition.x, y2 - _boardPosition.y);
		Entity parent = _parent;
		while (parent != null) {
			output.rotate(-parent.getRotation());
			parent = parent._parent;
		}
		return output;
	}
	
	/**
	 * Negatives rise into [0,360), while values above 360 fall into (0,360]. So 450 gives 90, -90
	 * gives 270, and exactly 360 or 720 give 360, which the turn special cases below rely on.
	 */
	private float normalizeAngle(float angle) {
		if (angle > 360) {
			while (angle > 360) {
				angle -= 360;
			}
		} else {
			while (angle < 0) {
				angle += 360;
			}
		}
		return angle;
	}
	
	/**
	 * Registers the entity in the square without reparenting it or touching its transform, then
	 * asks the square to realign its entities.
	 */
	public void addToSquare(BoardScene world, float bx, float by) {
		_boardPosition.set(bx, by);
		setInSquare(world, (int)bx, (int)by, true);
		Dungeon dungeon = world.getDungeon();
		Square square = dungeon.board.getSquare((int)bx, (int)by);
		square.realignEntities();
	}
	
	/**
	 * If both coordinates name the same square, the entity is removed and added back to it.
	 */
	protected void changeInSquare(BoardScene world, int bx1, int by1, int bx2, int by2) {
		Dungeon dungeon = world.getDungeon();
		Board map = dungeon.board;
		Square square1 = map.getSquare(bx1, by1);
		Square square2 = map.getSquare(bx2, by2);
		
		square1.removeEntity(this);
		setParent(square2.getEntity());
		square2.addEntity(this);
	}
	
	/**
	 * The tween is built but not started. Its callback stores the final angle in _rotation, so the
	 * field agrees with the tweened transform once the tween completes.
	 */
	public CompletionWatcher createFacingTween(float angle, float duration) {
		BaseTween<?> facingTween = Tween.to(getTransform(), Matrix4Accessor.YAW, duration).target(angle);
		CompletionWatcher watcher = new CompletionWatcher(facingTween);
		watcher.addCallback(new Callback() {
			@Override
			public Object call(Object input, Object... args) {
				setRotation(angle);
				return input;
			}
		});
		return watcher;
	}
	
	@Override
	public ModelInstance createModelInstance(Model model, float scale) {
		return super.createModelInstance(model, scale);
	}
	
	public CompletionWatcher face(BoardEntity other, boolean setRotation, float duration) {
		float angle = getAngleTo(other);
		CompletionWatcher tween = createFacingTween(angle, duration);
		if (setRotation) {
			// When setRotation is false the tween is not started, and the caller must start the
			// returned watcher's task.
			tween.getTask().start(BaseGame.getInstance().getTweenManager());
		}
		return tween;
	}
	
	/**
	 * The projectile starts at this entity's board square, raised by this entity's bounds centre
	 * and facing the target. It flies linearly to the target's model position plus the target's
	 * bounds centre. Its duration is the board distance times 0.2, so 5 board units takes 1
	 * second. On arrival the hit sound plays and the projectile is disposed.
	 */
	public Deferred fireProjectile(BoardEntity projectile, BoardEntity target, String launchSound, String hitSound) {
		Pool<Vector3> v3Pool = Pools.get(Vector3.class);
		Vector3 startPos = v3Pool.obtain();
		Vector3 targetPos = v3Pool.obtain();
		Vector3 worldDelta = v3Pool.obtain();
		Pool<Vector2> v2Pool = Pools.get(Vector2.class);
		Vector2 boardDelta = v2Pool.obtain();
		
		BoardScene world = (BoardScene)getWorld();
		
		// Get the target and attacker locations
		target.getModelInstance().transform.getTranslation(targetPos);
		getModelInstance().transform.getTranslation(startPos);

		// Fire the projectile
		Vector2 boardPosition = getBoardPosition();
		projectile.setBoardPosition(boardPosition.x, boardPosition.y);
		world.addEntity(projectile);
		world.boardToWorld(boardPosition.x, boardPosition.y, worldDelta);
		projectile.getTransform().setToTranslation(worldDelta);
		projectile.getTransform().translate(getBounds().center);
		projectile.setFacing(target);
		
		// Tween to the target position
		targetPos.add(target.getBounds().center);
		// worldDelta is reused: it held the launch point and now holds the world offset to the
		// target.
		worldDelta.set(targetPos).sub(startPos);
		world.worldToBoard(worldDelta.x, worldDelta.y, worldDelta.z, boardDelta);
		float projectileSpeed = 0.2f;
		float delta = boardDelta.len() * projectileSpeed;
		
		AudioManager.getInstance().playSound(launchSound);
		
		// moveTo passes plain floats to the tween, so the pooled targetPos can be freed below
		// while the tween still runs.
		Deferred completion = projectile.moveTo(targetPos, delta, Linear.INOUT);
		completion.addCallback(new Callback() {
			@Override
			public Object call(Object input, Object... args) {
				AudioManager.getInstance().playSound(hitSound);
				projectile.dispose();
				return input;
			}
		});
		
		// Knock the attacker back from the target and return
		worldDelta.set(startPos).sub(targetPos).nor().scl(getBounds().dimensions.x * 0.25f);
		float bounceDuration = 0.1f;
		Tween.to(getModelInstance().transform, Matrix4Accessor.TXYZ, bounceDuration)
			.targetRelative(worldDelta.x, worldDelta.y, worldDelta.z)
			.repeatYoyo(1, 0)
			.start(BaseGame.getInstance().getTweenManager());
		
		// Free stuff
		v3Pool.free(startPos);
		v3Pool.free(targetPos);
		v3Pool.free(worldDelta);
		v2Pool.free(boardDelta);
		
		return completion;
	}
	
	/**
	 * Vector2.angle gives degrees counter-clockwise from +x. Ancestor rotations are subtracted to
	 * make the angle local. For example, a heading of (0,1) is 90, and under a parent at 90 it
	 * gives 0.
	 */
	public float getAngleBetween(Vector2 p1, Vector2 p2) {
		Pool<Vector2> v2Pool = Pools.get(Vector2.class);
		Vector2 heading = v2Pool.obtain();
		heading.set(p2).sub(p1).nor();
		float angle = heading.angle();
		Entity parent = _parent;
		while (parent != null) {
			angle -= parent.getRotation();
			parent = parent._parent;
		}
		v2Pool.free(heading);
		angle = normalizeAngle(angle);
		return angle;
	}
	
	public float getAngleTo(Vector2 otherPosition) {
		return getAngleBetween(_boardPosition, otherPosition);
	}
	
	public float getAngleTo(BoardEntity other) {
		return getAngleTo(other.getBoardPosition());
	}
	
	public Vector2 getBoardPosition() {
		return _boardPosition;
	}

	public Controller getController() {
		return _controller;
	}
	
	/**
	 * Returns null when the entity is not in a BoardScene.
	 */
	public Dungeon getDungeon() {
		Dungeon dungeon = null;
		World world = getWorld();
		if (world instanceof BoardScene) {
			dungeon = ((BoardScene)world).getDungeon();
		}
		return dungeon;
	}
	
	public Square getSquare(Board board) {
		return board.getSquare(_boardPosition);
	}
	
	public boolean isMobile() {
		return _mobile;
	}
	
	/**
	 * Relative move of the entity transform, started at once. The returned watcher completes when
	 * the tween does.
	 */
	public Deferred moveBy(float deltaX, float deltaY, float deltaZ, float duration, TweenEquation ease) {
		BaseTween<?> move = Tween.to(getTransform(), Matrix4Accessor.TXYZ, duration)
			.targetRelative(deltaX, deltaY, deltaZ)
			.ease(ease)
			.start(BaseGame.getInstance().getTweenManager());
		return new CompletionWatcher(move);
	}
	
	public Deferred moveBy(Vector3 deltaPos, float duration, TweenEquation ease) {
		return moveBy(deltaPos.x, deltaPos.y, deltaPos.z, duration, ease);
	}
	
	public Deferred moveTo(float x, float y, float z, float duration, TweenEquation ease) {
		BaseTween<?> move = Tween.to(getTransform(), Matrix4Accessor.TXYZ, duration)
			.target(x, y, z)
			.ease(ease)
			.start(BaseGame.getInstance().getTweenManager());
		return new CompletionWatcher(move);
	}

	public Deferred moveTo(Vector3 position, float duration) {
		return moveTo(position, duration, Quad.INOUT);
	}
	
	public Deferred moveTo(Vector3 position, float duration, TweenEquation ease) {
		return moveTo(position.x, position.y, position.z, duration, ease);
	}
	
	/**
	 * Turns first, only if the integer square changes, then slides, only if the offset is
	 * non-zero. _boardPosition and the square are updated only by the completion callback, so
	 * during the tween they still name the start square.
	 */
	public Deferred moveToBoardPosition(final float bx, final float by) {
		Pool<Vector2> v2Pool = Pools.get(Vector2.class);
		
		// Initialize the tween sequence
		Timeline sequence = Timeline.createSequence();
		
		// Rotate to face the target position
		int wbX = (int)_boardPosition.x;
		int wbY = (int)_boardPosition.y;
		if (wbX != (int)bx || wbY != (int)by) {
			Vector2 target = v2Pool.obtain();
			target.set(bx, by);
			float angle = getAngleTo(target);
			v2Pool.free(target);
			
			// Special case for 270 degrees
			if (angle == 270 && _rotation == 0) {
				_rotation = 360;
				
			} else if (_rotation == 360 && angle == 90) {
				_rotation = 0;
				
			} else if (angle == 0 && _rotation == 270) {
				angle = 360;
			}
			sequence.push(Tween.to(this, EntityRotationAccessor.ROTATION, 0.25f).target(angle));
		}
		
		// Update the position AFTER the rotation
		Vector2 delta = v2Pool.obtain();
		delta.set(bx - _boardPosition.x, by - _boardPosition.y);
		Entity parent = _parent;
		while (parent != null) {
			delta.rotate(-parent.getRotation());
			parent = parent._parent;
		}
		if (delta.x != 0 || delta.y != 0) {
			Timeline positionSeq = sequence.beginParallel();
			positionSeq.push(Tween.to(getTransform(), Matrix4Accessor.TX, 0.5f).targetRelative(delta.x));
			// Board x maps to transform X and board y to negative Z.
			positionSeq.push(Tween.to(getTransform(), Matrix4Accessor.TZ, 0.5f).targetRelative(-delta.y));
			
			// If we just arrived on a different cell then do a "bump"
			if (wbX != (int)bx || wbY != (int)by) {
				float duration = 0.5f;
				// The bump rises 1 unit in 0.25 s and comes back, so it ends with the 0.5 s slide.
				Tween bump = Tween.to(this.getTransform(), Matrix4Accessor.TY, duration * 0.5f).targetRelative(1.0f).repeatYoyo(1, 0.0f);
				
				// Tell the controller to start/stop move animations
				if (_controller instanceof com.belvivio.glitterdeep.net.Character) {
					final com.belvivio.glitterdeep.net.Character ch = (com.belvivio.glitterdeep.net.Character)_controller;
					ch.fireAnimations("onMoveBegin");
					bump.setCallback(new TweenCallback() {
						@Override
						public void onEvent(int eventType, BaseTween<?> source) {
							// The bump finishing ends the move animation.
							if (eventType == TweenCallback.COMPLETE) {
								ch.fireAnimations("onMoveEnd");
							}
						}
					});
				}
				positionSeq.push(bump);
			}
			positionSeq.end();
		}
		
		sequence.start(BaseGame.getInstance().getTweenManager());
		
		// Free stuff
		v2Pool.free(delta);
		
		// Create the watcher, call ourself when we get there
		Deferred watcher = new CompletionWatcher(sequence);
		watcher.addCallback(new Callback() {
			@Override
			public Object call(Object input, Object... args) {
				changeBoardPosition(bx, by);
				// Returns null, so later callbacks on this watcher receive null, not the original
				// input.
				return null;
			}
		});
		return watcher;
	}
	
	@Override
	public void remove() {
		// Removes the entity from the square at its current board position before the base
		// removal.
		Dungeon dungeon = getDungeon();
		if (dungeon != null) {
			Board map = dungeon.board;
			Square square = getSquare(map);
			if (square != null) {
				square.removeEntity(this);
			}
		}
		super.remove();
	}
	
	public void setBoardPosition(float x, float y) {
		_boardPosition.set(x, y);
	}
	
	public void setController(Controller controller) {
		_controller = controller;
	}
	
	public void setFacing(BoardEntity other) {
		setRotation(getAngleTo(other));
	}
	
	protected void setInSquare(BoardScene world, int bx, int by, boolean added) {
		Dungeon dungeon = world.getDungeon();
		Board map = dungeon.board;
		Square square = map.getSquare(bx, by);
		if (added) {
			square.addEntity(this);
		} else {
			// When added is false, this calls remove(), which also removes the entity itself, not
			// just its square entry.
			remove();
		}
	}
	
	public void setMobile(boolean mobile) {
		_mobile = mobile;
	}

	/**
	 * Only tweens the transform and leaves _boardPosition unchanged. On a sequence timeline the X
	 * and Z moves play one after the other, and on a parallel one they play together.
	 */
	public void tweenToBoardPosition(Timeline sequence, float px, float py, float duration) {
		Pool<Vector2> v2Pool = Pools.get(Vector2.class);
		Vector2 current = v2Pool.obtain();
		deltaTo(current, px, py);
		sequence.push(Tween.to(getTransform(), Matrix4Accessor.TX, duration).targetRelative(current.x));
		sequence.push(Tween.to(getTransform(), Matrix4Accessor.TZ, duration).targetRelative(-current.y));
	}
}
