/*
 * Draws a bordered box whose edges repeat their texture regions as tiles instead of stretching
 * them, with four corner regions and an optional tiled center. The constructor fills absent
 * regions from others, sets each border size to the largest region along that side and the minimum
 * size to the border sums. draw paints the center first, then the four edges, then the corners on
 * top so they cover tile ends.
 */
package com.belvivio.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable;
import com.badlogic.gdx.utils.ObjectMap;

public class TiledNineDrawable extends BaseDrawable {

	private TextureRegion north;
	private TextureRegion northWest;
	private TextureRegion west;
	private TextureRegion south;
	private TextureRegion east;
	private TextureRegion northEast;
	private TextureRegion southEast;
	private TextureRegion southWest;
	private TiledDrawable center;

	public enum Location {
		NW, N, NE, E, SE, S, SW, W, C
	}

	/**
	 * N, NW and W must be present; S, E and the other corners fall back to other regions when
	 * absent, and without C the center stays empty.
	 */
	public TiledNineDrawable(ObjectMap<Location, TextureRegion> regions) {
		north = regions.get(Location.N); 
		northWest = regions.get(Location.NW);
		west = regions.get(Location.W);
		assert(north != null);
		assert(north != null);
		assert(north != null);
		
		south = regions.get(Location.S);
		if (south == null) south = north;
		
		east = regions.get(Location.E);
		if (east == null) east = west;

		northEast = regions.get(Location.NE);
		if (northEast == null) northEast = northWest;

		southEast = regions.get(Location.SE);
		if (southEast == null) southEast = northWest;

		southWest = regions.get(Location.SW);
		if (southWest == null) southWest = northEast;

		if (regions.containsKey(Location.C))
			center = new TiledDrawable(regions.get(Location.C));

		// Each border is the widest or tallest region along it: corner width 12 and edge width 8
		// give a left width of 12.
		setLeftWidth(Math.max(Math.max(northWest.getRegionWidth(),
				west.getRegionWidth()), southWest.getRegionWidth()));
		setRightWidth(Math.max(Math.max(northEast.getRegionWidth(),
				east.getRegionWidth()), southEast.getRegionWidth()));

		setTopHeight(Math.max(Math.max(northWest.getRegionHeight(),
				north.getRegionHeight()), northEast.getRegionHeight()));
		setBottomHeight(Math.max(Math.max(southWest.getRegionHeight(),
				south.getRegionHeight()), southEast.getRegionHeight()));

		setMinWidth(getLeftWidth() + getRightWidth());
		setMinHeight(getTopHeight() + getBottomHeight());
	}
	
	/**
	 * The first tile is centered in w, then stepped back by whole tiles until it starts at or
	 * before the start cap's inner edge, keeping the pattern symmetric. With x 0, w 100, tile 16
	 * and cap 20 the start goes 42, 26, 10, -6, and tiles are drawn until the end cap's inner
	 * edge.
	 */
	private void drawHorizontal(Batch batch, TextureRegion edge,
			TextureRegion startCap, TextureRegion endCap, 
			float x, float y, float w) {
		
		int edgeWidth = edge.getRegionWidth();
		float edgeStart = (w - edgeWidth) / 2f + x;
		
		while (edgeStart > x + startCap.getRegionWidth() - edgeWidth) edgeStart -= edgeWidth;

		while (edgeStart < x + w - endCap.getRegionWidth()) {
			int sourceX = -1;
			int drawW = edge.getRegionWidth();
			float drawX = edgeStart;
			
			// A tile hanging left of x is cropped by shifting the region's X and narrowing it; the
			// region object is shared, so both changes are undone after drawing.
			if (drawX < x) {
				sourceX = edge.getRegionX();
				edge.setRegionX(sourceX + (int)(x - drawX));
				drawW -= (int)(x - drawX);
				drawX = x;
			}
			
			if (drawX + drawW > x + w) {
				drawW = (int)(x + w - drawX);
				edge.setRegionWidth(drawW);
			}
			
			batch.draw(edge, drawX, y);
			
			if (sourceX > -1)
				edge.setRegionX(sourceX);
			
			if (edgeWidth != drawW) edge.setRegionWidth(edgeWidth);
			edgeStart += edgeWidth;
		}
	}
	
	/**
	 * Tiles along height h from y the same way, cropping tiles that cross either end by changing
	 * the region's Y or height for one draw and restoring it.
	 */
	private void drawVertical(Batch batch, TextureRegion edge,
			TextureRegion startCap, TextureRegion endCap, 
			float x, float y, float h) {
		
		int edgeHeight = edge.getRegionHeight();
		float edgeStart = (h - edgeHeight) / 2f + y;
		
		while (edgeStart > y + endCap.getRegionHeight() - edgeHeight) edgeStart -= edgeHeight;

		while (edgeStart < y + h - startCap.getRegionHeight()) {
			int drawH = edgeHeight;
			float drawY = edgeStart;

			int sourceY = -1;

			if (drawY < y) {
				drawH -= (int)(y - drawY);
				edge.setRegionHeight(drawH);
				drawY = y;
			}
			
			if (drawY + drawH > y + h) {
				sourceY = edge.getRegionY();
				edge.setRegionY(sourceY + drawH - (int)(y + h - drawY));
			}
			
			batch.draw(edge, x, drawY);
			
			if (sourceY > -1)
				edge.setRegionY(sourceY);
			
			if (edgeHeight != drawH) edge.setRegionHeight(edgeHeight);
			edgeStart += edgeHeight;
		}
	}

	@Override
	public void draw(Batch batch, float x, float y, float w, float h) {
		// The center covers the full bounds; edges and corners are drawn over it.
		if (center != null)
			center.draw(batch, x, y, w, h); 
		
		drawHorizontal(batch, north, northWest, northEast, x, y+h-north.getRegionHeight(), w);
		drawHorizontal(batch, south, southWest, southEast, x, y, w);
		drawVertical(batch, west, northWest, southWest, x, y, h);
		drawVertical(batch, east, northEast, southEast, x+w-east.getRegionWidth(), y, h);
		
		batch.draw(northWest, x, y + h - northWest.getRegionHeight());
		batch.draw(northEast, x + w - northEast.getRegionWidth(),
				y + h - northWest.getRegionHeight());
		batch.draw(southWest, x, y);
		batch.draw(southEast, x + w - southEast.getRegionWidth(), y);
	}
}
