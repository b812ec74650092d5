/*
 * Plays one recording and shows its transcript and markers. onCreate reads the recording name and
 * URI from the launching intent, hands buttons and the seek bar to listener objects, prepares a
 * MediaPlayer asynchronously, then fills the marker strip and any stored transcript and posts the
 * repeating position updater to the main handler. Every player operation first checks player and
 * playerReady, so controls do nothing before preparation and after onDestroy releases the player.
 * Transcription runs on its own thread and shares the volatile cancelled flag with this activity.
 * Markers come from a JSON file in markerStore's directory or, failing that, from cue and label
 * chunks inside the WAV data.
 */
package com.velrivan.reccoon;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActionClickListener;
import unnamed.BaseActivity;
import unnamed.CompletionListener;
import unnamed.DownloadListener;
import unnamed.Insets;
import unnamed.Marker;
import unnamed.PreparedListener;
import unnamed.RecordingClickListener;
import unnamed.SeekListener;
import unnamed.SpanClickListener;
import unnamed.TextFormatter;
import unnamed.TimerTask;
import unnamed.TranscribeTask;
import unnamed.Transcript;
import unnamed.TranscriptSegment;
import unnamed.TranscriptStore;
import unnamed.TranscriptWord;
import unnamed.ViewInsets;

public class PlayerActivity extends BaseActivity {

    /**
     * Null only after onDestroy; even when non-null it is not queried unless playerReady is true,
     * and onCreate leaves that false while prepareAsync runs.
     */
    public MediaPlayer player;
    public Uri mediaUri;
    public String recordingName;
    public boolean playerReady;

    public TextView titleText;
    public TextView timeText;
    public TextView statusText;
    public SeekBar seekBar;
    public Button playButton;
    public Button speedButton;
    public Button transcribeButton;
    public Button exportButton;
    public ProgressBar progressBar;
    public LinearLayout transcriptContainer;
    public LinearLayout markersSection;
    public LinearLayout markersContainer;

    /**
     * Three stores are built in onCreate with different arguments; transcriptStore loads saved
     * transcripts by recording name, and markerStore supplies the directory that loadMarkers reads
     * from.
     */
    public TranscriptStore transcriptStore;
    public TranscriptStore modelStore;

    public TranscriptStore markerStore;

    /**
     * True once showTranscript has rendered at least one segment; a transcript with no segments
     * sets it back to false.
     */
    public boolean transcriptSaved;

    /**
     * Set on the main thread and read by work on other threads, so it is volatile to make each
     * write visible there without locking; onDestroy sets it and startTranscription clears it.
     */
    public volatile boolean cancelled;

    /**
     * Bound to the main looper so posted work, including positionUpdater, runs on the UI thread;
     * onDestroy clears everything queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * playbackSpeed starts at the first entry, normal speed 1x.
     */
    public static final float[] SPEEDS = {1f, 1.5f, 2f, 0.5f};
    public float playbackSpeed = SPEEDS[0];

    public boolean isLoaded;
    public int lastSeekPosition;

    public int selectedIndex;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Intent intent = getIntent();
        recordingName = intent.getStringExtra("name");
        String uriString = intent.getStringExtra("uri");
        // Both extras are required; without either the activity closes before touching any view or
        // store.
        if (recordingName == null || uriString == null) {
            finish();
            return;
        }
        mediaUri = Uri.parse(uriString);

        // The stores must exist before loadMarkers runs further down, since it reads
        // markerStore.dir.
        modelStore = new TranscriptStore(this, 1);
        transcriptStore = new TranscriptStore(this);
        markerStore = new TranscriptStore(this, 0);

        titleText = findViewById(R.id.titleText);
        timeText = findViewById(R.id.timeText);
        statusText = findViewById(R.id.statusText);
        seekBar = findViewById(R.id.seekBar);
        playButton = findViewById(R.id.playButton);
        speedButton = findViewById(R.id.speedButton);
        transcribeButton = findViewById(R.id.transcribeButton);
        exportButton = findViewById(R.id.exportButton);
        progressBar = findViewById(R.id.progressBar);
        transcriptContainer = findViewById(R.id.transcriptContainer);
        markersSection = findViewById(R.id.markersSection);
        markersContainer = findViewById(R.id.markersContainer);

