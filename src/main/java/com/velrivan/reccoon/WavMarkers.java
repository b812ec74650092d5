/*
 * Scans a WAV file's top-level RIFF chunks to end of stream, saving cue point positions and label
 * text in two maps keyed by cue point id, then joining them into Markers. The join happens only
 * after the whole file has been read, so labels are matched whether their LIST chunk comes before
 * or after the cue chunk. Every failure, from opening the URI to a truncated chunk, is caught and
 * returns an empty list, because the list is only filled after parsing succeeds.
 */
package com.velrivan.reccoon;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads CUE points out of a WAV file's RIFF chunks ("cue " defines the points, "LIST"/"adtl"
 * carries their "labl" names). Returns no markers for anything else.
 */
public final class WavMarkers {

    private WavMarkers() { }

    /** A named position, in samples from the start of the audio data. */
    public static final class Marker {
        public final int number;
        /**
         * Counted in sample frames from the start of the data chunk, not in bytes or milliseconds.
         */
        public final long sampleOffset;
        public final String name;

        Marker(int number, long sampleOffset, String name) {
            this.number = number;
            this.sampleOffset = sampleOffset;
            this.name = name;
        }
    }

    public static List<Marker> read(Context context, Uri uri) {
        List<Marker> markers = new ArrayList<>();
        InputStream in;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) return markers;
        } catch (Exception e) {
            return markers;
        }
        try (InputStream input = in) {
            DataInputStream data = new DataInputStream(new BufferedInputStream(input, 65536));
            byte[] riff = new byte[12];
            data.readFully(riff);
            if (riff[0] != 'R' || riff[1] != 'I' || riff[2] != 'F' || riff[3] != 'F'
                    || riff[8] != 'W' || riff[9] != 'A' || riff[10] != 'V' || riff[11] != 'E') {
                return markers;
            }

            // Insertion order follows the cue chunk, so marker numbering keeps file order; a
            // repeated id overwrites its position but keeps its first slot.
            Map<Integer, Long> cuePositions = new LinkedHashMap<>();
            Map<Integer, String> labels = new LinkedHashMap<>();

            byte[] header = new byte[8];
            while (true) {
                try {
                    data.readFully(header);
                } catch (EOFException end) {
                    break;
                }
                String id = new String(header, 0, 4, StandardCharsets.US_ASCII);
                long size = le32(header, 4);
                if ("cue ".equals(id)) {
                    byte[] chunk = readChunk(data, size);
                    // Each cue record is 24 bytes after a 4-byte count; the id is at record+0 and
                    // the sample offset at record+20, so for i = 0 they are read at 4 and 24.
                    int count = (int) le32(chunk, 0);
                    for (int i = 0; i < count; i++) {
                        int offset = i * 24;
                        int cuePointId = (int) le32(chunk, offset + 4);
                        long sampleOffset = le32(chunk, offset + 24);
                        cuePositions.put(cuePointId, sampleOffset);
                    }
                } else if ("LIST".equals(id)) {
                    byte[] chunk = readChunk(data, size);
                    // Skips the pad byte after an odd-sized LIST chunk so the next header read is
                    // aligned.
                    skipFully(data, size & 1);
                    if (chunk.length >= 4
                            && "adtl".equals(new String(chunk, 0, 4, StandardCharsets.US_ASCII))) {
                        int pos = 4;
                        while (pos + 8 <= chunk.length) {
                            String subId = new String(chunk, pos, 4, StandardCharsets.US_ASCII);
                            long subSize = le32(chunk, pos + 4);
                            if ("labl".equals(subId) && pos + 8 + subSize <= chunk.length) {
                                int cuePointId = (int) le32(chunk, pos + 8);
                                // The labl size includes its 4-byte cue id, so the text is the
                                // remainder; a negative remainder means the subchunk is too small
                                // and it is skipped.
                                int textLen = (int) (subSize - 4);
                                if (textLen >= 0) {
                                    String text = new String(chunk, pos + 12, textLen, StandardCharsets.UTF_8);
                                    int nul = text.indexOf('\0');
                                    // Label text is NUL-terminated in the file; anything after the
                                    // first NUL is dropped.
                                    if (nul >= 0) text = text.substring(0, nul);
                                    labels.put(cuePointId, text);
                                }
                            }
                            // Subchunks are padded to an even length; one that overruns the list
                            // ends it.
                            pos += 8 + (int) Math.min(subSize, chunk.length) + (subSize & 1);
                        }
                    }
                } else {
                    skipFully(data, size + (size & 1));
                }
            }

            // Numbers are assigned 1, 2, 3 in cue order and do not depend on the cue point ids
            // themselves.
            int number = 1;
            for (Map.Entry<Integer, Long> entry : cuePositions.entrySet()) {
                String name = labels.get(entry.getKey());
                markers.add(new Marker(number++, entry.getValue(), name == null ? "" : name));
            }
        } catch (Exception ignored) {
            // Markers are optional; a malformed file yields none.
        }
        return markers;
    }

    private static long le32(byte[] b, int offset) {
        return (b[offset] & 0xFFL)
                | ((b[offset + 1] & 0xFFL) << 8)
                | ((b[offset + 2] & 0xFFL) << 16)
                | ((b[offset + 3] & 0xFFL) << 24);
    }

    private static byte[] readChunk(DataInputStream in, long size) throws Exception {
        // Checks the size before the int cast so that a size above Integer.MAX_VALUE cannot become
        // a wrong array length.
        if (size < 0 || size > Integer.MAX_VALUE) throw new IOException("Chunk too large");
        // The initial capacity is capped at 64 KiB so that a large declared size does not allocate
        // before any bytes arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(size, 65536));
        byte[] buffer = new byte[8192];
        long remaining = size;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop continues until the whole chunk
            // has been copied.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (n < 0) throw new EOFException();
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private static void skipFully(DataInputStream in, long count) throws Exception {
        long remaining = count;
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            if (skipped <= 0) {
                // A one-byte read tells a stalled skip apart from a real end of stream.
                if (in.read() < 0) throw new EOFException();
                skipped = 1;
            }
            remaining -= skipped;
        }
    }
}
