/*
 * Turns an audio URI into timed text: transcribe reads 16-bit PCM from PcmAudioSource, downmixes
 * each buffer to mono floats, resamples them to 16 kHz and feeds them to the VAD. After every
 * buffer it passes each finished speech segment to the recognizer and adds Segments with per-token
 * Words to a single Result. The recognizer and VAD are built fresh for each call and released in a
 * finally block, so cancellation or an exception still frees them. Separately, readWavHeader and
 * durationMillis read RIFF headers to report a file's length without decoding the audio.
 */
package com.velrivan.reccoon;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig;
import com.k2fsa.sherpa.onnx.SileroVadModelConfig;
import com.k2fsa.sherpa.onnx.SpeechSegment;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline transcription pipeline built on sherpa-onnx:
 * read PCM -> resample to 16 kHz mono float in a streaming fashion -> Silero VAD chops the
 * signal into speech segments -> each segment runs through the NeMo transducer,
 * which also yields per-token timestamps -> timestamps are rebased onto the segment start.
 */
public final class TranscriptionEngine {

    /**
     * One recognizer token with absolute times in seconds from the start of the audio; text is the
     * raw token, untrimmed, so it may carry leading spaces or subword markers.
     */
    public static final class Word {
        public final String text;
        public final float startSeconds;
        public final float endSeconds;

        public Word(String text, float startSeconds, float endSeconds) {
            this.text = text;
            this.startSeconds = startSeconds;
            this.endSeconds = endSeconds;
        }
    }

    /**
     * Times come from the VAD segment: start is its first sample over 16 kHz, end adds the segment
     * length, so words computed from model timestamps can extend past endSeconds.
     */
    public static final class Segment {
        public final float startSeconds;
        public final float endSeconds;
        public final String text;
        public final List<Word> words = new ArrayList<>();

        public Segment(float startSeconds, float endSeconds, String text) {
            this.startSeconds = startSeconds;
            this.endSeconds = endSeconds;
            this.text = text;
        }
    }

    public static final class Result {
        public final List<Segment> segments = new ArrayList<>();
        public String language = "";

