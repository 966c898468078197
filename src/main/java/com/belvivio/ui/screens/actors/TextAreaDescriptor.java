/*
 * Describes a multi-line libGDX TextArea through its localized text, skin style name, an optional
 * event fired by TextFieldDescriptor's key listener, and focus traversal. doCreateActor builds the
 * widget from these fields, and apply pushes one changed field onto a live widget. read and write
 * map the fields to XML attributes.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.XmlReader.Element;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class TextAreaDescriptor extends ActorDescriptor
{

    /**
     * Updates the live widget for the named property after the base class has run. Nothing happens
     * before the actor exists.
     */
    @Override
    public void apply(Screen screen, String property)
    {
        super.apply(screen, property);
        TextArea textArea = (TextArea) getActor();
        if (textArea != null)
        {
            if ("style".equals(property))
            {
                // TextArea takes the TextField style type, so the style name is looked up as a
                // TextFieldStyle.
                textArea.setStyle(screen.getSkin().get(style, TextField.TextFieldStyle.class));
            }
            else if ("text".equals(property))
            {
                textArea.setText(text.localized());
            }
            else if ("returnEvent".equals(property))
            {
                // A TextField has a single listener slot, so setting a listener replaces the old
                // one and null removes it.
                if (returnEvent != null)
                {
                    textArea.setTextFieldListener(new TextFieldDescriptor.FireEventKeyListener(screen, returnEvent));
                }
                else
                {
                    textArea.setTextFieldListener(null);
                }
            }
            else if ("focusTraversal".equals(property))
            {
                textArea.setFocusTraversal(focusTraversal);
            }
        }
    }

    @Override
    public Actor doCreateActor(Screen screen)
    {
        TextArea textArea = new TextArea(text.localized(), screen.getSkin(), style);
        if (returnEvent != null)
        {
            textArea.setTextFieldListener(new TextFieldDescriptor.FireEventKeyListener(screen, returnEvent));
        }
        textArea.setFocusTraversal(focusTraversal);
        return textArea;
    }
    
    @Override
    public Class<?> getStyleClass()
    {
        return TextField.TextFieldStyle.class;
    }

    /**
     * Text key; the widget shows its localized value.
     */
    public LocalizedString text = new LocalizedString();

    public String          style = "default";

    /**
     * Event name fired by the key listener; null means no listener is installed.
     */
    public String          returnEvent = null;

    public boolean         focusTraversal = true;

    public TextAreaDescriptor()
    {
    }
    
    /**
     * Absent attributes reset the fields to their defaults, and returnEvent stays null when
     * missing.
     */
    @Override
    public void read(Element element)
    {
        super.read(element);
        text = new LocalizedString(element.getAttribute("text", ""));
        style = element.getAttribute("style", "default");
        returnEvent = element.getAttribute("returnEvent", null);
        focusTraversal = element.getBooleanAttribute("focusTraversal", true);
    }
    
    /**
     * The text is written as its key rather than the localized string, so read gets the key back.
     * returnEvent is left out when null, and read maps its absence back to null.
     */
    @Override
    public XmlWriter write(XmlWriter xml) throws IOException
    {
        XmlWriter label = super.write(xml);
        label.attribute("text", text.getKey());
        label.attribute("style", style);
        if(returnEvent != null)
        {
            label.attribute("returnEvent", returnEvent);
        }
        label.attribute("focusTraversal", focusTraversal);
        return label;
    }
}
