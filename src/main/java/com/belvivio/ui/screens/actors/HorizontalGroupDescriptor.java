/*
 * Describes a HorizontalGroup layout by adding fill, padding, direction, spacing and alignment to
 * GroupDescriptor. Children come from the base class; createGroup supplies the HorizontalGroup
 * that doCreateActor then configures. Zero-valued numeric settings are neither applied nor
 * written, so they leave the HorizontalGroup's own defaults in place and read back as zero.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class HorizontalGroupDescriptor extends GroupDescriptor
{
	public float fill = 0.0f;
	public int pad = 0;
	public int padLeft = 0;
	public int padRight = 0;
	public int padTop = 0;
	public int padBottom = 0;
	/**
	 * HorizontalGroup takes a reverse flag, so this value is negated when applied.
	 */
	public boolean leftToRight = true;
	public int spaceBetween = 0;
	public ActorDescriptor.Alignment contentAlign = ActorDescriptor.Alignment.center;
	
	public void apply(Screen screen, String field)
	{
		super.apply(screen, field);
		HorizontalGroup actor = (HorizontalGroup)getActor();
		if (actor != null)
		{
			if ("fill".equals(field))
			{
				actor.fill( fill );
			}
			else if ("pad".equals(field))
			{
				actor.pad( pad );
			}
			else if ("padLeft".equals(field))
			{
				actor.padLeft( padLeft );
			}
			else if ("padRight".equals(field))
			{
				actor.padRight( padRight );
			}
			else if ("padTop".equals(field))
			{
				actor.padTop( padTop );
			}
			else if ("padBottom".equals(field))
			{
				actor.padBottom( padBottom );
			}
			else if ("leftToRight".equals(field))
			{
				actor.reverse( !leftToRight );
			}
			else if ("spaceBetween".equals(field))
			{
				actor.space( spaceBetween );
			}
			else if ("contentAlign".equals(field))
			{
				actor.align( contentAlign.getValue() );
			}
			// The group is invalidated after any field change so its layout is recomputed.
			actor.invalidate();
		}
	}
	
	protected WidgetGroup createGroup()
	{
		return new HorizontalGroup();
	}

	public  Actor doCreateActor(Screen screen)
	{
		// The base class builds the group through the createGroup override, so this cast holds and
		// the children are already added.
		HorizontalGroup actor = (HorizontalGroup)super.doCreateActor(screen);
		if (fill != 0f)
		{
			actor.fill(fill);
		}
		// pad sets all four sides, and the side-specific calls then override single sides. For
		// example, pad=4 and padLeft=10 give left 10 and the other three sides 4.
		if (pad != 0)
		{
			actor.pad( pad );
		}
		if (padLeft != 0)
		{
			actor.padLeft( padLeft );
		}
		if (padRight != 0)
		{
			actor.padRight( padRight );
		}
		if (padTop != 0)
		{
			actor.padTop( padTop );
		}
		if (padBottom != 0)
		{
			actor.padBottom( padBottom );
		}
		// Direction and alignment are always applied, unlike the zero-skipped settings.
		actor.reverse( !leftToRight );
		if (spaceBetween != 0)
		{
			actor.space( spaceBetween );
		}
		actor.align( contentAlign.getValue() );
		return actor;
	}
	
	public void read(XmlReader.Element xml)
	{
		super.read(xml);
		fill = xml.getFloatAttribute("fill", 0f);
		pad = xml.getIntAttribute("pad", 0);
		padLeft = xml.getIntAttribute("padLeft", 0);
		padRight = xml.getIntAttribute("padRight", 0);
		padTop = xml.getIntAttribute("padTop", 0);
		padBottom = xml.getIntAttribute("padBottom", 0);
		leftToRight = xml.getBooleanAttribute("leftToRight", true);
		spaceBetween = xml.getIntAttribute("spaceBetween", 0);
		// Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
		contentAlign = ActorDescriptor.Alignment.valueOf( xml.getAttribute("contentAlign", "center") );
	}

	protected void writeAttributes(XmlWriter writer) throws IOException
	{
		super.writeAttributes( writer );
		// Zero values are omitted. read then defaults them to zero, so saving and reading back
		// keeps the same state.
		if (fill != 0f)
		{
			writer.attribute("fill", fill);
		}
		if (pad != 0)
		{
			writer.attribute("pad", pad);
		}
		if (padLeft != 0)
		{
			writer.attribute("padLeft", padLeft);
		}
		if (padRight != 0)
		{
			writer.attribute("padRight", padRight);
		}
		if (padTop != 0)
		{
			writer.attribute("padTop", padTop );
		}
		if (padBottom != 0)
		{
			writer.attribute("padBottom", padBottom);
		}
		writer.attribute("leftToRight", leftToRight);
		if (spaceBetween != 0)
		{
			writer.attribute("spaceBetween", spaceBetween);
		}
		// Written in its string form, which read passes back to valueOf.
		writer.attribute("contentAlign", contentAlign);
	}
}
