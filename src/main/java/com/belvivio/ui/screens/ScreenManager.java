package com.belvivio.ui.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.Array;

/**
 * The stack of screens. The top screen gets input first, then the added processors; it acts and
 * updates each frame. Screens are drawn from the top-most opaque one upwards. A screen taken off
 * the stack is disposed at once, unless it is kept for reuse.
 */
public class ScreenManager
{
	public interface BackHandler
	{
		boolean handleBack();
	}

	private final int referenceWidth;
	private final int referenceHeight;
	private final Array<AbstractScreen> screens = new Array<AbstractScreen>();
	private final Array<InputProcessor> processors = new Array<InputProcessor>();
	private final InputMultiplexer input = new InputMultiplexer();
	private final Array<String> debugText = new Array<String>();
	private BackHandler defaultBackHandler;

	public ScreenManager(int referenceWidth, int referenceHeight)
	{
		this.referenceWidth = referenceWidth;
		this.referenceHeight = referenceHeight;
	}

	/**
	 * The reference sizes are stored as ints and returned as floats.
	 */
	public float getReferenceWidth()
	{
		return referenceWidth;
	}

	public float getReferenceHeight()
	{
		return referenceHeight;
	}

	public void pushScreen(AbstractScreen screen, boolean transition)
	{
		// The covered screen is hidden before the new one shows. If it pops when covered, it is
		// taken off and disposed unless persistent.
		AbstractScreen covered = getActiveScreen();
		if (covered != null)
		{
			covered.hide();
			if (covered._popWhenCovered)
			{
				screens.removeValue(covered, true);
				release(covered);
			}
		}
		screens.add(screen);
		// Input moves to the new screen before its show() runs.
		updateInput();
		screen.show();
	}

	/** Replaces the top screen; the screen below it is not shown. */
	public void swapScreen(AbstractScreen screen, boolean transition)
	{
		AbstractScreen top = getActiveScreen();
		if (top != null)
		{
			top.hide();
			// Unlike pushScreen, the screen below is neither hidden nor popped, since it is not
			// covered anew.
			screens.pop();
			release(top);
		}
		screens.add(screen);
		updateInput();
		screen.show();
	}

	public AbstractScreen popScreen()
	{
		AbstractScreen top = removeTop();
		showTop();
		return top;
	}

	/** Pops until an instance of the class is on top, and returns it. */
	public AbstractScreen popToScreen(Class<? extends AbstractScreen> type)
	{
		// With no instance on the stack, every screen is popped and null is returned.
		while (screens.size > 0 && !type.isInstance(getActiveScreen()))
		{
			removeTop();
		}
		showTop();
		return getActiveScreen();
	}

	/** Pops the top-most instance of the class and every screen above it. */
	public void popBelow(Class<? extends AbstractScreen> type)
	{
		// Unlike popToScreen, nothing is popped when there is no instance.
		if (findScreen(type) == null)
		{
			return;
		}
		while (screens.size > 0 && !type.isInstance(getActiveScreen()))
		{
			removeTop();
		}
		// The instance itself is popped too.
		removeTop();
		showTop();
	}

	@SuppressWarnings("unchecked")
	public <T extends AbstractScreen> T findScreen(Class<T> type)
	{
		// Searches from the top down, so the top-most instance wins.
		for (int i = screens.size - 1; i >= 0; i--)
		{
			if (type.isInstance(screens.get(i)))
			{
				return (T) screens.get(i);
			}
		}
		return null;
	}

	public AbstractScreen getActiveScreen()
	{
		return screens.size > 0 ? screens.peek() : null;
	}

	public void setDefaultBackHandler(BackHandler handler)
	{
		defaultBackHandler = handler;
	}

	/** The top screen handles back if it can, else the default handler; false lets the app exit. */
	public boolean handleBack()
	{
		AbstractScreen top = getActiveScreen();
		// A top screen that is a BackHandler decides alone; the default handler is not asked even
		// when it returns false.
		if (top instanceof BackHandler)
		{
			return ((BackHandler) top).handleBack();
		}
		return defaultBackHandler != null && defaultBackHandler.handleBack();
	}

	public void addInputProcessor(InputProcessor processor)
	{
		processors.add(processor);
		updateInput();
	}

	public void removeInputProcessor(InputProcessor processor)
	{
		processors.removeValue(processor, true);
		updateInput();
	}

	/** A line drawn over the screens on the next frame only. */
	public void addDebugText(String text)
	{
		debugText.add(text);
	}

	public void update(float delta)
	{
		AbstractScreen top = getActiveScreen();
		if (top != null)
		{
			// Only the top screen acts. Actions and waits on covered screens are paused.
			top.stage.act(delta);
			top.update(delta);
		}
	}

	public void render()
	{
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		// Walks down from the top to the first opaque screen. Screen 0 is the lowest ever drawn.
		// An empty stack gives -1, and nothing is drawn.
		int first = screens.size - 1;
		while (first > 0 && !screens.get(first)._opaque)
		{
			first--;
		}
		for (int i = Math.max(first, 0); i < screens.size; i++)
		{
			screens.get(i).render();
		}
		AbstractScreen top = getActiveScreen();
		if (top != null && debugText.size > 0)
		{
			BitmapFont font = top.getSkin().getFont("debug");
			// The debug lines use the top stage's batch, after all the screens have drawn.
			Batch batch = top.stage.getBatch();
			batch.begin();
			font.setColor(Color.WHITE);
			// Lines go upward from one line height above the bottom, 10 units from the left.
			float y = font.getLineHeight();
			for (String line : debugText)
			{
				font.draw(batch, line, 10, y);
				y += font.getLineHeight();
			}
			batch.end();
		}
		// Cleared every frame, even with no screen, so each line shows for one frame only.
		debugText.clear();
	}

	public void resize(int width, int height)
	{
		for (AbstractScreen screen : screens)
		{
			screen.resize(width, height);
		}
	}

	public void disposeAllScreens()
	{
		// Disposes persistent screens too, and calls no hide().
		for (AbstractScreen screen : screens)
		{
			screen.dispose();
		}
		screens.clear();
	}

	private AbstractScreen removeTop()
	{
		AbstractScreen top = getActiveScreen();
		if (top != null)
		{
			top.hide();
			screens.pop();
			release(top);
		}
		return top;
	}

	private void release(AbstractScreen screen)
	{
		// A persistent screen outlives its removal; whoever keeps it must dispose it.
		if (!screen._persistent)
		{
			screen.dispose();
		}
	}

	private void showTop()
	{
		updateInput();
		if (getActiveScreen() != null)
		{
			getActiveScreen().show();
		}
	}

	private void updateInput()
	{
		// Rebuilt from scratch each time, so the top stage always comes first and then the
		// processors in the order they were added.
		input.clear();
		if (getActiveScreen() != null)
		{
			input.addProcessor(getActiveScreen().stage);
		}
		for (InputProcessor processor : processors)
		{
			input.addProcessor(processor);
		}
		Gdx.input.setInputProcessor(input);
	}
}
