/*
 * Describes a libGDX SelectBox whose only own attribute is its skin style name, read from and
 * written to XML with "default" as the fallback. The box is created from the screen's skin. When
 * the "style" attribute changes, apply swaps the style in place; every other attribute is left to
 * the base class.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class SelectBoxDescriptor extends ActorDescriptor
{
    public String style = "default";

    @Override
    public void apply(final Screen screen, final String attribute)
    {
        super.apply(screen, attribute);

        SelectBox actor = (SelectBox)getActor();
        if (actor != null && "style".equals(attribute))
        {
            // The style is looked up by name in the screen's skin as a SelectBoxStyle.
            actor.setStyle(screen.getSkin().get(style, SelectBox.SelectBoxStyle.class));
        }
    }

    @Override
    public Actor doCreateActor(final Screen screen)
    {
        return new SelectBox(screen.getSkin(), style);
    }

    @Override
    public Class<?> getStyleClass()
    {
        return SelectBox.SelectBoxStyle.class;
    }

    @Override
    public void read(final XmlReader.Element element)
    {
        super.read(element);

        style = element.getAttribute("style", "default");
    }

    @Override
    public XmlWriter write(final XmlWriter writer) throws IOException
    {
        XmlWriter result = super.write(writer);

        result.attribute("style", style);

        return result;
    }
}
