/*
 * Describes a ProgressBar through three public fields (max, value, style) that read fills from an
 * XML element and write emits back, with defaults of 1.0, 0.0 and "default" in both places.
 * doCreateActor builds the bar from these fields. apply pushes one named attribute onto a bar that
 * already exists, so a single edit takes effect without rebuilding it.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.ProgressBar;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class ProgressBarDescriptor extends ActorDescriptor
{
    public float max = 1.0f;
    public float value = 0.0f;
    public String style = "default";

    @Override
    public void apply(final Screen screen, final String attribute)
    {
        super.apply(screen, attribute);

        // A null actor means nothing has been created yet, so only the field changes and
        // doCreateActor picks it up later.
        ProgressBar actor = (ProgressBar)getActor();
        if (actor != null)
        {
            if ("max".equals(attribute))
            {
                actor.setMax(max);
            }
            else if ("value".equals(attribute))
            {
                actor.setValue(value);
            }
            else if ("style".equals(attribute))
            {
                actor.setStyle(screen.getSkin().get(style, ProgressBar.ProgressBarStyle.class));
            }
        }
    }

    @Override
    public Actor doCreateActor(final Screen screen)
    {
        ProgressBar actor = new ProgressBar(max, screen.getSkin(), style);
        // The value is set after construction because the constructor call here takes only max,
        // skin and style.
        actor.setValue(value);
        return actor;
    }

    @Override
    public Class<?> getStyleClass()
    {
        return ProgressBar.ProgressBarStyle.class;
    }

    @Override
    public void read(final XmlReader.Element element)
    {
        super.read(element);

        max = element.getFloatAttribute("max", 1.0f);
        value = element.getFloatAttribute("value", 0.0f);
        style = element.getAttribute("style", "default");
    }

    @Override
    public XmlWriter write(final XmlWriter writer) throws IOException
    {
        XmlWriter result = super.write(writer);

        result.attribute("max", max);
        result.attribute("value", value);
        result.attribute("style", style);

        return result;
    }
}
