/*
 * Drives the BluetoothScoManager singleton through one Robolectric activity and checks the audio
 * mode and SCO state it reports against the shadow AudioManager. Between calls the test changes
 * the AudioManager's mode or SCO flag itself, so each assertion shows whether the next manager
 * call reacted or left that state alone. Where the manager's delayed work must run first,
 * main-looper time is moved on by a second.
 */
package com.zenbevio.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.unity3d.player.BelriNiaUnityPlayerActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScoManagerTest {
    private static void oneSecondLater() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The manager keeps the audio service of the first activity it sees, so it is driven in one test. */
    @Test
    public void startAsksForScoOnceAndStopRestoresNormalMode() {
        Context activity = Robolectric.buildActivity(BelriNiaUnityPlayerActivity.class).setup().get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        BluetoothScoManager manager = BluetoothScoManager.getInstance();

        manager.startBluetoothSco();
        assertEquals("COMMUNICATION (HFP/HSP)", manager.getAudioMode());
        assertTrue(manager.isScoOn());
        // With SCO still on, a second start changes nothing, so the NORMAL mode set here is what
        // the manager reports.
        audio.setMode(AudioManager.MODE_NORMAL);
        manager.startBluetoothSco();
        assertEquals("NORMAL (A2DP)", manager.getAudioMode());

        // Once SCO is off and a second has passed, the next start sets the mode back to
        // in-communication.
        audio.setBluetoothScoOn(false);
        oneSecondLater();
        manager.startBluetoothSco();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        oneSecondLater();
        assertTrue(manager.getDebugInfo().contains("SCO 已连接: ✅"));
        audio.setMode(AudioManager.MODE_RINGTONE);
        manager.startBluetoothSco();
        assertEquals("RINGTONE", manager.getAudioMode());

        manager.stopBluetoothSco();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(manager.isScoOn());

        manager.startBluetoothSco();
        audio.setBluetoothScoOn(false);
        oneSecondLater();
        manager.stopBluetoothSco();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        manager.forceBluetoothMicrophone();
        assertFalse(audio.isSpeakerphoneOn());
        manager.stopBluetoothSco();
        assertEquals("NORMAL (A2DP)", manager.getAudioMode());
        assertFalse(manager.isScoOn());
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertEquals("IN_CALL", manager.getAudioMode());
        // MODE_CALL_SCREENING is 4, and the manager has no name for it, so it reports the raw
        // number.
        audio.setMode(AudioManager.MODE_CALL_SCREENING);
        assertEquals("UNKNOWN (4)", manager.getAudioMode());
    }
}
