/*
 * Stand-in for the sherpa-onnx Java API (not served by any registry here): only the members that
 * the app calls. It runs no model.
 */
package com.k2fsa.sherpa.onnx;

/** A stretch of speech: its first sample's index in the whole stream, and its samples. */
public class SpeechSegment {
    private final int start;
    private final float[] samples;

    SpeechSegment(int start, float[] samples) {
        this.start = start;
        this.samples = samples;
    }

    public int getStart() {
        return start;
    }

    public float[] getSamples() {
        return samples;
    }
}
