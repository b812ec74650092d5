/*
 * Stand-in for sherpa-onnx's OnlinePunctuationConfig (not served by any registry here). The app
 * only hands it to the native library, so it has no members.
 */
package com.k2fsa.sherpa.onnx;

public class OnlinePunctuationConfig {
}
