/*
 * Fires a named screen event when run, either at once or after the screen's wait for the given
 * delay completes. read and write carry the event name and delay through a fireEvent element.
 */
package com.belvivio.ui.screens.events;

import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;
import com.belvivio.util.async.Callback;

import java.io.IOException;

/**
 * An event listener that fires an event, optionally after a delay.
 */
public class FireEventEventListener extends AbstractEventListener {

    public String _eventName = "";
    public float _delay = 0;

    @Override
    public void read(XmlReader.Element element) {
        _eventName = element.get("event");
        // A missing delay means zero, which fires immediately.
        _delay = element.getFloat("delay", 0);
    }

    @Override
    public XmlWriter write(XmlWriter xml) throws IOException {

        xml = xml.element("fireEvent");
        xml.attribute("event", _eventName);
        xml.attribute("delay", _delay);

        // The returned writer is still inside the fireEvent element; closing it is left to the
        // caller.
        return xml;
    }

    @Override
    public String toString() {
        return "Fire Event";
    }

    @Override
    public void run(final Screen screen) {

        // Only an exact zero skips the wait; any other value, negative included, goes through
        // screen.wait.
        if (_delay == 0) {
            screen.fireEvent(_eventName);
        }
        else {
            screen.wait(_delay).addCallback(new Callback() {
                @Override
                public Object call(Object caller, Object... args) {
                    // _eventName is read when the callback runs, so a change made during the delay
                    // is the one fired.
                    screen.fireEvent(_eventName);
                    return null;
                }
            });
        }
    }
}
