/*
 * Extends Skin so that adding an atlas also builds drawables from specially named regions. Names
 * containing ".anim-" become frame animations, and names containing ".t9-" become tiled nine-part
 * drawables, each registered under the text before the first dot. Every name passed to add is
 * recorded for allDrawableNames, and atlas regions are cached for findRegion. Atlases given to the
 * constructor or to addAtlas are kept and disposed with the skin. Its JSON loader reads each
 * resource class separately, logging and skipping bad entries, and loads bitmap fonts with
 * optional scaling, texture filters and a region or PNG fallback.
 */
package com.belvivio.ui;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.SerializationException;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.belvivio.BaseGame;
import com.belvivio.ui.TiledNineDrawable.Location;
import com.belvivio.util.Log;
import com.belvivio.util.ResolvedTextureAtlas;

import java.util.Iterator;

/*
 * Skin implementation that builds animated and tiled nine-patch drawables from atlas regions.
 */
public class DSGSkin extends Skin
{
  private static final String ANIM_PREFIX = ".anim-";
  private static final String TILED9_PREFIX = ".t9-";
  
  private ObjectSet<String> _allResourceNames = new ObjectSet<String>();
  private ObjectMap<String, AtlasRegion> _regions;
  private Array<String> _processedDrawables;
  private Array<TextureAtlas> _skinAtlases;

  {
    // Instance initialisers run right after the parent constructor returns, so these fields exist
    // before either constructor body calls addRegions.
    _regions = new ObjectMap<String, AtlasRegion>();
    _skinAtlases = new Array<TextureAtlas>();
  }
  
  public DSGSkin()
  {
    super();
  }

  public DSGSkin(TextureAtlas atlas)
  {
    // The parent's atlas constructor would call add before these fields are set, so the regions
    // are added here instead; the skin still owns the atlas and disposes it.
    super();
    addRegions(atlas);
    _skinAtlases.add(atlas);
  }

  private AnimatedDrawable _buildAnimatedDrawable(String drawableName, TextureAtlas atlas)
  {
    // Frame regions are named base.anim- followed by dash-separated tokens; for base hero,
    // hero.anim-f2-fps12-loop is frame 2 at 1/12 s per frame, looping.
    String prefix = drawableName + ANIM_PREFIX;
    Array<AtlasRegion> regionArray = new Array<AtlasRegion>();
    Array<AtlasRegion> regions = atlas.getRegions();
    // Defaults are 30 frames per second and no looping; any loop token turns looping on, and the
    // last fps token read sets the rate.
    float frameDuration = 1f / 30f;
    boolean looping = false;
    for (AtlasRegion region : regions)
    {
      if (region.name.startsWith(prefix))
      {
        String suffix = region.name.substring(prefix.length());
        String[] tokens = suffix.split("-");
        int frameNo = 0;
        for (String token : tokens)
        {
          // fps is tested before the single f, so a token like fps12 is not read as a frame
          // number; a token that fails to parse throws NumberFormatException.
          if (token.startsWith("fps"))
          {
            float fps = Float.parseFloat(token.substring("fps".length()));
            frameDuration = 1f / fps;
          }
          else if (token.startsWith("loop"))
          {
            looping = true;
          }
          else if (token.startsWith("f"))
          {
            int f = Integer.parseInt(token.substring(1));
            frameNo = f;
          }
        }
        // Pads with nulls so frames can arrive in any order; a frame number with no region leaves
        // a null slot in the animation.
        while (regionArray.size < frameNo + 1)
        {
          regionArray.add(null);
        }
        regionArray.set(frameNo, region);
      }
    }
    AnimatedDrawable animatedDrawable = new AnimatedDrawable(regionArray.toArray(TextureRegion.class), frameDuration, looping);
    add(drawableName, animatedDrawable, Drawable.class);
    return animatedDrawable;
  }
  
  private TiledNineDrawable _buildTiledNineDrawable(String drawableName, TextureAtlas atlas)
  {
    String prefix = drawableName + TILED9_PREFIX;
    ObjectMap<Location, TextureRegion> map = new ObjectMap<Location, TextureRegion>();
    Array<AtlasRegion> regions = atlas.getRegions();
    for (AtlasRegion region : regions)
    {
      if (region.name.startsWith(prefix))
      {
        String suffix = region.name.substring(prefix.length());
        // The upper-cased suffix must exactly name a Location constant, otherwise Enum.valueOf
        // throws IllegalArgumentException; a repeated location keeps the last region.
        Location loc = Enum.valueOf(Location.class, suffix.toUpperCase());
        map.put(loc, region);
      }
    }
    return new TiledNineDrawable(map);
  }
  
