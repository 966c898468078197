/*
 * Supplies a libGDX Stack as the group for GroupDescriptor, so its children are layered on top of
 * one another.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;

public class StackDescriptor extends GroupDescriptor
{
    @Override
    protected WidgetGroup createGroup()
    {
        return new Stack();
    }
}
