/*
 * Plays the short sent and receive sounds through one shared instance. initSounds loads both raw
 * resources into a SoundPool under keys 1 and 2 and records the system stream volume. playSound
 * runs initSounds on first use, then plays only in normal ringer mode while no music is active.
 */
package com.velsatia.app.utilities;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;

import java.util.HashMap;

public class SoundEffects {
    private static final SoundEffects instance = new SoundEffects();
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds;
    private AudioManager audioManager;

    private int loop = 1;
    private int priority = 0;
    private float rate = 1.0f; //normal playback rate
    private int streamVolume;//current stream volume

    public static SoundEffects getInstance() {
        return instance;
    }

    public void initSounds() {
        //maxstream =4 (we do not expect to launch more then this
        //leftvolume/rightvolume =0.0f-1.0f

        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap<Integer, Integer>();
        soundIds.put(1, soundPool.load(BaseApplication.getInstance().getApplicationContext(), R.raw.sent, 1));
        soundIds.put(2, soundPool.load(BaseApplication.getInstance().getApplicationContext(), R.raw.receive, 1));
        audioManager = (AudioManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The volume is read only here, so later changes to the system volume are not seen until
        // initSounds runs again.
        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    }

    public void playSound(int soundKey) {
        try {
            if (soundPool == null || audioManager == null)
                initSounds();
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && !audioManager.isMusicActive()) {
                // A key that is not mapped returns null and the unboxing throws; the catch below
                // swallows it, and nothing plays.
                int mysoundId = soundIds.get(soundKey);
                // Example: a volume of 5 out of a maximum of 7 plays at about 0.71 on both
                // channels.
                float volume = streamVolume / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                soundPool.play(mysoundId, volume, volume, loop, priority, rate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