  @Override
  public void add(String name, Object resource, Class type)
  {
    // Every name is recorded whatever its type, so allDrawableNames can later try each one;
    // regions are also kept by name for findRegion.
    _allResourceNames.add(name);
    if (resource instanceof TextureAtlas.AtlasRegion)
    {
      _regions.put(name, (TextureAtlas.AtlasRegion) resource);
    }
    super.add(name, resource, type);
  }
  
  public void addAtlas(String name, String file, FileHandleResolver resolver)
  {
    // The atlas is kept so dispose releases it with the skin.
    ResolvedTextureAtlas skinAtlas = new ResolvedTextureAtlas(name, file, resolver);
    addRegions(skinAtlas);
    _skinAtlases.add(skinAtlas);
  }

  @Override
  public void addRegions(TextureAtlas atlas)
  {
    // The parent registers each region first, then the region names are scanned for the animation
    // and tiled markers.
    super.addRegions(atlas);
    if (_processedDrawables == null)
    {
      _processedDrawables = new Array<String>();
    }
    Array<AtlasRegion> regions = atlas.getRegions();
    for (int i = 0, n = regions.size; i < n; i++)
    {
      AtlasRegion region = regions.get(i);
      if (region.name.contains(ANIM_PREFIX))
      {
        // The base name is everything before the first dot, so hero.anim-f0 registers a drawable
        // named hero.
        String baseName = region.name.substring(0, region.name.indexOf('.'));
        if (!_processedDrawables.contains(baseName, false))
        {
          AnimatedDrawable animationDrawable = _buildAnimatedDrawable(baseName, atlas);
          add(baseName, animationDrawable, Drawable.class);
        }
      }
      else if (region.name.contains(TILED9_PREFIX))
      {
        String baseName = region.name.substring(0, region.name.indexOf('.'));
        if (!_processedDrawables.contains(baseName, false))
        {
          TiledNineDrawable tiledDrawable = _buildTiledNineDrawable(baseName, atlas);
          add(baseName, tiledDrawable, Drawable.class);
        }
      }
    }
  }

  /**
   * Tries each recorded name as a drawable; names the parent cannot turn into one throw
   * GdxRuntimeException and are left out, and the order follows the set's iteration.
   */
  public Array<String> allDrawableNames()
  {
    Array<String> allDrawables = new Array<String>();
    Iterator<String> iter = _allResourceNames.iterator();
    while (iter.hasNext())
    {
      String resourceName = iter.next();
      try
      {
        Drawable drawable = getDrawable(resourceName);
        if (drawable != null)
        {
          allDrawables.add(resourceName);
        }
      }
      catch (GdxRuntimeException ex)
      {
      }
    }
    return allDrawables;
  }
  
  @Override
  public void dispose()
  {
    // Setting the list to null keeps a second dispose from disposing the atlases again.
    if (_skinAtlases != null)
    {
      for (TextureAtlas atlas : _skinAtlases)
      {
        atlas.dispose();
      }
      _skinAtlases = null;
    }
    super.dispose();
  }

  public AtlasRegion findRegion(String name)
  {
    // Returns null when no region with that name went through add.
    return _regions.get(name, null);
  }
  
