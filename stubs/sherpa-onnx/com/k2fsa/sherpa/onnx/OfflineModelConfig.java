/*
 * Stand-in for the sherpa-onnx Java API (not served by any registry here): only the members that
 * the app calls. It runs no model.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    OfflineTransducerModelConfig transducer;
    String modelType;
    String tokens;
    int numThreads;
    boolean debug;
    String provider;

    public void setTransducer(OfflineTransducerModelConfig transducer) {
        this.transducer = transducer;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
