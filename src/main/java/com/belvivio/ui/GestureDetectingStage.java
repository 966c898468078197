/*
 * Passes input to the stage's actors first and hands whatever they leave to an optional gesture
 * detector. Unhandled mouse-wheel scrolling becomes zoom calls on the gesture listener, and back
 * keys go to the screen manager. setGestureListener creates the detector and is meant to be called
 * once; until then only the stage sees input.
 */
package com.belvivio.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.input.GestureDetector.GestureListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.belvivio.ui.screens.ScreenManager;

public class GestureDetectingStage extends Stage
{
  private static final float SCROLL_ZOOM_FACTOR = -10.0f;
  private GestureDetector _detector;
  private GestureListener _listener;
  private float _scrollZoom = 0.0f;
  private ScreenManager _screenManager;
  
  public GestureDetectingStage(Viewport viewport, ScreenManager screenManager)
  {
    super(viewport);
    _screenManager = screenManager;
  }
  
  @Override
  public boolean keyDown(int keyCode)
  {
    boolean handled = true;
    // Back and Backspace reach the screen manager only when no actor took them; if the manager
    // does not handle back, the application exits, and either way the key counts as handled.
    if (!super.keyDown(keyCode))
    {
      switch (keyCode)
      {
      case Keys.BACK:
      case Keys.BACKSPACE:
        if (!_screenManager.handleBack())
        {
          Gdx.app.exit();
        }
        break;
        
      default:
        handled = false;
        break;
      }
    }
    return handled;
  }

  @Override
  public boolean keyUp(int keyCode)
  {
    boolean handled = false;
    if (keyCode == 244)
    {
      handled = false; // key 244 is never passed on to the stage
    }
    else
    {
      handled = super.keyUp(keyCode);
    }
    return handled;
  }

  @Override
  public boolean scrolled(float amountX, float amountY)
  {
    boolean scrolled = false;
    if (!super.scrolled(amountX, amountY))
    {
      if (_detector != null && _listener != null)
      {
        // Scroll amounts accumulate, so with a factor of -10 each wheel step of +1 lowers the
        // running zoom distance by 10: three steps give -30, passed with an initial distance of 0.
        _scrollZoom += (amountY * SCROLL_ZOOM_FACTOR);
        scrolled = _listener.zoom(0.0f, _scrollZoom);
      }
    }
    else
    {
      scrolled = true;
    }
    return scrolled;
  }
  
  public void setGestureListener(GestureListener gestureListener)
  {
    assert _detector == null;
    _detector = new GestureDetector(gestureListener);
    _listener = gestureListener;
  }

  @Override
  public boolean touchDown(int screenX, int screenY, int pointer, int button)
  {
    // The detector sees a touch event only when the stage did not handle it.
    return super.touchDown(screenX, screenY, pointer, button) || 
            _detector != null && _detector.touchDown(screenX, screenY, pointer, button);
  }

  @Override
  public boolean touchDragged(int screenX, int screenY, int pointer)
  {
    return super.touchDragged(screenX, screenY, pointer) || 
            _detector != null && _detector.touchDragged(screenX, screenY, pointer);
  }

  @Override
  public boolean touchUp(int screenX, int screenY, int pointer, int button)
  {
    return super.touchUp(screenX, screenY, pointer, button) || 
            _detector != null && _detector.touchUp(screenX, screenY, pointer, button);
  }
  
}
