/*
 * Describes a libGDX Slider: its range, step, value, orientation and style, plus an optional event
 * name that the screen fires whenever the slider changes. read and write map each field to an XML
 * attribute of the same name; write omits changeEvent when it is null or empty. doCreateActor
 * builds the slider from the fields. apply updates one attribute on a live slider, and for
 * orientation it rebuilds the slider instead, because orientation is only passed to the
 * constructor. FireEventChangeListener connects slider changes to Screen.fireEvent.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class SliderDescriptor extends ActorDescriptor
{
    public float   min         = 0.0f;
    public float   max         = 1.0f;
    public float   step        = 0.01f;
    public float   value       = 0.0f;
    public boolean vertical    = false;
    public String  style       = "default";
    public String  changeEvent = null;

    @Override
    public void apply(final Screen screen, final String attribute)
    {
        super.apply(screen, attribute);

        Slider actor = (Slider)getActor();
        if (actor != null)
        {
            if ("min".equals(attribute))
            {
                // Min and max are always set as a pair, so changing one keeps the other's current
                // field value; for example, with min 0 and max 1, setting max to 5 gives a range
                // of 0 to 5.
                actor.setRange(min, max);
            }
            else if ("max".equals(attribute))
            {
                actor.setRange(min, max);
            }
            else if ("step".equals(attribute))
            {
                actor.setStepSize(step);
            }
            else if ("value".equals(attribute))
            {
                actor.setValue(value);
            }
            else if ("vertical".equals(attribute))
            {
                // The existing slider is detached and createActor is called to build a replacement
                // carrying the new vertical flag.
                removeActorFromParent();
                createActor(screen);
            }
            else if ("style".equals(attribute))
            {
                actor.setStyle(screen.getSkin().get(style, Slider.SliderStyle.class));
            }
            else if ("changeEvent".equals(attribute))
            {
                // Only drop the previous event listener; the slider's own input listener must stay
                for (int i = actor.getListeners().size - 1; i >= 0; i--)
                {
                    // The loop runs backwards so that removing an entry does not shift the indices
                    // still to be visited.
                    EventListener listener = actor.getListeners().get(i);
                    if (listener instanceof FireEventChangeListener)
                    {
                        actor.removeListener(listener);
                    }
                }
                actor.addListener(new FireEventChangeListener(screen, changeEvent));
            }
        }
    }

    @Override
    public Actor doCreateActor(final Screen screen)
    {
        Slider result = new Slider(min, max, step, vertical, screen.getSkin(), style);
        // The value is applied after construction, once range and step are in place.
        result.setValue(value);

        // Without a changeEvent no listener is attached, so changes to the slider fire nothing on
        // the screen.
        if (changeEvent != null)
        {
            result.addListener(new FireEventChangeListener(screen, changeEvent));
        }

        return result;
    }

    @Override
    public Class<?> getStyleClass()
    {
        return Slider.SliderStyle.class;
    }

    @Override
    public void read(final XmlReader.Element element)
    {
        super.read(element);

        min = element.getFloatAttribute("min", 0.0f);
        max = element.getFloatAttribute("max", 1.0f);
        step = element.getFloatAttribute("step", 0.01f);
        value = element.getFloatAttribute("value", 0.0f);
        vertical = element.getBooleanAttribute("vertical", false);
        style = element.getAttribute("style", "default");
        changeEvent = element.getAttribute("changeEvent", null);
    }

    @Override
    public XmlWriter write(final XmlWriter writer) throws IOException
    {
        XmlWriter result = super.write(writer);

        result.attribute("min", min);
        result.attribute("max", max);
        result.attribute("step", step);
        result.attribute("value", value);
        result.attribute("vertical", vertical);
        result.attribute("style", style);

        // An empty name is treated like null and is not written, so reading the XML back yields
        // null through the default.
        if (changeEvent != null && !"".equals(changeEvent))
        {
            result.attribute("changeEvent", changeEvent);
        }

        return result;
    }

    /**
     * Each instance fires a fixed event name on its screen whenever the slider reports a change.
     * It has its own type so that apply can find and remove exactly these listeners by instanceof.
     */
    public class FireEventChangeListener extends ChangeListener
    {
        private Screen _screen;
        private String _eventName;

        public FireEventChangeListener(final Screen screen, final String eventName)
        {
            _screen = screen;
            _eventName = eventName;
        }

        @Override
        public void changed(final ChangeEvent event, final Actor actor)
        {
            // The event and actor arguments are ignored; only the stored name is passed on.
            _screen.fireEvent(_eventName);
        }
    }
}
