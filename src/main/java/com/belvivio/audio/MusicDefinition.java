/*
 * Describes one music track: its file path, volume scale, looping, whether a faded-out track keeps
 * playing silently, its beat length and its groups of stingers. The constructor sets defaults,
 * load overrides them from an XML element, and MusicTrack reads the public fields directly.
 */
package com.belvivio.audio;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.belvivio.BaseGame;
import com.belvivio.util.Log;

public class MusicDefinition {
    public Array<StingerGroup> stingerGroups;
    public float volume;
    public boolean looping;
    public boolean keepPlayingAtZero;
    public float secondsPerBeat;
    public String path;

    public MusicDefinition(String path) {
        this.path = path;

        volume = 1.0f;
        looping = true;
        secondsPerBeat = 1.0f;
        keepPlayingAtZero = true;
        stingerGroups = new Array<StingerGroup>();
    }

    /**
     * Converts beats per minute to seconds per beat: 120 bpm gives 1 / (120 / 60) = 0.5 seconds.
     * load calls this only for a nonzero value, which avoids a division by zero.
     */
    public void setBeatsPerMinute(int bpm) {
        secondsPerBeat = 1.0f / ((float) bpm / 60.0f);
    }

    /**
     * Attributes missing from the element keep the current values, so a fresh definition keeps its
     * constructor defaults for anything the XML leaves out.
     */
    public void load(XmlReader.Element element) {
        volume = element.getFloat("volume", volume);
        looping = element.getBoolean("looping", looping);
        keepPlayingAtZero = element.getBoolean("keepPlayingAtZero", keepPlayingAtZero);

        int bpm = element.getInt("beatsPerMinute", 0);
        if (bpm != 0) {
            setBeatsPerMinute(bpm);
        }
        // Each stingers element becomes one group whose rate and variance are read without
        // defaults. Stinger children whose file does not exist are dropped with a warning, so a
        // group can end up empty and is still added.
        for (XmlReader.Element stingerGroupElement : element.getChildrenByName("stingers")) {
            StingerGroup stingerGroup = new StingerGroup(stingerGroupElement.getFloat("rate"), stingerGroupElement.getFloat("variance"));
            for (XmlReader.Element stingerElement : stingerGroupElement.getChildrenByName("stinger")) {
                String stingerFile = stingerElement.get("file");
                float stingerVolume = stingerElement.getFloat("volume", 1.0f);
                FileHandle stingerFileHandle = BaseGame.getInstance().resolveFile(stingerFile);
                if (stingerFileHandle.exists()) {
                    stingerGroup.stingers.add(new Stinger(stingerFile, stingerVolume));
                } else {
                    Log.warning("Stinger file {0} not found, ignoring.", stingerFile);
                }
            }
            stingerGroups.add(stingerGroup);
        }
    }

    public class Stinger {
        public String file;
        public float volume;

        public Stinger(String stingerFile, float stingerVolume) {
            this.file = stingerFile;
            this.volume = stingerVolume;
        }
    }

    public class StingerGroup {
        public float rate;
        public float variance;
        public Array<Stinger> stingers;

        public StingerGroup(float stingerRate, float stingerVariance) {
            this.rate = stingerRate;
            this.variance = stingerVariance;
            stingers = new Array<Stinger>();
        }
    }
}
