package com.belvivio.util;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

/**
 * A texture atlas whose pack file and page images are found through a resolver, so downloaded
 * copies and the default texture apply.
 */
public class ResolvedTextureAtlas extends TextureAtlas {

	public ResolvedTextureAtlas(String atlasPath, String imageDir, FileHandleResolver resolver) {
		TextureAtlasData data = new TextureAtlasData(resolver.resolve(atlasPath), resolver.resolve(imageDir), false);
		for (TextureAtlasData.Page page : data.getPages()) {
			// Each page image is looked up again by name under imageDir, so the resolver picks the
			// copy. imageDir is joined as is and must end with a separator.
			page.textureFile = resolver.resolve(imageDir + page.textureFile.name());
		}
		load(data);
	}
}