        /**
         * Segments are joined with newlines in the order they were added, which is the order the
         * VAD released them.
         */
        public String asText() {
            StringBuilder sb = new StringBuilder();
            for (Segment segment : segments) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(segment.text);
            }
            return sb.toString();
        }
    }

    /**
     * Polled from the transcribing thread; isCancelled is checked before every read, so
     * cancellation takes effect within one buffer.
     */
    public interface Callback {
        void onProgress(int percent, String message);
        boolean isCancelled();
    }

    /**
     * Sample rate that the resampler outputs and that the VAD, feature extractor and every
     * seconds-from-samples conversion assume.
     */
    private static final int TARGET_RATE = 16000;

    private final Context context;
    private final ModelRepository models;

    public TranscriptionEngine(Context context) {
        // Stores the application context, so the engine does not keep an Activity alive.
        this.context = context.getApplicationContext();
        this.models = new ModelRepository(this.context);
    }

    /**
     * Returns null if the callback cancels, otherwise a Result with segments in time order; throws
     * IOException if the model is missing or the audio cannot be opened or read.
     */
    public Result transcribe(Uri uri, ModelRepository.Model model, Callback callback) throws IOException {
        if (!models.isReady(model)) {
            throw new IOException("Model is not downloaded");
        }

        OfflineRecognizer recognizer = buildRecognizer(model);
        Vad vad = buildVad();
        Result result = new Result();
        result.language = "";

        try (PcmAudioSource source = PcmAudioSource.open(context, uri)) {
            final int channels = source.channels;
            final StreamingResampler resampler =
                    new StreamingResampler(source.sampleRate, TARGET_RATE);

            // Used only for progress; a result of 0 (unknown length) turns progress reporting off.
            long estimatedOutputSamples = estimatePcm16kSamples(source);
            long processedOutputSamples = 0;

            // Holds 8192 frames of 16-bit audio whatever the channel count, for example 32 KiB for
            // stereo.
            byte[] buffer = new byte[16 * 1024 * channels];
            float[] mono;
            while (true) {
                if (callback != null && callback.isCancelled()) {
                    return null;
                }
                int read = source.read(buffer, 0, buffer.length);
                if (read <= 0) break;

                // Whole frames only: bytes left over from a frame that is split across reads are
                // not converted.
                int frameBytes = 2 * channels;
                int frames = read / frameBytes;
                mono = new float[frames];
                for (int i = 0; i < frames; i++) {
                    int offset = i * frameBytes;
                    if (channels == 1) {
                        mono[i] = pcm16(buffer, offset) / 32768.0f;
                    } else {
                        int sum = 0;
                        for (int c = 0; c < channels; c++) {
                            sum += pcm16(buffer, offset + c * 2);
                        }
                        // Averages the channels before scaling, so a stereo frame of 16384 and
                        // -16384 becomes 0.0f instead of clipping.
                        mono[i] = (sum / (float) channels) / 32768.0f;
                    }
                }

                // The resampler keeps state between calls, so it may return fewer or more samples
                // than it is given, or none at all.
                float[] resampled = resampler.process(mono);
                processedOutputSamples += resampled.length;
                if (resampled.length > 0) {
                    // Draining after each buffer decodes speech while reading continues instead of
                    // holding every segment until the end.
                    vad.acceptWaveform(resampled);
                    drainSegments(vad, recognizer, result);
                }

                if (callback != null && estimatedOutputSamples > 0) {
                    // Capped at 99 so that 100 is only sent after the final flush; the estimate
                    // can undercount, and the cap also absorbs that.
                    int percent = (int) Math.min(99, processedOutputSamples * 100 / estimatedOutputSamples);
                    callback.onProgress(percent, "Transcribing…");
                }
            }

            // Forces out the trailing speech segment that has not yet met the silence needed to
            // close it; without this the last utterance would be lost.
            vad.flush();
            drainSegments(vad, recognizer, result);
        } finally {
            vad.release();
            recognizer.release();
        }

        if (callback != null) {
            callback.onProgress(100, "Done");
        }
        return result;
    }

    /** Pulls every finished speech segment out of the VAD one at a time. */
    private void drainSegments(Vad vad, OfflineRecognizer recognizer, Result result) {
        // Front is read before pop, so each segment is taken exactly once even if decoding later
        // throws.
        while (!vad.empty()) {
            SpeechSegment speech = vad.front();
            vad.pop();

            float[] samples = speech.getSamples();
            // Segments shorter than 0.1 s are skipped.
            if (samples == null || samples.length < TARGET_RATE / 10) continue;

            // A new stream for each segment keeps the decoding of one segment from affecting the
            // next; the finally releases it on the continue path too.
            OfflineStream stream = recognizer.createStream();
            try {
                stream.acceptWaveform(samples, TARGET_RATE);
                recognizer.decode(stream);
                OfflineRecognizerResult decoded = recognizer.getResult(stream);

                String segmentText = decoded.getText().trim();
                // Segments that decode to blank text are dropped before any Segment is created.
                if (segmentText.isEmpty()) continue;

                // getStart is a sample index at 16 kHz, for example 48000 gives 3.0 s.
                float startSeconds = speech.getStart() / (float) TARGET_RATE;
                float endSeconds = startSeconds + samples.length / (float) TARGET_RATE;
                Segment segment = new Segment(startSeconds, endSeconds, segmentText);
                buildWords(segment, decoded.getTokens(), decoded.getTimestamps(), decoded.getDurations());
                result.segments.add(segment);
            } finally {
                stream.release();
            }
        }
    }

    /**
     * Example of the fallback: for a segment of 1.0–2.0 s with tokens "he" and "llo" (5 chars),
     * "he" gets 1.0–1.4 and "llo" gets 1.4–2.0.
     */
    private static void buildWords(Segment segment, String[] tokens, float[] timestamps, float[] durations) {
        if (tokens == null || tokens.length == 0) return;

        // Timestamps shorter than the token array cannot be indexed one per token, so the
        // proportional split is used instead.
        if (timestamps == null || timestamps.length < tokens.length) {
            // No token timings available: distribute the segment's time budget
            // proportionally to token length.
            int totalChars = 0;
            for (String token : tokens) {
                if (token != null && !token.trim().isEmpty()) totalChars += token.trim().length();
            }
            if (totalChars <= 0) return;
            // The 1 ms floor keeps the word times finite and ordered when a segment has zero span.
            float span = Math.max(0.001f, segment.endSeconds - segment.startSeconds);
            int accumulated = 0;
            for (String token : tokens) {
                if (token == null || token.trim().isEmpty()) continue;
                int chars = token.trim().length();
                float start = segment.startSeconds + span * accumulated / totalChars;
                accumulated += chars;
                float end = segment.startSeconds + span * accumulated / totalChars;
                segment.words.add(new Word(token, start, end));
            }
            return;
        }

        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            if (token == null || token.trim().isEmpty()) continue;
            // Model timestamps are relative to the segment, so the segment start is added to make
            // them absolute.
            float start = segment.startSeconds + timestamps[i];
            float duration = (durations != null && i < durations.length) ? durations[i] : 0.2f;
            // The negated comparison also catches NaN, not just zero and negative values, and
            // replaces them with 0.2 s.
            if (!(duration > 0)) duration = 0.2f;
            segment.words.add(new Word(token, start, start + duration));
        }
    }

    private OfflineRecognizer buildRecognizer(ModelRepository.Model model) {
        FeatureConfig feat = new FeatureConfig();
        feat.setSampleRate(TARGET_RATE);
        // 80-dimension features at 16 kHz with no dither, so the same audio always gives the same
        // input to the model.
        feat.setFeatureDim(80);
        feat.setDither(0.0f);

        OfflineTransducerModelConfig transducer = new OfflineTransducerModelConfig();
        transducer.setEncoder(models.encoder(model).getAbsolutePath());
        transducer.setDecoder(models.decoder(model).getAbsolutePath());
        transducer.setJoiner(models.joiner(model).getAbsolutePath());

        OfflineModelConfig modelConfig = new OfflineModelConfig();
        modelConfig.setTransducer(transducer);
        modelConfig.setModelType("nemo_transducer");
        modelConfig.setTokens(models.tokens(model).getAbsolutePath());
        // Half the cores with a minimum of two: 8 cores give 4 threads, 2 cores give 2.
        modelConfig.setNumThreads(Math.max(2, Runtime.getRuntime().availableProcessors() / 2));
        modelConfig.setDebug(false);
        modelConfig.setProvider("cpu");

        OfflineRecognizerConfig config = new OfflineRecognizerConfig();
        config.setFeatConfig(feat);
        config.setModelConfig(modelConfig);
        config.setDecodingMethod("greedy_search");

        // A null asset manager makes the recognizer load the model files from the absolute file
        // paths set above.
        return new OfflineRecognizer(null, config);
    }

    private Vad buildVad() {
        SileroVadModelConfig sileroConfig = new SileroVadModelConfig();
        sileroConfig.setModel(models.vadModel().getAbsolutePath());
        // Speech probability above 0.5 counts as speech; a segment closes after 0.5 s of silence,
        // and runs shorter than 0.25 s are ignored.
        sileroConfig.setThreshold(0.5f);
        sileroConfig.setMinSilenceDuration(0.5f);
        sileroConfig.setMinSpeechDuration(0.25f);
        // 512 samples is 32 ms at 16 kHz per VAD window.
        sileroConfig.setWindowSize(512);
        // Caps a single segment at 20 s, which also bounds how much audio one recognizer call
        // receives.
        sileroConfig.setMaxSpeechDuration(20.0f);

        VadModelConfig vadModelConfig = new VadModelConfig();
        vadModelConfig.setSileroVadModelConfig(sileroConfig);
        vadModelConfig.setSampleRate(TARGET_RATE);
        vadModelConfig.setNumThreads(1);
        vadModelConfig.setProvider("cpu");
        vadModelConfig.setDebug(false);

        return new Vad(null, vadModelConfig);
    }

    /**
     * Little-endian signed 16-bit; the high byte keeps its sign and the cast to short fixes the
     * range, so bytes 0x00, 0x80 give -32768.
     */
    private static int pcm16(byte[] buffer, int offset) {
        int lo = buffer[offset] & 0xFF;
        int hi = buffer[offset + 1];
        return (short) ((hi << 8) | lo);
    }

    /**
     * Example: 44.1 kHz stereo with 1,764,000 data bytes is 441,000 frames, which gives 160,000
     * samples at 16 kHz, 10 s.
     */
    private static long estimatePcm16kSamples(PcmAudioSource source) {
        if (source.totalBytes <= 0 || source.sampleRate <= 0 || source.channels <= 0) return 0;
        long frames = source.totalBytes / (2L * source.channels);
        return frames * TARGET_RATE / source.sampleRate;
    }

    /** Format and data size of a WAV stream. */
    public static final class WavInfo {
        public int audioFormat;
        public int channels;
        public int sampleRate;
        public int bitsPerSample;
        public long dataSize;

        public long durationMillis() {
            // Example: 16-bit stereo at 44.1 kHz is 176,400 bytes/s, so 1,764,000 data bytes give
            // 10,000 ms; a width below 8 bits gives 0.
            int bytesPerSecond = sampleRate * channels * (bitsPerSample / 8);
            return bytesPerSecond > 0 && dataSize > 0 ? (dataSize * 1000L) / bytesPerSecond : 0;
        }
    }

    /** Walks the RIFF chunks of a WAV stream and returns its fmt/data description. */
    public static WavInfo readWavHeader(InputStream rawIn) throws IOException {
        DataInputStream in = rawIn instanceof DataInputStream
                ? (DataInputStream) rawIn
                : new DataInputStream(rawIn);

        byte[] header = new byte[12];
        in.readFully(header);
        if (header[0] != 'R' || header[1] != 'I' || header[2] != 'F' || header[3] != 'F'
                || header[8] != 'W' || header[9] != 'A' || header[10] != 'V' || header[11] != 'E') {
            throw new IOException("Not a RIFF/WAVE file");
        }

        WavInfo info = new WavInfo();
        byte[] chunkHeader = new byte[8];
        while (true) {
            in.readFully(chunkHeader);
            String id = new String(chunkHeader, 0, 4, StandardCharsets.US_ASCII);
            long size = le32(chunkHeader, 4);
            if ("fmt ".equals(id)) {
                // The size bounds reject a corrupt length before it can be used to allocate a
                // buffer.
                if (size < 16 || size > 1024) throw new IOException("Unsupported fmt chunk");
                byte[] fmt = new byte[(int) size];
                in.readFully(fmt);
                // Standard fmt layout: format tag at 0, channels at 2, sample rate at 4 and bits
                // per sample at 14, all little-endian.
                info.audioFormat = (int) le16(fmt, 0);
                info.channels = (int) le16(fmt, 2);
                info.sampleRate = (int) le32(fmt, 4);
                info.bitsPerSample = (int) le16(fmt, 14);
                // RIFF chunks are padded to an even length, so an odd-sized fmt body is followed
                // by one pad byte.
                if ((size & 1) == 1) in.readFully(new byte[1]);
            } else if ("data".equals(id)) {
                info.dataSize = size;
                break;
            } else {
                skipFully(in, size + (size & 1));
            }
        }
        return info;
    }

    /**
     * Masking with 0xFFL stops sign extension, so the value is unsigned in the range 0 to
     * 4294967295.
     */
    private static long le32(byte[] b, int offset) {
        return (b[offset] & 0xFFL)
                | ((b[offset + 1] & 0xFFL) << 8)
                | ((b[offset + 2] & 0xFFL) << 16)
                | ((b[offset + 3] & 0xFFL) << 24);
    }

    private static long le16(byte[] b, int offset) {
        return (b[offset] & 0xFFL) | ((b[offset + 1] & 0xFFL) << 8);
    }

    private static void skipFully(DataInputStream in, long count) throws IOException {
        long remaining = count;
        while (remaining > 0) {
            // skip can return 0 before end of stream, so a one-byte read decides whether the
            // stream has really ended.
            long skipped = in.skip(remaining);
            if (skipped <= 0) {
                if (in.read() < 0) throw new IOException("Unexpected end of WAV file");
                skipped = 1;
            }
            remaining -= skipped;
        }
    }

    /** Duration from the WAV header, or from media metadata when that fails; 0 if unknown. */
    public static long durationMillis(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                // try-with-resources closes the stream whether or not the header parses.
                try (InputStream input = in) {
                    WavInfo info = readWavHeader(new BufferedInputStream(input));
                    return info.durationMillis();
                }
            }
        } catch (Exception ignored) {
            // Fall back to a metadata query below.
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a decimal string of milliseconds; a non-number is caught
            // and gives 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception ignored) {
            return 0;
        } finally {
            // A failure during release must not replace the duration that was already returned.
            try { retriever.release(); } catch (Exception ignored) { }
        }
    }
}
