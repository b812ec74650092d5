/*
 * Stand-in for the sherpa-onnx Java API (not served by any registry here): only the members that
 * the app calls. It runs no model.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Energy-based voice activity detection. Samples are judged in windows of windowSize: a window is
 * speech when its RMS reaches threshold / 10. A segment opens at speech, closes after
 * minSilenceDuration of silence (the silence is not kept), is dropped when shorter than
 * minSpeechDuration and is cut at maxSpeechDuration.
 */
public class Vad {
    private final int windowSize;
    private final float speechRms;
    private final int minSilenceSamples;
    private final int minSpeechSamples;
    private final int maxSpeechSamples;
    private final ArrayDeque<SpeechSegment> segments = new ArrayDeque<>();
    /** Samples that do not yet fill a window, and the stream index of the next window. */
    private float[] pending = new float[0];
    private long position;
    /** The open segment: its start, its samples so far and where its last speech ends. */
    private long openStart = -1;
    private float[] open;
    private int openLength;
    private int speechEnd;

    public Vad(AssetManager assetManager, VadModelConfig config) {
        SileroVadModelConfig silero = config.sileroVadModelConfig;
        windowSize = silero.windowSize;
        speechRms = silero.threshold / 10f;
        minSilenceSamples = (int) (silero.minSilenceDuration * config.sampleRate);
        minSpeechSamples = (int) (silero.minSpeechDuration * config.sampleRate);
        maxSpeechSamples = (int) (silero.maxSpeechDuration * config.sampleRate);
    }

    public void acceptWaveform(float[] samples) {
        float[] all = Arrays.copyOf(pending, pending.length + samples.length);
        System.arraycopy(samples, 0, all, pending.length, samples.length);
        int from = 0;
        for (; from + windowSize <= all.length; from += windowSize) {
            window(all, from);
        }
        pending = Arrays.copyOfRange(all, from, all.length);
    }

    private void window(float[] samples, int from) {
        double sum = 0;
        for (int i = from; i < from + windowSize; i++) sum += samples[i] * samples[i];
        boolean speech = Math.sqrt(sum / windowSize) >= speechRms;
        if (openStart < 0 && speech) {
            openStart = position;
            open = new float[maxSpeechSamples + windowSize];
            openLength = 0;
        }
        if (openStart >= 0) {
            System.arraycopy(samples, from, open, openLength, windowSize);
            openLength += windowSize;
            if (speech) speechEnd = openLength;
            if (openLength - speechEnd >= minSilenceSamples || openLength >= maxSpeechSamples) flush();
        }
        position += windowSize;
    }

    /** Closes the open segment, if any. */
    public void flush() {
        if (openStart < 0) return;
        if (speechEnd >= minSpeechSamples) {
            segments.add(new SpeechSegment((int) openStart, Arrays.copyOf(open, speechEnd)));
        }
        openStart = -1;
        open = null;
    }

    public boolean empty() {
        return segments.isEmpty();
    }

    public SpeechSegment front() {
        return segments.peek();
    }

    public void pop() {
        segments.poll();
    }

    public void release() {
        segments.clear();
    }
}
