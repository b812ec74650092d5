package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.velrivan.reccoon.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Records 16-bit PCM at 44.1 kHz into a WAV file in the cache directory, with optional live
 * monitoring, level reports and cue markers.
 *
 * <p>Stereo capture is tried first (unless {@link #monoOnly} is set), then mono. Cue markers are
 * appended after the audio as a RIFF {@code cue } chunk plus a {@code LIST/adtl} label list.
 */
public final class WavRecorder {

    public static final int SAMPLE_RATE = 44100;
    /**
     * 44 bytes: 12 for the RIFF/WAVE preamble, 24 for the "fmt " chunk and 8 for the "data" chunk
     * header, so audio starts at byte 44.
     */
    private static final int HEADER_SIZE = 44;

    /** Number of min/max pairs in each waveform snapshot. */
    private static final int WAVE_BANDS = 16;

    public final Context appContext;
    public final AudioManager audioManager;
    /** Live monitor playback. */
    public final MonitorPlayer monitor;

    /** Receives level reports; may be null. */
    public RecorderListener listener;
    public AudioRecord audioRecord;
    public File outputFile;
    public Thread writerThread;
    public volatile boolean recording;
    public volatile long dataBytes;
    /** Cleared by startRecording, written out by stopRecording. */
    public final ArrayList<CueMarker> cueMarkers = new ArrayList<>();

    /** 2 after a successful stereo open, 1 after the mono fallback. */
    public int channelCount = 2;
    /** Set once SCO routing was requested; cleared when it is released again. */
    public boolean bluetoothScoStarted;

    public boolean monitorEnabled;
    public boolean optionFlag;
    public int preferredDeviceId = -1;
    /** Output device for the monitor, -1 for the default. */
    public int monitorDeviceId = -1;

    /** Use VOICE_COMMUNICATION + SCO. Set before {@link #startRecording()}. */
    public boolean useBluetoothSco;
    /** Open a mono source only. */
    public boolean monoOnly;

    public WavRecorder(MainActivity activity) {
        // Hold our own reference to the application context only (never the Activity).
        this.appContext = activity.getApplicationContext();
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        this.monitor = new MonitorPlayer(appContext);
    }

    /**
     * Start a capture. The channel config is stereo if the hardware opens with it, mono otherwise.
     *
     * <p>Monitoring is best-effort: if the monitor {@link AudioTrack} cannot be created or started,
     * recording goes on without it.
     *
     * @throws IOException if no usable microphone / audio configuration can be opened.
     */
    public final void startRecording() throws IOException {
        // A second call while recording leaves the running take, its file and its markers
        // untouched.
        if (recording) {
            Failures.fail("A recording is already in progress");
            return;
        }
        // A fresh file is a fresh timeline: markers from the previous take must not bleed in.
        cueMarkers.clear();

        AudioManager am = this.audioManager;
        // SCO is requested before any AudioRecord is built so the VOICE_COMMUNICATION source can
        // be routed to it. If any call throws before the flag is set, bluetoothScoStarted stays
        // false and nothing is released later.
        if (useBluetoothSco && am != null) {
            try {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                bluetoothScoStarted = true;
            } catch (Exception ignored) {}
        }

        int audioSource = useBluetoothSco ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;

        int[] configs;
        if (monoOnly) {
            configs = new int[]{AudioFormat.CHANNEL_IN_MONO};
        } else {
            configs = new int[]{AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO};
        }

        AudioRecord record = null;
        // The first config that reaches STATE_INITIALIZED wins, so stereo is preferred whenever it
        // is listed.
        for (int config : configs) {
            int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, config, AudioFormat.ENCODING_PCM_16BIT);
            // A zero or negative result marks the config as unsupported; try the next one.
            if (minBuf <= 0) continue;

            int channels = (config == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;
            // The buffer holds at least half a second: stereo 2 * 44100 = 88200 bytes at 176400
            // bytes/s, mono 44100 bytes at 88200 bytes/s.
            int bufferSize = Math.max(minBuf, channels * SAMPLE_RATE);

            AudioRecord candidate =
                    new AudioRecord(
                            audioSource,
                            SAMPLE_RATE,
                            config,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize);
            // The preferred input is set only on a record that initialized. An id with no matching
            // device leaves the default routing.
            if (candidate.getState() == AudioRecord.STATE_INITIALIZED) {
                if (preferredDeviceId >= 0 && am != null) {
                    try {
                        for (AudioDeviceInfo d :
                                am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                            if (d.getId() == preferredDeviceId) {
                                candidate.setPreferredDevice(d);
                                break;
                            }
                        }
                    } catch (Exception ignored) {}
                }
                // channelCount changes only on success, so it always matches the record that is
                // kept.
                channelCount = channels;
                record = candidate;
                break;
            }
            // Each rejected candidate is released before the next attempt.
            candidate.release();
        }

        if (record == null) {
            // Release SCO so the OS is not left holding a call.
            AudioManager sm = this.audioManager;
            if (bluetoothScoStarted && sm != null) {
                bluetoothScoStarted = false;
                try {
                    sm.stopBluetoothSco();
                    sm.setBluetoothScoOn(false);
                    sm.setMode(AudioManager.MODE_NORMAL);
                } catch (Exception ignored) {}
            }
        }
        audioRecord = record;

        if (audioRecord == null) {
            throw new IOException("No usable microphone / audio configuration");
        }

        outputFile = new File(appContext.getCacheDir(), "reccoon_recording.wav");
        // The file name is fixed, so setLength(0) drops any earlier take before the header
        // placeholder is written.
        try (RandomAccessFile raf = new RandomAccessFile(outputFile, "rw")) {
            raf.setLength(0);
            raf.write(new byte[HEADER_SIZE]); // placeholder; rewritten with real sizes on stop
        }
        dataBytes = 0;

        // The flag is set before the record and the writer thread start.
        recording = true;
        audioRecord.startRecording();
        // Any break out of this labelled block skips the rest of monitor setup, while recording
        // carries on.
        monitorSetup:
        if (monitorEnabled) {
            MonitorPlayer player = this.monitor;
            player.deviceId = this.monitorDeviceId;
            int channels = channelCount;
            // Any earlier monitor track is stopped before player.track is replaced.
            player.stop();
            // Buffer floor example: stereo gives 2 * 88200 / 5 = 35280 bytes, which is 200 ms at
            // 176400 bytes/s. Mono gives 17640 bytes.
            int channelMask = channels > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            // At least ~200 ms of audio and never less than 1 KiB.
            int bufferSize = Math.max(
                    Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT),
                            channels * 88200 / 5),
                    1024);
            AudioTrack track;
            try {
                track = player.track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(channelMask)
                                .build())
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        .build();
            } catch (Exception e) {
                player.track = null;
                break monitorSetup;
            }
            // A track that failed to initialize is released, and monitoring stays off for this
            // take.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                player.track.release();
                player.track = null;
            } else {
                // A monitorDeviceId of -1 keeps the default output. An id with no matching output
                // device does the same.
                if (player.deviceId >= 0) {
                    AudioManager outputs = player.audioManager;
                    if (outputs != null && player.track != null) {
                        try {
                            for (AudioDeviceInfo d :
                                    outputs.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                                if (d.getId() == player.deviceId) {
                                    player.track.setPreferredDevice(d);
                                    break;
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
                // If play() throws, the track is released and no monitor thread is started.
                try {
                    player.track.play();
                } catch (Exception e) {
                    player.track.release();
                    player.track = null;
                    break monitorSetup;
                }
                // running is set before the thread starts so the monitor task sees it from its
                // first pass.
                player.running = true;
                (player.thread = new Thread(new TaskRunnable(5, player), "reccoon-monitor")).start();
            }
        }

        final AudioRecord source = audioRecord;
        final int ch = channelCount;
        // Stereo reads at least 2 * 8192 = 16384 bytes, which is 4096 frames or about 93 ms.
        final int readSize = Math.max(
                AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        ch > 1 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT),
                ch * 8192);

        writerThread = new Thread(new RecordingWriter(this, readSize, source, ch), "reccoon-writer");
        writerThread.start();
    }

    /**
     * Pack cue markers as RIFF {@code labl} subchunks inside a {@code LIST/adtl} (Associated
     * Data List).
     */
    public static byte[] buildLabelList(ArrayList<CueMarker> markers) {
        ByteArrayOutputStream labels = new ByteArrayOutputStream();
        byte[] one;
        for (CueMarker m : markers) {
            byte[] text = m.label.getBytes(StandardCharsets.UTF_8);
            int size = 4 /* cuePointId */ + text.length + 1; // payload + null terminator
            int padded = size + (size & 1); // chunks are two-byte aligned
            // Example: the label "Take" gives size 4 + 4 + 1 = 9, padded to 10, so 18 bytes with
            // the header. The declared size stays 9, and the pad byte is the buffer's zero fill.
            one = ByteBuffer.allocate(8 + padded)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put("labl".getBytes(StandardCharsets.US_ASCII))
                    .putInt(size)
                    .putInt(m.id)
                    .put(text)
                    .put((byte) 0)
                    .array();
            labels.write(one, 0, one.length);
        }
        // Every labl subchunk is already padded to an even length, so the LIST payload needs no
        // extra padding.
        int payloadLen = 4 + labels.size(); // the "adtl" tag + subchunks
        one = ByteBuffer.allocate(8 + payloadLen)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put("LIST".getBytes(StandardCharsets.US_ASCII))
                .putInt(payloadLen)
                .put("adtl".getBytes(StandardCharsets.US_ASCII))
                .put(labels.toByteArray())
                .array();
        return one;
    }

    /**
     * Pack cue markers as a single RIFF {@code cue } chunk. Each cue points
     * {@code dwSampleOffset} into the {@code data} chunk.
     */
    public static byte[] buildCueChunk(ArrayList<CueMarker> markers) {
        // Each cue entry is six 4-byte fields. For two markers the payload is 4 + 2 * 24 = 52, so
        // the chunk is 60 bytes.
        int payload = 4 + markers.size() * 24; // "cue " chunk: dwCuePoints + entries
        ByteBuffer bb = ByteBuffer.allocate(8 + payload).order(ByteOrder.LITTLE_ENDIAN)
                .put("cue ".getBytes(StandardCharsets.US_ASCII)).putInt(payload).putInt(markers.size());
        for (CueMarker m : markers) {
            // sampleOffset is narrowed to int for the 4-byte field.
            bb.putInt(m.id)
                    .putInt(0) // dwPosition
                    .put("data".getBytes(StandardCharsets.US_ASCII))
                    .putInt(0) // dwChunkStart
                    .putInt(0) // dwBlockStart
                    .putInt((int) m.sampleOffset);
        }
        return bb.array();
    }

    public static short readShort(byte[] block, int index) {
        // Little-endian. The high byte is sign-extended, so bytes FF 7F give 32767 and 00 80 give
        // -32768.
        return (short) ((block[index] & 0xFF) | (block[index + 1] << 8));
    }

    /** Write a canonical RIFF/WAVE "fmt " PCM header. */
    public final byte[] buildWavHeader(long pcmBytes) {
        // Stereo: frameBytes 4, byteRate 44100 * 4 = 176400.
        int frameBytes = 2 * channelCount;
        int byteRate = SAMPLE_RATE * frameBytes;
        ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        // This is the RIFF size minus the 8 bytes of "RIFF" and the size field. One second of
        // stereo (176400 bytes) gives 176436.
        bb.putInt((int) (36L + pcmBytes));
        bb.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        bb.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        bb.putInt(16);
        // Format tag 1 is uncompressed PCM.
        bb.putShort((short) 1);
        bb.putShort((short) channelCount);
        bb.putInt(SAMPLE_RATE);
        bb.putInt(byteRate);
        bb.putShort((short) (channelCount * (16 / 8)));
        bb.putShort((short) 16);
        bb.put("data".getBytes(StandardCharsets.US_ASCII));
        bb.putInt((int) pcmBytes);
        return bb.array();
    }

    /**
     * Measures a block of interleaved 16-bit samples and posts the result to the UI: peak levels
     * (0..1) per channel, whether any sample hit full scale, and a min/max waveform of
     * {@link #WAVE_BANDS} columns taken from the first channel.
     */
    public final void publishLevels(byte[] block, int length, int channels) {
        int frameBytes = channels * 2;
        // A trailing partial frame is ignored. A block shorter than one frame publishes nothing.
        int frames = length / frameBytes;
        if (frames > 0) {
            boolean clipped = false;
            float rightPeak = 0.0F;
            float leftPeak = 0.0F;
            for (int frame = 0; frame < frames; frame++) {
                int offset = frame * frameBytes;
                short left = readShort(block, offset);
                // Dividing by 32768 maps -32768 to 1.0 and 32767 to just under 1.0.
                float leftLevel = Math.abs(left) / 32768.0F;
                if (leftLevel > leftPeak) {
                    leftPeak = leftLevel;
                }
                // The short is widened to int before abs(), so both 32767 and -32768 count as
                // clipped.
                if (Math.abs(left) >= Short.MAX_VALUE) {
                    clipped = true;
                }
                if (channels > 1) {
                    offset += 2;
                    short right = readShort(block, offset);
                    float rightLevel = Math.abs(right) / 32768.0F;
                    if (rightLevel > rightPeak) {
                        rightPeak = rightLevel;
                    }
                    if (Math.abs(right) >= Short.MAX_VALUE) {
                        clipped = true;
                    }
                }
            }
            // A mono block reports the same peak on both meters.
            if (channels == 1) {
                rightPeak = leftPeak;
            }
            float[] waveform = new float[WAVE_BANDS * 2];
            // Example: 1000 frames gives step 62. Bands 0 to 14 cover frames 0 to 929, and the
            // last band covers 930 to 999. With fewer than 16 frames the step is 1, and bands past
            // the end stay at 0/0.
            int step = Math.max(1, frames / WAVE_BANDS);
            for (int band = 0; band < WAVE_BANDS; band++) {
                int start = band * step;
                // The last band takes whatever frames are left.
                int end = band == WAVE_BANDS - 1 ? frames : start + step;
                float min = 0.0F;
                float max = 0.0F;
                for (int frame = start; frame < end && frame < frames; frame++) {
                    float sample = readShort(block, frame * frameBytes) / 32768.0F;
                    if (sample < min) {
                        min = sample;
                    }
                    if (sample > max) {
                        max = sample;
                    }
                }
                waveform[band * 2] = min;
                waveform[band * 2 + 1] = max;
            }
            // The listener is read once so a concurrent change cannot null it between the check
            // and the use.
            RecorderListener target = this.listener;
            if (target != null) {
                MainActivity activity = (MainActivity) target.activity;
                activity.runOnUiThread(new LevelUpdateTask(activity, leftPeak, rightPeak, clipped, waveform));
            }
        }
    }

    /**
     * Stops capture and monitoring, finalises the WAV header and appends the cue markers.
     *
     * @return the recorded file.
     */
    public final File stopRecording() {
        // Cleared first, so the writer thread, which holds this recorder, can see capture ending.
        recording = false;
        AudioRecord record = audioRecord;
        if (record != null) {
            try {
                // stop() is called only on a record that is actually recording.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
            } catch (Exception ignored) {
                // Device disconnected mid-stop etc. — fall through to release().
            }
        }
        Thread writer = writerThread;
        if (writer != null) {
            try {
                // Waits at most 3 s. After that, shutdown continues even if the writer is still
                // running.
                writer.join(3000);
            } catch (InterruptedException e) {
                // Restores the interrupt status for the caller.
                Thread.currentThread().interrupt();
            }
        }
        // Release comes after the join so the writer is not reading from a released record while
        // it finishes.
        if (record != null) {
            try {
                record.release();
            } catch (Exception ignored) {}
            audioRecord = null;
        }
        writerThread = null;

        // The monitor is stopped before SCO is released.
        monitor.stop();

        AudioManager am = this.audioManager;
        // The flag is cleared before the calls, so a throw here cannot cause a second release.
        if (bluetoothScoStarted && am != null) {
            bluetoothScoStarted = false;
            try {
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception ignored) {}
        }

        // Fill in the real RIFF/data chunk sizes now that the recording is finalised.
        try (RandomAccessFile raf = new RandomAccessFile(outputFile, "rw")) {
            raf.seek(0);
            // dataBytes is read after the join, so it counts everything the writer flushed in
            // time.
            raf.write(buildWavHeader(dataBytes));
        } catch (IOException ignored) {
            // If the header write fails the WAV is unreadable, but captured bytes are intact.
        }

        // Append cue markers (if any) as a RIFF "cue " chunk + "LIST" adtl label list at the file end.
        if (!cueMarkers.isEmpty() && outputFile != null && outputFile.isFile())
            try (RandomAccessFile raf = new RandomAccessFile(outputFile, "rw")) {
                // The chunks go after the audio data, so the data chunk size written just above
                // stays valid.
                raf.seek(raf.length());
                raf.write(buildCueChunk(cueMarkers));
                raf.write(buildLabelList(cueMarkers));
                // The RIFF size is rebuilt from the file length, for example 176444 + 60 + 26 - 8
                // = 176522.
                long riffChunkSize = raf.length();
                raf.seek(4); // update the RIFF size to include the new chunks
                raf.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (riffChunkSize - 8)).array());
            } catch (IOException ignored) {
            }
        return outputFile;
    }
}
