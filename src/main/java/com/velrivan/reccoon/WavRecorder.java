package com.velrivan.reccoon;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.Marker;

/**
 * Records the device microphone to a 16-bit PCM WAV file at a fixed sample rate.
 *
 * <p>Audio is captured on a {@link AudioRecord} at {@value #SAMPLE_RATE} Hz (stereo where the
 * device allows it, otherwise mono) and written to a temporary file by a background thread.
 * On {@link #stop()} the RIFF header is finalized with the real data length and the file is
 * returned.
 *
 * <p>While recording it can send input-level updates (per-channel peak, clip flag and a
 * downsampled waveform for the visualizer) to a {@link LevelListener} and keep a list of
 * {@link Marker}s, which {@link #stop()} writes into the WAV as {@code cue }/{@code LIST adtl}
 * chunks.
 */
public class WavRecorder {

    public static final int SAMPLE_RATE = 44100;
    public static final int BITS_PER_SAMPLE = 16;
    private static final int HEADER_SIZE = 44;

    /** Minimum interval between level callbacks. */
    private static final long LEVEL_INTERVAL_MS = 40;
    private static final int WAVEFORM_BUCKETS = 16;

    public interface LevelListener {
        /**
         * Called periodically from the audio-writer thread with live input levels and a
         * waveform of the first channel.
         *
         * @param peakLeft   peak absolute sample on the first channel, 0..1
         * @param peakRight  peak absolute sample on the second channel, 0..1 (equals
         *                   {@code peakLeft} when mono)
         * @param clipped    true if any sample in the interval hit full scale
         * @param waveform   min/max pairs per bucket, interleaved: {@code [min0, max0, min1,
         *                   max1, ...]}, each in -1..1; {@link #WAVEFORM_BUCKETS} buckets
         */
        void onLevels(float peakLeft, float peakRight, boolean clipped, float[] waveform);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioRecord audioRecord;
    private Thread writerThread;
    private volatile boolean recording;
    private int channels = 2;
    private int preferredDeviceId = -1;
    private boolean bluetoothSco;
    private boolean scoActive;
    private boolean forceMono;
    private boolean swapChannels;
    private LevelListener levelListener;
    private final List<Marker> markers = new ArrayList<>();
    private volatile long pcmBytes;
    private File tempFile;
    private final LiveMonitor monitor;
    private boolean monitoring;
    private int monitorDeviceId = -1; // -1 = device default

    public WavRecorder(Context context) {
        // The application context is kept so the recorder does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.monitor = new LiveMonitor(this.context);
    }

    public void setLevelListener(LevelListener listener) {
        this.levelListener = listener;
    }

    /** Forces a single (mono) input channel instead of preferring stereo. */
    public void setForceMono(boolean forceMono) {
        this.forceMono = forceMono;
    }

    /**
     * Routes recording to the audio-input device with this {@link android.media.AudioDeviceInfo#getId()}.
     * {@code -1} (the default) lets Android choose.
     */
    public void setPreferredDeviceId(int deviceId) {
        this.preferredDeviceId = deviceId;
    }

    /** Uses the Bluetooth SCO profile, which is what exposes a Headset's microphone to an app. */
    public void setBluetoothSco(boolean useBluetoothSco) {
        this.bluetoothSco = useBluetoothSco;
    }

    /**
     * Swaps the left/right channels of interleaved stereo frames before they are written. Only
     * meaningful for 2-channel input (it is ignored when the recording captured mono).
     */
    public void setSwapChannels(boolean swap) {
        this.swapChannels = swap;
    }

    /**
     * Monitors what is being recorded: while on, captured audio (with the same swap applied) is
     * also played back live through the monitor output.
     */
    public void setMonitoring(boolean on) {
        this.monitoring = on;
    }

    /** Selects the output the capture is monitored on (an output {@link android.media.AudioDeviceInfo#getId()}, or -1). */
    public void setMonitorDeviceId(int deviceId) {
        this.monitorDeviceId = deviceId;
    }

