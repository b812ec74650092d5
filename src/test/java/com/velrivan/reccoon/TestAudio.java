package com.velrivan.reccoon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Test audio: generated PCM fed to the microphone, and recordings made through the main screen. */
final class TestAudio {
    /** Where the microphone source stands, in bytes, and where it waits until released. */
    static final AtomicInteger served = new AtomicInteger();
    static volatile int holdAt;

    private TestAudio() {
    }

    /** 16-bit little-endian PCM of one tone per channel (0 Hz is silence), amplitude 0..1. */
    static byte[] pcm(int rate, double seconds, double amplitude, double... hertzPerChannel) {
        int frames = (int) Math.round(rate * seconds);
        ByteBuffer out = ByteBuffer.allocate(frames * hertzPerChannel.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < frames; f++) {
            for (double hertz : hertzPerChannel) {
                out.putShort((short) Math.round(32767 * amplitude * Math.sin(2 * Math.PI * hertz * f / rate)));
            }
        }
        return out.array();
    }

    static byte[] join(byte[]... parts) {
        ByteBuffer out = ByteBuffer.allocate(java.util.Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) out.put(part);
        return out.array();
    }

    /** The microphone gives this PCM, then silence-free waiting; it pauses at holdAt until moved on. */
    static void microphone(byte[] data) {
        served.set(0);
        holdAt = data.length;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int at = served.get();
                int n = Math.min(size, Math.min(holdAt, data.length) - at);
                if (n <= 0) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                System.arraycopy(data, at, buffer, offset, n);
                served.addAndGet(n);
                return n;
            }
        });
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for every thread of that name to end, then runs the main looper. */
    static void finish(String threadName) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName)) thread.join(60_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 16-bit PCM WAV file as the recorder writes it. */
    static File wav(String name, int rate, int channels, byte[] pcm) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), join(header.array(), pcm));
        return file;
    }

    /** Starts the launcher activity with the microphone permission granted. */
    static MainActivity mainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Records stereo PCM through the main screen with one marker after markerAt bytes (or none
     * when negative), and returns the main screen with the new recording listed first.
     */
    static MainActivity record(byte[] stereo, int markerAt) {
        MainActivity main = mainScreen();
        microphone(stereo);
        if (markerAt >= 0) holdAt = markerAt;
        main.recordButton.performClick();
        if (markerAt >= 0) {
            await(() -> served.get() == markerAt);
            // The writer thread counts the bytes it wrote just after reading them.
            await(() -> main.recorder.currentSampleOffset() * 4 == markerAt);
            main.markerButton.performClick();
            holdAt = stereo.length;
        }
        await(() -> served.get() == stereo.length && main.recorder.currentSampleOffset() * 4 == stereo.length);
        main.recordButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens the newest recording as the list does. */
    static Intent openFirst(MainActivity main) {
        ListView list = main.recordingsList;
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return shadowOf(main).getNextStartedActivity();
    }
}
