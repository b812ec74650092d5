/*
 * Stand-in for the sherpa-onnx Java API (not served by any registry here): only the members that
 * the app calls. It runs no model.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTransducerModelConfig {
    String encoder;
    String decoder;
    String joiner;

    public void setEncoder(String encoder) {
        this.encoder = encoder;
    }

    public void setDecoder(String decoder) {
        this.decoder = decoder;
    }

    public void setJoiner(String joiner) {
        this.joiner = joiner;
    }
}
