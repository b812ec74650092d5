/*
 * Stand-in for the sherpa-onnx Java API (not served by any registry here): only the members that
 * the app calls. It runs no model.
 */
package com.k2fsa.sherpa.onnx;

/** Collects the samples that one decode works on. */
public class OfflineStream {
    float[] samples = new float[0];
    int sampleRate = 16000;
    OfflineRecognizerResult result;

    OfflineStream() {
    }

    public void acceptWaveform(float[] more, int sampleRate) {
        float[] joined = java.util.Arrays.copyOf(samples, samples.length + more.length);
        System.arraycopy(more, 0, joined, samples.length, more.length);
        samples = joined;
        this.sampleRate = sampleRate;
    }

    public void release() {
        samples = new float[0];
    }
}
