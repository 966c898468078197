/*
 * Shows armor, health, damage and ranged damage as one row of icon-and-number segments inside a
 * Table; the ranged segment is dropped while its value is zero. As a TweenAccessor it exposes
 * tween type 100, whose single value is armor plus health. Writing that value splits the total
 * back into health capped at maxHealth, with armor holding the rest. animateDamage adds pulse and
 * armor-break effects for a drop and returns the matching Tween for the caller to start, and
 * layout divides the width evenly among the segments present.
 */
package com.belvivio.glitterdeep.ui;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.belvivio.BaseGame;
import com.belvivio.util.GameUtils;
import com.belvivio.util.async.Callback;

public class StatBar extends Table implements TweenAccessor {

	public static enum StatType {
		armor, health, damage, rangedDamage;
	}

	/**
	 * A non-static inner class: show reads the enclosing bar's current style, not the style passed
	 * to this constructor. The icon and label sit in an inner group, so scale and fade actions act
	 * on that group while the segment keeps its cell size.
	 */
	public class StatSegment extends WidgetGroup{
		
		private StatType type;
		private WidgetGroup group;
		private Image icon;
		private Label label;
		private int value;

		public StatSegment(int initialValue, StatType type, StatBarStyle style) {
			this.type = type;
			this.value = initialValue;
			group = new WidgetGroup();
			Drawable img = style.getIcon(this.type);

			icon = new Image(img);
			group.addActor(icon);
			Label.LabelStyle labelStyle = new Label.LabelStyle(style.font, style.fontColor);
			label = new Label(GameUtils.localize(initialValue), labelStyle);
			label.setAlignment(Align.center);
			group.addActor(label);
		
			addActor(group);
		}

		public void show() {
			label.setVisible(true);
			// Puts back the normal icon after the broken armor one.
			icon.setDrawable(style.getIcon(type));
			icon.setVisible(true);
			group.setVisible(true);
			setVisible(true);
			// Resets the alpha that breakArmor's fade brings down to zero.
			group.getColor().a = 1;
		}

		public void setValue(int val) {
			value = val;
			label.setText(GameUtils.localize(value));
		}

		public void setStyle(StatBarStyle style) {
			label.setStyle(new Label.LabelStyle(style.font, style.fontColor));
			icon.setDrawable(style.getIcon(type));
		}

		public int getValue() {
			return value;
		}
		
		public Actor getGroup(){
			return group;
		}
		
		public Label getLabel(){
			return label;
		}
		
		public Image getIconImage(){
			return icon;
		}

		/**
		 * Stretches the icon, label and inner group to the cell size and puts the group's origin
		 * at its center, so the health pulse in animateDamage scales about the middle.
		 */
		public void layout() {
			super.layout();
			float w = this.getWidth();
			float h = this.getHeight();
			icon.setSize(w, h);
			label.setSize(w, h);
			group.setSize(w, h);
			group.setOrigin(w / 2, h / 2);
			group.layout();
		};		

	}
	
	/**
	 * Drawables and font used to render a StatBar.
	 */
	public static class StatBarStyle {
	    /**
	     * brokenArmor has no StatType, so getIcon never returns it; only breakArmor draws it.
	     */
	    public Drawable background, armor, brokenArmor, health, damage, rangedDamage;
	    public BitmapFont font;
	    public Color fontColor;
	    
	    public StatBarStyle () {
	    }
	    
	    public StatBarStyle (StatBarStyle style) {
	        background = style.background;
	        armor = style.armor;
	        brokenArmor = style.brokenArmor;
	        health = style.health;
	        damage = style.damage;
	        rangedDamage = style.rangedDamage;
	        font = style.font;
	        fontColor = style.fontColor;
	    }
	    
	    /**
	     * Maps a stat type to its drawable; a style field left unset yields null.
	     */
	    public Drawable getIcon(StatType type){
	    	Drawable img = null;
	    	switch(type){
			case armor:
				img = armor;
				break;
			case health:
				img = health;
				break;
			case damage:
				img = damage;
				break;
			case rangedDamage:
				img = rangedDamage;
				break;
	    	default:
	    		img = null;
	    		break;
	    	}
	    	return img;
	    }
	}
	
	private StatBarStyle style;
	
	private StatSegment armor;
	private StatSegment health;
	private StatSegment damage;
	private StatSegment rangedDamage;
	private Cell<?> rangedCell;
	/**
	 * Health cap that setHealthWithArmor uses to split a combined total. setMaxHealth changes it
	 * without updating the values already shown.
	 */
	private int maxHealth;

	public StatBar (int armor, int health, int maxHealth, int damage, int rangedDamage, Skin skin, String styleName) {
		this.maxHealth = maxHealth;
		this.style = skin.get(styleName, StatBarStyle.class);
		this.armor = new StatSegment(armor, StatType.armor, style);
		this.health = new StatSegment(health, StatType.health, style);
		this.damage = new StatSegment(damage, StatType.damage, style);
		this.rangedDamage = new StatSegment(rangedDamage, StatType.rangedDamage, style);
		// Applies the style's background and the per-segment fonts and icons before the segments
		// are added to the row.
		refreshStyle();
		row();
		add(this.armor).fill();
		add(this.health).fill();
		add(this.damage).fill();
		rangedCell = add(this.rangedDamage).fill();
		// A zero ranged value empties its cell, so layout splits the width three ways;
		// setRangedDamage can put it back.
		if(rangedDamage == 0) rangedCell.clearActor();

	}
	
