/*
 * Describes a libGDX TextButton through its localized text, a skin style name and an optional
 * event name fired on click. The nested FireEventClickListener links the button to the screen by
 * forwarding each change event to Screen.fireEvent. doCreateActor builds the button from the
 * fields, and apply updates one property on a live button. read and write map the fields to XML
 * attributes.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.XmlReader.Element;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class TextButtonDescriptor extends ActorDescriptor
{

    /**
     * Runs after the base handling, and only once the actor exists.
     */
    @Override
    public void apply(Screen screen, String property)
    {
        super.apply(screen, property);
        TextButton button = (TextButton) getActor();
        if (button != null)
        {
            if ("text".equals(property))
            {
                button.setText(text.localized());
            }
            else if ("style".equals(property))
            {
                button.setStyle(screen.getSkin().get(style, TextButton.TextButtonStyle.class));
            }
            else if ("clickEvent".equals(property))
            {
                // The old click event listener is replaced; the button's own listeners stay. A copy
                // is walked, as removing changes the list.
                for (EventListener listener : button.getListeners().toArray(EventListener.class))
                {
                    if (listener instanceof FireEventClickListener)
                    {
                        button.removeListener(listener);
                    }
                }
                button.addListener(new FireEventClickListener(screen, clickEvent));
            }
        }
    }

    @Override
    public Actor doCreateActor(Screen screen)
    {
        // The listener is attached only when an event name is set.
        TextButton result = new TextButton(text.localized(), screen.getSkin(), style);
        if (clickEvent != null)
        {
            result.addListener(new FireEventClickListener(screen, clickEvent));
        }
        return result;
    }

    @Override
    public Class<?> getStyleClass()
    {
        return TextButton.TextButtonStyle.class;
    }

    /**
     * Reacts to the ChangeEvent a libGDX Button fires when a click toggles it, and fires the
     * stored event name on the screen. Its class is what lets apply find and remove it again.
     */
    public static class FireEventClickListener extends ChangeListener
    {
        private Screen _screen;

        private String _eventName;

        public FireEventClickListener(Screen screen, String eventName)
        {
            _screen = screen;
            _eventName = eventName;
        }

        @Override
        public void changed(ChangeEvent event, Actor actor)
        {
            _screen.fireEvent(_eventName);
        }
    }

    /**
     * Text key, shown localized on the button.
     */
    public LocalizedString text = new LocalizedString();

    public String          style = "default";

    /**
     * Event name fired on click; when null at creation, no listener is added.
     */
    public String          clickEvent = null;

    /**
     * Missing attributes fall back to defaults, leaving clickEvent null.
     */
    @Override
    public void read(Element element)
    {
        super.read(element);
        text = new LocalizedString(element.getAttribute("text", ""));
        style = element.getAttribute("style", "default");
        clickEvent = element.getAttribute("clickEvent", null);
    }
    
    /**
     * The text is written as its key. A null or empty clickEvent is omitted, so both read back as
     * null.
     */
    @Override
    public XmlWriter write(XmlWriter xml) throws IOException
    {
        XmlWriter label = super.write(xml);
        label.attribute("text", text.getKey());
        label.attribute("style", style);
        if(clickEvent != null && !"".equals(clickEvent))
        {
            label.attribute("clickEvent", clickEvent);
        }
        return label;
    }
}
