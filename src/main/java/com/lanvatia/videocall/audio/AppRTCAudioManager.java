/*
 * create() wraps the system AudioManager. start() stores the current mode and speaker state in two
 * fields, and stop() restores them from those fields, so stop belongs after a start. If stop runs
 * without a start, it applies the defaults of normal mode and speaker off. The available devices
 * are checked once, inside start, and the listener is called only from there.
 */
package com.lanvatia.videocall.audio;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * Audio routing for a call: start() puts the audio in communication mode on the speaker, or on
 * the wired headset when one is plugged in, and reports the choice; stop() puts the mode and
 * speaker back as they were.
 */
public class AppRTCAudioManager {

    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    /**
     * Defaults applied if stop runs before any start.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    private boolean savedIsSpeakerPhoneOn = false;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // The speaker is always listed. A plugged-in wired headset is added as well and then
        // becomes the chosen device.
        Set<AudioDevice> availableAudioDevices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        AudioDevice selectedAudioDevice = AudioDevice.SPEAKER_PHONE;
        if (audioManager.isWiredHeadsetOn()) {
            availableAudioDevices.add(AudioDevice.WIRED_HEADSET);
            selectedAudioDevice = AudioDevice.WIRED_HEADSET;
        }
        // The speaker is on only when it was chosen; with a headset it is turned off.
        audioManager.setSpeakerphoneOn(selectedAudioDevice == AudioDevice.SPEAKER_PHONE);
        Log.e(TAG, "start: " + selectedAudioDevice + " of " + availableAudioDevices);
        audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices);
    }

    public void stop() {
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
        Log.e(TAG, "stop");
    }
}
