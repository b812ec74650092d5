/*
 * Opens an audio Uri as a stream of PCM bytes. It first tries to parse a WAV header and, for
 * 16-bit PCM, reads data bytes straight from the buffered stream; otherwise it uses MediaExtractor
 * on the first audio track and decodes it with MediaCodec. Only one source is set per instance:
 * wavStream, or the extractor and codec pair, and read and close branch on that. On the decoder
 * path, read alternates feeding compressed samples with draining decoded output, and keeps
 * leftover decoded bytes in pendingBytes between calls. sampleRate and channelCount can change
 * during read when the codec reports its real output format.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.velrivan.reccoon.TranscriptionEngine;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class AudioDecoderStream implements Closeable {
    /**
     * Volatile so that values updated inside read are visible to other threads reading them.
     */
    public volatile int sampleRate;
    public volatile int channelCount;

    public final InputStream wavStream;
    /**
     * Bytes of the WAV data chunk not yet handed out; Long.MAX_VALUE when the header gave no
     * positive size, so reading runs until the stream ends.
     */
    public long remainingBytes;

    public final MediaExtractor extractor;
    public final MediaCodec codec;

    /**
     * For WAV this is the header's data size; for decoded audio it is an estimate from duration,
     * and 0 when the sample rate is unknown.
     */
    public final long dataSize;

    /**
     * inputEnded is set once end-of-stream has been queued to the codec; outputEnded is set once
     * the codec returns a buffer flagged end-of-stream.
     */
    public boolean inputEnded;
    public boolean outputEnded;
    /**
     * Copy of one decoded output buffer; the bytes from pendingOffset up to pendingLength have not
     * yet been returned.
     */
    public byte[] pendingBytes;
    public int pendingOffset, pendingLength;

    public AudioDecoderStream(int sampleRate, int channelCount, long dataSize,
            BufferedInputStream wavStream, long remainingBytes,
            MediaExtractor extractor, MediaCodec codec) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.dataSize = dataSize;
        this.wavStream = wavStream;
        this.remainingBytes = remainingBytes;
        this.extractor = extractor;
        this.codec = codec;
    }

    public static AudioDecoderStream open(Context ctx, Uri uri) throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        InputStream is = cr.openInputStream(uri);
        // If Failures.failFor returns, the caller gets null instead of a stream.
        if (is == null) { Failures.failFor(uri, "Cannot open "); return null; }

        // Fast path: PCM WAV
        BufferedInputStream bis = new BufferedInputStream(is, 256 * 1024);
        try {
            // Any IOException here, including the format check below, falls through to the decoder
            // path.
            TranscriptionEngine.WavInfo wh = TranscriptionEngine.readWavHeader(bis);
            if (wh.bitsPerSample != 16 || wh.audioFormat != 1)
                throw new IOException("Only 16-bit PCM WAV files are supported");
            long rem = wh.dataSize > 0 ? wh.dataSize : Long.MAX_VALUE;
            // Math.max(1, ...) keeps a zero rate or channel count from the header out of later
            // arithmetic.
            return new AudioDecoderStream(Math.max(1, wh.sampleRate), Math.max(1, wh.channels),
                    wh.dataSize, bis, rem, null, null);
        } catch (IOException nonWav) {
            // The buffered stream is closed because the extractor opens the Uri again on its own.
            try { bis.close(); } catch (IOException ignored) {}
        }

        // Encoded path via MediaExtractor + MediaCodec
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(ctx, uri, null);
        } catch (IOException e) {
            ex.release();
            throw new IOException("Unsupported audio file: " + uri, e);
        }
        int track = -1;
        MediaFormat format = null;
        // The first track whose MIME starts with audio/ is used, and every later track is ignored.
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat f = ex.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) { track = i; format = f; break; }
        }
        if (track < 0 || format == null) {
            ex.release();
            Failures.failFor(uri, "No audio track in ");
            return null;
        }
        ex.selectTrack(track);
        String mime = format.getString(MediaFormat.KEY_MIME);
        int sr = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0;
        int ch = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
        long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0L;
        // Assumes 2 bytes per sample. Example: 2,000,000 us at 16000 Hz stereo gives
        // 2e6*16000*2*2/1e6 = 128,000 bytes; multiplying first means integer division truncates
        // only once.
        long dataSize = (sr > 0) ? (durationUs * sr * Math.max(1, ch) * 2L / 1000000L) : 0L;

        MediaCodec codec = null;
        try {
            // On any failure, the codec (if created) and the extractor are released before the
            // error is rethrown as IOException.
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (Exception e) {
            if (codec != null) codec.release();
            ex.release();
            throw new IOException("Cannot decode " + mime, e);
        }
        // sr may still be 0 here; read fills it in when the codec reports its output format.
        return new AudioDecoderStream(sr, Math.max(1, ch), dataSize, null, 0, ex, codec);
    }

    /**
     * Writes up to destLen bytes into dest from index 0 and returns the count, or -1 when nothing
     * was written, which also happens when destLen is 0 or less.
     */
    public int read(byte[] dest, int destLen) throws IOException {
        if (wavStream != null) {
            if (remainingBytes <= 0) return -1;
            int toRead = (int) Math.min(destLen, remainingBytes);
            int total = 0;
            // A single read may return fewer bytes than asked, so the loop repeats until toRead is
            // reached or the stream ends.
            while (total < toRead) {
                int r = wavStream.read(dest, total, toRead - total);
                if (r < 0) break;
                total += r;
            }
            remainingBytes -= total;
            return total == 0 ? -1 : total;
        }

        int written = 0;
        while (written < destLen) {
            // Leftover decoded bytes are handed out before the codec is touched, so none are
            // skipped.
            if (pendingBytes != null && pendingOffset < pendingLength) {
                int n = Math.min(destLen - written, pendingLength - pendingOffset);
                System.arraycopy(pendingBytes, pendingOffset, dest, written, n);
                pendingOffset += n;
                written += n;
                continue;
            }
            if (outputEnded) break;
            if (!inputEnded) {
                // Waits up to 10,000 microseconds for an input slot; if none is free, it still
                // goes on to try draining output.
                int inIdx = codec.dequeueInputBuffer(10000);
                if (inIdx >= 0) {
                    ByteBuffer inBuf = codec.getInputBuffer(inIdx);
                    // readSampleData returns a negative size when the track has no more samples,
                    // which is then sent to the codec as end-of-stream.
                    int sz = inBuf != null ? extractor.readSampleData(inBuf, 0) : -1;
                    if (sz < 0) {
                        codec.queueInputBuffer(inIdx, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEnded = true;
                    } else {
                        codec.queueInputBuffer(inIdx, 0, sz,
                                extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Other negative results, such as try-again-later, are ignored and the loop tries
            // again.
            int outIdx = codec.dequeueOutputBuffer(info, 10000);
            // The decoded rate and channel count can differ from the container's values, so they
            // are taken from the new output format.
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat out = codec.getOutputFormat();
                if (out.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                    sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                if (out.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                    channelCount = Math.max(1, out.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                continue;
            }
            if (outIdx >= 0) {
                // A buffer flagged end-of-stream can still carry data; it is copied below, and the
                // loop stops only after pendingBytes is drained.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    outputEnded = true;
                ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                if (info.size > 0 && outBuf != null) {
                    // This point is reached only after pendingBytes is fully drained, so replacing
                    // it loses nothing.
                    byte[] bytes = new byte[info.size];
                    ((Buffer) outBuf).position(info.offset);
                    ((Buffer) outBuf).limit(info.offset + info.size);
                    outBuf.get(bytes);
                    pendingBytes = bytes;
                    pendingOffset = 0;
                    pendingLength = info.size;
                }
                // Every dequeued output index must be given back, or the codec runs out of output
                // buffers.
                codec.releaseOutputBuffer(outIdx, false);
            }
        }
        if (written == 0) return -1;
        return written;
    }

    @Override
    public void close() {
        if (wavStream != null) {
            try { wavStream.close(); } catch (IOException ignored) {}
        }
        if (extractor != null) extractor.release();
        if (codec != null) {
            // Errors from stop are ignored so that release still runs.
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
        }
    }
}