    /** Whether monitoring is currently producing live output (audio is flowing to the device). */
    public boolean isMonitoring() {
        return monitoring && monitor.isRunning();
    }

    /** 1 = mono, 2 = stereo. Valid after {@link #start()}. */
    public int getChannels() {
        return channels;
    }

    /** Creates the output file and begins capturing audio on a background thread. */
    public File start() throws IOException {
        if (recording) {
            throw new IllegalStateException("A recording is already in progress");
        }
        // Markers belong to one recording and are dropped when the next one starts.
        markers.clear();
        audioRecord = createAudioRecord();
        if (audioRecord == null) {
            throw new IOException("No usable microphone / audio configuration");
        }

        tempFile = new File(context.getCacheDir(), "reccoon_recording.wav");
        // Reserves 44 zero bytes so PCM starts at offset 44. writeHeader() later overwrites them
        // in place.
        writePlaceholderHeader();
        pcmBytes = 0;
        recording = true;
        audioRecord.startRecording();

        if (monitoring) {
            monitor.setPreferredDeviceId(monitorDeviceId);
            monitor.start(SAMPLE_RATE, channels);
        }

        // Use the *actual* channel count for buffer sizing and level metering; the minimum
        // buffer size depends on the real channel count AudioRecord fell back to (e.g. mono).
        final AudioRecord record = audioRecord;
        // Copied into finals so the writer keeps this recording's format even if channels changes
        // later.
        final int actualChannels = channels;
        // For stereo this is at least 2 * 8192 = 16384 bytes, or 4096 frames (about 93 ms at 44100
        // Hz) per read.
        final int bufferSize = Math.max(
                AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfigFor(actualChannels),
                        AudioFormat.ENCODING_PCM_16BIT),
                actualChannels * 8192);
        writerThread = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            long lastLevelMs = 0;
            // Append mode places the PCM after the placeholder header rather than over it.
            try (FileOutputStream fos = new FileOutputStream(tempFile, true)) {
                while (recording) {
                    int read = record.read(buffer, 0, buffer.length);
                    // A negative result is an input error, such as a disconnected device.
                    if (read < 0) throw new IOException("Audio input error " + read);
                    if (read > 0) {
                        // The swap happens before both the file write and the monitor, so both
                        // carry the same channel order.
                        maybeSwapChannels(buffer, read, actualChannels);
                        fos.write(buffer, 0, read);
                        if (monitoring) {
                            monitor.write(buffer, read);
                        }
                        pcmBytes += read;

                        long now = SystemClock.uptimeMillis();
                        // Levels come from the current buffer only, at most once per 40 ms. The
                        // first buffer always reports because lastLevelMs starts at 0.
                        if (levelListener != null && now - lastLevelMs >= LEVEL_INTERVAL_MS) {
                            reportLevels(buffer, read, actualChannels);
                            lastLevelMs = now;
                        }
                    }
                }
                fos.flush();
            } catch (Exception ignored) {
                // Recording thread failure ends the recording, so isRecording() reports it; the
                // partial file will still be finalized on stop().
                recording = false;
            }
        }, "reccoon-writer");
        writerThread.start();

        return tempFile;
    }

    /** Swaps L/R in place (interleaved stereo, 16-bit) when {@link #swapChannels} is enabled. */
    private void maybeSwapChannels(byte[] buffer, int length, int channelCount) {
        if (!swapChannels || channelCount != 2) {
            return;
        }
        // Steps one 4-byte stereo frame at a time. A trailing partial frame is left unchanged.
        for (int i = 0; i + 3 < length; i += 4) {
            byte l0 = buffer[i], l1 = buffer[i + 1];
            buffer[i] = buffer[i + 2];
            buffer[i + 1] = buffer[i + 3];
            buffer[i + 2] = l0;
            buffer[i + 3] = l1;
        }
    }

    private void reportLevels(byte[] buffer, int length, int channelCount) {
        int bytesPerFrame = 2 * channelCount;
        int frames = length / bytesPerFrame;
        if (frames <= 0) {
            return;
        }
        float peakLeft = 0f;
        float peakRight = 0f;
        boolean clipped = false;
        for (int f = 0; f < frames; f++) {
            int s0 = pcm16(buffer, f * bytesPerFrame);
            // Dividing by 32768 maps -32768 to 1.0 and 32767 to about 0.99997.
            float a0 = Math.abs(s0) / 32768f;
            if (a0 > peakLeft) peakLeft = a0;
            // Math.abs on the int-widened sample gives 32768 for -32768, so both full-scale
            // extremes count as clipped.
            if (Math.abs(s0) >= Short.MAX_VALUE) clipped = true;
            if (channelCount > 1) {
                int s1 = pcm16(buffer, f * bytesPerFrame + 2);
                float a1 = Math.abs(s1) / 32768f;
                if (a1 > peakRight) peakRight = a1;
                if (Math.abs(s1) >= Short.MAX_VALUE) clipped = true;
            }
        }
        if (channelCount == 1) {
            peakRight = peakLeft;
        }
        float[] waveform = buildWaveform(buffer, frames, bytesPerFrame);
        // Read once so a listener cleared concurrently is not called after the null check.
        LevelListener l = levelListener;
        if (l != null) {
            l.onLevels(peakLeft, peakRight, clipped, waveform);
        }
    }

    /** Min/max per bucket over the first channel, interleaved [min0,max0,...]. */
    private static float[] buildWaveform(byte[] buffer, int frames, int bytesPerFrame) {
        float[] out = new float[WAVEFORM_BUCKETS * 2];
        // With 4096 frames each bucket spans 256 frames. When there are fewer than 16 frames,
        // buckets past the end stay at 0,0.
        int framesPerBucket = Math.max(1, frames / WAVEFORM_BUCKETS);
        for (int b = 0; b < WAVEFORM_BUCKETS; b++) {
            int start = b * framesPerBucket;
            // The last bucket also absorbs the remainder frames left by the integer division.
            int end = (b == WAVEFORM_BUCKETS - 1) ? frames : start + framesPerBucket;
            // Starting at 0 means every bucket's range includes zero, even an all-positive one.
            float min = 0f;
            float max = 0f;
            for (int f = start; f < end && f < frames; f++) {
                int s = pcm16(buffer, f * bytesPerFrame);
                float a = s / 32768f;
                if (a < min) min = a;
                if (a > max) max = a;
            }
            out[b * 2] = min;
            out[b * 2 + 1] = max;
        }
        return out;
    }

    /** Current recording position in sample frames, for timestamping markers. */
    public long currentSampleOffset() {
        // Stereo 16-bit is 4 bytes per frame, so 176400 bytes give 44100 frames (1 s).
        int bytesPerFrame = Math.max(1, channels * (BITS_PER_SAMPLE / 8));
        return pcmBytes / bytesPerFrame;
    }

    /** Adds a marker at the current position. */
    public void addMarker(String label) {
        addMarkerAt(currentSampleOffset(), label);
    }

    /** Adds a marker at an explicit sample offset. */
    public void addMarkerAt(long sampleOffset, String label) {
        // Ids are 1-based and sequential. The same id links each cue point to its labl entry.
        markers.add(new Marker(markers.size() + 1, sampleOffset, label));
    }

    public List<Marker> getMarkers() {
        // Returns a snapshot, so later markers do not show up in the returned list.
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stops capturing, finalizes the WAV header and returns the completed file. */
    public File stop() {
        // Clearing the flag first lets the writer loop exit once its current read returns,
        // including a read that stop() below cuts short.
        recording = false;
        AudioRecord record = audioRecord;
        if (record != null) {
            try {
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
            } catch (Exception ignored) {
                // Already stopped.
            }
        }
        if (writerThread != null) {
            try {
                // The wait is capped at 3 s. The header then records whatever pcmBytes holds at
                // that moment.
                writerThread.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (record != null) {
            try {
                record.release();
            } catch (Exception ignored) {
                // Nothing to clean up.
            }
            audioRecord = null;
        }
        writerThread = null;
        // Order matters. The header uses pcmBytes after the writer has finished. writeMarkers()
        // must run after writeHeader(), because it rewrites the RIFF size at offset 4 to cover the
        // appended chunks.
        monitor.stop();
        stopSco();
        writeHeader();
        writeMarkers();
        return tempFile;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Reads the little-endian 16-bit PCM sample at the given byte offset. */
    private static short pcm16(byte[] buffer, int byteOffset) {
        // Masking the low byte stops sign extension, while the shifted high byte carries the sign.
        // Bytes 0xFF,0x7F give 32767; bytes 0x00,0x80 give -32768.
        return (short) ((buffer[byteOffset] & 0xff) | (buffer[byteOffset + 1] << 8));
    }

    private AudioRecord createAudioRecord() {
        startScoIfNeeded();
        // For a Bluetooth headset use the voice-communication source; otherwise the standard mic.
        int source = bluetoothSco ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                                  : MediaRecorder.AudioSource.MIC;
        // Prefer 2 channels (L/R) and fall back to mono; "force mono" skips the stereo attempt.
        int[] channelConfigs = forceMono
                ? new int[]{AudioFormat.CHANNEL_IN_MONO}
                : new int[]{AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO};
        for (int channelConfig : channelConfigs) {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);
            // A zero or negative result means this configuration is unsupported, so the next one
            // is tried.
            if (minBuffer <= 0) {
                continue;
            }
            int chans = (channelConfig == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;
            // Requests at least half a second of internal buffering: 88200 bytes for stereo, 44100
            // for mono.
            int bufferSize = Math.max(minBuffer, SAMPLE_RATE * chans);
            AudioRecord record = new AudioRecord(source, SAMPLE_RATE, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                applyPreferredDevice(record);
                // `channels` is known only once an AudioRecord initializes (it may fall back to
                // mono even when stereo was requested), so set it here, not up front.
                channels = chans;
                return record;
            }
            // Releases the failed instance before trying the next configuration.
            record.release();
        }
        // No configuration worked, so any SCO link opened above is closed again.
        stopSco();
        return null;
    }

    /** Opens the Bluetooth SCO link so a headset microphone becomes available for input. */
    private void startScoIfNeeded() {
        if (!bluetoothSco || audioManager == null) {
            return;
        }
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            // Set only if all three calls complete. stopSco() tears down only in that case.
            scoActive = true;
        } catch (Exception ignored) {
            // SCO is best-effort; fall back to whatever input the source resolves to.
        }
    }

    /** Pins recording to the chosen input device. */
    private void applyPreferredDevice(AudioRecord record) {
        if (preferredDeviceId < 0 || audioManager == null) {
            return;
        }
        try {
            for (AudioDeviceInfo device
                    : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (device.getId() == preferredDeviceId) {
                    record.setPreferredDevice(device);
                    return;
                }
            }
        } catch (Exception ignored) {
            // Fall back to the default input route.
        }
    }

    private void stopSco() {
        if (!scoActive || audioManager == null) {
            return;
        }
        // Cleared first so repeated stop calls do nothing.
        scoActive = false;
        try {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {
            // Best-effort teardown.
        }
    }

    private static int channelConfigFor(int channels) {
        return channels > 1 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

    private void writePlaceholderHeader() throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rw")) {
            // Truncates any earlier recording, because every start() reuses the same file name.
            raf.setLength(0);
            raf.write(new byte[HEADER_SIZE]);
        }
    }

    private void writeHeader() {
        try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rw")) {
            raf.seek(0);
            raf.write(buildHeader(pcmBytes));
        } catch (IOException ignored) {
            // The header stays a placeholder if it can't be written.
        }
    }

    /**
     * Appends a {@code cue } marker chunk and a {@code LIST adtl} chunk (label per marker) to the
     * finished WAV. Cue sample offsets are in sample frames. Both chunks are appended at the end
     * of the RIFF stream, after the {@code data} chunk, and the RIFF chunk size is updated.
     */
    private void writeMarkers() {
        // Without markers the file keeps only the 44-byte header and the data.
        if (markers.isEmpty() || tempFile == null || !tempFile.isFile()) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rw")) {
            raf.seek(raf.length());
            raf.write(buildCueChunk(markers));
            raf.write(buildAdtlChunk(markers));
            long riffSize = raf.length();
            raf.seek(4);
            // The RIFF size excludes the 8 bytes of the "RIFF" tag and the size field itself.
            raf.write(intLE((int) (riffSize - 8)));
        } catch (IOException ignored) {
            // Leave the audio file intact even if markers can't be appended.
        }
    }

    private static byte[] buildCueChunk(List<Marker> list) {
        int numCues = list.size();
        // With 2 markers the data size is 4 + 48 = 52, so the chunk is 60 bytes.
        int dataSize = 4 + numCues * 24; // dwCuePoints + N * 24-byte cue point
        ByteBuffer b = ByteBuffer.allocate(8 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("cue "));
        b.putInt(dataSize);
        b.putInt(numCues);
        for (Marker m : list) {
            b.putInt(m.index);                  // dwIdentifier
            b.putInt(0);                        // dwPosition
            b.put(ascii("data"));               // fccChunk
            b.putInt(0);                        // dwChunkStart (plain WAV has one data chunk)
            b.putInt(0);                        // dwBlockStart (uncompressed)
            // The frame offset is written as a 32-bit value.
            b.putInt((int) m.sampleOffset);     // dwSampleOffset (frames)
        }
        return b.array();
    }

    private static byte[] buildAdtlChunk(List<Marker> list) {
        ByteArrayOutputStream adtl = new ByteArrayOutputStream();
        for (Marker m : list) {
            byte[] text = m.label.getBytes(StandardCharsets.UTF_8);
            int dataSize = 4 + text.length + 1; // cue id + null-terminated label
            // For the label "Hi", dataSize = 4 + 2 + 1 = 7 and the chunk is 8 + 7 + 1 = 16 bytes.
            // The size field keeps 7, so the pad byte is not counted.
            int chunkSize = 8 + dataSize + (dataSize & 1); // word-aligned
            ByteBuffer b = ByteBuffer.allocate(chunkSize).order(ByteOrder.LITTLE_ENDIAN);
            b.put(ascii("labl"));
            b.putInt(dataSize);
            b.putInt(m.index);
            b.put(text);
            b.put((byte) 0);
            while (b.position() < b.capacity()) {
                b.put((byte) 0); // pad to even length
            }
            adtl.write(b.array(), 0, b.array().length);
        }
        byte[] labels = adtl.toByteArray();
        ByteBuffer b = ByteBuffer.allocate(12 + labels.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("LIST"));
        // The size counts the 4-byte "adtl" type plus all labl chunks.
        b.putInt(4 + labels.length); // "adtl" + labl chunks
        b.put(ascii("adtl"));
        b.put(labels);
        return b.array();
    }

    private static byte[] intLE(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private byte[] buildHeader(long pcmDataSize) {
        // Stereo gives 44100 * 2 * 2 = 176400 bytes/s, and mono gives 88200.
        int byteRate = SAMPLE_RATE * channels * (BITS_PER_SAMPLE / 8);
        int blockAlign = channels * (BITS_PER_SAMPLE / 8);
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF"));
        // 36 is the 44-byte header minus the 8-byte RIFF tag and size field.
        b.putInt((int) (36 + pcmDataSize)); // ChunkSize
        b.put(ascii("WAVE"));
        b.put(ascii("fmt "));
        b.putInt(16);                       // Subchunk1Size for PCM
        b.putShort((short) 1);              // AudioFormat = PCM
        b.putShort((short) channels);
        b.putInt(SAMPLE_RATE);
        b.putInt(byteRate);
        b.putShort((short) blockAlign);
        b.putShort((short) BITS_PER_SAMPLE);
        b.put(ascii("data"));
        b.putInt((int) pcmDataSize);        // Subchunk2Size
        return b.array();
    }
}
