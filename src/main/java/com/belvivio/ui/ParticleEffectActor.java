/*
 * Shows a particle effect as an actor: the effect starts on construction, follows the actor's
 * position and advances with each act, and cleanUp disposes it, after which act leaves it alone.
 */
package com.belvivio.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class ParticleEffectActor extends Actor
{
  ParticleEffect effect;
  
  public ParticleEffectActor(ParticleEffect effect)
  {
    this.effect = effect;
    this.effect.start();
  }
  
  @Override
  public void act(float delta)
  {
    super.act(delta);
    if (effect != null)
    {
      effect.setPosition(getX(), getY());
      effect.update(delta);
    }
  }
  
  public void cleanUp()
  {
    effect.dispose();
    effect = null;
  }
  
  @Override
  public void draw(Batch batch, float parentAlpha)
  {
    effect.draw(batch);
  }
}
