/*
 * Base for board overlay states: holds the owning BoardScene and supplies empty lifecycle hooks
 * plus input handlers that return false, so subclasses override only the events they handle.
 */
package com.belvivio.glitterdeep.state;

import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.Entity;

public abstract class GameState {
	
	protected BoardScene host;
	
	public GameState(BoardScene host) {
		this.host = host;
	}
	
	public void enter() {
		
	}

	public void update(float delta) {
	}
	
	public boolean onDrag(float x, float y, float deltaX, float deltaY) {
		return false;
	}
	
	public boolean onTouchDown(float screenX, float screenY, int pointer, int button) {
		return false;
	}

	public boolean onTap(Entity entity, int button) {
		return false;
	}

	public void exit() {
		
	}

	public boolean onDragStart(Entity entity, int button) {
		return false;
	}

}
