/*
 * Keeps one shared SoundPool with five bundled sounds that load on a background thread. The sounds
 * are played by slot index at the current system or music volume. A sound is played only after its
 * load has reported success.
 */
package com.seltavio.drinkwaterpro.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.seltavio.drinkwaterpro.R;

import java.util.HashMap;

public class SoundPlayer {

    private Context context;

    /**
     * Maps each SoundPool sample id to the status from its load callback; 0 means the load
     * succeeded.
     */
    private HashMap<Integer, Integer> loadResults = new HashMap<Integer, Integer>();

    private SoundPool soundPool;
    /**
     * Slots 0 to 4 hold sample ids; 0 means the slot is not loaded yet. Any other index throws
     * ArrayIndexOutOfBoundsException in getSoundId.
     */
    private int[] soundIds = new int[5];


    private static volatile SoundPlayer instance;

    /**
     * Double-checked locking on a volatile field creates one instance. Only the first context
     * passed is kept, and later arguments are ignored.
     */
    public static SoundPlayer getInstance(Context context){
        if (instance == null){
            synchronized (SoundPlayer.class){
                if (instance == null){
                    instance = new SoundPlayer(context);
                }
            }
        }
        return instance;
    }

    private SoundPlayer(Context context){
        this.context = context;
        // At most two sounds can play at once.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        Thread loadThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        setSoundId(0, soundPool.load(SoundPlayer.this.context, R.raw.setting, 0));
                        setSoundId(1, soundPool.load(SoundPlayer.this.context, R.raw.setting2, 0));
                        setSoundId(2, soundPool.load(SoundPlayer.this.context, R.raw.message, 0));
                        setSoundId(3, soundPool.load(SoundPlayer.this.context, R.raw.water, 0));
                        setSoundId(4, soundPool.load(SoundPlayer.this.context, R.raw.message2, 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {

                loadResults.put(sampleId, status);
            }
        });
        loadThread.start();
    }

    /**
     * Synchronized because the loader thread writes slots while callers read them from other
     * threads.
     */
    private synchronized void setSoundId(int slot, int id){
        soundIds[slot] = id;
    }

    private synchronized int getSoundId(int slot){
        return soundIds[slot];
    }

    public void playSound(int index, float rate){
        playSoundOnStream(index, rate, false);
    }

    /**
     * Volume is the stream's current level over its maximum, so 7 of 15 gives about 0.47. A sound
     * that is not loaded, or whose load failed, is silently skipped. Priority 0 and loop 0 play it
     * once, and rate sets the playback speed.
     */
    public void playSoundOnStream(int index, float rate, boolean isMusic){
        float volume;
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (isMusic){
            volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }else {
            volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) /
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        }

        int soundId = getSoundId(index);
        if (soundId != 0) {
            if (loadResults.containsKey(soundId)){
                if (loadResults.get(soundId) == 0){
                    soundPool.play(soundId, volume, volume, 0, 0, rate);
                }
            }
        }
    }
}
