/*
 * Turns a content URI into a stream of 16-bit PCM bytes along one of two paths chosen in open. If
 * the header parses as 16-bit PCM WAV, read copies bytes straight from the buffered file stream up
 * to the data size. Otherwise openCodec decodes the first audio track, and read pulls output
 * through decodeStep, which feeds at most one compressed sample and drains at most one output
 * buffer per call, keeping leftover bytes in a pending buffer between reads. sampleRate and
 * channels can change when the codec reports a new output format, so values read before decoding
 * starts may differ from the decoded stream's.
 */
package com.velrivan.reccoon;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * 16-bit PCM reader over either a RIFF/WAVE file (streamed directly) or any other audio file
 * MediaExtractor can open (decoded on the fly through a MediaExtractor + MediaCodec pipeline).
 * Decoded audio is produced as it is read and is not stored.
 */
public final class PcmAudioSource implements Closeable {

    /** Timeout for dequeuing codec buffers, in microseconds. */
    private static final long CODEC_TIMEOUT_US = 10_000;

    /**
     * Set only on the WAV path; wavRemaining counts the data bytes left, or holds Long.MAX_VALUE
     * when the header gave no size.
     */
    private final InputStream wav;
    private long wavRemaining;

    /**
     * Set only on the codec path; read and close choose their path by checking whether wav is
     * null.
     */
    private final MediaExtractor extractor;
    private final MediaCodec codec;
    private boolean inputDone;
    private boolean outputDone;
    /**
     * Holds the bytes of the last decoded output buffer; pendingPos to pendingLen is the range not
     * yet handed out.
     */
    private byte[] pending;
    private int pendingPos;
    private int pendingLen;

    /**
     * Volatile so that an update made by decodeStep on a format change is visible to other threads
     * reading these fields.
     */
    public volatile int sampleRate;
    public volatile int channels;
    /** Expected PCM bytes, or 0 when unknown. Progress is best-effort. */
    public final long totalBytes;

