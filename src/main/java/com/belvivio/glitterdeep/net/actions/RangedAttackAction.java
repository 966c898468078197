/*
 * Animates a ranged attack at a character, found by target_id through the game's deserializer.
 * src_type decides how the source, found by src_id, is looked up. A character source first calls
 * face toward the target token and fires only when that deferred's callback runs. A pog source
 * fires at once, without facing.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.core.BoardEntity;
import com.belvivio.glitterdeep.net.EntityType;
import com.belvivio.glitterdeep.net.Pog;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class RangedAttackAction extends Action {
    
    public int src_id;
    
    public int src_type;
    
    public int target_id;
    
    @Override
    public Deferred display(Action action) {
        final com.belvivio.glitterdeep.net.Character targetCharacter = BaseGame.getInstance().getDeserializer().findById(com.belvivio.glitterdeep.net.Character.class, target_id);
        Deferred d = null;
        EntityType type = EntityType.fromInt(src_type);
        switch (type) {
            case CHARACTER:
                final com.belvivio.glitterdeep.net.Character sourceCharacter = BaseGame.getInstance().getDeserializer().findById(com.belvivio.glitterdeep.net.Character.class, src_id);
                // The token and characters are final so the anonymous callback below can read them
                // after the facing step completes.
                final BoardEntity sourceToken = sourceCharacter.getToken();
                d = sourceToken.face(targetCharacter.getToken(), true, 0.25f);
                d.addCallback(new Callback() {
                    @Override
                    public Object call(Object value, Object... arguments) {
                        // Each shot makes a new projectile entity from the source's ranged sprite
                        // and passes the source's own fire and hit sound settings.
                        return sourceToken.fireProjectile(sourceCharacter.ranged_sprite.createEntity(), targetCharacter.getToken(), sourceCharacter.ranged_fire_sfx, sourceCharacter.ranged_hit_sfx);
                    }
                });
                break;
            case POG:
                final Pog pog = BaseGame.getInstance().getDeserializer().findById(Pog.class, src_id);                
                d = pog.getToken().fireProjectile(pog.ranged_sprite.createEntity(), targetCharacter.getToken(), pog.ranged_fire_sfx, pog.ranged_hit_sfx);
                break;
        }
        return d;
    }
}
