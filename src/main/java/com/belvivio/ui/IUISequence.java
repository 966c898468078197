/*
 * A UI sequence bound to a stage: begin, end, per-frame update, repositioning, and an exposed
 * Deferred.
 */
package com.belvivio.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.belvivio.util.async.Deferred;

public interface IUISequence
{
  void begin(Stage stage);
  void end(Stage stage);
  Deferred getDeferred();
  void update(float elapsedTime);
  void updatePosition(Stage stage);
}
