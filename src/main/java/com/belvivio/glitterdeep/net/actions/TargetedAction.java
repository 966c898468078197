/*
 * Base for actions aimed at one entity. getTarget uses an entity set through setTargetOverride
 * first. Otherwise, when both target_type and target_id differ from their default of -1, it finds
 * the object by id through the game's deserializer. It returns a character's or pog's token, or a
 * square's entity, and returns null for other types or when either field is still -1.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.core.Entity;
import com.belvivio.glitterdeep.net.EntityType;
import com.belvivio.glitterdeep.net.Pog;
import com.belvivio.glitterdeep.net.Square;

public abstract class TargetedAction extends Action {
        
    public Target target;
    
    public int target_type = -1;
    
    public int target_id = -1;
    
    private Entity _targetOverride;
    
    public Entity getTarget() {
        if (_targetOverride != null) {
            return _targetOverride;
        } else if (target_type != -1 && target_id != -1) {
            switch (EntityType.fromInt(target_type)) {
                case CHARACTER:
                    return BaseGame.getInstance().getDeserializer().findById(com.belvivio.glitterdeep.net.Character.class, target_id).getToken();
                case POG:
                    return BaseGame.getInstance().getDeserializer().findById(Pog.class, target_id).getToken();
                case SQUARE:
                    return BaseGame.getInstance().getDeserializer().findById(Square.class, target_id).getEntity();
                default:
                    return null;
            }
        } else {
            return null;
        }
    }
    
    public void setTargetOverride(Entity value) {
        _targetOverride = value;
    }
    
    public enum Target {
        src, entity, square;
    }
}
