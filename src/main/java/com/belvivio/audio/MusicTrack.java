/*
 * Plays one streamed music file through a small state machine of fades, volume and beat-timed
 * stingers. AudioManager creates a track, calls start and then fadeIn or fadeOut, and calls
 * advance every frame. advance moves the fade volume, applies it, and switches state when silence
 * or full volume is reached. While the track is fully playing, a beat clock taken from the
 * definition tells each StingerPlayer when a queued stinger may fire. A track that finishes a
 * stop-fade unloads its music and removes itself from AudioManager.
 */
package com.belvivio.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.belvivio.BaseGame;
import com.belvivio.util.Log;
import com.belvivio.util.random.RandomUtils;

public class MusicTrack {
    private Music music;
    private MusicDefinition definition;
    private PlayState state;
    private float baseVolume;
    private float fadeVolume;
    private Array<StingerPlayer> stingerPlayers;
    private float beatTimer;
    private MusicTrack next;

    public MusicTrack(MusicDefinition definition, float baseVolume) {
        this.definition = definition;
        this.state = PlayState.PAUSED;
        this.baseVolume = baseVolume;
        this.fadeVolume = 1.0f;
        this.beatTimer = 0;

        this.stingerPlayers = new Array<StingerPlayer>();
        for (MusicDefinition.StingerGroup group : definition.stingerGroups) {
            stingerPlayers.add(new StingerPlayer(group));
        }

        Log.info("Initializing music: " + definition.path);
        loadMusic();
    }

    private void update(float deltaSeconds) {
        if (state == PlayState.PLAYING) {
            // A beat counts as hit while the timer is within tolerance of its start. At 0.5
            // seconds per beat, 0.49 plus a 0.016 frame gives 0.506 % 0.5 = 0.006, which is under
            // the 0.02 default. The clock and stingers run only in PLAYING, so fades freeze both.
            float beatTolerance = BaseGame.getInstance().getSettings().getFloat("beatTolerance", 0.02f);
            beatTimer += deltaSeconds;
            beatTimer = beatTimer % definition.secondsPerBeat;
            for (StingerPlayer player : stingerPlayers) {
                player.update(deltaSeconds, beatTimer < beatTolerance);
            }
        }
    }

    /**
     * The heard volume is the product of three factors: fade 0.5, setting 0.8 and definition 1.0
     * give 0.4.
     */
    private void applyVolume() {
        music.setVolume(fadeVolume * baseVolume * definition.volume);
    }

    private void loadMusic() {
        if (music != null) {
            unloadMusic();
        }
        Log.info("Loading music file: " + definition.path);
        FileHandle file = BaseGame.getInstance().resolveFile(definition.path);
        music = Gdx.audio.newMusic(file);
    }

    private void unloadMusic() {
        if (music != null) {
            music.stop();
            music.dispose();
            music = null;
        }
    }

    public MusicDefinition getDefinition() {
        return definition;
    }

    public void setBaseVolume(float volume) {
        Log.info("Setting volume: " + volume);
        baseVolume = volume;
        applyVolume();
    }

    /**
     * Playback begins silent in PLAYING_AT_ZERO, and a following fadeIn raises it, as playMusic
     * does.
     */
    public void start() {
        state = PlayState.PLAYING_AT_ZERO;
        fadeVolume = 0;
        music.setVolume(0);
        music.play();
        music.setLooping(definition.looping);
    }

