/*
 * Plays a frame sequence as a drawable, choosing the frame from its own elapsed time whenever it
 * is drawn. It can also be built as a horizontally mirrored copy of another.
 */
package com.belvivio.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;

public class AnimatedDrawable extends BaseDrawable
{
  private Animation<TextureRegion> _animation;
  private float _frameDuration;
  private boolean _looping;
  private TextureRegion[] _regions;
  private float _stateTime;
  
  public AnimatedDrawable(TextureRegion[] regions, float frameDuration, boolean looping)
  {
    _regions = regions;
    _frameDuration = frameDuration;
    _looping = looping;
    init();
  }
  
  public AnimatedDrawable(AnimatedDrawable source, boolean flipX)
  {
    // Flipping works on new TextureRegion copies, so the source's regions stay unflipped; without
    // flip the region array is shared.
    if (flipX)
    {
      TextureRegion[] newRegions = new TextureRegion[source._regions.length];
      for (int i = 0; i < newRegions.length; i++)
      {
        newRegions[i] = new TextureRegion(source._regions[i]);
        newRegions[i].flip(true, false);
      }
      _regions = newRegions;
    }
    else
    {
      _regions = source._regions;
    }
    _frameDuration = source._frameDuration;
    _looping = source._looping;
    init();
  }
  
  private void init()
  {
    _animation = new Animation<TextureRegion>(_frameDuration, _regions);
    _stateTime = 0;
    // The minimum size comes from the first frame.
    setMinWidth(_animation.getKeyFrame(0).getRegionWidth());
    setMinHeight(_animation.getKeyFrame(0).getRegionHeight());
  }
  
  @Override
  public void draw(Batch batch, float x, float y, float width, float height)
  {
    // Time advances by the frame delta on every draw call, and a non-looping animation stays on
    // its last frame once the time passes the end.
    _stateTime += Gdx.graphics.getDeltaTime();
    TextureRegion frame = _animation.getKeyFrame(_stateTime, _looping);
    batch.draw(frame, x, y, width, height);
  }
}
