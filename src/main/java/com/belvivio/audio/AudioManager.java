/*
 * Central audio service reached through a lazily created singleton. It keeps one MusicTrack per
 * MusicDefinition, a small cache of loaded sound effects, and a queue of sound plays that have not
 * yet succeeded. playMusic starts or reuses a track, fades it in and fades every other track out.
 * update must run each frame to advance those fades and to retry queued sounds. Volumes live in
 * the game settings and are read when a sound is queued or a track is created.
 */
package com.belvivio.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.belvivio.BaseGame;
import com.belvivio.util.LruCache;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.random.RandomUtils;

import java.util.Iterator;

public class AudioManager {
    private static AudioManager instance;
    private ObjectMap<MusicDefinition, MusicTrack> musicTracks;
    private Array<SoundInstance> soundInstances;
    private LruCache<String, Sound> soundCache;

    private AudioManager() {
        musicTracks = new ObjectMap<MusicDefinition, MusicTrack>();
        soundInstances = new Array<SoundInstance>();
        soundCache = new LruCache<String, Sound>(10);
        // Stopping before disposing halts any playing instance of a sound the cache drops, and the
        // disposed Sound can no longer be used. Callers should fetch a sound again through
        // getSound rather than hold on to it.
        soundCache.setEvictionListener(new LruCache.EvictionListener<String, Sound>() {
            @Override
            public void onEvict(String key, Sound item) {
                item.stop();
                item.dispose();
            }
        });
    }

    public static AudioManager getInstance() {
        if (instance == null) {
            instance = new AudioManager();
        }
        return instance;
    }

    private MusicTrack getTrack(MusicDefinition definition) {
        MusicTrack track;
        if (musicTracks.containsKey(definition)) {
            track = musicTracks.get(definition);
        } else {
            track = new MusicTrack(definition, getMusicVolume());
            musicTracks.put(definition, track);
        }

        return track;
    }

    public Sound getSound(String path) {
        return loadSound(path, true);
    }

    /**
     * A cache hit returns the shared instance whatever saveToCache says. On a miss the file is
     * resolved through the game and loaded, and it is stored only when saveToCache is true, so an
     * uncached Sound is referenced only by the caller.
     */
    public Sound loadSound(String path, boolean saveToCache) {
        Sound sound = soundCache.get(path);
        if (sound == null) {
            FileHandle handle = BaseGame.getInstance().resolveFile(path);
            sound = Gdx.audio.newSound(handle);
            if (saveToCache) {
                soundCache.put(path, sound);
            }
        }
        return sound;
    }

    public Deferred startSound(String path, float volume, boolean isMusic) {
        Sound sound = getSound(path);
        // Volume is fixed at queue time: 0.8 with a music setting of 0.5 queues a play at 0.4,
        // even if the setting changes before update plays it.
        SoundInstance soundInstance = new SoundInstance(sound, volume * (isMusic ? getMusicVolume() : getSoundVolume()));
        soundInstances.add(soundInstance);
        return soundInstance;
    }

    public void setSoundVolume(float volume) {
        volume = Math.max(0f, Math.min(1.0f, volume));
        BaseGame.getInstance().getSettings().putFloat("soundvolume", volume);
    }

    public void playMusic(MusicDefinition definition) {
        MusicTrack next = getTrack(definition);
        if (!next.isPlaying()) {
            next.start();
        }
        for (MusicDefinition d : musicTracks.keys()) {
            MusicTrack track = musicTracks.get(d);

            if (track == next) {
                track.fadeIn();
            } else {
                track.fadeOut();
            }
        }
    }

    void removeTrack(MusicTrack track) {
        musicTracks.remove(track.getDefinition());
    }

    public void playRandomSound(String... paths) {
        playSound(RandomUtils.pick(paths, false));
    }

    public Deferred playSound(String path) {
        return startSound(path, 1.0f, false);
    }

    public void fadeOutAllMusic() {
        for (MusicTrack track : musicTracks.values()) {
            track.fadeOut();
        }
    }

    public void setMusicVolume(float volume) {
        volume = Math.max(0f, Math.min(1.0f, volume));
        for (MusicTrack track : musicTracks.values()) {
            track.setBaseVolume(volume);
        }
        BaseGame.getInstance().getSettings().putFloat("musicvolume", volume);
    }

    public float getSoundVolume() {
        return BaseGame.getInstance().getSettings().getFloat("soundvolume", 1.0f);
    }

    public void update(float deltaSeconds) {
        // Tracks advance before sounds are retried, so a stinger queued during a track's advance
        // gets its first play attempt in this same update.
        for (MusicDefinition d : musicTracks.keys()) {
            MusicTrack track = musicTracks.get(d);
            track.advance(deltaSeconds);
        }

        // An explicit iterator allows removal while scanning. An instance leaves the queue once
        // its Deferred has fired, whether with a real sound id or with -1 after it gives up.
        Iterator<SoundInstance> iter = soundInstances.iterator();
        while (iter.hasNext()) {
            if (iter.next().tryPlay()) {
                iter.remove();
            }
        }
    }

    public float getMusicVolume() {
        return BaseGame.getInstance().getSettings().getFloat("musicvolume", 1.0f);
    }

    private class SoundInstance extends Deferred {
        private Sound sound;
        private float volume;
        private int attempts = 0;

        public SoundInstance(Sound sound, float volume) {
            this.sound = sound;
            this.volume = volume;
        }

        /**
         * Sound.play returns -1 when no voice could start, so a failure is retried on later
         * updates. The 21st failure fires the Deferred with -1 instead. After firing, further
         * calls only report that it was called.
         */
        public boolean tryPlay() {
            if (!called) {
                long soundId = sound.play(volume);
                if (soundId != -1) {
                    callback(soundId);
                } else {
                    if (++attempts > 20) {
                        callback(soundId);
                    }
                }
            }
            return called;
        }
    }
}
