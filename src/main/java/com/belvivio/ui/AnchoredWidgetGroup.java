/*
 * Positions children around the group's origin according to an anchor, so the group's own position
 * acts as that anchor point of its content. The nested Anchor enum also turns a margin measured
 * from a viewport edge into an absolute coordinate on a Screen. Layout validates children first.
 * It then either stretches every child to the group's size or shrinks the group to its largest
 * child. In both cases it re-offsets each child from the anchor.
 */
package com.belvivio.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Array;
import com.belvivio.ui.screens.Screen;

public class AnchoredWidgetGroup extends WidgetGroup
{
  protected Anchor _anchor = Anchor.bottomLeft;
  protected boolean _fillParent;
  
  public static enum Anchor
  {
    bottomLeft, bottom, bottomRight, center, left, right, topLeft, top, topRight;
    
    /**
     * Left anchors keep x, centre anchors add half the viewport width, and right anchors measure x
     * back from the right edge; with width 800 and x 20, center gives 420 and topRight gives 780.
     */
    public float xRelativeTo(float x, Screen screen)
    {
      float xNew = x;
      final float width = screen.getViewportWidth();
      switch (this)
      {
        case bottom:
        case center:
        case top:
          xNew = x;
          xNew += width * 0.5f;
          break;
          
        case bottomRight:
        case right:
        case topRight:
          xNew = width - x;
          break;

        case bottomLeft:
        case left:
        case topLeft:
          break;
      }
      return xNew;
    }
    
    /**
     * The same scheme applies vertically: with height 600 and y 30, left gives 330, top gives 570,
     * and bottom anchors keep 30.
     */
    public float yRelativeTo(float y, Screen screen)
    {
      float yNew = y;
      final float height = screen.getViewportHeight();
      switch (this)
      {
        case left:
        case center:
        case right:
          yNew = y;
          yNew += height * 0.5f;
          break;
          
        case topLeft:
        case top:
        case topRight:
          yNew = height - y;
          break;

        case bottomLeft:
        case bottom:
        case bottomRight:
          break;
      }
      return yNew;
    }
  }
  
  public AnchoredWidgetGroup()
  {
  }
  
  public Anchor getAnchor()
  {
    return _anchor;
  }
  
  @Override
  public void layout()
  {
    super.layout();
    float minWidth = Float.MIN_VALUE;
    float minHeight = Float.MIN_VALUE;
    Array<Actor> children = getChildren();
    for (int i = 0, n = children.size; i < n; i++)
    {
      Actor child = children.get(i);
      // Validating first makes each child's width and height current before they are copied or
      // measured below.
      if (child instanceof Layout)
      {
        Layout layout = (Layout) child;
        layout.validate();
      }
    }
    if (_fillParent)
    {
      for (int i = 0, n = children.size; i < n; i++)
      {
        Actor child = children.get(i);
        child.setSize(getWidth(), getHeight());
        updatePositionFromAnchor(child);
      }
    }
    else
    {
      for (int i = 0, n = children.size; i < n; i++)
      {
        Actor child = children.get(i);
        minWidth = Math.max(minWidth, child.getWidth());
        minHeight = Math.max(minHeight, child.getHeight());
        updatePositionFromAnchor(child);
      }
      // Starting from Float.MIN_VALUE, the smallest positive float, the group takes the largest
      // child width and the largest child height; children of 100x40 and 60x80 give 100x80.
      setWidth(minWidth);
      setHeight(minHeight);
    }
  }
  
  public void setAnchor(Anchor anchor)
  {
    _anchor = anchor;
    invalidate();
  }
  
  @Override
  public void setFillParent(boolean fillParent)
  {
    super.setFillParent(fillParent);
    // The flag is kept here because layout reads it to pick between stretching children and sizing
    // to them.
    _fillParent = fillParent;
  }
  
  /**
   * Shifts the child so its matching corner or edge midpoint lands on the group origin; a 100x40
   * child goes to (-50, -20) with center and to (-100, -40) with topRight.
   */
  protected void updatePositionFromAnchor(Actor child)
  {
    final float width = child.getWidth();
    final float height = child.getHeight();
    switch (_anchor)
    {
      case bottom:
      {
        child.setPosition(-width / 2f, 0);
        break;
      }
      case bottomLeft:
      {
        child.setPosition(0, 0);
        break;
      }
      case bottomRight:
      {
        child.setPosition(-width, 0);
        break;
      }

      case center:
      {
        child.setPosition(-width / 2f, -height / 2f);
        break;
      }
      
      case left:
      {
        child.setPosition(0, -height / 2f);
        break;
      }
      case right:
      {
        child.setPosition(-width, -height / 2f);
        break;
      }

      case top:
      {
        child.setPosition(-width / 2f, -height);
        break;
      }
      case topLeft:
      {
        child.setPosition(0, -height);
        break;
      }
      case topRight:
      {
        child.setPosition(-width, -height);
        break;
      }
      
    }
  }
  
}
