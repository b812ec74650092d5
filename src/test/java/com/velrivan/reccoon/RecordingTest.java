/*
 * Exercises recording end to end under Robolectric. It covers the main screen, the foreground
 * service, and the written WAV with its marker chunks and JSON sidecar. It also drives WavRecorder
 * directly to check forced mono, stereo fallback, channel swap, input errors and monitoring. Audio
 * comes from TestAudio, which installs a ShadowAudioRecord source that serves generated PCM.
 * Direct recorder tests start recording, poll currentSampleOffset until enough frames are written,
 * then stop and read the file back. Byte offsets assume the 44-byte header these tests expect:
 * channel count at 22, byte rate at 28, data size at 40 and PCM from 44.
 */
package com.velrivan.reccoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import unnamed.TranscriptStore;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Robolectric's application context; recordingsDir, the files directory and the cache
     * directory used below all hang off it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void recordsAToneWithAMarkerFromTheMainScreen() throws Exception {
        // One second of stereo 440 Hz at half amplitude: 44100 frames × 2 channels × 2 bytes =
        // 176400 bytes.
        byte[] tone = TestAudio.pcm(44100, 1.0, 0.5, 440, 440);
        // The marker is placed after 88200 bytes, which is 88200 / 4 bytes per stereo frame =
        // 22050 frames, half a second in.
        MainActivity main = TestAudio.record(tone, 44100 * 2);

        // The service went foreground with its notification while recording, then was stopped.
        Intent start = shadowOf(main).getNextStartedService();
        // The first started intent is the start command; the service is built from it and given
        // start id 1.
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
        assertEquals(R.drawable.ic_rec_dot, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());
        // The second started intent is the stop command; delivering it with start id 2 must drop
        // foreground, remove the notification and stop the service.
        Intent stop = shadowOf(main).getNextStartedService();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The WAV: header sizes match the data, and the cue and label chunks hold the marker.
        assertEquals(1, main.recordingsList.getAdapter().getCount());
        String name = (String) main.recordingsList.getAdapter().getItem(0);
        // Each list entry is a recording name without extension; the file is that name plus ".wav"
        // in the recordings directory.
        File wav = new File(MainActivity.recordingsDir(context), name + ".wav");
        // RIFF fields are little-endian, so the buffer is set to that order before any getInt.
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 counts everything after the 8-byte "RIFF" tag and size field,
        // so it must also cover the cue and label chunks after the PCM.
        assertEquals(file.capacity() - 8, file.getInt(4));
        // The data chunk size holds only the PCM, 176400 bytes here, not the trailing marker
        // chunks.
        assertEquals(tone.length, file.getInt(40));
        // The cue chunk must start right after the PCM, at 44 + 176400.
        assertEquals("cue ", ascii(file, 44 + tone.length));
        // Skipping the 4-byte chunk ID and 4-byte size reaches the cue point count, which must be
        // 1.
        assertEquals(1, file.getInt(44 + tone.length + 8));
        // The first cue point starts at +12, and its sample offset sits 20 bytes into that point:
        // 22050 frames, matching the 88200-byte marker position.
        assertEquals(22050, file.getInt(44 + tone.length + 12 + 20));
        assertTrue(new String(file.array(), StandardCharsets.US_ASCII).contains("labl"));
        // Reading the markers back from the file gives the default name of the first marker.
        assertEquals("Marker 1", WavMarkers.read(context, android.net.Uri.fromFile(wav)).get(0).name);

        // The sidecar JSON in files/markers/<name>.json stores the offset in frames, the same
        // 22050 as the cue point.
        JSONArray markers = new JSONArray(new String(Files.readAllBytes(
                new File(context.getFilesDir(), "markers/" + name + ".json").toPath()), StandardCharsets.UTF_8));
        assertEquals(22050, markers.getJSONObject(0).getLong("offset"));
        // Saving an empty marker list must delete the sidecar file rather than leave an empty one.
        new TranscriptStore(context, 0).saveMarkers(name, new ArrayList<>());
        assertFalse(new File(context.getFilesDir(), "markers/" + name + ".json").exists());
        assertEquals("Record", main.recordButton.getText().toString());

        // Two more recordings stopped early in one second: each keeps its own WAV and is listed.
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(5);
        // Four clicks are start, stop, start, stop. The microphone has already served all its
        // data, so these reads return nothing and both recordings stop early.
        for (int click = 0; click < 4; click++) main.recordButton.performClick();
        assertEquals(3, main.recordingsList.getAdapter().getCount());
    }

    @Test
    public void withoutTheMicrophonePermissionNothingRecords() {
        // Built without TestAudio.mainScreen, so RECORD_AUDIO is not granted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.recordButton.performClick();
        // A refused click must create no recorder and start no service; the only trace is the
        // permission toast.
        assertEquals(null, main.recorder);
        assertEquals(null, shadowOf(main).getNextStartedService());
        assertEquals(context.getString(R.string.err_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMeterAndWaveformFollowTheInput() {
        MainActivity main = TestAudio.mainScreen();
        // Full-amplitude 100 Hz peaks near 32767, so the level is almost 1.0 and clipping is
        // flagged.
        TestAudio.microphone(TestAudio.pcm(44100, 0.2, 1.0, 100, 100));
        main.recordButton.performClick();
        // Idles the main looper until at least one waveform sample has been delivered from the
        // recording thread.
        TestAudio.await(() -> main.waveform.sampleCount > 0);
        assertTrue(main.levelMeter.targetLeftLevel > 0.99f);
        assertTrue(main.levelMeter.clipIndicatorUntilMillis > System.currentTimeMillis());
        assertTrue(main.waveform.highlighted[0]);
        // The waveform is a ring buffer: the write position is the sample count wrapped by its
        // capacity.
        assertEquals(main.waveform.sampleCount % main.waveform.maxLevels.length, main.waveform.writeIndex);
        main.recordButton.performClick();
        // Stopping must drop the meter's target level straight to zero.
        assertEquals(0f, main.levelMeter.targetLeftLevel, 0f);
    }

    @Test
    public void forcedMonoRecordsOneChannelAndMonoLevelsMatch() throws Exception {
        // Mono 440 Hz at amplitude 0.5 for 0.1 s: 4410 samples, 8820 bytes.
        TestAudio.microphone(TestAudio.pcm(44100, 0.1, 0.5, 440));
        WavRecorder recorder = new WavRecorder(context);
        recorder.setForceMono(true);
        List<float[]> levels = new ArrayList<>();
        recorder.setLevelListener((left, right, clipped, waveform) -> levels.add(new float[]{left, right, clipped ? 1 : 0}));
        // 4410 × 2 stops once 4410 one-channel frames (8820 bytes) are written.
        File wav = recordAll(recorder, 4410 * 2);
        assertEquals(1, recorder.getChannels());
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, file.getShort(22));
        // Byte rate at offset 28 is 44100 Hz × 1 channel × 2 bytes = 88200.
        assertEquals(88200, file.getInt(28));
        // In mono the left and right levels are equal. A peak of 0.5 gives a level of about 0.5,
        // and with no full-scale samples the clip flag is 0.
        assertEquals(levels.get(0)[0], levels.get(0)[1], 0f);
        assertEquals(0.5f, levels.get(0)[0], 0.01f);
        assertEquals(0f, levels.get(0)[2], 0f);
    }

    @Test
    @Config(shadows = MonoOnlyAudioRecord.class)
    public void fallsBackToMonoWhenStereoIsRefused() throws Exception {
        WavRecorder recorder = new WavRecorder(context);
        // With the mono-only shadow, opening in stereo fails. The recorder must still start in one
        // channel, and the header must say so.
        File wav = recorder.start();
        recorder.stop();
        assertEquals(1, recorder.getChannels());
        assertEquals(1, ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN).getShort(22));
    }

    @Test
    public void anInputErrorEndsTheRecording() throws Exception {
        // Every read reports a dead input, so the recorder has to end recording on its own.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        WavRecorder recorder = new WavRecorder(context);
        recorder.start();
        TestAudio.await(() -> !recorder.isRecording());
        // No PCM was ever written, so the file is the 44-byte header alone.
        assertEquals(44, recorder.stop().length());
    }

    @Test
    public void swappedChannelsAreWrittenSwapped() throws Exception {
        byte[] frame = {(byte) 0xE8, 0x03, 0x18, (byte) 0xFC}; // left 1000, right -1000
        TestAudio.microphone(frame);
        WavRecorder recorder = new WavRecorder(context);
        recorder.setSwapChannels(true);
        // Four bytes is exactly one stereo frame.
        File wav = recordAll(recorder, 4);
        byte[] data = Files.readAllBytes(wav.toPath());
        // After the header, right (-1000) must come before left (1000).
        assertArrayEquals(new byte[]{0x18, (byte) 0xFC, (byte) 0xE8, 0x03}, java.util.Arrays.copyOfRange(data, 44, 48));
    }

    @Test
    public void monitoringPlaysOnlyWhileOnAndRecording() throws Exception {
        TestAudio.microphone(TestAudio.pcm(44100, 0.05, 0.5, 440, 440));
        WavRecorder recorder = new WavRecorder(context);
        recorder.start();
        // Monitoring is off by default, and must stay off after recording when it was not enabled.
        assertFalse(recorder.isMonitoring());
        recorder.stop();
        recorder.setMonitoring(true);
        recorder.start();
        assertTrue(recorder.isMonitoring());
        recorder.stop();
        // Even with monitoring enabled, it only runs while recording and ends on stop.
        assertFalse(recorder.isMonitoring());
    }

    /**
     * Returns once currentSampleOffset × 2 bytes × channel count reaches the wanted byte count, or
     * after 10 s, then stops and returns the recorder's file.
     */
    private static File recordAll(WavRecorder recorder, int bytes) throws Exception {
        recorder.start();
        long end = System.currentTimeMillis() + 10_000;
        while (recorder.currentSampleOffset() * 2 * recorder.getChannels() < bytes && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        return recorder.stop();
    }

    /**
     * Reads a 4-byte RIFF chunk ID at the given absolute offset.
     */
    private static String ascii(ByteBuffer buffer, int at) {
        return new String(buffer.array(), at, 4, StandardCharsets.US_ASCII);
    }

    /** A microphone that refuses stereo. */
    @Implements(AudioRecord.class)
    public static class MonoOnlyAudioRecord {
        /**
         * Gives a minimum buffer of half the sample rate in bytes (22050 at 44100 Hz) for one
         * channel, and ERROR_BAD_VALUE for any other count, so stereo setup is refused.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) {
            return channelCount == 1 ? sampleRate / 2 : AudioRecord.ERROR_BAD_VALUE;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return 0;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            return 0;
        }
    }
}
