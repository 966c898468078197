/*
 * Server-defined shop with its bundles and an optional lock carrying its own bundles, features,
 * title and message. postLoad registers the shop as source of every bundle in both lists, and the
 * Bundle.ISource methods report it as type shop with its id and symbol. getAllSkus collects store
 * SKUs from the same two lists.
 */
package com.belvivio.glitterdeep.net;

import com.badlogic.gdx.utils.Array;
import com.belvivio.net.ServerObject;

public class Shop extends ServerObject implements Bundle.ISource {
    

    public static class Feature {
        
        public String description;
        public String icon;
        public String name;
        public Asset tile_info;
        
    }
    
    public static class Lock {
        public Array<Bundle> bundles;
        public Array<Feature> features;
        public String message;
        public String title;
    }
    
    public String symbol;
    public String name;
    public Array<Bundle> bundles;
    public Lock lock;
    public Asset character_bg;
    public String[][] bundle_index;

    @Override
    public int bundleSourceId() {
        return id;
    }
    
    @Override
    public String bundleSourceSymbol() {
        return symbol;
    }

    @Override
    public String bundleSourceType() {
        return "shop";
    }

    /**
     * Searches only the main bundle list, not the lock's bundles; null when no symbol matches.
     */
    public Bundle findBundle(String symbol) {
        for (Bundle bundle : bundles) {
            if (bundle.symbol.equals(symbol)) {
                return bundle;
            }
        }
        return null;
    }
    
    /**
     * Main bundles first, then lock bundles; bundles without a sku are skipped and duplicates are
     * kept.
     */
    public Array<String> getAllSkus() {
        Array<String> result = new Array<String>();
        for (Bundle bundle : bundles) {
            if (bundle.sku != null) {
                result.add(bundle.sku);
            }
        }
        if (lock != null && lock.bundles != null) {
            for (Bundle bundle : lock.bundles) {
                if (bundle.sku != null) {
                    result.add(bundle.sku);
                }
            }
        }
        return result;
    }
    
    @Override
    public void postLoad() {
        super.postLoad();
        // Both lists get this shop as source; a missing lock or lock bundle list is skipped.
        for (Bundle bundle : bundles) {
            bundle.setSource(this);
        }
        if (lock != null && lock.bundles != null) {
            for (Bundle bundle : lock.bundles) {
                bundle.setSource(this);
            }
        }
    }
    
}
