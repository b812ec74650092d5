/*
 * CompatHelper is a multi-role helper: the constructor picks a kind, and two untyped slots, first
 * and second, hold whatever objects that role works on. Each method casts the slots to the types
 * its role expects, so a method only works on an instance built for its role. One role reads a WAV
 * header, decodes audio to 16 kHz mono, splits it into speech segments with a voice activity
 * detector, and turns each segment into a timed transcript segment with per-word times. The other
 * roles are view and editor glue: window insets for a ViewPager, span marking, focus search, seek
 * bar drawables, emoji and input-connection wrapping for an EditText, action mode callbacks, font
 * results and activity-result keys.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsSeekBar;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig;
import com.k2fsa.sherpa.onnx.SileroVadModelConfig;
import com.k2fsa.sherpa.onnx.SpeechSegment;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CompatHelper implements SpanProvider, WindowInsetsListener {
    /**
     * loadAttributes reads index 0 as the indeterminate drawable and index 1 as the progress
     * drawable, so this order must match those reads.
     */
    public static final int[] progressAttrs = {android.R.attr.indeterminateDrawable, android.R.attr.progressDrawable};
    /**
     * Set once by a constructor. loadAttributes and toString switch on it; the other methods rely
     * on the slot types that their constructor chose.
     */
    public final int kind;
    /**
     * Role-specific object. The EditText, seek bar, Context, Rect and IndexedItem constructors
     * fill it, and markSpan may create it later.
     */
    public Object first;
    /**
     * Second role-specific object, such as the emoji watcher, the TranscriptStore, the ViewPager
     * or the LayoutState. roundDrawable may also store a Bitmap here.
     */
    public Object second;

    /**
     * Kind 6 attaches an emoji watcher and a shared editable factory to the editor. Any other kind
     * stores an ActionMenuPresenterHolder wrapping the editor.
     */
    public CompatHelper(EditText editText, int kind) {
        this.kind = kind;
        switch (kind) {
            case 6:
                this.first = editText;
                EmojiTextWatcher emojiTextWatcher = new EmojiTextWatcher(editText);
                this.second = emojiTextWatcher;
                editText.addTextChangedListener(emojiTextWatcher);
                // Double-checked creation. The second null test inside the lock stops two racing
                // threads from each building a factory.
                if (EditableFactory.instance == null) {
                    synchronized (EditableFactory.lock) {
                        if (EditableFactory.instance == null) {
                            EditableFactory editableFactory = new EditableFactory();
                            try {
                                // The class is looked up without being initialized. Any failure is
                                // swallowed, so the factory is still published without it.
                                EditableFactory.changeWatcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, EditableFactory.class.getClassLoader());
                            } catch (Throwable ignored) {
                            }
                            EditableFactory.instance = editableFactory;
                        }
                    }
                }
                // Every editor built with kind 6 receives the same factory instance.
                editText.setEditableFactory(EditableFactory.instance);
                return;
            default:
                this.first = editText;
                this.second = new ActionMenuPresenterHolder(editText);
                return;
        }
    }

    /**
     * Appends one TranscriptWord per non-blank token to segment.words, with absolute times. Blank
     * and null tokens are skipped and take no time. Nothing is added when tokens is null or empty.
     */
    public static void fillSegments(TranscriptSegment segment, String[] tokens, float[] timestamps, float[] durations) {
        ArrayList<TranscriptWord> words = segment.words;
        float segmentStart = segment.start;
        if (tokens == null || tokens.length == 0) {
            return;
        }
        // Without a usable timestamp for every token, the segment's span is shared out in
        // proportion to trimmed token length. For example, tokens "he" and "llo" in a segment from
        // 1.0 to 2.0 give 5 chars in total, so the words span 1.0 to 1.4 and 1.4 to 2.0.
        if (timestamps == null || timestamps.length < tokens.length) {
            int totalChars = 0;
            for (String token : tokens) {
                if (token != null && !token.trim().isEmpty()) {
                    totalChars += token.trim().length();
                }
            }
            // Only blank tokens remain, so no word can be given a span.
            if (totalChars <= 0) {
                return;
            }
            // The 0.001 floor keeps the duration positive when end is not after start, so word
            // times still increase.
            float duration = Math.max(0.001f, segment.end - segmentStart);
            int charAccum = 0;
            for (String token : tokens) {
                if (token != null && !token.trim().isEmpty()) {
                    int tokenLen = token.trim().length();
                    float start = (charAccum * duration) / totalChars;
                    charAccum += tokenLen;
                    float end = (charAccum * duration) / totalChars;
                    words.add(new TranscriptWord(segmentStart + start, segmentStart + end, token));
                }
            }
            return;
        }
        // Timestamps are offsets from the segment start. A word lasts its own duration when that
        // is positive, otherwise 0.2 s. For example, a segment start of 3.0, a timestamp of 0.5
        // and no duration give 3.5 to 3.7.
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            if (token != null && !token.trim().isEmpty()) {
                float start = segmentStart + timestamps[i];
                float end;
                if (durations != null && i < durations.length && durations[i] > 0.0f) {
                    end = start + durations[i];
                } else {
                    end = start + 0.2f;
                }
                words.add(new TranscriptWord(start, end, token));
            }
        }
    }

    /**
     * Drains every segment the VAD has ready and appends a TranscriptSegment for each one that
     * decodes to non-blank text. Segments under 1600 samples (0.1 s at 16 kHz) are dropped. Times
     * assume 16 kHz: a segment starting at sample 32000 with 8000 samples spans 2.0 to 2.5 s.
     */
    public static void decodeSegments(Vad vad, OfflineRecognizer recognizer, Transcript transcript) {
        while (!vad.empty()) {
            SpeechSegment seg = vad.front();
            // Popping before decoding makes every pass shrink the queue, including for skipped
            // segments, so the loop ends.
            vad.pop();
            float[] samples = seg.getSamples();
            if (samples != null && samples.length >= 1600) {
                OfflineStream stream = recognizer.createStream();
                try {
                    stream.acceptWaveform(samples, 16000);
                    recognizer.decode(stream);
                    OfflineRecognizerResult result = recognizer.getResult(stream);
                    String text = result.getText().trim();
                    if (!text.isEmpty()) {
                        float startSec = seg.getStart() / 16000.0f;
                        float endSec = startSec + (samples.length / 16000.0f);
                        TranscriptSegment transcriptSegment = new TranscriptSegment(startSec, endSec, text);
                        fillSegments(transcriptSegment, result.getTokens(), result.getTimestamps(), result.getDurations());
                        transcript.segments.add(transcriptSegment);
                    }
                } finally {
                    // Runs even when decoding throws, so each created stream is released.
                    stream.release();
                }
            }
        }
    }

    /**
     * Little-endian unsigned 16-bit read. For example, bytes 0x01, 0x02 give 0x0201 = 513.
     */
    public static long readUint16(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    /**
     * Reads a little-endian unsigned 32-bit value from bytes 4 to 7 only. That position is both
     * the size field of a chunk header and the sample-rate field of a fmt chunk, which are the two
     * callers.
     */
    public static long readUint32(byte[] data) {
        return (data[4] & 0xffL) | ((data[5] & 0xffL) << 8) | ((data[6] & 0xffL) << 16) | ((data[7] & 0xffL) << 24);
    }

    /**
     * Checks the RIFF and WAVE tags, then walks chunk headers until "data". It returns with the
     * stream at the first sample byte, and dataSize holds the byte count that follows. A stream
     * that ends first throws an EOFException from readFully.
     */
    public static AudioHeader readWavHeader(BufferedInputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] riffHeader = new byte[12];
        in.readFully(riffHeader);
        if (riffHeader[0] != 'R' || riffHeader[1] != 'I' || riffHeader[2] != 'F' || riffHeader[3] != 'F' || riffHeader[8] != 'W' || riffHeader[9] != 'A' || riffHeader[10] != 'V' || riffHeader[11] != 'E') {
            throw new IOException("Not a RIFF/WAVE file");
        }
        AudioHeader h = new AudioHeader();
        while (true) {
            byte[] chunkHeader = new byte[8];
            in.readFully(chunkHeader);
            String chunkId = new String(chunkHeader, 0, 4, StandardCharsets.US_ASCII);
            long chunkSize32 = readUint32(chunkHeader) & 0xFFFFFFFFL;
            if ("fmt ".equals(chunkId)) {
                // fmt chunks must be 16 to 1024 bytes. This bounds the allocation below and
                // guarantees the offsets read next exist.
                if (chunkSize32 < 16 || chunkSize32 > 1024) {
                    throw new IOException("Unsupported fmt chunk");
                }
                byte[] fmt = new byte[(int) chunkSize32];
                in.readFully(fmt);
                // fmt layout: format tag at 0, channels at 2, sample rate at 4 and bits per sample
                // at 14. The byte rate and block align at 8 and 12 are not read.
                h.format = (int) readUint16(fmt, 0);
                h.channels = (int) readUint16(fmt, 2);
                h.sampleRate = (int) readUint32(fmt);
                h.bitsPerSample = (int) readUint16(fmt, 14);
                // RIFF chunks are padded to an even length. The pad byte is consumed so the next
                // chunk header lines up.
                if ((chunkSize32 & 1) == 1) {
                    in.readFully(new byte[1]);
                }
            } else if ("data".equals(chunkId)) {
                h.dataSize = chunkSize32;
                return h;
            } else {
                // Chunk size plus its pad byte. skip may move fewer bytes or none, so a single
                // read is used to make progress or to detect end of file.
                long skipBytes = chunkSize32 + (chunkSize32 & 1);
                while (skipBytes > 0) {
                    long skipped = in.skip(skipBytes);
                    if (skipped <= 0) {
                        int pad = in.read();
                        if (pad < 0) {
                            throw new IOException("Unexpected end of WAV file");
                        }
                        skipped = 1;
                    }
                    skipBytes -= skipped;
                }
            }
        }
    }

    /**
     * Null until markSpan first creates the holder.
     */
    @Override
    public Object getSpannable() {
        return (SpannableHolder) this.first;
    }

    /**
     * Applies the insets to the pager itself, and stops if they are consumed. Otherwise it gives
     * the same full insets to every child and returns them with each side reduced to the smallest
     * amount any child left unconsumed. For example, with a top inset of 48, if one child leaves
     * 48 and another leaves 0, the result top is 0.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        WindowInsetsCompat unhandled;
        ViewPager pager = (ViewPager) this.second;
        WindowInsetsCompat applied = ViewTags.applyWindowInsets(v, insets);
        if (applied.mImpl.isConsumed()) {
            return applied;
        }
        // The Rect from the ViewPager constructor is reused on every call as scratch space for the
        // per-side minimum.
        Rect res = (Rect) this.first;
        res.left = applied.getSystemWindowInsetLeft();
        res.top = applied.getSystemWindowInsetTop();
        res.right = applied.getSystemWindowInsetRight();
        res.bottom = applied.getSystemWindowInsetBottom();
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            unhandled = ViewTags.dispatchApplyInsets(pager.getChildAt(i), applied);
            res.left = Math.min(unhandled.getSystemWindowInsetLeft(), res.left);
            res.top = Math.min(unhandled.getSystemWindowInsetTop(), res.top);
            res.right = Math.min(unhandled.getSystemWindowInsetRight(), res.right);
            res.bottom = Math.min(unhandled.getSystemWindowInsetBottom(), res.bottom);
        }
        return applied.replaceSystemWindowInsets(res.left, res.top, res.right, res.bottom);
    }

    /**
     * Entries whose flags have bit 4 set are left unmarked. Otherwise a MarkedSpan covers start to
     * end on a lazily created holder. Returns true in every case.
     */
    @Override
    public boolean markSpan(CharSequence cs, int start, int end, SpanInfo sn) {
        if ((sn.flags & 4) > 0) {
            return true;
        }
        if (((SpannableHolder) this.first) == null) {
            // Created on the first marked span. A non-Spannable sequence is copied into a
            // SpannableString, and later calls reuse this holder whatever cs they pass.
            this.first = new SpannableHolder(cs instanceof Spannable ? (Spannable) cs : new SpannableString(cs));
        }
        MarkedSpan span = new MarkedSpan(sn);
        ((SpannableHolder) this.first).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return true;
    }

    /**
     * Walks children from startIndex toward the index given as direction, which is never visited,
     * stepping by 1 or -1. For each child it loads the parent's content bounds and the child's
     * bounds into the LayoutState. A match under boundsRule returns that child at once. Matches
     * under inBoundsRule are remembered, and the last one is returned if the walk ends. If
     * startIndex equals direction, the method returns null.
     */
    public View findNextFocusable(int startIndex, int direction, int boundsRule, int inBoundsRule) {
        LayoutState state = (LayoutState) this.second;
        IndexedItem owner = (IndexedItem) this.first;
        // Axis 0 measures horizontally with left and right padding. Any other axis measures
        // vertically with top and bottom padding.
        int startMain = owner.axis == 0 ? owner.owner.getPaddingLeft() : owner.owner.getPaddingTop();
        int extent;
        int endPadding;
        switch (owner.axis) {
            case 0:
                extent = owner.owner.width;
                endPadding = owner.owner.getPaddingRight();
                break;
            default:
                extent = owner.owner.height;
                endPadding = owner.owner.getPaddingBottom();
                break;
        }
        int endEdge = extent - endPadding;
        int increment = direction > startIndex ? 1 : -1;
        View inBoundsFallback = null;
        int index = startIndex;
        while (true) {
            if (index == direction) {
                return inBoundsFallback;
            }
            View child = owner.owner.getChildAt(index);
            // The child's extent includes its decoration insets and margins on both sides.
            int start = owner.axis == 0 ? (child.getLeft() - ((ChildLayoutParams) child.getLayoutParams()).insets.left) - ((ChildLayoutParams) child.getLayoutParams()).leftMargin : (child.getTop() - ((ChildLayoutParams) child.getLayoutParams()).insets.top) - ((ChildLayoutParams) child.getLayoutParams()).topMargin;
            int end = owner.axis == 0 ? (child.getRight() + ((ChildLayoutParams) child.getLayoutParams()).insets.right) + ((ChildLayoutParams) child.getLayoutParams()).rightMargin : (child.getBottom() + ((ChildLayoutParams) child.getLayoutParams()).insets.bottom) + ((ChildLayoutParams) child.getLayoutParams()).bottomMargin;
            // startMain and startCross hold the parent's content start and end. endMain and
            // endCross hold the child's start and end.
            state.startMain = startMain;
            state.startCross = endEdge;
            state.endMain = start;
            state.endCross = end;
            // A rule of 0 turns that test off.
            if (boundsRule != 0) {
                state.edge = boundsRule;
                if (state.matches()) {
                    return child;
                }
            }
            if (inBoundsRule != 0) {
                state.edge = inBoundsRule;
                if (state.matches()) {
                    inBoundsFallback = child;
                }
            }
            index += increment;
        }
    }

    /**
     * Number listeners and already-wrapped listeners are returned as they are, so wrappers never
     * nest. Null stays null.
     */
    public KeyListener wrapKeyListener(KeyListener listener) {
        if (listener instanceof NumberKeyListener) {
            return listener;
        }
        if (listener instanceof KeyListenerWrapper) {
            return listener;
        }
        if (listener == null) {
            return null;
        }
        if (listener instanceof NumberKeyListener) {
            return listener;
        }
        return new KeyListenerWrapper(listener);
    }

    /**
     * Kind 0 rebuilds the seek bar's indeterminate and progress drawables through roundDrawable.
     * Other kinds read the boolean at index 14 of AttrRes.ATTRS, defaulting to true, and pass it
     * to setMonitoring.
     */
    public void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        switch (kind) {
            case 0:
                AbsSeekBar seekBar = (AbsSeekBar) this.first;
                Transcript tintArray = Transcript.obtain(seekBar.getContext(), attrs, progressAttrs, defStyleAttr);
                Drawable indeterminate = tintArray.getDrawable(0);
                if (indeterminate != null) {
                    if (indeterminate instanceof AnimationDrawable) {
                        AnimationDrawable animIn = (AnimationDrawable) indeterminate;
                        int N = animIn.getNumberOfFrames();
                        AnimationDrawable animOut = new AnimationDrawable();
                        animOut.setOneShot(animIn.isOneShot());
                        for (int i = 0; i < N; i++) {
                            // Each frame is clipped like a progress layer. Level 10000 is the
                            // maximum drawable level, so the clip shows the whole frame.
                            Drawable frame = roundDrawable(animIn.getFrame(i), true);
                            frame.setLevel(10000);
                            animOut.addFrame(frame, animIn.getDuration(i));
                        }
                        animOut.setLevel(10000);
                        indeterminate = animOut;
                    }
                    seekBar.setIndeterminateDrawable(indeterminate);
                }
                Drawable progress = tintArray.getDrawable(1);
                if (progress != null) {
                    seekBar.setProgressDrawable(roundDrawable(progress, false));
                }
                // Recycled only after both drawables are read, since the typed array cannot be
                // used after recycling.
                tintArray.recycle();
                return;
            default:
                TypedArray a = ((EditText) this.first).getContext().obtainStyledAttributes(attrs, AttrRes.ATTRS, defStyleAttr, 0);
                boolean monitor = true;
                try {
                    // Without this check an absent attribute keeps the default of true.
                    if (a.hasValue(14)) {
                        monitor = a.getBoolean(14, true);
                    }
                } finally {
                    a.recycle();
                }
                setMonitoring(monitor);
                return;
        }
    }

    /**
     * Returns null for a null connection, and an existing InputConnectionWrapper as it is. Any
     * other connection is wrapped with the EditText found through the holder's helper.
     */
    public InputConnectionWrapper wrapInputConnection(InputConnection inputConnection, EditorInfo outAttrs) {
        ActionMenuPresenterHolder holder = (ActionMenuPresenterHolder) this.second;
        InputConnection wrapped = null;
        if (inputConnection != null) {
            CompatHelper helper = (CompatHelper) holder.helper;
            wrapped = !(inputConnection instanceof InputConnectionWrapper) ? new InputConnectionWrapper(outAttrs, inputConnection, (EditText) helper.first) : inputConnection;
        }
        return (InputConnectionWrapper) wrapped;
    }

    /**
     * Forwards the destroy to the wrapped callback. It then cancels a pending popup hide, fades
     * the anchor to transparent with a listener, clears the active mode, re-dispatches layout and
     * insets on the container, and runs the final cleanup.
     */
    public void onDestroyActionMode(ActionModeHandle actionModeHandle) {
        CallbackHolder holder = (CallbackHolder) this.first;
        ((ActionMode.Callback) holder.callback).onDestroyActionMode(holder.wrap(actionModeHandle));
        ActionBarHost host = (ActionBarHost) this.second;
        if (host.popup != null) {
            View decorView = host.window.getDecorView();
            decorView.removeCallbacks(host.hideRunnable);
        }
        if (host.anchor != null) {
            // A running anchor animation is cancelled first, so only the new fade drives its
            // alpha.
            if (host.anim != null) {
                host.anim.cancel();
            }
            AnimatorCompat anim = ViewTags.animate(host.anchor);
            anim.setAlpha(0.0f);
            host.anim = anim;
            anim.setListener(new AnimatorCallback(2, this));
        }
        host.activeMode = null;
        // loads ViewTags before the insets call
        WeakHashMap animators = ViewTags.animatorMap;
        ViewUtils.dispatchLayoutCompat(host.container);
        host.finishCleanup();
    }

    /**
     * Re-dispatches layout and insets on the container, then calls the wrapped callback. The
     * framework menu is wrapped once and cached in holder.menus, so repeated prepares reuse the
     * same MenuWrapper. The menu must be a MenuModel for the cast.
     */
    public boolean onPrepareActionMode(ActionModeHandle actionModeHandle, Menu menu) {
        ActionBarHost host = (ActionBarHost) this.second;
        // loads ViewTags before the insets call
        WeakHashMap animators = ViewTags.animatorMap;
        ViewUtils.dispatchLayoutCompat(host.container);
        CallbackHolder holder = (CallbackHolder) this.first;
        ActionMode.Callback callback = (ActionMode.Callback) holder.callback;
        ActionModeWrapper wrapper = holder.wrap(actionModeHandle);
        SimpleMap menus = (SimpleMap) holder.menus;
        Menu wrappedMenu = (Menu) menus.get(menu);
        if (wrappedMenu == null) {
            wrappedMenu = new MenuWrapper((Context) holder.context, (MenuModel) menu);
            menus.put(menu, wrappedMenu);
        }
        return callback.onPrepareActionMode(wrapper, wrappedMenu);
    }

    /**
     * Both outcomes are posted to the handler, so the callback runs on the handler's thread.
     * Status 0 delivers the typeface, and any other status is passed to the failure runnable.
     */
    public void dispatchResult(FontResult result) {
        Handler handler = (Handler) this.second;
        ActionMenuPresenterHolder callback = (ActionMenuPresenterHolder) this.first;
        int status = result.status;
        if (status == 0) {
            handler.post(new OpenOverflowRunnable(callback, result.typeface, 4, false));
        } else {
            handler.post(new FailureRunnable(callback, status));
        }
    }

    /**
     * Reaches the EmojiTextWatcher through the holder's helper, which is the kind 6 instance's
     * second slot. Nothing happens if the state is unchanged.
     */
    public void setMonitoring(boolean enable) {
        EmojiTextWatcher emojiTextWatcher = (EmojiTextWatcher) ((CompatHelper) ((ActionMenuPresenterHolder) this.second).helper).second;
        if (emojiTextWatcher.mEnabled != enable) {
            // A registered init callback is removed from EmojiCompat under the write lock before
            // the flag changes.
            if (emojiTextWatcher.mInitCallback != null) {
                EmojiCompat compat = EmojiCompat.get();
                InitCallback initCallback = emojiTextWatcher.mInitCallback;
                Preconditions.checkNotNull(initCallback, "initCallback cannot be null");
                ReentrantReadWriteLock lock = compat.mInitLock;
                lock.writeLock().lock();
                try {
                    compat.mInitCallbacks.remove(initCallback);
                } finally {
                    lock.writeLock().unlock();
                }
            }
            emojiTextWatcher.mEnabled = enable;
            if (emojiTextWatcher.mEnabled) {
                // When monitoring turns on, the existing text is processed using the current load
                // state.
                EmojiTextWatcher.processTextOnEnablingEvent(emojiTextWatcher.mEditText, EmojiCompat.get().getLoadState());
            }
        }
    }

    /**
     * LayerDrawables are rebuilt layer by layer, with clipping applied only to the progress and
     * secondaryProgress layers. A BitmapDrawable becomes a rounded ShapeDrawable painted with its
     * bitmap and color filter. Any other drawable is returned unchanged.
     */
    public Drawable roundDrawable(Drawable in, boolean clip) {
        if (in instanceof LayerDrawable) {
            LayerDrawable inLd = (LayerDrawable) in;
            int N = inLd.getNumberOfLayers();
            Drawable[] outD = new Drawable[N];
            for (int i = 0; i < N; i++) {
                int id = inLd.getId(i);
                outD[i] = roundDrawable(inLd.getDrawable(i), id == android.R.id.progress || id == android.R.id.secondaryProgress);
            }
            LayerDrawable outLd = new LayerDrawable(outD);
            // The new LayerDrawable starts with default layer settings, so the id, gravity, size
            // and insets of each layer are copied across.
            for (int i = 0; i < N; i++) {
                outLd.setId(i, inLd.getId(i));
                outLd.setLayerGravity(i, inLd.getLayerGravity(i));
                outLd.setLayerWidth(i, inLd.getLayerWidth(i));
                outLd.setLayerHeight(i, inLd.getLayerHeight(i));
                outLd.setLayerInsetLeft(i, inLd.getLayerInsetLeft(i));
                outLd.setLayerInsetRight(i, inLd.getLayerInsetRight(i));
                outLd.setLayerInsetTop(i, inLd.getLayerInsetTop(i));
                outLd.setLayerInsetBottom(i, inLd.getLayerInsetBottom(i));
                outLd.setLayerInsetStart(i, inLd.getLayerInsetStart(i));
                outLd.setLayerInsetEnd(i, inLd.getLayerInsetEnd(i));
            }
            return outLd;
        } else if (!(in instanceof BitmapDrawable)) {
            return in;
        } else {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) in;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // Keeps only the first bitmap seen, and later bitmaps do not replace it.
            if (((Bitmap) this.second) == null) {
                this.second = bitmap;
            }
            // Eight radii, an x and y pair for each of the four corners, all 5 px.
            float[] round = {5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f};
            RoundRectShape rs = new RoundRectShape(round, null, null);
            ShapeDrawable sd = new ShapeDrawable(rs);
            // The bitmap repeats horizontally and its edge pixels stretch vertically, so a narrow
            // tile fills the bar's width.
            BitmapShader s = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            sd.getPaint().setShader(s);
            sd.getPaint().setColorFilter(bitmapDrawable.getPaint().getColorFilter());
            if (clip) {
                // The fill grows from the left with the level.
                return new ClipDrawable(sd, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            }
            return sd;
        }
    }

    /**
     * Throws if the model is not ready. Otherwise it builds a 16 kHz transducer recognizer and a
     * Silero VAD, then streams the decoded audio as mono floats through the resampler into the
     * VAD, decoding segments as they complete. It returns null when cancelled and the transcript
     * otherwise. The VAD and recognizer are released on every path.
     */
    public Transcript transcribeFile(Uri uri, int modelId, TranscribeTask task) throws IOException {
        if (!((TranscriptStore) this.second).isModelReady(modelId)) {
            throw new IOException("Model is not downloaded");
        }
        FeatureConfig fc = new FeatureConfig();
        fc.setSampleRate(16000);
        fc.setFeatureDim(80);
        fc.setDither(0.0f);
        OfflineTransducerModelConfig transducer = new OfflineTransducerModelConfig();
        transducer.setEncoder(new File(((TranscriptStore) this.second).getModelDir(modelId), "encoder.int8.onnx").getAbsolutePath());
        transducer.setDecoder(new File(((TranscriptStore) this.second).getModelDir(modelId), "decoder.int8.onnx").getAbsolutePath());
        transducer.setJoiner(new File(((TranscriptStore) this.second).getModelDir(modelId), "joiner.int8.onnx").getAbsolutePath());
        OfflineModelConfig modelConfig = new OfflineModelConfig();
        modelConfig.setTransducer(transducer);
        modelConfig.setModelType("nemo_transducer");
        modelConfig.setTokens(new File(((TranscriptStore) this.second).getModelDir(modelId), "tokens.txt").getAbsolutePath());
        // Uses half the cores, with a minimum of 2. For example, 8 cores give 4, and 2 cores give
        // 1, which is raised to 2.
        modelConfig.setNumThreads(Math.max(2, Runtime.getRuntime().availableProcessors() / 2));
        modelConfig.setDebug(false);
        modelConfig.setProvider("cpu");
        OfflineRecognizerConfig config = new OfflineRecognizerConfig();
        config.setFeatConfig(fc);
        config.setModelConfig(modelConfig);
        config.setDecodingMethod("greedy_search");
        OfflineRecognizer recognizer = new OfflineRecognizer(null, config);
        // Speech is detected at probability 0.5, 0.5 s of silence ends a segment, speech shorter
        // than 0.25 s is dropped, and segments are capped at 20 s. Windows are 512 samples, which
        // is 32 ms at 16 kHz.
        SileroVadModelConfig sileroConfig = new SileroVadModelConfig();
        sileroConfig.setModel(new File(((TranscriptStore) this.second).dir, "silero_vad.onnx").getAbsolutePath());
        sileroConfig.setThreshold(0.5f);
        sileroConfig.setMinSilenceDuration(0.5f);
        sileroConfig.setMinSpeechDuration(0.25f);
        sileroConfig.setWindowSize(512);
        sileroConfig.setMaxSpeechDuration(20.0f);
        VadModelConfig vadConfig = new VadModelConfig();
        vadConfig.setSileroVadModelConfig(sileroConfig);
        vadConfig.setSampleRate(16000);
        vadConfig.setNumThreads(1);
        vadConfig.setProvider("cpu");
        vadConfig.setDebug(false);
        Vad vad = new Vad(null, vadConfig);
        Transcript out = new Transcript();
        out.title = "";
        boolean cancelled = false;
        try {
            AudioDecoderStream decoder = AudioDecoderStream.open((Context) this.first, uri);
            try {
                int channels = decoder.channelCount;
                Resampler resampler = new Resampler(decoder.sampleRate);
                long estimatedSamples = 0;
                // Bytes divided by 2 per sample per channel give frames, which are then scaled to
                // 16 kHz. For example, 1,764,000 stereo bytes at 44100 Hz give 441,000 frames and
                // 160,000 samples.
                if (decoder.dataSize > 0 && decoder.sampleRate > 0 && decoder.channelCount > 0) {
                    estimatedSamples = ((decoder.dataSize / (decoder.channelCount * 2L)) * 16000L) / decoder.sampleRate;
                }
                int frameBytes = channels * 2;
                long processed = 0;
                // Holds 8192 whole 16-bit frames.
                byte[] buf = new byte[channels * 2 * 8192];
                while (true) {
                    // Checked before each read. The break leads to closing the decoder and
                    // returning null.
                    if (task.activity.cancelled) {
                        cancelled = true;
                        break;
                    }
                    int n = decoder.read(buf, buf.length);
                    // At end of input, flushing turns trailing speech that is not yet closed by
                    // silence into a final segment.
                    if (n <= 0) {
                        vad.flush();
                        decodeSegments(vad, recognizer, out);
                        break;
                    }
                    // Integer division: bytes after the last whole frame of this read are not
                    // converted.
                    int frames = n / frameBytes;
                    float[] mono = new float[frames];
                    for (int frame = 0; frame < frames; frame++) {
                        int offset = frame * frameBytes;
                        if (channels == 1) {
                            // Little-endian 16-bit sample. The high byte carries the sign, and
                            // dividing by 32768 maps it into -1 to 1. For example, bytes 0x00 and
                            // 0x80 give -32768, which is -1.0.
                            mono[frame] = (short) ((buf[offset] & 0xff) | buf[offset + 1] << 8) / 32768.0f;
                        } else {
                            // downmix all channels of 16-bit little-endian PCM
                            int sum = 0;
                            for (int ch = 0; ch < channels; ch++) {
                                int pos = ch * 2 + offset;
                                sum += (short) (buf[pos] & 0xff | buf[pos + 1] << 8);
                            }
                            // The average of all channels. For example, 16384 and -16384 give 0.
                            mono[frame] = (float) sum / channels / 32768.0f;
                        }
                    }
                    // The resampler can return fewer samples than it is given, or none, so the VAD
                    // is fed only when output exists.
                    float[] resampled = resampler.process(mono);
                    processed += resampled.length;
                    if (resampled.length > 0) {
                        vad.acceptWaveform(resampled);
                        decodeSegments(vad, recognizer, out);
                    }
                    if (estimatedSamples > 0) {
                        // Capped at 99, so 100 appears only after the loop finishes. For example,
                        // 80,000 of 160,000 samples gives 50.
                        int percent = (int) Math.min(99L, 100L * processed / estimatedSamples);
                        task.activity.runOnUiThread(new ProgressUpdate(task, percent, "Transcribing\u2026", 1));
                    }
                }
            } catch (Throwable error) {
                // A failure while closing is attached to the original error instead of replacing
                // it.
                try {
                    decoder.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            decoder.close();
            if (cancelled) {
                return null;
            }
        } finally {
            vad.release();
            recognizer.release();
        }
        // Reached only on normal completion, because a cancel returns first and errors propagate.
        task.activity.runOnUiThread(new ProgressUpdate(task, 100, "Done", 1));
        return out;
    }

    /**
     * Releases everything the registry holds for this key. The request code mapping is kept while
     * the key is in launchedKeys. Callbacks, pending and stored results (each dropped with a
     * warning), and the launcher's lifecycle container are removed, and the container is cleared.
     */
    public void unregisterKey() {
        ResultRegistry registry = (ResultRegistry) this.second;
        String registryKey = (String) this.first;
        Bundle storedResults = registry.parcelableResults;
        HashMap postedResults = registry.pendingResults;
        if (!registry.launchedKeys.contains(registryKey)) {
            Integer requestCode = (Integer) registry.keyToCode.remove(registryKey);
            if (requestCode != null) {
                registry.codeToKey.remove(requestCode);
            }
        }
        registry.keyToCallbacks.remove(registryKey);
        if (postedResults.containsKey(registryKey)) {
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + registryKey + ": " + postedResults.get(registryKey));
            postedResults.remove(registryKey);
        }
        if (storedResults.containsKey(registryKey)) {
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + registryKey + ": " + storedResults.getParcelable(registryKey));
            storedResults.remove(registryKey);
        }
        LifecycleContainers container = (LifecycleContainers) registry.keyToLauncher.remove(registryKey);
        if (container == null) {
            return;
        }
        container.clear();
    }

    @Override
    public String toString() {
        // Kind 8 prints the nine cells of the Grid9 in first, followed by the Grid9 itself. Other
        // kinds use the default format.
        switch (kind) {
            case 8:
                String res = "[ ";
                if (((Grid9) this.first) != null) {
                    for (int i = 0; i < 9; i++) {
                        res += ((Grid9) this.first).cells[i] + " ";
                    }
                }
                return res + "] " + (Grid9) this.first;
            default:
                return super.toString();
        }
    }

    /**
     * Note the argument order: second comes before kind and first.
     */
    public CompatHelper(Object second, int kind, Object first) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    /**
     * Here first comes before second, unlike the constructor above.
     */
    public CompatHelper(Object first, Object second, int kind, boolean flag) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Stores the row in second and leaves first null.
     */
    public CompatHelper(GoalRow row) {
        this.kind = 8;
        this.second = row;
    }

    public CompatHelper(AbsSeekBar seekBar) {
        this.kind = 0;
        this.first = seekBar;
    }

    public CompatHelper() {
        this.kind = 4;
    }

    /**
     * Keeps the application context. The TranscriptStore built on it supplies model paths for
     * transcribeFile.
     */
    public CompatHelper(Context context) {
        this.kind = 9;
        Context applicationContext = context.getApplicationContext();
        this.first = applicationContext;
        this.second = new TranscriptStore(applicationContext, 1);
    }

    /**
     * edge starts at 0, and findNextFocusable sets it before each test.
     */
    public CompatHelper(IndexedItem item) {
        this.kind = 10;
        this.first = item;
        LayoutState state = new LayoutState();
        state.edge = 0;
        this.second = state;
    }

    /**
     * The Rect is reused by onApplyWindowInsets on every dispatch.
     */
    public CompatHelper(ViewPager pager) {
        this.kind = 11;
        this.second = pager;
        this.first = new Rect();
    }
}
