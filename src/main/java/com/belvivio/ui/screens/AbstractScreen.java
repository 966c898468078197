package com.belvivio.ui.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.belvivio.ui.ActorActionDeferred;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.GestureDetectingStage;
import com.belvivio.util.async.Deferred;

/**
 * A screen on the ScreenManager's stack: a stage at the reference size with a root table, and the
 * listener of the stage's gestures.
 */
public abstract class AbstractScreen implements GestureDetector.GestureListener
{
	public Stage stage;
	protected ScreenManager _screenManager;
	protected DSGSkin _skin;
	/** Removed from the stack when another screen is pushed over it. */
	protected boolean _popWhenCovered;
	/** Screens below an opaque screen are not drawn. */
	protected boolean _opaque;
	/** Kept undisposed when popped, so it can be pushed again. */
	protected boolean _persistent;

	private Viewport viewport;
	private Table table;

	public AbstractScreen(ScreenManager screenManager, DSGSkin skin, boolean opaque, boolean persistent)
	{
		_screenManager = screenManager;
		_skin = skin;
		_opaque = opaque;
		_persistent = persistent;
		// An ExtendViewport keeps the reference size as the smallest world and extends one side to
		// match the window's aspect ratio.
		viewport = new ExtendViewport(screenManager.getReferenceWidth(), screenManager.getReferenceHeight());
		// Sized to the current window at once, so the viewport width and height are right before
		// the first resize. true centres the camera.
		viewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
		GestureDetectingStage gestureStage = new GestureDetectingStage(viewport, screenManager);
		gestureStage.setGestureListener(this);
		stage = gestureStage;
		table = new Table();
		// The root table always spans the whole stage.
		table.setFillParent(true);
		stage.addActor(table);
	}

	public Table getTable()
	{
		return table;
	}

	public DSGSkin getSkin()
	{
		return _skin;
	}

	public ScreenManager getScreenManager()
	{
		return _screenManager;
	}

	public String getName()
	{
		return getClass().getSimpleName();
	}

	public float getViewportWidth()
	{
		return viewport.getWorldWidth();
	}

	public float getViewportHeight()
	{
		return viewport.getWorldHeight();
	}

	public void show()
	{
	}

	public void hide()
	{
	}

	/** Called each frame while on top, after the stage has acted. */
	public void update(float delta)
	{
	}

	public void render()
	{
		// Each screen has its own viewport. It must be applied before drawing, because several
		// stacked screens draw in one frame.
		viewport.apply(true);
		stage.draw();
	}

	public void resize(int width, int height)
	{
		viewport.update(width, height, true);
	}

	public void dispose()
	{
		// Only the stage is freed here; subclasses free what else they own.
		stage.dispose();
	}

	/** A Deferred that fires after the given number of seconds of this screen's time. */
	public Deferred wait(float seconds)
	{
		// The delay runs on the stage root, and ScreenManager acts only the top screen's stage, so
		// the wait does not advance while the screen is covered.
		ActorActionDeferred deferred = new ActorActionDeferred(stage.getRoot(), Actions.delay(seconds));
		deferred.start();
		return deferred;
	}

	/**
	 * Shows text at (x, y) of the parent (the stage when null) that waits, then rises and fades
	 * out over the duration, and is removed.
	 */
	public void showFloatingText(String text, String font, Color color, float x, float y, int align,
			Group parent, float duration, float delay)
	{
		Label label = new Label(text, new Label.LabelStyle(_skin.getFont(font), color));
		// Packed first so the label has its size when placed by the alignment.
		label.pack();
		label.setPosition(x, y, align);
		if (parent != null)
		{
			parent.addActor(label);
		}
		else
		{
			stage.addActor(label);
		}
		// The text rises by twice its height, so a label 20 high moves 40 units. It is gone after
		// delay plus duration seconds.
		label.addAction(Actions.sequence(Actions.delay(delay),
				Actions.parallel(Actions.moveBy(0, label.getHeight() * 2, duration), Actions.fadeOut(duration)),
				Actions.removeActor()));
	}

	/**
	 * Every gesture handler here returns false, leaving the gesture unhandled. Subclasses override
	 * the ones they need.
	 */
	@Override
	public boolean touchDown(float x, float y, int pointer, int button)
	{
		return false;
	}

	@Override
	public boolean tap(float x, float y, int count, int button)
	{
		return false;
	}

	@Override
	public boolean longPress(float x, float y)
	{
		return false;
	}

	@Override
	public boolean fling(float velocityX, float velocityY, int button)
	{
		return false;
	}

	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY)
	{
		return false;
	}

	@Override
	public boolean panStop(float x, float y, int pointer, int button)
	{
		return false;
	}

	@Override
	public boolean zoom(float initialDistance, float distance)
	{
		return false;
	}

	@Override
	public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2)
	{
		return false;
	}

	@Override
	public void pinchStop()
	{
	}
}
