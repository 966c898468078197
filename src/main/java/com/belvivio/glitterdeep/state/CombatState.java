/*
 * Runs one combat round on the board. Entering hides the hand and animates both tokens into facing
 * combat positions; when that finishes, the stat bars are refreshed and the round is posted to the
 * server. The server's response is displayed, and if it carries actions an ActionResultState is
 * pushed on top; otherwise the host's top overlay is popped. endCombat undoes the setup. The
 * playerCharacter and opponent fields are set only in buildAttackTween, so endCombat depends on
 * enter having run first.
 */
package com.belvivio.glitterdeep.state;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Pools;
import com.belvivio.BaseGame;
import com.belvivio.audio.AudioManager;
import com.belvivio.glitterdeep.core.BoardConfig;
import com.belvivio.glitterdeep.core.BoardEntity;
import com.belvivio.glitterdeep.core.BoardScene;
import com.belvivio.glitterdeep.core.World;
import com.belvivio.glitterdeep.net.Character;
import com.belvivio.glitterdeep.net.Combat;
import com.belvivio.glitterdeep.net.actions.ActionResponse;
import com.belvivio.glitterdeep.net.actions.CombatRoundAction;
import com.belvivio.glitterdeep.ui.CompletionWatcher;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.glitterdeep.ui.GameHudScreen;
import com.belvivio.tween.Matrix4Accessor;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

public class CombatState extends GameState {

	/**
	 * Cached from the combat by buildAttackTween; null until enter has run.
	 */
	private Character playerCharacter;
	private Character opponent;
	private Combat combat;

	public CombatState(final BoardScene host, Combat combat) {
		super(host);
		this.combat = combat;
	}
	
	/**
	 * Builds a parallel timeline but does not start it; the caller starts it by pushing it into a
	 * parent sequence. The timeline drives the token transform's TXYZ values to zero over the
	 * given duration, and on completion snaps the token to the centre of the character's square (x
	 * + 0.5, y + 0.5).
	 */
	private Timeline buildFocusTween(Character character, float duration) {
		final BoardEntity token = character.getToken();
		final Character c = character;
		Timeline actionSequence = null;
		actionSequence = Timeline.createParallel();

		Tween moveBack = Tween.to(token.getTransform(), Matrix4Accessor.TXYZ, duration).target(0f, 0f, 0f);
		actionSequence.push(moveBack);
		Deferred completion = new CompletionWatcher(actionSequence);
		completion.addCallback(new Callback() {
			@Override
			public Object call(Object result, Object... args) {
				token.setBoardPosition(c.x + 0.5f, c.y + 0.5f);
				return null;
			}
		});
		
		return actionSequence;
	}

	/**
	 * Assembles and starts the entry sequence: an optional camera swoop, then one parallel block
	 * that slides both tokens to offset positions, raises them and turns them to face each other.
	 * The sequence's completion calls finishRound.
	 */
	private Timeline buildAttackTween(final GameHudScreen hud) {

		Timeline actionSequence = Timeline.createSequence();
		
		Timeline swoop = null;
		// The swoop setting defaults to true when absent; swoopToPlayer may also return null, and
		// then no swoop step is pushed.
		if (BaseGame.getInstance().getSettings().getBoolean("swoop", true)) {
			swoop = host.swoopToPlayer();
		}
		
		if (swoop != null) {
			actionSequence.push(swoop);
		}

		playerCharacter = combat.getPC();
		opponent = combat.getOpponent();

		final BoardEntity pcMarker = host.getPlayer().getToken();
		final BoardEntity oppMarker = combat.getOpponent().getToken();

		Timeline combatEntry = Timeline.createParallel();

		BoardConfig config = BaseGame.getInstance().getConfig();
		float x = config.combatOffset.x;
		float y = config.combatOffset.y;
		// The opponent uses the mirrored fraction of its square, so the two tokens sit on opposite
		// sides. For example, an offset of (0.3, 0.7) puts the player at x+0.3, y+0.7 and the
		// opponent at x+0.7, y+0.3.
		float oppX = 1-config.combatOffset.x;
		float oppY = 1-config.combatOffset.y;

		pcMarker.tweenToBoardPosition(combatEntry, playerCharacter.x + x, playerCharacter.y + y, 0.25f);
		oppMarker.tweenToBoardPosition(combatEntry, opponent.x + oppX, opponent.y + oppY, 0.25f);

		// Raises each token by 0.25 on TY, relative to its start, while the slide runs in
		// parallel.
		Tween pcFacing = Tween.to(pcMarker.getTransform(), Matrix4Accessor.TY, 0.25f).targetRelative(0.25f);
		combatEntry.push(pcFacing);

		Tween oppFacing = Tween.to(oppMarker.getTransform(), Matrix4Accessor.TY, 0.25f).targetRelative(0.25f);
		combatEntry.push(oppFacing);

		// Angles are computed from the target positions, not the current ones, so each token turns
		// toward where the other will end up; the pooled vectors are freed straight after.
		Vector2 pcPosition = Pools.get(Vector2.class).obtain();
		Vector2 oppPosition = Pools.get(Vector2.class).obtain();

		pcPosition.set(playerCharacter.x + x, playerCharacter.y + y);
		oppPosition.set(opponent.x + oppX, opponent.y + oppY);
		float pcAngle = pcMarker.getAngleBetween(pcPosition, oppPosition);
		float oppAngle = oppMarker.getAngleBetween(oppPosition, pcPosition);

		Pools.get(Vector2.class).free(pcPosition);
		Pools.get(Vector2.class).free(oppPosition);

		// The facing tasks are cast to Tween so they can run inside the same parallel block as the
		// slides.
		combatEntry.push((Tween) pcMarker.createFacingTween(pcAngle, 0.25f).getTask());
		combatEntry.push((Tween) oppMarker.createFacingTween(oppAngle, 0.25f).getTask());

		actionSequence.push(combatEntry);
		actionSequence.start(BaseGame.getInstance().getTweenManager());
		
		Deferred completion = new CompletionWatcher(actionSequence);
		completion.addCallback(new Callback() {
			public Object call(Object result, Object... args) {
				return finishRound();
			}
		});

		return actionSequence;
	}
	
