/*
 * Stand-in for the sherpa-onnx Java API (not served by any registry here): only the members that
 * the app calls. It runs no model.
 */
package com.k2fsa.sherpa.onnx;

public class SileroVadModelConfig {
    String model;
    float threshold;
    float minSilenceDuration;
    float minSpeechDuration;
    int windowSize;
    float maxSpeechDuration;

    public void setModel(String model) {
        this.model = model;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void setMinSilenceDuration(float minSilenceDuration) {
        this.minSilenceDuration = minSilenceDuration;
    }

    public void setMinSpeechDuration(float minSpeechDuration) {
        this.minSpeechDuration = minSpeechDuration;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public void setMaxSpeechDuration(float maxSpeechDuration) {
        this.maxSpeechDuration = maxSpeechDuration;
    }
}
