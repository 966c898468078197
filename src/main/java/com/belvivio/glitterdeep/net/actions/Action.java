/*
 * Base for server-sent actions that are shown on the client. display animates the action and
 * returns a Deferred, and the default resolves at once. An action may carry updates, a JSON sync
 * response that parseUpdates deserializes once; any actions inside it are displayed with this
 * action as their parent. willStartCombat peeks at the same JSON without applying it.
 * setNextAction records the following action so that subclasses can inspect it.
 */
package com.belvivio.glitterdeep.net.actions;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.belvivio.BaseGame;
import com.belvivio.net.SyncResponse;
import com.belvivio.net.SyncedObject;
import com.belvivio.util.Log;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

public abstract class Action extends SyncedObject {

    /**
     * Set once the updates are deserialized, so repeat calls apply nothing and resolve at once.
     */
    private boolean _parsed = false;
    protected Action _nextAction = null;

    /**
     * @return Deferred that fires when complete, or `Deferred.succeed` if progress is synchronous.
     */
    public Deferred display(Action parent) {
        return Deferred.succeed(null);
    }

    public String updates;

    protected Deferred parseUpdates() {
        Deferred res;
        if (updates != null && !_parsed) {
            Log.info("Parsing json update: {0}", updates);
            // Deserialized as a SyncResponse, but the result is also checked for a bare Action.
            Object response = BaseGame.getInstance().getDeserializer().fromJson(SyncResponse.class, updates);
            _parsed = true;
            if (response instanceof Action) {
                res = ((Action) response).display(this);
            } else if (response instanceof SyncResponse) {
                Array<Deferred> deferreds = new Array<>();
                for (SyncedObject o : ((SyncResponse) response).updated_objects) {
                    if (o instanceof Action) {
                        deferreds.add(((Action) o).display(this));
                    }
                }
                // With no nested actions the result resolves at once; otherwise it waits for every
                // nested action's display.
                res = deferreds.size > 0 ? new DeferredAll(deferreds) : Deferred.succeed(null);
            } else {
                res = Deferred.succeed(null);
            }
        } else {
            res = Deferred.succeed(null);
        }
        return res;
    }

    /**
     * Parses and displays the updates attached to this action.
     */
    public Deferred processUpdates() {
        return parseUpdates();
    }

    /**
     * Informs the action what it's followed by, if anything.
     */
    public void setNextAction(Action action) {
        _nextAction = action;
    }

    /**
     * Whether the attached updates contain a dungeon with an active combat.
     */
    public boolean willStartCombat() {
        // Reads the raw JSON without deserializing it, so nothing is applied. The result is true
        // only for a Dungeon entry whose combat value is a JSON object.
        boolean res = false;
        if (updates != null) {
            JsonReader reader = new JsonReader();
            JsonValue json = reader.parse(updates);
            JsonValue objects = json.get("updated_objects");
            if (objects != null && objects.isArray()) {
                for (JsonValue object_blob = objects.child; object_blob != null; object_blob = object_blob.next) {
                    if ("Dungeon".equals(object_blob.getString("class"))) {
                        JsonValue combat_blob = object_blob.get("combat");
                        if (combat_blob != null && combat_blob.isObject()) {
                            res = true;
                            break;
                        }
                    }
                }
            }
        }
        return res;
    }
}
