/*
 * Stand-in for the sherpa-onnx Java API (not served by any registry here): only the members that
 * the app calls. It runs no model.
 */
package com.k2fsa.sherpa.onnx;

public class FeatureConfig {
    int sampleRate;
    int featureDim;
    float dither;

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFeatureDim(int featureDim) {
        this.featureDim = featureDim;
    }

    public void setDither(float dither) {
        this.dither = dither;
    }
}
