/*
 * Checks SoundPoolUtil against Robolectric's ShadowSoundPool, which records each playback under
 * the resource id that was loaded.
 */
package com.velsano.cloud.system.util.soundPool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/** SoundPoolUtil plays the sound that it loaded. */
@RunWith(RobolectricTestRunner.class)
public class SoundPoolUtilTest {
    /**
     * The resource that SoundPoolUtil loads; the shadow looks up playbacks by this id.
     */
    private static final int SOUND = 0x7f0b0001;

    /** Every play plays the loaded sound once, at the volume and rate given; after release play throws. */
    @Test
    public void playsTheLoadedSoundUntilReleased() {
        SoundPoolUtil util = new SoundPoolUtil(RuntimeEnvironment.getApplication(), SOUND);
        ShadowSoundPool pool = shadowOf(util.mSoundPool);
        util.playSoundPool(0);
        // Neither call plays the id it is given; both play SOUND, the first at volume 1 and rate
        // 1, the second at volume 0 and rate 1.5.
        util.playSoundPool(SOUND + 1, 0, 1.5f);
        assertFalse(pool.wasResourcePlayed(SOUND + 1));
        var plays = pool.getResourcePlaybacks(SOUND);
        assertEquals(2, plays.size());
        assertEquals(new ShadowSoundPool.Playback(plays.get(0).soundId, 1f, 1f, 1, 0, 1f), plays.get(0));
        assertEquals(new ShadowSoundPool.Playback(plays.get(0).soundId, 0f, 0f, 1, 0, 1.5f), plays.get(1));

        util.release();
        // A second release does not throw, but any play after release throws NullPointerException.
        util.release();
        assertThrows(NullPointerException.class, () -> util.playSoundPool(SOUND));
    }
}
