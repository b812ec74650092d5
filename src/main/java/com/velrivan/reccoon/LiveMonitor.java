package com.velrivan.reccoon;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays captured 16-bit PCM live through an AudioTrack on the chosen output. Writes never block
 * the recorder's thread: what the track cannot take at once is dropped.
 */
public final class LiveMonitor {
    private final AudioManager audioManager;
    private int preferredDeviceId = -1;
    private volatile AudioTrack track;

    public LiveMonitor(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** An output {@link AudioDeviceInfo#getId()}, or -1 for the default output. */
    public void setPreferredDeviceId(int deviceId) {
        preferredDeviceId = deviceId;
    }

    public void start(int sampleRate, int channels) {
        stop();
        int channelMask = channels > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // About 200 ms of buffering.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT), sampleRate * channels * 2 / 5);
        AudioTrack created = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        if (created.getState() != AudioTrack.STATE_INITIALIZED) {
            created.release();
            return;
        }
        if (preferredDeviceId >= 0 && audioManager != null) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getId() == preferredDeviceId) created.setPreferredDevice(device);
            }
        }
        created.play();
        track = created;
    }

    public void write(byte[] buffer, int length) {
        AudioTrack current = track;
        if (current != null) current.write(buffer, 0, length, AudioTrack.WRITE_NON_BLOCKING);
    }

    public boolean isRunning() {
        AudioTrack current = track;
        return current != null && current.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public void stop() {
        AudioTrack current = track;
        track = null;
        if (current != null) {
            current.stop();
            current.release();
        }
    }
}
