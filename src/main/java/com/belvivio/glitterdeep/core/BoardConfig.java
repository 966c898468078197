/*
 * Reads one XML board configuration file into public fields, all in the constructor. Each nested
 * settings class reads the element it is given, so the constructor only picks the right child of
 * the root. If a child element is missing, getChildByName returns null and the next call on it
 * throws a NullPointerException. If a required attribute or value is missing, XmlReader throws its
 * runtime exception, so a partial config never produces an object.
 */
package com.belvivio.glitterdeep.core;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlReader.Element;
import com.belvivio.util.GameUtils;

public class BoardConfig {
	/**
	 * Element.getFloat looks for an attribute first and then for the text of a child element, so
	 * near, far and angle may be written either way.
	 */
	public static class CameraSettings {
		public CameraSettings(Element camera) {
			this.near = camera.getFloat("near");
			this.far = camera.getFloat("far");
			this.angle = camera.getFloat("angle");
		}
		
		public float near;
		public float far;
		public float angle;
	}
	
	public static class HealthTextConfig {
		/**
		 * Unlike the camera values, font and duration must be attributes. The two colours are
		 * child elements decoded by GameUtils.readColor.
		 */
		public HealthTextConfig(Element element) {
			this.font = element.getAttribute("font");
			this.duration = element.getFloatAttribute("duration");
			this.positiveColor = GameUtils.readColor(element.getChildByName("positiveColor"));
			this.negativeColor = GameUtils.readColor(element.getChildByName("negativeColor"));
		}
		
		public String font;
		public float duration;
		public Color positiveColor;
		public Color negativeColor;
	}
	
	/**
	 * Adds a width and a vertical range from minY to maxY, all read from the same townCamera
	 * element as the base near, far and angle.
	 */
	public static class TownCameraSettings extends CameraSettings {
		public TownCameraSettings(Element element) {
			super(element);
			this.width = element.getFloat("width");
			this.minY = element.getFloat("minY");
			this.maxY = element.getFloat("maxY");
		}
		
		public float width;
		public float minY;
		public float maxY;
	}
	
	public BoardConfig(FileHandle configFile) throws java.io.IOException {
        Element config = new XmlReader().parse(configFile);

        this.tileModel = config.get("tileModel");
        this.boardTexture = config.get("boardTexture");
        this.targetSquareTexture = config.get("targetSquareTexture");

        // Tile overlays
        this.tileOverlays = new ObjectMap<String, String>();
        Element e = config.getChildByName("tileOverlays");
        // ObjectMap.put overwrites, so if two overlays share a name the later texture wins.
        for (Element overlay : e.getChildrenByName("overlay")) {
        	String name = overlay.getAttribute("name");
        	String texture = overlay.getAttribute("texture");
        	tileOverlays.put(name, texture);
        }
        
        // Camera
        Element camera = config.getChildByName("townCamera");
        townCamera = new TownCameraSettings(camera);
        // The camera variable is reused for each camera element in turn.
        camera = config.getChildByName("gameCamera");
        gameCamera = new CameraSettings(camera);
        // The combat camera has no settings object: zoom, angle and a Vector3 position are all
        // read from the one combatCamera element.
        camera = config.getChildByName("combatCamera");
        combatZoom = camera.getFloat("zoom");
        combatAngle = camera.getFloat("angle");
    	Vector3 position = GameUtils.readVector3(camera);
        combatCameraPosition = position;
        
        // Combat parameters
        combatOffset = GameUtils.readVector2(config.getChildByName("combatOffset"));
        
        // Floating health text
        healthText = new HealthTextConfig(config.getChildByName("healthText"));
        
        // Damage indicator tint
        Element tintElement = config.getChildByName("damageTint");
        // The tint colour and its duration come from the same damageTint element, the duration as
        // an attribute.
        damageTint = GameUtils.readColor(tintElement);
        damageTintDuration = tintElement.getFloatAttribute("duration");
        // These use the root's get/getFloat, so each may be a root attribute or a child element's
        // text.
        combatStatBarTag = config.get("combatStatBarTag");
        combatStatBarScale = config.getFloat("combatStatBarScale");
        fingerOffset = config.getFloat("fingerOffset");
	}
	
	public String tileModel;
	public String boardTexture;
	public String targetSquareTexture;
	public ObjectMap<String, String> tileOverlays;
	public TownCameraSettings townCamera;
	public CameraSettings gameCamera;
	public float combatZoom;
	public float combatAngle;
	public Vector3 combatCameraPosition;
	public Vector2 combatOffset;
	public HealthTextConfig healthText;
	public Color damageTint;
	public float damageTintDuration;
	public String combatStatBarTag;
	public float combatStatBarScale;
	public float fingerOffset;
}
