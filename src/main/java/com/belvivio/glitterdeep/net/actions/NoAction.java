package com.belvivio.glitterdeep.net.actions;

/**
 * Placeholder action that completes at once.
 */
public class NoAction extends Action {
    // Just leave action unimplemented.
}
