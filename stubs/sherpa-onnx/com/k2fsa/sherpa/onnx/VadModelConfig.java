/*
 * Stand-in for the sherpa-onnx Java API (not served by any registry here): only the members that
 * the app calls. It runs no model.
 */
package com.k2fsa.sherpa.onnx;

public class VadModelConfig {
    SileroVadModelConfig sileroVadModelConfig;
    int sampleRate;
    int numThreads;
    String provider;
    boolean debug;

    public void setSileroVadModelConfig(SileroVadModelConfig sileroVadModelConfig) {
        this.sileroVadModelConfig = sileroVadModelConfig;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
