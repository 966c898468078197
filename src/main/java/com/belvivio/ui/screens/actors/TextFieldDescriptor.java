/*
 * Describes a scene2d TextField through public fields that are loaded from and saved to XML
 * attributes, and turns them into a live actor. read fills the fields, doCreateActor uses them
 * once to build the field from the screen's skin, and apply later copies one named field onto the
 * existing actor after super.apply, doing nothing while no actor exists. A return event is wired
 * through FireEventKeyListener, which fires the named screen event when Enter is typed in the
 * field.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

/**
 * A descriptor for a text field.
 */
public class TextFieldDescriptor extends ActorDescriptor {

    /**
     * getKey is what gets saved, while localized() is what the field displays.
     */
    public LocalizedString text = new LocalizedString();
    public String style = "default";
    public boolean passwordMode = false;
    /**
     * Only the first character is used; null or empty leaves the TextField's own mask character in
     * place.
     */
    public String passwordCharacter = null;
    /**
     * When non-null, pressing Enter in the field fires this screen event; null means no listener
     * is attached.
     */
    public String returnEvent = null;
    public boolean focusTraversal = true;

    @Override
    public void apply(Screen screen, String attribute) {

        super.apply(screen, attribute);

        // Null until the actor has been created, in which case no attribute is pushed.
        TextField textField = (TextField)getActor();
        if (textField != null) {
            if ("text".equals(attribute)) {
                textField.setText(text.localized());
            }
            else if ("style".equals(attribute)) {
                textField.setStyle(screen.getSkin().get(style, TextField.TextFieldStyle.class));
            }
            else if ("passwordMode".equals(attribute)) {
                textField.setPasswordMode(passwordMode);
            }
            else if ("passwordCharacter".equals(attribute)) {
                // The length check keeps charAt(0) from throwing on an empty string.
                if (passwordCharacter != null && passwordCharacter.length() > 0) {
                    textField.setPasswordCharacter(passwordCharacter.charAt(0));
                }
            }
            else if ("returnEvent".equals(attribute)) {
                if (returnEvent != null) {
                    // A fresh listener replaces any earlier one, and setting null below removes it
                    // so Enter no longer fires anything.
                    textField.setTextFieldListener(new FireEventKeyListener(screen, returnEvent));
                }
                else {
                    textField.setTextFieldListener(null);
                }
            }
            else if ("focusTraversal".equals(attribute)) {
                textField.setFocusTraversal(focusTraversal);
            }
        }
    }

    @Override
    public Actor doCreateActor(Screen screen) {

        TextField textField = new TextField(text.localized(), screen.getSkin(), style);
        textField.setFocusTraversal(focusTraversal);

        // At creation the mask character is only applied when password mode is on, whereas apply
        // can set it on its own.
        if (passwordMode) {
            textField.setPasswordMode(true);
            if (passwordCharacter != null && passwordCharacter.length() > 0) {
                textField.setPasswordCharacter(passwordCharacter.charAt(0));
            }
        }

        if (returnEvent != null) {
            textField.setTextFieldListener(new FireEventKeyListener(screen, returnEvent));
        }

        return textField;
    }

    @Override
    public Class<?> getStyleClass() {
        return TextField.TextFieldStyle.class;
    }

    @Override
    public void read(XmlReader.Element e) {
        super.read(e);
        // A missing text attribute gives an empty key rather than null.
        text = new LocalizedString(e.getAttribute("text", ""));
        style = e.getAttribute("style", "default");
        passwordMode = e.getBooleanAttribute("passwordMode", false);
        passwordCharacter = e.getAttribute("passwordCharacter", null);
        returnEvent = e.getAttribute("returnEvent", null);
        focusTraversal = e.getBooleanAttribute("focusTraversal", true);
    }

    @Override
    public XmlWriter write(XmlWriter xml) throws IOException {
        xml = super.write(xml);
        xml.attribute("text", text.getKey());
        xml.attribute("style", style);
        xml.attribute("focusTraversal", focusTraversal);
        // Password settings are saved only in password mode, so a mask character set while
        // passwordMode is false is not written and reads back as null.
        if (passwordMode) {
            xml.attribute("passwordMode", passwordMode);
            if (passwordCharacter != null) {
                xml.attribute("passwordCharacter", passwordCharacter);
            }
        }
        if (returnEvent != null) {
            xml.attribute("returnEvent", returnEvent);
        }
        return xml;
    }

    /**
     * Attached by apply and doCreateActor whenever returnEvent is set; it keeps the screen so the
     * event is fired on the screen that built the field.
     */
    public static class FireEventKeyListener implements TextField.TextFieldListener {

        private Screen _screen;
        private String _eventName;

        public FireEventKeyListener(Screen screen, String eventName) {
            _screen = screen;
            _eventName = eventName;
        }

        @Override
        public void keyTyped(TextField textField, char c) {
            // Both carriage return and line feed count as Enter, so either key code fires the
            // event once per press.
            if (c == '\r' || c == '\n') {
                _screen.fireEvent(_eventName);
            }
        }
    }
}
