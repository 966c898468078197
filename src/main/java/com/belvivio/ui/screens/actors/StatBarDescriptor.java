/*
 * Describes a StatBar that shows armor, health, damage and ranged damage, plus a skin style. The
 * numeric fields default to 99, except ranged damage at 0, both in the field initializers and as
 * the read fallbacks, so a missing XML attribute matches a new descriptor. apply sets one stat or
 * the style on a live bar, and write emits all five attributes.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.glitterdeep.ui.StatBar;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class StatBarDescriptor extends ActorDescriptor
{
    public int armor       = 99;
    public int health      = 99;
    public int damage      = 99;
    public int rangedDamage = 0;
    public String style    = "default";

    @Override
    public void apply(final Screen screen, final String attribute)
    {
        super.apply(screen, attribute);

        // With no actor yet, an attribute edit only updates the field, and doCreateActor uses it
        // later.
        StatBar actor = (StatBar)getActor();
        if (actor != null)
        {
            if ("armor".equals(attribute))
            {
                actor.setArmor(armor);
            }
            else if ("health".equals(attribute))
            {
                actor.setHealth(health);
            }
            else if ("damage".equals(attribute))
            {
                actor.setDamage(damage);
            }
            else if ("rangedDamage".equals(attribute))
            {
                actor.setRangedDamage(rangedDamage);
            }
            else if ("style".equals(attribute))
            {
                // The style is resolved by name from the screen's skin as a StatBarStyle.
                actor.setStyle(screen.getSkin().get(style, StatBar.StatBarStyle.class));
            }
        }
    }

    @Override
    public Actor doCreateActor(final Screen screen)
    {
        // health is passed for two constructor arguments, so both start from the same value; there
        // is no separate field for the second.
        return new StatBar(armor, health, health, damage, rangedDamage, screen.getSkin(), style);
    }

    @Override
    public Class<?> getStyleClass()
    {
        return StatBar.StatBarStyle.class;
    }

    @Override
    public void read(final XmlReader.Element element)
    {
        super.read(element);

        armor = element.getIntAttribute("armor", 99);
        health = element.getIntAttribute("health", 99);
        damage = element.getIntAttribute("damage", 99);
        rangedDamage = element.getIntAttribute("rangedDamage", 0);
        style = element.getAttribute("style", "default");
    }

    @Override
    public XmlWriter write(final XmlWriter writer) throws IOException
    {
        XmlWriter result = super.write(writer);

        result.attribute("armor", armor);
        result.attribute("health", health);
        result.attribute("damage", damage);
        result.attribute("rangedDamage", rangedDamage);
        result.attribute("style", style);

        return result;
    }
}
