/*
 * Shows one combat attack from attacker_id on target_id. display looks up both characters and the
 * dungeon's combat, then applies the round's updates. It then fires the attacker's onAttack
 * animation toward the target with a random sound and waits on whichever damage deferreds exist.
 * If the combat is destroyed afterwards, a surviving attacker of a dead target plays onVictory.
 * The combat overlay is then ended, told whether the next action starts another combat.
 */
package com.belvivio.glitterdeep.net.actions;

import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.state.CombatState;
import com.belvivio.glitterdeep.net.Combat;
import com.belvivio.net.ServerStateDeserializer;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.async.DeferredAll;

public class CombatRoundAction extends Action {

    /**
     * One clip is picked at random for each attack.
     */
    public static final String[] ATTACK_SFX = new String[] {
            "sfx/fight_00.mp3",
            "sfx/fight_01.mp3",
            "sfx/fight_02.mp3",
            "sfx/fight_03.mp3",
            "sfx/fight_04.mp3",
    };

    public int attacker_id;
    public int target_id;

    private Combat _combat;
    private com.belvivio.glitterdeep.net.Character _attacker;
    private com.belvivio.glitterdeep.net.Character _target;

    private Deferred beginAttack() {
        _attacker.fireAnimations("onAttack", _target.getToken());
        AudioManager.getInstance().playRandomSound(ATTACK_SFX);
        Deferred attackerDamage = _attacker.getDamageDeferred();
        Deferred targetDamage = _target.getDamageDeferred();
        Deferred damageDeferred;
        // Waits on both damage deferreds, on either one, or on none; null means neither character
        // has one.
        if (attackerDamage != null && targetDamage != null) {
            damageDeferred = new DeferredAll(attackerDamage, targetDamage);
        } else if (attackerDamage != null) {
            damageDeferred = attackerDamage;
        } else if (targetDamage != null) {
            damageDeferred = targetDamage;
        } else {
            damageDeferred = null;
        }
        return damageDeferred;
    }

    private Deferred onAttackComplete() {
        Deferred deferred;
        if (_combat.isDestroyed()) {
            if (!_target.isAlive() && _attacker.isAlive()) {
                _attacker.fireAnimations("onVictory", _target.getToken());
            }
            BoardScene scene = (BoardScene) World.getInstance();
            // Checks the next action's raw updates, such as a Dungeon with a combat object,
            // without applying them.
            boolean willStartCombat = _nextAction != null ? _nextAction.willStartCombat() : false;
            // Assumes the board's current overlay is the combat state; the cast fails otherwise.
            CombatState combatState = (CombatState) scene.currentOverlay();
            deferred = combatState.endCombat(willStartCombat);
        } else {
            deferred = null;
        }
        return deferred;
    }

    @Override
    public Deferred display(Action parent) {
        _combat = ((BoardScene) World.getInstance()).getDungeon().combat;
        ServerStateDeserializer stateDeserializer = BaseGame.getInstance().getDeserializer();
        _attacker = stateDeserializer.findById(com.belvivio.glitterdeep.net.Character.class, attacker_id);
        _target = stateDeserializer.findById(com.belvivio.glitterdeep.net.Character.class, target_id);
        // The updates are parsed and displayed before the attack starts. The callbacks are added
        // in this order so that onAttackComplete follows beginAttack.
        Deferred result = parseUpdates();
        result.addCallback(new Callback() {
            @Override
            public Object call(Object result, Object... args) {
                return beginAttack();
            }
        });
        result.addCallback(new Callback() {
            @Override
            public Object call(Object result, Object... args) {
                return onAttackComplete();
            }
        });
        return result;
    }

}