        titleText.setText(TextFormatter.formatName(recordingName));
        playButton.setOnClickListener(new ActionClickListener(this, 2));
        speedButton.setOnClickListener(new ActionClickListener(this, 3));
        findViewById(R.id.rewindButton).setOnClickListener(new ActionClickListener(this, 4));
        findViewById(R.id.forwardButton).setOnClickListener(new ActionClickListener(this, 5));
        findViewById(R.id.shareButton).setOnClickListener(new ActionClickListener(this, 6));
        findViewById(R.id.renameButton).setOnClickListener(new ActionClickListener(this, 7));
        exportButton.setOnClickListener(new ActionClickListener(this, 8));
        findViewById(R.id.deleteButton).setOnClickListener(new ActionClickListener(this, 0));
        transcribeButton.setOnClickListener(new ActionClickListener(this, 1));

        seekBar.setOnSeekBarChangeListener(new SeekListener(this));

        // Nothing in this method sets playerReady true, so every guarded player call is skipped
        // while preparation is still pending.
        player = new MediaPlayer();
        playerReady = false;
        try {
            player.setDataSource(this, mediaUri);
            player.setOnPreparedListener(new PreparedListener(this));
            player.setOnCompletionListener(new CompletionListener(this));
            player.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(this, R.string.err_playback, Toast.LENGTH_LONG).show();
        }

        View root = findViewById(R.id.root);
        if (root != null) {
            // Hands the root's padding from the layout to ViewInsets together with the view.
            ViewInsets.apply(root, new Insets(root.getPaddingLeft(), root.getPaddingTop(),
                    root.getPaddingRight(), root.getPaddingBottom()));
        }

        // Markers and the saved transcript load synchronously on the main thread; with no saved
        // transcript the status line shows the hint instead.
        showMarkers(loadMarkers());
        Transcript saved = transcriptStore.loadTranscript(recordingName);
        if (saved != null) {
            showTranscript(saved);
        } else {
            statusText.setText(R.string.transcribe_hint);
        }

