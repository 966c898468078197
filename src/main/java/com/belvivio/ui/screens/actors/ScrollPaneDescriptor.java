/*
 * Describes a libGDX ScrollPane that holds at most one child descriptor, the content, plus a style
 * and a scroll flag for each axis. read takes the first XML child as content and ignores any
 * further children. write emits the attributes and then nests the content element. addChild and
 * removeChild swap the content and, if the pane already exists, set or clear its widget through
 * screen.parseActor. apply reapplies the style or the scroll flags to a live pane.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.IDescriptor;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class ScrollPaneDescriptor extends ActorDescriptor
{
    public String  style      = "default";
    public boolean horizontal = true;
    public boolean vertical   = true;

    /**
     * The single child slot, returned by getChildren and written as the nested element; null means
     * there is no content.
     */
    private ActorDescriptor _content = null;

    @Override
    public void addChild(final Screen screen, final IDescriptor descriptor, final int index)
    {
        // Any earlier content is replaced rather than kept, and index is ignored because there is
        // only one slot.
        _content = (ActorDescriptor)descriptor;
        Actor actor = getActor();
        if (actor != null)
        {
            ((ScrollPane)actor).setWidget(screen.parseActor(_content));
        }
    }

    @Override
    public void apply(final Screen screen, final String attribute)
    {
        super.apply(screen, attribute);

        ScrollPane actor = (ScrollPane)getActor();
        if (actor != null)
        {
            if ("style".equals(attribute))
            {
                actor.setStyle(screen.getSkin().get(style, ScrollPane.ScrollPaneStyle.class));
            }
            else if ("horizontal".equals(attribute) || "vertical".equals(attribute))
            {
                // The fields say whether scrolling is allowed, while setScrollingDisabled takes
                // disabled flags, hence the negation. Both axes are set together whichever
                // attribute changed.
                actor.setScrollingDisabled(!horizontal, !vertical);
            }
        }
    }

    @Override
    public Actor doCreateActor(final Screen screen)
    {
        // The content is turned into an actor first so the pane can wrap it at construction.
        Actor actor = screen.parseActor(_content);
        ScrollPane result = new ScrollPane(actor, screen.getSkin(), style);
        result.setScrollingDisabled(!horizontal, !vertical);

        return result;
    }

    @Override
    public IDescriptor[] getChildren()
    {
        // A new array is built on each call, empty when there is no content.
        return _content != null ? new IDescriptor[] {_content} : new IDescriptor[0];
    }

    @Override
    public Class<?> getStyleClass()
    {
        return ScrollPane.ScrollPaneStyle.class;
    }

    @Override
    public Class[] getValidChildTypes()
    {
        return ActorType.getDescriptorClasses();
    }

    @Override
    public void read(final XmlReader.Element element)
    {
        super.read(element);

        style = element.getAttribute("style", "default");
        horizontal = element.getBooleanAttribute("horizontal", true);
        vertical = element.getBooleanAttribute("vertical", true);

        if (element.getChildCount() > 0)
        {
            _content = (ActorDescriptor)ActorDescriptor.createDescriptor(element.getChild(0));
        }
    }

    @Override
    public void removeChild(final Screen screen, final IDescriptor descriptor)
    {
        // The reference comparison means only the current content is removed; any other descriptor
        // leaves the pane unchanged.
        if (_content == descriptor)
        {
            _content = null;

            Actor actor = getActor();
            if (actor != null)
            {
                ((ScrollPane)actor).setWidget(null);
            }
        }
    }

    @Override
    public XmlWriter write(final XmlWriter writer) throws IOException
    {
        XmlWriter result = super.write(writer);

        result.attribute("style", style);
        result.attribute("horizontal", horizontal);
        result.attribute("vertical", vertical);

        if (_content != null)
        {
            // pop closes the child's element so that later writes continue at the pane's own
            // level.
            _content.write(result).pop();
        }

        return result;
    }
}
