/*
 * Replaces itself through the host's swapOverlay with a new PlacementState as soon as it is
 * entered.
 */
package com.belvivio.glitterdeep.state;

import com.belvivio.glitterdeep.core.BoardScene;

public class PlacementEntryState extends GameState {

	public PlacementEntryState(BoardScene host) {
		super(host);
	}
	
	@Override
	public void enter() {
		host.swapOverlay(new PlacementState(host));
	}

}
