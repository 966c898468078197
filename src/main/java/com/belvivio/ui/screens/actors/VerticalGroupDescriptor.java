/*
 * Describes a VerticalGroup layout: fill, uniform and per-side padding, spacing, direction and
 * content alignment. read loads these from XML, doCreateActor applies them to the group the parent
 * class builds, apply pushes one named property onto the live group and relayouts it, and
 * writeAttributes saves every property, defaults included.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class VerticalGroupDescriptor extends GroupDescriptor {

    /**
     * Passed to VerticalGroup.fill; zero is treated as unset at creation and leaves the group's
     * default.
     */
    public float fill = 0;
    public float pad = 0;
    public float padLeft = 0;
    public float padRight = 0;
    public float padTop = 0;
    public float padBottom = 0;
    /**
     * Kept as a direction flag; the group receives its negation through reverse.
     */
    public boolean topToBottom = true;
    public float spaceBetween = 0;
    public Alignment contentAlign = Alignment.center;

    @Override
    public void apply(Screen screen, String attribute) {

        super.apply(screen, attribute);

        // Null before the actor exists, and then nothing is applied or invalidated.
        VerticalGroup group = (VerticalGroup)getActor();
        if (group != null) {
            if ("fill".equals(attribute)) {
                group.fill(fill);
            }
            else if ("pad".equals(attribute)) {
                group.pad(pad);
            }
            else if ("padLeft".equals(attribute)) {
                group.padLeft(padLeft);
            }
            else if ("padRight".equals(attribute)) {
                group.padRight(padRight);
            }
            else if ("padTop".equals(attribute)) {
                group.padTop(padTop);
            }
            else if ("padBottom".equals(attribute)) {
                group.padBottom(padBottom);
            }
            else if ("topToBottom".equals(attribute)) {
                // topToBottom true means reverse(false), the group's normal order.
                group.reverse(!topToBottom);
            }
            else if ("spaceBetween".equals(attribute)) {
                group.space(spaceBetween);
            }
            else if ("contentAlign".equals(attribute)) {
                group.align(contentAlign.getValue());
            }
            // Runs for every attribute, including ones handled only by the parent, so the next
            // layout pass recomputes positions.
            group.invalidate();
        }
    }

    @Override
    protected WidgetGroup createGroup() {
        return new VerticalGroup();
    }

    @Override
    public Actor doCreateActor(Screen screen) {

        // The cast relies on createGroup returning a VerticalGroup.
        VerticalGroup group = (VerticalGroup)super.doCreateActor(screen);

        // Zero values are skipped so the group keeps its defaults. pad runs before the per-side
        // values, so they override it: pad 4 with padLeft 10 gives left 10 and the other sides 4.
        if (fill != 0) {
            group.fill(fill);
        }
        if (pad != 0) {
            group.pad(pad);
        }
        if (padLeft != 0) {
            group.padLeft(padLeft);
        }
        if (padRight != 0) {
            group.padRight(padRight);
        }
        if (padTop != 0) {
            group.padTop(padTop);
        }
        if (padBottom != 0) {
            group.padBottom(padBottom);
        }

        // Direction and alignment are always set, unlike the zero-skipped values above.
        group.reverse(!topToBottom);
        if (spaceBetween != 0) {
            group.space(spaceBetween);
        }
        group.align(contentAlign.getValue());

        return group;
    }

    @Override
    public void read(XmlReader.Element e) {

        super.read(e);

        fill = e.getFloatAttribute("fill", 0);
        pad = e.getFloatAttribute("pad", 0);
        padLeft =  e.getFloatAttribute("padLeft", 0);
        padRight = e.getFloatAttribute("padRight", 0);
        padTop = e.getFloatAttribute("padTop", 0);
        padBottom = e.getFloatAttribute("padBottom", 0);
        topToBottom = e.getBooleanAttribute("topToBottom", true);
        spaceBetween = e.getFloatAttribute("spaceBetween", 0);
        // valueOf throws IllegalArgumentException for a name that is not an Alignment constant.
        contentAlign = Alignment.valueOf(e.getAttribute("contentAlign", "center"));
    }

    @Override
    protected void writeAttributes(XmlWriter xml) throws IOException {

        // Every attribute is written even at its default, so the XML always carries the full set.
        super.writeAttributes(xml);
        xml.attribute("fill", fill);
        xml.attribute("pad", pad);
        xml.attribute("padLeft", padLeft);
        xml.attribute("padRight", padRight);
        xml.attribute("padTop", padTop);
        xml.attribute("padBottom", padBottom);
        xml.attribute("topToBottom", topToBottom);
        xml.attribute("spaceBetween", spaceBetween);
        xml.attribute("contentAlign", contentAlign);
    }
}
