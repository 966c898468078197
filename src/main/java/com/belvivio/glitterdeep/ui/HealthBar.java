package com.belvivio.glitterdeep.ui;

import aurelienribon.tweenengine.TweenAccessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.belvivio.util.GameUtils;

public class HealthBar extends Widget implements TweenAccessor {

	public static class HealthBarStyle {
	    public Drawable full, half, empty, over;
	    public BitmapFont font;
	    public Color fontColor;
	    
	    public HealthBarStyle () {
	    }
	    
	    public HealthBarStyle (HealthBarStyle style) {
	    	full = style.full;
	    	half = style.half;
	        empty = style.empty;
	        over = style.over;
	        font = style.font;
	        fontColor = style.fontColor;
	    }
	    
	}

	private HealthBarStyle style;
	private int perRow = 0;
	private boolean overflow = false;
	private float scale = 1;
	
	Texture texture = null;
	private int max;
	private int value;

	public HealthBar (int max, Skin skin, String styleName) {
		this(max, skin.get(styleName, HealthBarStyle.class));
	}

	public HealthBar (int max, HealthBarStyle style) {
		this.max = max;
		this.value = max;
		this.overflow = value > this.max;
		setStyle(style);
	}
	
	/**
	 * Returns the x where health icons should start, which is past the overflow icon when one is
	 * drawn.
	 */
	private float drawOverflow(Batch batch){
		float x = this.getX();
		if(overflow){
			Drawable over = style.over;
			float y = this.getY();
			float h = this.getHeight();
			// The overflow icon keeps its aspect ratio at the full widget height.
			float w = (over.getMinWidth() / over.getMinHeight()) * h;
			over.draw(batch, x, y, w, h);
			String overflowTxt = GameUtils.localize(Math.max(0, value - max));
			
			// Draw text
			Color c = style.font.getColor().cpy();
			Color col = style.fontColor == null ? Color.BLACK : style.fontColor;

			style.font.setColor(col);
			GlyphLayout gi = new GlyphLayout(style.font, overflowTxt);
			float fx = ((w-gi.width)/2);
			float fy = h - ((h-gi.height)/2);
			style.font.draw(batch, overflowTxt, x+fx, y+fy);
			style.font.setColor(c);
			
			x += w;
		}
		return x;
	}
	
	private int rowCount(){
		// Assumes two points per icon, rounding up so a partial last row still fits; for max 10
		// and perRow 2 this gives 5 icons in 3 rows, and for max 8 4 icons in 2 rows.
		return (perRow > 0) ? ((((max + 1) / 2) + perRow - 1) / perRow) : 1;
	}
	
	@Override
	public int getValues(Object target, int tweenType, float[] results) {
		return readTween((HealthBar) target, tweenType, results);
	}

	@Override
	public void setValues(Object target, int tweenType, float[] values) {
		writeTween((HealthBar) target, tweenType, values);
	}

	public int readTween(HealthBar target, int tweenType, float[] returnValues) {
		switch (tweenType) {
			case 100:
				returnValues[0] = target.value;
				// Reports 2 values although only the first slot is written.
				return 2;
			default:
				return -1;
		}
	}
	
	public void writeTween(HealthBar target, int tweenType, float newValues[]) {
		switch (tweenType) {
			case 100:
				target.setValue((int) newValues[0]);
				break;
		}
	}
		
    /** Sets the scale of the health images. Meaning that if the current health scale
     * will result in images that are larger than this scale, the images will be scaled
     * down to match.  */
    public void setIconScale (float scale) {
        this.scale = scale;
        invalidate();
    }
	
	public void setMax(int max) {
		this.max = max;
	}

	public void setStyle (HealthBarStyle style) {
		if (style == null) throw new IllegalArgumentException("Style cannot be null.");
		this.style = style;
		invalidate();
	}

	/** Forces the overflow icon on; it is also shown whenever the value exceeds the max */
	public void setOverflow(boolean overflow) {
		this.overflow = overflow || value > max;
	}

	/** 
	 * Sets the value of this health bar to that of the new value. Setting healthbar to a higher health value than the
	 * max value will assume that the extra value is overflow.
	 */
	public void setValue(int value){
		this.value = value;
		// Overflow only switches on here; lowering the value later does not clear it.
		overflow |= this.value > max;
	}
	
	/** Sets the number of health icons to display per row */
	public void setPerRow(int perRow) {
		this.perRow = perRow;
		invalidate();
	}

	public void draw (Batch batch, float parentAlpha) {
		
		validate();
		Color c = getColor();
		batch.setColor(c.r, c.g, c.b, c.a * parentAlpha);
		float x = this.getX(), y = this.getY(), w = this.getWidth(), h = this.getHeight();
		
		// Generating offsets
		int hCount = (max + 1) / 2;
		// Each icon stands for two points of health, so hCount rounds up: a max of 5 gives 3 icons
		// (full, full, half at value 5).
		int rCount = rowCount();
		// A perRow of 0 puts every icon in one row, as rowCount counts it.
		int incision = perRow > 0 ? Math.min(perRow, hCount) : hCount;
		
		// Drawing overflow icon
		float xShift = drawOverflow(batch);
		// When the overflow icon was drawn, its width is taken out of the room left for health
		// icons.
		float xGap = xShift > x ? w-(xShift-x) : w;
		
		// Getting actual height/width of healht icons accounting for aspect ratio
		float h2w = style.empty.getMinHeight() / style.empty.getMinWidth();
		float scaleW = xGap / incision;
		float scaleH = scaleW * h2w;
		if(rCount * scaleH > h){ // Scale down to fit height
			scaleH = h / rCount;
			scaleW = 1f / h2w * scaleH;
		}
		// Scaling down very large health icons
		if(scaleH/style.empty.getMinHeight() > scale) {
			scaleW = style.empty.getMinWidth() * scale;
			scaleH = style.empty.getMinHeight() * scale;
		}
		
		// Drawing the health bar, starting after the overflow icon
		float rowStart = xShift;
		float yShift = y + h - scaleH;
		for (int i = 0; i < hCount; i++) {
			Drawable currentImage = style.full;
			// Icon i covers values 2i+1 and 2i+2: exactly 2i+1 shows half, 2i or less shows empty.
			if(value == (i*2)+1) currentImage = style.half;
			if(value <= (i*2)) currentImage = style.empty;
			currentImage.draw(batch, xShift, yShift, scaleW, scaleH);
			
			xShift = xShift + scaleW;
			if((i+1) % incision == 0) {
				xShift = rowStart;
				yShift = yShift - scaleH;
			}
		}
	}

}
