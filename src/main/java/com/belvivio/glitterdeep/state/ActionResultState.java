/*
 * Overlay state that shows a server action response when entered, then pops the host's top overlay
 * once the response's display deferred fires.
 */
package com.belvivio.glitterdeep.state;

import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.net.actions.ActionResponse;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class ActionResultState extends GameState {

	private ActionResponse response;

	public ActionResultState(BoardScene host, ActionResponse response) {
		super(host);
		this.response = response;
	}

	@Override
	public void enter() {

		Deferred d = response.display();
		d.addCallback(new Callback() {
			public Object call(Object result, Object... args) {
				host.popOverlay();
				return null;
			}
		});
	}

}
