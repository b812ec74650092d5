package com.velrivan.reccoon;

/**
 * Linear-interpolation resampler for a stream that arrives in chunks. Output sample k sits at
 * input position k * inRate / outRate of the whole stream; positions are kept as exact integer
 * ratios, so chunked input gives the same output as one piece.
 */
public final class StreamingResampler {
    private final int inRate;
    private final int outRate;
    /** Input samples consumed by earlier chunks, and output samples produced so far. */
    private long consumed;
    private long produced;
    /** The last sample of the previous chunk, for interpolating across the boundary. */
    private float last;

    public StreamingResampler(int inRate, int outRate) {
        this.inRate = inRate;
        this.outRate = outRate;
    }

    public float[] process(float[] input) {
        int n = input.length;
        if (n == 0) return new float[0];
        // Outputs whose position lies in [consumed - 1, consumed + n - 1] can be made now.
        long lastOutput = Math.floorDiv((consumed + n - 1) * outRate, inRate);
        float[] out = new float[(int) Math.max(0, lastOutput - produced + 1)];
        for (int i = 0; i < out.length; i++, produced++) {
            // Position relative to this chunk, as index plus fraction (in units of 1/outRate).
            long scaled = produced * inRate - consumed * outRate;
            int index = (int) Math.floorDiv(scaled, outRate);
            float fraction = (scaled - (long) index * outRate) / (float) outRate;
            float a = index < 0 ? last : input[index];
            float b = fraction == 0f ? a : input[index + 1];
            out[i] = a + (b - a) * fraction;
        }
        consumed += n;
        last = input[n - 1];
        return out;
    }
}
