/*
 * Stand-in for the sherpa-onnx Java API (not served by any registry here): only the members that
 * the app calls. It runs no model.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    FeatureConfig featConfig;
    OfflineModelConfig modelConfig;
    String decodingMethod;

    public void setFeatConfig(FeatureConfig featConfig) {
        this.featConfig = featConfig;
    }

    public void setModelConfig(OfflineModelConfig modelConfig) {
        this.modelConfig = modelConfig;
    }

    public void setDecodingMethod(String decodingMethod) {
        this.decodingMethod = decodingMethod;
    }
}