    private PcmAudioSource(int sampleRate, int channels, long totalBytes, InputStream wav,
                           long wavRemaining, MediaExtractor extractor, MediaCodec codec) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.totalBytes = totalBytes;
        this.wav = wav;
        this.wavRemaining = wavRemaining;
        this.extractor = extractor;
        this.codec = codec;
    }

    /** Opens any supported recording; a RIFF/WAVE header selects the cheap streaming path. */
    public static PcmAudioSource open(Context context, Uri uri) throws IOException {
        InputStream raw = context.getContentResolver().openInputStream(uri);
        if (raw == null) throw new IOException("Cannot open " + uri);
        BufferedInputStream in = new BufferedInputStream(raw, 256 * 1024);
        try {
            // A header that fails to parse, or parses as anything other than 16-bit PCM (format
            // 1), throws an IOException that is caught below, so those files close this stream and
            // fall through to the codec path.
            TranscriptionEngine.WavInfo info = TranscriptionEngine.readWavHeader(in);
            if (info.bitsPerSample != 16 || info.audioFormat != 1) {
                throw new IOException("Only 16-bit PCM WAV files are supported");
            }
            // A data size of zero or less means the size is unknown: read then continues until the
            // stream ends, and totalBytes takes that raw value, so progress is unknown.
            long remaining = info.dataSize > 0 ? info.dataSize : Long.MAX_VALUE;
            return new PcmAudioSource(Math.max(1, info.sampleRate), Math.max(1, info.channels),
                    info.dataSize, in, remaining, null, null);
        } catch (IOException notWav) {
            closeQuietly(in);
            return openCodec(context, uri);
        }
    }

    private static PcmAudioSource openCodec(Context context, Uri uri) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        int track = -1;
        MediaFormat format = null;
        try {
            extractor.setDataSource(context, uri, null);
        } catch (IOException e) {
            extractor.release();
            throw new IOException("Unsupported audio file: " + uri, e);
        }
        // Only the first track whose MIME type starts with "audio/" is used.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                track = i;
                format = f;
                break;
            }
        }
        if (track < 0 || format == null) {
            extractor.release();
            throw new IOException("No audio track in " + uri);
        }
        extractor.selectTrack(track);
        String mime = format.getString(MediaFormat.KEY_MIME);
        // A missing sample rate stays 0, which also makes total 0; a missing channel count
        // defaults to 1 and a missing duration gives 0.
        int rate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0;
        int chans = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
        long durationUs = format.containsKey(MediaFormat.KEY_DURATION)
                ? format.getLong(MediaFormat.KEY_DURATION) : 0;
        // Estimates the decoded size at 2 bytes per sample: 10 s at 16,000 Hz stereo is 10,000,000
        // µs × 16,000 × 2 × 2 / 1,000,000 = 640,000 bytes; multiplying before dividing keeps
        // microsecond precision.
        long total = rate > 0 ? durationUs * rate * Math.max(1, chans) * 2 / 1_000_000 : 0;

        MediaCodec codec = null;
        // If configure or start fails, both the codec and the extractor are released before the
        // IOException is thrown.
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (Exception e) {
            if (codec != null) codec.release();
            extractor.release();
            throw new IOException("Cannot decode " + mime, e);
        }
        return new PcmAudioSource(rate, Math.max(1, chans), total, null, 0, extractor, codec);
    }

    /** Blocking read of up to len PCM16 bytes into buf[off..), or -1 at end of stream. */
    public int read(byte[] buf, int off, int len) throws IOException {
        if (wav != null) {
            if (wavRemaining <= 0) return -1;
            // A single stream read may return fewer bytes than asked, so this loops until the data
            // size is reached or the stream ends; reading 0 bytes is reported as -1.
            int want = (int) Math.min(len, wavRemaining);
            int got = 0;
            while (got < want) {
                int n = wav.read(buf, off + got, want - got);
                if (n < 0) break;
                got += n;
            }
            wavRemaining -= got;
            return got == 0 ? -1 : got;
        }
        int got = 0;
        while (got < len) {
            // Pending bytes are drained first, and another decode step runs only once they are
            // used up, so unread data is never overwritten.
            if (pending != null && pendingPos < pendingLen) {
                int n = Math.min(len - got, pendingLen - pendingPos);
                System.arraycopy(pending, pendingPos, buf, off + got, n);
                pendingPos += n;
                got += n;
                continue;
            }
            if (outputDone) break;
            // A step may produce no output, for example on a timeout or a format change, and the
            // loop then tries again; it stops only when len bytes are copied or the codec has
            // signalled end of stream.
            decodeStep();
        }
        return got == 0 ? -1 : got;
    }

    /** Feeds one compressed sample and/or drains one decoded output buffer. */
    private void decodeStep() throws IOException {
        if (!inputDone) {
            int in = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
            if (in >= 0) {
                ByteBuffer buf = codec.getInputBuffer(in);
                int size = buf == null ? -1 : extractor.readSampleData(buf, 0);
                // A negative sample size means the extractor has run out of data, so one empty
                // end-of-stream buffer is queued and input stops.
                if (size < 0) {
                    codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
        // A format change only updates sampleRate and channels; it carries no audio bytes.
        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat f = codec.getOutputFormat();
            if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                channels = Math.max(1, f.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            }
        } else if (out >= 0) {
            // The end-of-stream buffer may still carry data, so its bytes are copied before
            // outputDone stops further steps.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
            ByteBuffer buf = codec.getOutputBuffer(out);
            if (info.size > 0 && buf != null) {
                // Copies the bytes out so the codec buffer can be returned immediately.
                byte[] dst = new byte[info.size];
                buf.position(info.offset);
                buf.limit(info.offset + info.size);
                buf.get(dst);
                pending = dst;
                pendingPos = 0;
                pendingLen = info.size;
            }
            codec.releaseOutputBuffer(out, false);
        }
    }

    @Override public void close() {
        closeQuietly(wav);
        if (extractor != null) extractor.release();
        if (codec != null) {
            // stop can throw depending on the codec's state; that is ignored so that release still
            // runs.
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
