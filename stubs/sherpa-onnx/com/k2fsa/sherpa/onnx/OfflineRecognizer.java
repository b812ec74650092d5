/*
 * Stand-in for the sherpa-onnx Java API (not served by any registry here): only the members that
 * the app calls. It runs no model.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.util.ArrayList;

/**
 * Recognizes no speech: each sound burst of a stream (loud 10 ms frames, split at gaps of 50 ms or
 * more) becomes one token naming its pitch, measured from zero crossings and rounded to 10 Hz,
 * such as " 440Hz", with the burst's start as timestamp and its length as duration.
 */
public class OfflineRecognizer {
    private static final float LOUD_RMS = 0.02f;
    private static final int GAP_FRAMES = 5;

    public OfflineRecognizer(AssetManager assetManager, OfflineRecognizerConfig config) {
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        float[] samples = stream.samples;
        int frame = stream.sampleRate / 100;
        int frames = samples.length / frame;
        ArrayList<String> tokens = new ArrayList<>();
        ArrayList<Float> starts = new ArrayList<>();
        ArrayList<Float> lengths = new ArrayList<>();
        int burstStart = -1;
        int lastLoud = -1;
        for (int f = 0; f <= frames; f++) {
            boolean loud = false;
            if (f < frames) {
                double sum = 0;
                for (int i = f * frame; i < (f + 1) * frame; i++) sum += samples[i] * samples[i];
                loud = Math.sqrt(sum / frame) >= LOUD_RMS;
            }
            if (loud) {
                if (burstStart < 0) burstStart = f;
                lastLoud = f;
            } else if (burstStart >= 0 && (f - lastLoud >= GAP_FRAMES || f == frames)) {
                int from = burstStart * frame;
                int to = (lastLoud + 1) * frame;
                tokens.add(" " + pitch(samples, from, to, stream.sampleRate) + "Hz");
                starts.add(from / (float) stream.sampleRate);
                lengths.add((to - from) / (float) stream.sampleRate);
                burstStart = -1;
            }
        }
        float[] timestamps = new float[tokens.size()];
        float[] durations = new float[tokens.size()];
        for (int i = 0; i < timestamps.length; i++) {
            timestamps[i] = starts.get(i);
            durations[i] = lengths.get(i);
        }
        stream.result = new OfflineRecognizerResult(String.join("", tokens),
                tokens.toArray(new String[0]), timestamps, durations);
    }

    /** Half the zero crossings per second between the first and the last, rounded to 10 Hz. */
    private static int pitch(float[] samples, int from, int to, int sampleRate) {
        int crossings = 0;
        int first = -1;
        int last = -1;
        for (int i = from + 1; i < to; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                crossings++;
                if (first < 0) first = i;
                last = i;
            }
        }
        if (crossings < 2) return 0;
        double hertz = (crossings - 1) * (double) sampleRate / (2.0 * (last - first));
        return (int) Math.round(hertz / 10) * 10;
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return stream.result;
    }

    public void release() {
    }
}
