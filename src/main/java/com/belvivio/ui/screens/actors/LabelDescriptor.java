/*
 * Describes a skin-styled Label whose text is stored as a localization key and resolved through
 * LocalizedString when the label is built or its text is updated. read and write carry the key,
 * style, wrap flag and alignment.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class LabelDescriptor extends ActorDescriptor
{
	/**
	 * Holds the key, not the displayed text. The text shown comes from localized().
	 */
	public LocalizedString text = new LocalizedString();
	public String style = "default";
	public boolean wrap = false;
	public ActorDescriptor.Alignment align = ActorDescriptor.Alignment.left;
	
	public void apply(Screen screen, String field)
	{
		super.apply(screen, field);
		Label actor = (Label)getActor();
		if (actor != null)
		{
			if ("text".equals(field))
			{
				actor.setText(text.localized());
			}
			else if ("style".equals(field))
			{
				actor.setStyle(screen.getSkin().get(style, Label.LabelStyle.class));
			}
			else if ("align".equals(field))
			{
				actor.setAlignment(align.getValue());
			}
		}
	}	
	
	public Actor doCreateActor(Screen screen)
	{
		Label label = new Label(text.localized(), screen.getSkin(), style);
		label.setAlignment(align.getValue());
		// setWrap is called only when wrap is true; otherwise the Label keeps its own setting.
		if (wrap)
		{
			label.setWrap( true );
		}
		return label;
	}
	
	public Class<?> getStyleClass()
	{
		return Label.LabelStyle.class;
	}
	
	public void read(XmlReader.Element xml)
	{
		super.read(xml);
		// The attribute holds the key, and write saves the key back with getKey.
		text = new LocalizedString(xml.getAttribute("text", ""));
		style = xml.getAttribute("style", "default");
		wrap = xml.getBooleanAttribute("wrap", false);
		// The default alignment is left, unlike ImageDescriptor, which defaults to center.
		align = ActorDescriptor.Alignment.valueOf(xml.getAttribute("align", "left"));
	}
	
	public XmlWriter write(XmlWriter writer) throws IOException
	{
		writer = super.write(writer);
		writer.attribute("text", text.getKey());
		writer.attribute("style", style);
		writer.attribute("wrap", wrap);
		if (align != null)
		{
			writer.attribute("align", align);
		}
		return writer;
	}	
}