	/**
	 * A response with a non-empty action list is shown by a pushed ActionResultState; with no
	 * actions, the host's top overlay is popped instead.
	 */
	private void handleResponse(final ActionResponse response) {

		if (response.actions != null && response.actions.size > 0) {
			host.pushOverlay(new ActionResultState(host, response));
		}
		else {
			host.popOverlay();
		}
	}

	/**
	 * Refreshes both stat bars, fetches each attack sound effect without playing it, keeps both
	 * stat bars visible for the round, then sends the round.
	 */
	private Deferred finishRound() {

		GameHudScreen hud = BaseGame.getInstance().getScreenManager().findScreen(GameHudScreen.class);
		hud.updateStatBars(combat.getPC(), combat.getOpponent(), true);
		
		for (String attack : CombatRoundAction.ATTACK_SFX ) {
			AudioManager.getInstance().getSound(attack);
		}
		
		combat.getPC().setAlwaysShowStatBar(true);
		combat.getOpponent().setAlwaysShowStatBar(true);
		
		return submitAction();

	}

	/**
	 * Posts the combat id to combat/submit_action. A Throwable result shows an error dialog.
	 * Otherwise the response is displayed, and after the display finishes handleResponse receives
	 * the same response, passed through the callback's extra argument as args[0].
	 */
	private Deferred submitAction() {

		Deferred d = BaseGame.getInstance().getServerConnection().request("combat/submit_action", ActionResponse.class, "POST",
				"id", combat.id);


		d.addCallback(new Callback() {
			@Override
			public Object call(Object result, Object... args) {

				Deferred promise;

				if (result instanceof Throwable) {
					promise = ConfirmScreen.showError(result);
				}
				else {
					ActionResponse r = (ActionResponse)result;
					promise = r.display();

					promise.addCallback(new Callback() {
						@Override
						public Object call(Object result, Object... args) {
							handleResponse((ActionResponse)args[0]);
							return result;
						}
					}, r);   
				}
				return promise;
			}
		});

		return d;

	}
	
	/**
	 * Unpins and refreshes the stat bars. It then returns the player's token to its square centre
	 * if the player is alive, else the opponent's if the opponent is alive, else neither. The
	 * swoop is left only when the setting is on and instant is false. The returned deferred fires
	 * after the sequence ends, once the HUD has been told combat is over and shows the hand again.
	 */
	public Deferred endCombat(boolean instant) {
		
		playerCharacter.setAlwaysShowStatBar(false);
		opponent.setAlwaysShowStatBar(false);

		final GameHudScreen hud = BaseGame.getInstance().getScreenManager().findScreen(GameHudScreen.class);
		hud.updateStatBars(playerCharacter, opponent, false);
		
		Timeline actionSequence = null;
		actionSequence = Timeline.createSequence();
		
		if (playerCharacter.isAlive()) {
			actionSequence.push(buildFocusTween(playerCharacter, 0.25f));
		}
		else if (opponent.isAlive()) {
			actionSequence.push(buildFocusTween(opponent, 0.25f));
		}
		
		BoardScene scene = (BoardScene)World.getInstance();

		if (BaseGame.getInstance().getSettings().getBoolean("swoop", true) && !instant) {
			actionSequence.push(scene.returnFromSwoop());
		}
		
		actionSequence.start(BaseGame.getInstance().getTweenManager());
		Deferred completion = new CompletionWatcher(actionSequence);
		
		completion.addCallback(new Callback() {
			public Object call(Object result, Object... args) {
				hud.fireEvent("leaveCombat");
				hud.setHandVisible(true);
				return result;
			}
		});
		
		return completion;
	}

	/**
	 * Calls setPickFilters with no filters, and signals the HUD to enter combat and hide the hand
	 * before the entry animation runs.
	 */
	@Override
	public void enter() {
		host.setPickFilters();

		GameHudScreen hud = BaseGame.getInstance().getScreenManager().findScreen(GameHudScreen.class);
		hud.fireEvent("enterCombat");
		hud.setHandVisible(false);
		
		Timeline animation = buildAttackTween(hud);
		
		animation.start();
	}

}