	private void refreshStyle(){
		setBackground(style.background);
		armor.setStyle(style);
		health.setStyle(style);
		damage.setStyle(style);
		rangedDamage.setStyle(style);
	}
	
	private void breakArmor(float delay){
		// Hides the number and swaps in the broken icon at once. The group then waits delay
		// seconds and fades out over one second. armor.show() undoes all three.
		armor.getLabel().setVisible(false);
		armor.getIconImage().setDrawable(style.brokenArmor);
		Action fadeOut = Actions.fadeOut(1);
	    armor.getGroup().addAction(
	    		Actions.sequence(
	    				Actions.delay(delay), 
	    				fadeOut));
		
	}
	
	@Override
	public int getValues(Object target, int tweenType, float[] results) {
		return readTween((StatBar) target, tweenType, results);
	}

	public int readTween(StatBar target, int tweenType, float[] returnValues) {
		switch (tweenType) {
			case 100:
				// Packs armor and health into one value; for example, armor 3 and health 10 give
				// 13. The method reports one tweened value.
				returnValues[0] = armor.getValue() + health.getValue();
				return 1;
			default:
				return -1;
		}
	}

	public void setMaxHealth(int maxHealth) {
		this.maxHealth = maxHealth;
	}

	public void setStyle (StatBarStyle style) {
		if (style == null) throw new IllegalArgumentException("Style cannot be null.");
		this.style = style;
		refreshStyle();
		invalidate();
	}
	
	public void setArmor(int armor){
		this.armor.setValue(armor);
	}

	@Override
	public void setValues(Object target, int tweenType, float[] newValues) {
		writeTween((StatBar) target, tweenType, newValues);
	}

	public void writeTween(StatBar target, int tweenType, float newValues[]) {
		switch (tweenType) {
			case 100:
				// The tweened total is truncated to int on each step and split by
				// setHealthWithArmor.
				setHealthWithArmor((int) newValues[0]);
				break;
		}
	}	
	
	public void setHealth(int health){
		this.health.setValue(health);
	}
	
	public void setDamage(int damage){
		this.damage.setValue(damage);
	}
	
	public void setRangedDamage(int damage){
		this.rangedDamage.setValue(damage);
		// Zero detaches the segment from its cell. A nonzero value reattaches it only if it has no
		// parent.
		if(damage == 0) rangedCell.clearActor();
		else if(rangedDamage.getParent() == null) rangedCell.setActor(rangedDamage);
	}
	
	public void setHealthWithArmor(int health){
		// With maxHealth 10, a total of 13 shows armor 3 and health 10, while 7 shows armor 0 and
		// health 7. The armor segment is re-shown only in the first case.
		if(health > maxHealth){
			this.setArmor(health - maxHealth);
			armor.show();
			this.setHealth(maxHealth);
		} else {
			this.setArmor(0);
			this.setHealth(health);
		}
	}
	
	public Tween animateDamage(int newHealth){
		float currentArmor = this.armor.getValue();
		float total = this.health.getValue() + this.armor.getValue();
		// With health 10 and armor 3 (total 13), a drop to 11 gives diff 2, which the armor
		// absorbs, so there is no pulse and no break. A drop to 9 gives diff 4, which pulses the
		// health icon and breaks the armor.
		if(newHealth < total) {
			float diff = total - newHealth;
			if(diff > currentArmor) {
				// The pulse scales up by 0.25 and back down, each half taking 0.375 seconds, so
				// the whole pulse lasts 0.75 seconds.
				this.health.getGroup().addAction(
						// Pulse the health icon
				    	Actions.sequence(
				    			Actions.scaleBy(0.25f, 0.25f, 0.5f*0.75f), 
						        Actions.scaleBy(-0.25f, -0.25f, 0.5f*0.75f)));
			}
			// Break the armor once the loss uses it up
			if(diff >= currentArmor && currentArmor > 0) {
				// After a 0.75-second wait on the active screen, breakArmor adds a further
				// 0.75-second delay, so the fade begins 1.5 seconds after this call.
				BaseGame.getInstance().getScreenManager().getActiveScreen().wait(0.75f).addCallback(new Callback(){
					@Override
					public Object call(Object result, Object... callbackArgs) {
						breakArmor(0.75f);
						return null;
					}
				});
			}
		} else {
			// Make the armor visible again
			this.armor.show();
		}
		
		// Tweens type 100 from the current total to newHealth over 0.75 seconds. The Tween is only
		// built here and must be started by the caller.
		return Tween.to(this, 100, 0.75f).target(newHealth);
	}
		
    @Override
	public void layout() {
    	// The ranged segment counts only while its cell holds an actor.
    	boolean rangedDamageFlag = rangedCell.getActor() != null;
		// get scale
		int divisor = rangedDamageFlag?4:3;  
		// With a width of 240, each segment gets 60 when ranged damage shows and 80 when it does
		// not.
		float w = this.getWidth()/divisor;
		float h = this.getHeight();
		// set each segment to scale
		getCell(armor).width(w).height(h);
		getCell(health).width(w).height(h);
		getCell(damage).width(w).height(h);
		if(rangedDamageFlag){
			rangedCell.width(w).height(h);
		}
		// Cell sizes are set first so the table's own layout uses them.
		super.layout();
	}


}
