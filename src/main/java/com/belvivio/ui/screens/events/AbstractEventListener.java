package com.belvivio.ui.screens.events;

import com.belvivio.ui.screens.IDescriptor;
import com.belvivio.ui.screens.Screen;

/**
 *
 * Base class for event listeners, with default implementations for the support of children.
 */
public abstract class AbstractEventListener implements Screen.IEventListener {

    /**
     * Returns a new empty array each time; listeners built on this class have no children.
     */
    @Override
    public IDescriptor[] getChildren() {
        return new IDescriptor[0];
    }

    @Override
    public Class[] getValidChildTypes() {
        // Null means no child types are accepted.
        return null;
    }

    @Override
    public void apply(Screen screen, String attribute) {
        // Default implementation does nothing
    }

    @Override
    public void run(Screen screen) {
        // Default implementation does nothing
    }

    @Override
    public void addChild(Screen screen, IDescriptor child, int index) {
        // Default implementation does nothing
    }

    @Override
    public void removeChild(Screen screen, IDescriptor child) {
        // Default implementation does nothing
    }
}
