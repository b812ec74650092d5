/*
 * Wraps a native punctuation model behind a long handle. The constructor creates the native object
 * from the asset manager when one is given, or from the config alone otherwise, and rejects a zero
 * handle. addPunctuation passes text through that handle, and finalize or release frees it. The
 * static block loads the JNI library when the class initializes, before any native method can run.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.Failures;

public final class OnlinePunctuation {
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }

    public static final Companion Companion = new Companion(null);

    public OnlinePunctuation(AssetManager assetManager, OnlinePunctuationConfig config) {
        // A null asset manager selects the file-based creation path.
        ptr = (assetManager != null ? newFromAsset(assetManager, config) : newFromFile(config));
        if (ptr == 0L) {
            Failures.fail(
                "Invalid OnlinePunctuationConfig: failed to create native OnlinePunctuation");
            throw null;
        }
    }

    // Bit 0 of defaultsMask set means the asset manager argument is omitted.
    public OnlinePunctuation(AssetManager assetManager, OnlinePunctuationConfig config, int defaultsMask,
            DefaultConstructorMarker marker) {
        this((defaultsMask & 1) != 0 ? null : assetManager, config);
    }

    public final String addPunctuation(String text) {
        return addPunctuation(ptr, text);
    }

    @Override
    public final void finalize() {
        // Zeroing the handle after delete turns a second release, or a later finalize, into a
        // no-op.
        if (ptr != 0L) {
            delete(ptr);
            ptr = 0L;
        }
    }

    public final void release() {
        finalize();
    }

    private final native String addPunctuation(long ptr, String text);

    private final native void delete(long ptr);

    private long ptr;

    private final native long newFromAsset(AssetManager assetManager, OnlinePunctuationConfig config);

    private final native long newFromFile(OnlinePunctuationConfig config);

    static {
        System.loadLibrary("sherpa-onnx-jni");
    }
}
