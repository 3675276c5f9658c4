/*
 * Plays one preloaded sound: the constructor loads a resource into a notification-stream SoundPool
 * with one stream, and each playSoundPool overload fills in defaults before play uses the stored
 * id once without looping.
 */
package com.velsano.cloud.system.util.soundPool;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPoolUtil {

    /** 默认的音量 */
    private final int DEFAULT_VOLUM = 1;
    /** 默认播放倍率 */
    private final float DEFAULT_RATE = 1.0f;
    /** 不循环 */
    private final int NO_LOOP = 0;
    /** 循环 */
    private final int LOOP = -1;
    /** 函数内部默认的声音播放优先级 */
    private final int PRIORITY_SOUND_POOL = 1;
    /** 音效播放池 */
    SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, PRIORITY_SOUND_POOL);

    private Context mContext = null;
    /** 构造时加载的声音ID */
    private int soundId = 0;

    public SoundPoolUtil(Context context, int soundResource){
        mContext = context;
        // The returned id is kept for every later play call, so a play made before loading
        // finishes may stay silent.
        soundId = mSoundPool.load(mContext, soundResource, PRIORITY_SOUND_POOL);
    }

    /**
     * 以默认音量播放构造时加载的声音
     * @param soundResource 未使用
     */
    public void playSoundPool(int soundResource) {
        playSoundPool(soundResource, DEFAULT_VOLUM);
    }

    /**
     * 以指定音量播放构造时加载的声音
     * @param soundResource 未使用
     * @param volume 音量
     */
    public void playSoundPool(int soundResource, int volume) {
        playSoundPool(soundResource, volume, DEFAULT_RATE);
    }

    public void playSoundPool(int soundResource, int volume, float speedRate) {
        // The int volume widens to float for both channels, so the default 1 gives full volume
        // 1.0.
        mSoundPool.play(soundId,volume, volume, PRIORITY_SOUND_POOL, NO_LOOP, speedRate);
    }

    /** 释放音效池 */
    public void release() {
        // The null check lets release run twice without error.
        if (null != mSoundPool) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

}
