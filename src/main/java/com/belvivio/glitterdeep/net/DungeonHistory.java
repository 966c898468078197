/*
 * A dungeon's campaign record with lock state, stars, cost and win/loss counts, plus the campaign
 * list response. The list holds transition and group elements. Each element downloads and then
 * loads its one asset in load, and unloads it in unload.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.net.ServerObject;
import com.belvivio.net.SyncedObject;

public class DungeonHistory extends ServerObject {

    public boolean locked;
    public String name;
    public int stars;
    public Cost cost;
    public int wins;
    public int losses;

    public static class ListResponse {

        public CampaignElement[] elements;

        /**
         * Returns the last unlocked dungeon in list order across all groups, skipping transitions,
         * or null if there is none. For example, groups [A unlocked, B unlocked] and [C locked]
         * give B.
         */
        public DungeonHistory findNextDungeon() {
            DungeonHistory nextDungeon = null;
            for(CampaignElement element : elements) {
                if(element instanceof Group) {
                    Group group = (Group)element;
                    for(DungeonHistory dungeon : group.dungeons) {
                        if(!dungeon.locked) {
                            nextDungeon = dungeon;
                        }
                    }
                }
            }
            return nextDungeon;
        }
    }

    public static abstract class CampaignElement extends SyncedObject {

        public abstract void load();
        public abstract void unload();
    }

    public static class Transition extends CampaignElement {

        public Asset image;

        @Override
        public void load() {
            // The download is started before loading the same asset.
            image.download();
            image.load();
        }

        @Override
        public void unload() {
            image.unload();
        }
    }

    public static class Group extends CampaignElement {

        public Asset background;
        public DungeonHistory[] dungeons;

        @Override
        public void load() {
            background.download();
            background.load();
        }

        @Override
        public void unload() {
            background.unload();
        }
    }
}
