/*
 * Stand-in for the sherpa-onnx Java API (not served by any registry here): only the members that
 * the app calls. It runs no model.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    private final String text;
    private final String[] tokens;
    private final float[] timestamps;
    private final float[] durations;

    OfflineRecognizerResult(String text, String[] tokens, float[] timestamps, float[] durations) {
        this.text = text;
        this.tokens = tokens;
        this.timestamps = timestamps;
        this.durations = durations;
    }

    public String getText() {
        return text;
    }

    public String[] getTokens() {
        return tokens;
    }

    /** Token starts in seconds from the stream's first sample. */
    public float[] getTimestamps() {
        return timestamps;
    }

    /** Token lengths in seconds. */
    public float[] getDurations() {
        return durations;
    }
}