  @Override
  protected Json getJsonLoader(final FileHandle skinFile)
  {
    final DSGSkin skin = this;
    Json json = super.getJsonLoader(skinFile);

    // Replaces the parent's skin reader: each top-level key names a resource class, given by a
    // registered tag or a full class name, and its children are read as resources of that class.
    json.setSerializer(Skin.class, new Json.ReadOnlySerializer<Skin>()
    {
      private void addDrawables(Json json, Class type, JsonValue resources)
      {
        // Tinted drawables are stored as Drawable; other Drawable subclasses are stored under
        // their own class and again under Drawable, so getDrawable finds them.
        Class addType = type == Skin.TintedDrawable.class ? Drawable.class : type;
        for (JsonValue valueMap = resources.child; valueMap != null; valueMap = valueMap.next)
        {
          Object resource = json.readValue(type, valueMap);
          if (resource == null)
          {
            continue;
          }
          // A failing entry is logged and skipped, so the rest of the file still loads.
          try
          {
            add(valueMap.name, resource, addType);
            if (addType != Drawable.class && ClassReflection.isAssignableFrom(Drawable.class, addType))
            {
              add(valueMap.name, resource, Drawable.class);
            }
          } 
          catch (Exception ex)
          {
            Log.warning("Error reading " + ClassReflection.getSimpleName(type) + ": " + valueMap.name, ex);
          }
        }
      }
 
      public Skin readSkin(Json json, JsonValue typeToValueMap, Class ignored)
      {
        for (JsonValue valueMap = typeToValueMap.child; valueMap != null; valueMap = valueMap.next)
        {
          try
          {
            Class type = json.getClass(valueMap.name());
            addDrawables(json, type != null ? type : ClassReflection.forName(valueMap.name()), valueMap);
          }
          catch (ReflectionException ex)
          {
            // An unknown class name skips that whole group of resources.
            Log.warning("Unknown class in skin file: {0}", valueMap.name());
          }
        }
        return skin;
      }

      @Override
      public Skin read(Json json, JsonValue typeToValueMap, Class ignored)
      {
        return readSkin(json, typeToValueMap, ignored);
      }      
    });
    
    // Support auto-sizing font rendering
    json.setSerializer(BitmapFont.class, new Json.ReadOnlySerializer<BitmapFont>()
    {
      public BitmapFont readBitmapFont(Json json, JsonValue typeToValueMap, Class ignored)
      {
        String path = json.readValue("file", String.class, typeToValueMap);
        // A scaledSize of -1 means no scaling; flip and markupEnabled default to false.
        int scaledSize = json.readValue("scaledSize", int.class, -1, typeToValueMap);
        Boolean flip = json.readValue("flip", Boolean.class, false, typeToValueMap);
        Boolean markupEnabled = json.readValue("markupEnabled", Boolean.class, false, typeToValueMap);

        // Both filters default to Nearest, and the magnification filter is read from the key
        // filterMax; an unknown filter name makes valueOf throw IllegalArgumentException.
        Texture.TextureFilter minFilter = Texture.TextureFilter.valueOf(typeToValueMap.getString("filterMin", 
                Texture.TextureFilter.Nearest.name()));
        Texture.TextureFilter magFilter = Texture.TextureFilter.valueOf(typeToValueMap.getString("filterMax", 
                Texture.TextureFilter.Nearest.name()));

        // Use a region with the same name as the font, else use a PNG file in the same directory as the FNT file.
        FileHandle fontFile = BaseGame.getInstance().resolveFile(path);
        if (!fontFile.exists())
        {
          throw new SerializationException("Font file not found: " + fontFile);
        }

        // Takes the directory part including the trailing slash, so fonts/main.fnt gives fonts/
        // and a bare file name gives an empty prefix; the region name is the file name without its
        // extension.
        String imagePath = path.substring(0, path.lastIndexOf('/') + 1);
        String regionName = fontFile.nameWithoutExtension();

        try
        {
          BitmapFont font = null;
          Array<TextureRegion> regions = skin.getRegions(regionName);
          if (regions != null)
          {
            for (TextureRegion region : regions)
            {
              // Setting the filter on a region's texture changes it for every region that shares
              // that texture.
              region.getTexture().setFilter(minFilter, magFilter);
            }
            font = new BitmapFont(new BitmapFont.BitmapFontData(fontFile, flip), regions, true);
          }
          else
          {
            TextureRegion region = skin.optional(regionName, TextureRegion.class);
            if (region != null)
            {
              region.getTexture().setFilter(minFilter, magFilter);
              font = new BitmapFont(fontFile, region, flip);
            }
            else
            {
              FileHandle imageFile = BaseGame.getInstance().resolveFile(imagePath + regionName + ".png");
              if (imageFile.exists())
              {
                Texture image = new Texture(imageFile, true);
                image.setFilter(minFilter, magFilter);
                font = new BitmapFont(fontFile, new TextureRegion(image), flip);
                // The texture was made for this font alone, so the font disposes it.
                font.setOwnsTexture(true);
              }
              else
              {
                // With no region and no PNG, the font loads the page images named inside the font
                // file itself.
                font = new BitmapFont(fontFile, flip);
              }
            }
          }

          font.getData().markupEnabled = markupEnabled;

          if (scaledSize != -1)
          {
            // Scales so the cap height equals scaledSize: a 12-pixel cap height with scaledSize 24
            // gives scale 2.
            font.getData().setScale((float) scaledSize / font.getCapHeight());
          }

          return font;
        } 
        catch (RuntimeException ex)
        {
          // Runtime failures while building the font are rethrown as SerializationException naming
          // the file.
          throw new SerializationException("Error loading bitmap font: " + fontFile, ex);
        }
      }
      
      @Override
      public BitmapFont read(Json json, JsonValue typeToValueMap, Class ignored)
      {
        return readBitmapFont(json, typeToValueMap, ignored);
      }
    });

    return json;
  }
  
}