        // Starts the repeating position update; onDestroy removes it along with all other
        // callbacks before releasing the player.
        mainHandler.post(positionUpdater);
    }

    /**
     * Kept as one field so onResume hands the same instance to ModelDownloadService each time, and
     * onDestroy can detach it.
     */
    public final DownloadListener downloadListener = new DownloadListener(this);

    @Override
    public final void onResume() {
        super.onResume();
        // Only while a model download is running is this activity attached as its listener, with
        // the bar switched to determinate progress from the service's counters.
        if (ModelDownloadService.downloading) {
            ModelDownloadService.downloader = downloadListener;
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            // Progress in tenths of a percent; the status text shows whole percent
            int permille = (int) (ModelDownloadService.downloadedBytes * 1000L
                    / Math.max(1L, ModelDownloadService.totalBytes));
            // Math.max guards a zero total; e.g. 30,000,000 of 120,000,000 bytes gives 250, shown
            // as 25 percent.
            progressBar.setProgress(permille);
            statusText.setText(getString(R.string.status_downloading,
                    ModelDownloadService.statusText, permille / 10));
        }
    }

    public final TimerTask positionUpdater = new TimerTask(10, this);

    /**
     * Copies the player's current PlaybackParams and changes only the speed, so other parameters
     * keep their values; skipped until the player is prepared.
     */
    public final void applyPlaybackSpeed() {
        if (player == null || !playerReady) return;
        try {
            PlaybackParams params = player.getPlaybackParams();
            params.setSpeed(playbackSpeed);
            player.setPlaybackParams(params);
        } catch (Exception e) {
            // A rejected speed change leaves playback as it is
        }
    }

    /**
     * Pauses without releasing, so the position is kept; a failing isPlaying check is swallowed
     * and the button label is still refreshed.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (player != null && playerReady) {
            try {
                if (player.isPlaying()) player.pause();
            } catch (Exception ignored) {
            }
            updatePlayButton();
        }
    }

    @Override
    public final void onDestroy() {
        // Sets cancelled first so background work can see it, detaches the download listener, and
        // clears the handler before release so no queued update touches a released player; nulling
        // player makes every later guard fail.
        cancelled = true;
        ModelDownloadService.downloader = null;
        mainHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Disables both transcript buttons and clears the shown transcript before the background
     * thread starts; tier is passed to TranscribeTask unchanged. Only the disabled button keeps a
     * second run from starting while one is active.
     */
    public final void startTranscription(int tier) {
        cancelled = false;
        transcribeButton.setEnabled(false);
        exportButton.setEnabled(false);
        transcriptContainer.removeAllViews();
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        statusText.setText(R.string.status_preparing);
        new Thread(new TranscribeTask(this, tier, 1), "transcribe").start();
    }

    /**
     * Falls back to the play label when the player is unprepared, released, or throws from
     * isPlaying.
     */
    public final void updatePlayButton() {
        boolean isPlaying = false;
        if (player != null && playerReady) {
            try {
                isPlaying = player.isPlaying();
            } catch (Exception ignored) {
            }
        }
        playButton.setText(isPlaying ? R.string.player_pause : R.string.player_play);
    }

    /**
     * Clamps into 0..duration; e.g. at 3000 ms with deltaMs -5000 the target is 0, and at 58000 of
     * 60000 ms with +5000 it is 60000. Seek bar progress is set to the same milliseconds value.
     */
    public final void seekBy(int deltaMs) {
        if (player == null || !playerReady) return;
        int target = Math.max(0, Math.min(player.getCurrentPosition() + deltaMs, player.getDuration()));
        player.seekTo(target);
        seekBar.setProgress(target);
        updateTimeLabel();
    }

    /**
     * Shows zero for both values until the player is prepared; a failure in getDuration leaves
     * duration at 0.
     */
    public final void updateTimeLabel() {
        int current = (player != null && playerReady) ? player.getCurrentPosition() : 0;
        int duration = 0;
        if (player != null && playerReady) {
            try {
                duration = player.getDuration();
            } catch (Exception ignored) {
            }
        }
        timeText.setText(TextFormatter.formatTime(current) + " / " + TextFormatter.formatTime(duration));
    }

    /**
     * Clamps like seekBy but also starts playback if paused, then reapplies playbackSpeed to the
     * started player.
     */
    public final void seekTo(int targetMs) {
        if (player == null || !playerReady) return;
        int target = Math.max(0, Math.min(targetMs, player.getDuration()));
        player.seekTo(target);
        seekBar.setProgress(target);
        if (!player.isPlaying()) {
            player.start();
            applyPlaybackSpeed();
        }
        updateTimeLabel();
    }

    /**
     * An empty list leaves transcriptSaved false and allows another transcription.
     */
    public final void showTranscript(Transcript transcript) {
        // Rebuilding from scratch keeps repeated calls from stacking old lines.
        transcriptContainer.removeAllViews();
        ArrayList<TranscriptSegment> segments = transcript.segments;
        if (segments.isEmpty()) {
            transcriptSaved = false;
            transcribeButton.setEnabled(true);
            exportButton.setEnabled(false);
            statusText.setText(R.string.status_no_speech);
            return;
        }
        // One TextView per segment, prefixed with its start time; segment.start is in seconds, so
        // 12.5 becomes 12500 ms before formatting.
        for (TranscriptSegment segment : segments) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("[")
                    .append(TextFormatter.formatTime((int) (segment.start * 1000)))
                    .append("]   ");
            if (segment.words.isEmpty()) {
                builder.append(segment.text);
            } else {
                // Each word gets its own clickable span carrying its start in milliseconds; words
                // that add no text get no span, since an empty span could not be tapped.
                for (TranscriptWord word : segment.words) {
                    int from = builder.length();
                    builder.append(word.text);
                    int to = builder.length();
                    if (to > from) {
                        int startMs = (int) (word.start * 1000);
                        builder.setSpan(new SpanClickListener(this, startMs),
                                from, to, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            TextView line = new TextView(this);
            line.setText(builder);
            line.setTextColor(getResources().getColor(R.color.text_primary, getTheme()));
            line.setTextSize(15);
            line.setPadding(0, 12, 0, 12);
            // LinkMovementMethod lets the word spans receive taps and the transparent highlight
            // hides the tap selection colour; the line also carries its own click listener for the
            // whole segment.
            line.setMovementMethod(LinkMovementMethod.getInstance());
            line.setHighlightColor(Color.TRANSPARENT);
            line.setOnClickListener(new RecordingClickListener(this, segment, 1));
            transcriptContainer.addView(line);
        }
        // A rendered transcript blocks a new transcription and enables export; the saved path is
        // shown when the transcript carries one.
        transcriptSaved = true;
        transcribeButton.setEnabled(false);
        exportButton.setEnabled(true);
        String savedPath = transcript.savedPath;
        if (savedPath == null || savedPath.isEmpty()) {
            statusText.setText(R.string.status_transcript_saved);
        } else {
            statusText.setText(getString(R.string.status_transcript_saved_fmt, savedPath));
        }
    }

    /**
     * Prefers the JSON file named after the recording in markerStore.dir and falls back to cue
     * markers read from the audio whenever it yields none: file absent, empty array, or a parse
     * failure before the first entry. A failure after some entries keeps those entries.
     */
    public final ArrayList<Marker> loadMarkers() {
        ArrayList<Marker> markers = new ArrayList<>();
        File file = new File(markerStore.dir, recordingName + ".json");
        if (file.isFile()) {
            try (InputStream stream = new FileInputStream(file)) {
                // The read loop stops early at end of stream, so only the bytes actually read are
                // decoded.
                int length = (int) file.length();
                byte[] buffer = new byte[length];
                int total = 0;
                while (total < length) {
                    int read = stream.read(buffer, total, length - total);
                    if (read < 0) break;
                    total += read;
                }
                JSONArray array = new JSONArray(new String(buffer, 0, total, StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Without a stored index, markers count from 1
                    markers.add(new Marker(item.optInt("index", i + 1), item.optLong("offset", 0L),
                            item.optString("label", "")));
                }
            } catch (Exception ignored) {
            }
        }
        if (!markers.isEmpty()) return markers;
        return readMarkers(mediaUri);
    }

    /**
     * Hides the whole section for an empty list; each marker becomes a badge of M, its index, its
     * time and its label when non-empty, with padding and margin converted from dp by the display
     * density.
     */
    public final void showMarkers(ArrayList<Marker> markers) {
        markersContainer.removeAllViews();
        markersSection.setVisibility(markers.isEmpty() ? View.GONE : View.VISIBLE);
        float density = getResources().getDisplayMetrics().density;
        for (Marker marker : markers) {
            TextView view = new TextView(this);
            // Marker positions are sample frames at 44.1 kHz
            StringBuilder badge = new StringBuilder("M").append(marker.index)
                    .append("  ")
                    .append(TextFormatter.formatTime((int) (marker.sampleOffset * 1000L / WavRecorder.SAMPLE_RATE)));
            if (!marker.label.isEmpty()) {
                badge.append("  ").append(marker.label);
            }
            view.setText(badge.toString());
            view.setTextColor(getResources().getColor(R.color.text_primary, getTheme()));
            view.setTextSize(13);
            int padH = (int) (12 * density);
            int padV = (int) (6 * density);
            view.setPadding(padH, padV, padH, padV);
            view.setBackgroundResource(R.drawable.badge_marker);
            view.setOnClickListener(new RecordingClickListener(this, marker, 2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = (int) (8 * density);
            view.setLayoutParams(params);
            markersContainer.addView(view);
        }
    }

    /**
     * Parses a RIFF WAVE stream chunk by chunk: cue chunks give each cue id a sample position,
     * LIST chunks of type adtl give label text per id, and other chunks are skipped with their pad
     * byte. Markers are built only after the chunk loop ends, numbered from 1 in the order cue ids
     * were first seen, with an empty label where no text matches.
     */
    private ArrayList<Marker> readMarkers(Uri uri) {
        ArrayList<Marker> markers = new ArrayList<>();
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            if (stream == null) return markers;
            // Buffered because the parser issues many small reads.
            DataInputStream data = new DataInputStream(new BufferedInputStream(stream, 64 * 1024));
            byte[] riff = new byte[12];
            data.readFully(riff);
            // Only the RIFF and WAVE tags are checked; the size in bytes 4 to 7 is ignored and
            // chunks are read until the stream ends.
            if (riff[0] != 'R' || riff[1] != 'I' || riff[2] != 'F' || riff[3] != 'F'
                    || riff[8] != 'W' || riff[9] != 'A' || riff[10] != 'V' || riff[11] != 'E') {
                return markers;
            }
            // Insertion order keeps markers in cue order; a repeated id overwrites its position
            // but keeps its first slot.
            LinkedHashMap<Integer, Long> offsetsById = new LinkedHashMap<>();
            LinkedHashMap<Integer, String> namesById = new LinkedHashMap<>();
            while (true) {
                byte[] header = new byte[8];
                try {
                    data.readFully(header);
                } catch (EOFException end) {
                    break;
                }
                String type = new String(header, 0, 4, StandardCharsets.US_ASCII);
                // Chunk sizes are unsigned 32-bit little-endian, so the mask keeps sizes above 2
                // GiB positive.
                long size = TextFormatter.readLe32(header, 4) & 0xFFFFFFFFL;
                boolean handled = false;
                if ("cue ".equals(type)) {
                    byte[] body = readChunk(data, size);
                    // Each cue point is 24 bytes after the 4-byte count, and the count is capped
                    // to what the body holds; e.g. a 52-byte body allows (52 - 4) / 24 = 2 points
                    // whatever the stored count says.
                    int cueCount = (int) TextFormatter.readLe32(body, 0);
                    cueCount = Math.min(cueCount, (body.length - 4) / 24);
                    for (int i = 0; i < cueCount; i++) {
                        int offset = i * 24;
                        // For point i the id is at 4 + 24i and the sample offset at 24 + 24i, the
                        // last field of the point.
                        int id = (int) TextFormatter.readLe32(body, offset + 4);
                        long position = TextFormatter.readLe32(body, offset + 24) & 0xFFFFFFFFL;
                        offsetsById.put(id, position);
                    }
                    handled = true;
                } else if ("LIST".equals(type)) {
                    byte[] body = readChunk(data, size);
                    // An odd size is followed by a pad byte; a true end throws.
                    if ((size & 1) != 0) data.readByte();
                    // Only adtl lists are parsed; other LIST types are consumed and ignored.
                    if (size >= 4 && "adtl".equals(new String(body, 0, 4, StandardCharsets.US_ASCII))) {
                        int offset = 4;
                        // Walks sub-chunks inside the body, stopping at the first whose declared
                        // size runs past the list end.
                        while (offset + 8 <= size) {
                            String chunkType = new String(body, offset, 4, StandardCharsets.US_ASCII);
                            long chunkSize = TextFormatter.readLe32(body, offset + 4) & 0xFFFFFFFFL;
                            int payload = offset + 8;
                            if (payload + chunkSize > size) break;
                            if ("labl".equals(chunkType) && payload + chunkSize <= size) {
                                int id = (int) TextFormatter.readLe32(body, payload);
                                // A labl payload is a 4-byte cue id followed by text; the text is
                                // cut at its first NUL, so Intro followed by a terminator yields
                                // Intro.
                                int textLength = (int) chunkSize - 4;
                                if (textLength >= 0) {
                                    String text = new String(body, payload + 4, textLength, StandardCharsets.UTF_8);
                                    int terminator = text.indexOf('\0');
                                    namesById.put(id, terminator < 0 ? text : text.substring(0, terminator));
                                }
                            }
                            // Sub-chunks are word-aligned: a 7-byte payload whose header is at
                            // offset 12 moves the next header to 12 + 8 + 7 + 1 = 28.
                            offset = payload + (int) chunkSize + (int) (chunkSize & 1);
                        }
                    }
                    handled = true;
                }
                if (!handled) {
                    // Skips the body plus its pad byte; skip may return 0 short of the end, so a
                    // single read decides whether the stream really ended.
                    long remaining = size + (size & 1);
                    while (remaining > 0) {
                        long skipped = data.skip(remaining);
                        if (skipped <= 0) {
                            if (data.read() < 0) throw new EOFException();
                            skipped = 1;
                        }
                        remaining -= skipped;
                    }
                }
            }
            int index = 1;
            for (Map.Entry<Integer, Long> entry : offsetsById.entrySet()) {
                String label = namesById.get(entry.getKey());
                markers.add(new Marker(index++, entry.getValue(), label == null ? "" : label));
            }
        } catch (Exception ignored) {
            // Unreadable marker data leaves the list as read so far
        }
        return markers;
    }

    /**
     * Reads exactly size bytes in blocks of at most 64 KiB, growing the output only as data
     * arrives, so a large declared size is not allocated up front; a stream that ends early throws
     * EOFException, and sizes near Integer.MAX_VALUE are refused.
     */
    private static byte[] readChunk(DataInputStream data, long size) throws IOException {
        if (size > Integer.MAX_VALUE - 8) throw new IOException("Chunk too large");
        int blockSize = (int) Math.min(size, 64 * 1024);
        ByteArrayOutputStream out = new ByteArrayOutputStream(blockSize);
        byte[] block = new byte[blockSize];
        long remaining = size;
        while (remaining > 0) {
            int read = data.read(block, 0, (int) Math.min(remaining, block.length));
            if (read < 0) throw new EOFException();
            out.write(block, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

}
