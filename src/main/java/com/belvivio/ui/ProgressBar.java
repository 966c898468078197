/*
 * Draws a border drawable, then a fill sized by value over max inside the border's padding, then
 * an optional centred "value / max" label. The value starts equal to max, so a new bar is full.
 * Minimum size comes from the style's drawables plus room for the label. setValue and setMax only
 * store numbers, which take effect the next time the bar is drawn.
 */
package com.belvivio.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.belvivio.util.GameUtils;

public class ProgressBar extends Widget
{
  private float _max;
  private ProgressBarStyle _style;
  private float _val;
  
  public static class ProgressBarStyle
  {
    public Drawable border;
    public Drawable fill;
    
    public BitmapFont font;
    public Color fontColor;
    
    public boolean tiled;
    
    public ProgressBarStyle()
    {
    }

    public ProgressBarStyle(Drawable border, Drawable fill)
    {
      this.border = border;
      this.fill = fill;
    }

    /**
     * This is a shallow copy: the drawables, font and colour are shared with the source style.
     */
    public ProgressBarStyle(ProgressBarStyle style)
    {
      this.border = style.border;
      this.fill = style.fill;
      this.font = style.font;
      this.fontColor = style.fontColor;
      this.tiled = style.tiled;
    }
  }

  public ProgressBar(float max, Skin skin)
  {
    this(max, skin.get("default", ProgressBarStyle.class));
  }

  public ProgressBar(float max, Skin skin, String styleName)
  {
    this(max, skin.get(styleName, ProgressBarStyle.class));
  }

  public ProgressBar(float max, ProgressBarStyle style)
  {
    _max = max;
    _val = max;
    setStyle(style);
  }
  
  @Override
  public void draw(Batch batch, float parentAlpha)
  {
    validate();

    final Color color = getColor();
    batch.setColor(color.r,  color.g,  color.b,  color.a * parentAlpha);

    float x = getX();
    float y = getY();
    float w = getWidth();
    float h = getHeight();

    final Drawable knobDrawable = _style.border;
    final Drawable knobBefore = _style.fill;

    knobDrawable.draw(batch, x, y, w, h);

    // Inner area of the border
    float bx = x + knobDrawable.getLeftWidth();
    float by = y + knobDrawable.getBottomHeight();
    float bw = w - (knobDrawable.getLeftWidth() + knobDrawable.getRightWidth());
    float bh = h - (knobDrawable.getTopHeight() + knobDrawable.getBottomHeight());

    // Fill width is the value's share of the inner width: inner width 200, value 30 and max 60
    // give 100.
    float fillWidth = _val * bw / _max;
    if (_style.tiled)
    {
      float offset = bx;
      float remPixels = fillWidth;
      // Tiles the fill at its minimum width and clips the last tile: minimum width 16 and fill 100
      // draw six 16-pixel tiles and one 4-pixel tile.
      while (remPixels > 0)
      {
        float tileW = Math.min(knobBefore.getMinWidth(), remPixels);
        knobBefore.draw(batch, offset, by, tileW, bh);
        offset += tileW;
        remPixels -= tileW;
      }
    }
    else
    {
      float minWidth = knobBefore.getMinWidth();
      // A stretched fill is never drawn narrower than its minimum width, so a sliver shows even at
      // value 0.
      float drawWidth = Math.max(fillWidth, minWidth);
      knobBefore.draw(batch, bx, by, drawWidth, bh);
    }

    if (_style.font != null)
    {
      // The label truncates both numbers to int.
      String valueString = GameUtils.format("{0} / {1}", (int)_val, (int)_max);
      // The font's colour is saved and put back afterwards, so drawing the label does not leave
      // the font recoloured; black is used when the style has no colour.
      Color prevFontColor = _style.font.getColor().cpy();
      Color drawFontColor = _style.fontColor == null ? Color.BLACK : _style.fontColor;
      _style.font.setColor(drawFontColor);
      GlyphLayout glyphLayout = new GlyphLayout(_style.font, valueString);
      float valXOffset = (bw - glyphLayout.width) / 2;
      float avail = bh - glyphLayout.height;
      // font.draw places text below its y, so this offset centres the text vertically: inner
      // height 20 and text height 10 give an offset of 15.
      float valYOffset = bh - (avail / 2);
      _style.font.draw(batch, valueString, valXOffset + bx, valYOffset + by);
      _style.font.setColor(prevFontColor);
    }
  }

  public float getMax()
  {
    return _max;
  }
  
  @Override
  public float getMinHeight()
  {
    float minHeight = Math.max(_style.border.getMinHeight(), _style.fill.getMinHeight());
    if (_style.font != null)
    {
      // Adds room for one line of text, measured by the font's cap height.
      minHeight += _style.font.getCapHeight();
    }
    return minHeight;
  }
  
  @Override
  public float getMinWidth()
  {
    float minWidth = Math.max(_style.border.getMinWidth(), _style.fill.getMinWidth());
    if (_style.font != null)
    {
      // Reserves the width of the label text, with max in both places.
      String valueString = GameUtils.format("{0} / {1}", _max, _max);
      GlyphLayout glyphLayout = new GlyphLayout(_style.font, valueString);
      minWidth += glyphLayout.width;
    }
    return minWidth;
  }
  
  public ProgressBarStyle getStyle()
  {
    return _style;
  }
  
  public float getValue()
  {
    return _val;
  }
  
  public void setMax(float max)
  {
    _max = max;
  }
  
  public void setStyle(ProgressBarStyle style)
  {
    if (style == null)
    {
      throw new IllegalArgumentException("Style cannot be null.");
    }
    _style = style;
    invalidate();
  }
  
  public void setValue(float val)
  {
    _val = val;
  }

}
