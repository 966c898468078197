/*
 * Builds a move-by action whose offset comes from a stored point, resolved against the screen and
 * then adjusted by the chosen anchor. It acts instantly when the inherited duration is zero and
 * over that duration otherwise. The point and anchor are kept in the x, y and positionRelativeTo
 * attributes.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.AnchoredWidgetGroup;
import com.belvivio.ui.screens.DenormalizedVector;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class MoveByActionFactory extends TemporalActionFactory {
	public DenormalizedVector _point = new DenormalizedVector();
	public AnchoredWidgetGroup.Anchor _positionRelativeTo = AnchoredWidgetGroup.Anchor.bottomLeft;
	
	@Override
	public Action doCreateAction(Screen screen, Actor actor) {
        // Resolved each time an action is built, using the screen passed in at that moment rather
        // than when the element was read.
        float addX = _positionRelativeTo.xRelativeTo(_point.getActualX(screen), screen);
        float addY = _positionRelativeTo.yRelativeTo(_point.getActualY(screen), screen);
		
		return (_duration == 0)
				? Actions.moveBy(addX, addY)
				: Actions.moveBy(addX, addY, _duration);
	}

	// region Action support
	@Override
	public void read(XmlReader.Element elem) {
		super.read(elem);
		
		// A missing x or y defaults to 0 and a missing anchor to bottomLeft; an unknown anchor
		// name makes valueOf throw IllegalArgumentException.
		_point = new DenormalizedVector(elem.getFloatAttribute("x", 0f), elem.getFloatAttribute("y", 0f));
		_positionRelativeTo = AnchoredWidgetGroup.Anchor.valueOf(elem.getAttribute("positionRelativeTo", "bottomLeft"));
	}
	
	@Override
	public XmlWriter write(XmlWriter writer) throws IOException {
		XmlWriter elemWriter = super.write(writer);

		// Writes the stored x and y fields rather than values resolved against a screen.
		elemWriter.attribute("x", _point.x);
		elemWriter.attribute("y", _point.y);
		elemWriter.attribute("positionRelativeTo", _positionRelativeTo);

		return elemWriter;
	}
	// endregion Action support
}