    public boolean advance(float deltaSeconds) {
        boolean advanced = true;
        update(deltaSeconds);

        if (state == PlayState.PLAYING || state == PlayState.PAUSED || state == PlayState.PLAYING_AT_ZERO) {
            if (music == null) {
                advanced = false;
            }
        } else {
            // Fades move 0.34 of full volume per second, so a complete fade in or out takes about
            // 2.9 seconds.
            float fadeDelta = 0.34f * deltaSeconds;

            if (state == PlayState.FADE_TO_STOP || state == PlayState.FADE_TO_PAUSE || state == PlayState.FADE_TO_ZERO) {
                fadeVolume = Math.max(0, fadeVolume - fadeDelta);
            } else if (state == PlayState.FADE_IN) {
                fadeVolume = Math.min(fadeVolume + fadeDelta, 1.0f);
            }

            applyVolume();

            // Handle state transitions
            if (fadeVolume <= 0.0f) {
                // At zero, FADE_TO_ZERO keeps the music running silently. Other fades go through
                // pause, which for FADE_TO_STOP unloads the track, leaving music null so this call
                // returns false.
                if (state == PlayState.FADE_TO_ZERO) {
                    state = PlayState.PLAYING_AT_ZERO;
                } else {
                    pause();
                }
            } else if (fadeVolume >= 1.0f) {
                state = PlayState.PLAYING;
            }
            if (music == null) {
                advanced = false;
            }
        }

        return advanced;
    }

    /**
     * Any state except PLAYING, including a fade-out in progress, restarts the fade from silence.
     * Paused music is not resumed here, so start must run first.
     */
    public void fadeIn() {
        if (state != PlayState.PLAYING) {
            Log.info("Fading in music: " + definition.path);
            state = PlayState.FADE_IN;
            fadeVolume = 0;
            music.setVolume(0);
        }
    }

    /**
     * Only a playing or fading-in track is faded. keepPlayingAtZero chooses between staying alive
     * silently and pausing at the end.
     */
    public void fadeOut() {
        if (state == PlayState.PLAYING || state == PlayState.FADE_IN) {
            Log.info("Fading out music: " + definition.path);
            if (definition.keepPlayingAtZero) {
                state = PlayState.FADE_TO_ZERO;
            } else {
                state = PlayState.FADE_TO_PAUSE;
            }
        }
    }

    public void pause() {
        if (state == PlayState.FADE_TO_STOP) {
            stop();
        } else {
            music.pause();
            state = PlayState.PAUSED;
        }
        if (next != null) {
            next.fadeIn();
        }
    }

    public void stop() {
        unloadMusic();
        AudioManager.getInstance().removeTrack(this);
    }

    /**
     * Fades and silent playback count as playing, so playMusic does not restart a track that is
     * merely inaudible.
     */
    public boolean isPlaying() {
        return state != PlayState.PAUSED;
    }

    private enum PlayState {
        PAUSED,
        PLAYING,
        PLAYING_AT_ZERO,
        FADE_TO_PAUSE,
        FADE_TO_STOP,
        FADE_TO_ZERO,
        FADE_IN
    }

    private class StingerPlayer {
        private MusicDefinition.StingerGroup group;
        private float timeUntilNext;
        private Array<MusicDefinition.Stinger> pending;

        public StingerPlayer(MusicDefinition.StingerGroup group) {
            this.group = group;
            // The first stinger is scheduled anywhere from 0 to rate plus variance seconds after
            // creation.
            this.timeUntilNext = RandomUtils.nextFloat(0, group.rate + group.variance, false);
            pending = new Array<MusicDefinition.Stinger>();
        }

        /**
         * At most one stinger waits at a time. When the timer runs out, a random stinger is
         * preloaded and queued, and it plays on the next beat. The timer then restarts at rate
         * plus or minus variance, so 10 ± 2 gives 8 to 12 seconds. The countdown keeps running
         * while a stinger waits.
         */
        public void update(float deltaSeconds, boolean shouldPlay) {
            timeUntilNext -= deltaSeconds;
            if (pending.size > 0) {
                if (shouldPlay) {
                    MusicDefinition.Stinger stinger = pending.removeIndex(0);
                    // Passing true scales the stinger by the music volume setting rather than the
                    // sound one.
                    AudioManager.getInstance().startSound(stinger.file, stinger.volume, true);
                    Log.info("Playing stinger " + stinger.file);
                    timeUntilNext = group.rate + RandomUtils.nextFloat(-group.variance, group.variance, false);
                }
            } else if (group.stingers.size > 0 && timeUntilNext <= 0) {
                MusicDefinition.Stinger stinger = RandomUtils.pick(group.stingers);
                // Preload the sound so it is ready when the next beat arrives
                AudioManager.getInstance().getSound(stinger.file);
                pending.add(stinger);
            }
        }
    }

}
