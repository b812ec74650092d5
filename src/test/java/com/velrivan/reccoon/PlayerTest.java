/*
 * Robolectric tests of the player screen, each opening a fresh three-second recording whose marker
 * shows at 0:01. The media player shadow reports a 3,000 ms duration with no preparation delay for
 * any source, so playback time moves only as the main looper is advanced. The tests cover playback
 * controls, marker badges from the recording's cues or from a markers JSON file, sharing,
 * renaming, exporting and deleting. They also feed hand-built RIFF files to the cue reader, using
 * small helpers that write chunks, little-endian ints, a format block and cue points.
 */
package com.velrivan.reccoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import unnamed.TextFormatter;
import unnamed.Transcript;
import unnamed.TranscriptSegment;
import unnamed.TranscriptStore;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private Intent open;
    private String name;

    @Before
    public void recordThreeSecondsWithAMarkerAtOne() {
        // The media info gives a duration of 3000 ms and a preparation delay of 0 for every
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        main = TestAudio.record(TestAudio.pcm(44100, 3.0, 0.5, 440, 440), 44100 * 4);
        open = TestAudio.openFirst(main);
        name = open.getStringExtra("name");
    }

    private PlayerActivity player() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        // Idling runs the work that setup posted, so the player is prepared before a test touches
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void playbackControls() {
        PlayerActivity player = player();
        assertEquals("0:00 / 0:03", player.timeText.getText().toString());
        // The seek bar counts milliseconds, so its maximum equals the 3,000 ms duration.
        assertEquals(3000, player.seekBar.getMax());

        player.playButton.performClick();
        assertTrue(player.player.isPlaying());
        assertEquals("Pause", player.playButton.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // After 1,200 ms the periodic updater has run several times, and 1,200 ms formats as 0:01.
        assertEquals("0:01 / 0:03", player.timeText.getText().toString());
        assertTrue(player.seekBar.getProgress() >= 1000);

        // Each tap moves the speed to the next step, and four taps return it to 1×.
        for (String speed : new String[]{"1.5×", "2×", "0.5×", "1×"}) {
            player.speedButton.performClick();
            assertEquals(speed, player.speedButton.getText().toString());
        }
        player.findViewById(R.id.rewindButton).performClick();
        assertEquals(0, player.seekBar.getProgress());
        // Four seconds passes the 3-second end, so playback completes, the button reads Play again
        // and the bar is back at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(player.player.isPlaying());
        assertEquals("Play", player.playButton.getText().toString());
        assertEquals(0, player.seekBar.getProgress());
        player.findViewById(R.id.forwardButton).performClick();
        // Forward moves the bar to the end, 3,000.
        assertEquals(3000, player.seekBar.getProgress());

        player.playButton.performClick();
        player.playButton.performClick();
        // Two taps start and then pause playback.
        assertFalse(player.player.isPlaying());
    }

    @Test
    public void markersAreShownAndATapPlaysFromThere() {
        PlayerActivity player = player();
        assertEquals(1, player.markersContainer.getChildCount());
        TextView badge = (TextView) player.markersContainer.getChildAt(0);
        assertEquals("M1  0:01  Marker 1", badge.getText().toString());
        badge.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.player.isPlaying());
        // Tapping a badge seeks to the marker's time, 1,000 ms, and starts playback.
        assertEquals(1000, player.player.getCurrentPosition());
    }

    @Test
    public void markerJsonComesBeforeTheCues() throws Exception {
        // A markers JSON file for the recording takes priority over the cue written in the WAV.
        // Its offset of 88,200 samples at 44,100 Hz is 2 seconds, and index 4 gives the label M4.
        Files.write(new File(context.getFilesDir(), "markers/" + name + ".json").toPath(),
                "[{\"index\":4,\"offset\":88200,\"label\":\"chorus\"}]".getBytes(StandardCharsets.UTF_8));
        TextView badge = (TextView) player().markersContainer.getChildAt(0);
        assertEquals("M4  0:02  chorus", badge.getText().toString());
    }

    @Test
    public void shareSendsAUriThatAnotherAppCanRead() throws Exception {
        PlayerActivity player = player();
        player.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // A content URI with a read grant lets the receiving app open the file, and reading it
        // back must give the WAV's exact bytes.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(player.mediaUri.getPath()).toPath()), in.readAllBytes());
        }
    }

    @Test
    public void renameRefusesAnEmptyNameThenMovesEverything() throws Exception {
        saveTranscript();
        PlayerActivity player = player();
        File oldWav = new File(player.mediaUri.getPath());

        // A name of only spaces is refused with a toast, and the file stays where it was.
        rename(player, "  ");
        assertEquals(context.getString(R.string.err_rename), ShadowToast.getTextOfLatestToast());
        assertTrue(oldWav.exists());

        rename(player, "Interview");
        assertEquals("Interview", player.recordingName);
        assertEquals("Interview", player.titleText.getText().toString());
        File wav = new File(MainActivity.recordingsDir(context), "Interview.wav");
        assertEquals(Uri.fromFile(wav), player.mediaUri);
        assertTrue(wav.exists() && !oldWav.exists());
        assertTrue(new File(context.getFilesDir(), "transcripts/Interview.json").exists());
        assertTrue(new File(context.getFilesDir(), "markers/Interview.json").exists());
        // Rename moves the WAV, the transcript and the markers file together, so nothing is left
        // under the old name.
        assertFalse(new File(context.getFilesDir(), "markers/" + name + ".json").exists());
    }

    @Test
    public void exportSendsTheTranscriptAsText() throws Exception {
        saveTranscript();
        PlayerActivity player = player();
        assertTrue(player.exportButton.isEnabled());
        player.exportButton.performClick();
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // Segment starts are cut to whole seconds: 1.2 s gives [0:01] and 65 s gives [1:05], with
        // each line ending in a newline.
        assertEquals("[0:01] hello there\n[1:05] bye\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteRemovesTheRecordingWithItsTranscriptAndMarkers() throws Exception {
        saveTranscript();
        PlayerActivity player = player();
        File wav = new File(player.mediaUri.getPath());
        player.findViewById(R.id.deleteButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Deleting only happens after the confirmation dialog's positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wav.exists());
        assertFalse(new File(context.getFilesDir(), "transcripts/" + name + ".json").exists());
        assertFalse(new File(context.getFilesDir(), "markers/" + name + ".json").exists());
        assertTrue(player.isFinishing());
        // The main screen's list no longer holds any recording.
        assertEquals(0, TestAudio.mainScreen().recordingsList.getAdapter().getCount());
    }

    @Test
    public void cueReadersTakeCuesWithLabelsAndRefuseAMalformedFile() throws Exception {
        // After the data chunk, labels in a list of odd size, which its pad byte follows, then two
        // cues (ids 7 and 3).
        byte[] labels = TestAudio.join(chunk("labl", le(3), "b\0".getBytes(StandardCharsets.US_ASCII)),
                "labl".getBytes(StandardCharsets.US_ASCII), le(7), le(7), "abc".getBytes(StandardCharsets.US_ASCII));
        // Cue ids 7 and 3 at samples 44,100 and 22,050. The reader numbers markers 1 and 2 in cue
        // order and matches labels by cue id, so id 7 gets abc and id 3 gets b.
        byte[] cues = chunk("cue ", le(2), cuePoint(7, 44100), cuePoint(3, 22050));
        byte[] head = TestAudio.join("WAVE".getBytes(StandardCharsets.US_ASCII),
                chunk("fmt ", fmt()), chunk("data", new byte[400]));
        byte[] body = TestAudio.join(head, chunk("LIST", "adtl".getBytes(StandardCharsets.US_ASCII), labels), cues);
        File good = write("cues.wav", chunk("RIFF", body));
        List<WavMarkers.Marker> read = WavMarkers.read(context, Uri.fromFile(good));
        assertEquals(2, read.size());
        assertEquals(1, read.get(0).number);
        assertEquals(44100, read.get(0).sampleOffset);
        assertEquals("abc", read.get(0).name);
        assertEquals("b", read.get(1).name);
        PlayerActivity player = openFile(good);
        assertEquals("M1  0:01  abc", ((TextView) player.markersContainer.getChildAt(0)).getText().toString());
        // Sample 22,050 at 44,100 Hz is half a second, which formats as 0:00.
        assertEquals("M2  0:00  b", ((TextView) player.markersContainer.getChildAt(1)).getText().toString());

        // The cue chunk claims more bytes than the file holds.
        byte[] cut = java.util.Arrays.copyOf(body, body.length - 20);
        File bad = write("cut.wav", chunk("RIFF", cut));
        // A malformed file yields no markers at all rather than a partial list, and the player
        // then hides the whole markers section.
        assertTrue(WavMarkers.read(context, Uri.fromFile(bad)).isEmpty());
        PlayerActivity badPlayer = openFile(bad);
        assertEquals(0, badPlayer.markersContainer.getChildCount());
        assertEquals(android.view.View.GONE, badPlayer.markersSection.getVisibility());

        // A label whose size reads as -8 as an int ends the list instead of looping on it.
        File spin = write("spin.wav", chunk("RIFF", head, cues, chunk("LIST", "adtl".getBytes(StandardCharsets.US_ASCII),
                "labl".getBytes(StandardCharsets.US_ASCII), le(-8))));
        // Running the read on another thread with a 20-second limit turns an endless loop into a
        // failure instead of a hung test. The cues come before the broken list, so both are still
        // read.
        assertEquals(2, CompletableFuture.supplyAsync(() -> WavMarkers.read(context, Uri.fromFile(spin)))
                .get(20, TimeUnit.SECONDS).size());
    }

    @Test
    public void timesFormatAsMinutesAndHours() {
        // Negative times clamp to 0; 59,999 ms is 59 whole seconds, and 3,600,000 ms reaches one
        // hour and switches to h:mm:ss.
        assertEquals("0:00", TextFormatter.formatTime(-5));
        assertEquals("0:59", TextFormatter.formatTime(59_999));
        assertEquals("1:00", TextFormatter.formatTime(60_000));
        assertEquals("59:59", TextFormatter.formatTime(3_599_999));
        assertEquals("1:00:00", TextFormatter.formatTime(3_600_000));
    }

    private void saveTranscript() throws Exception {
        Transcript transcript = new Transcript();
        transcript.segments.add(new TranscriptSegment(1.2f, 2f, "hello there"));
        transcript.segments.add(new TranscriptSegment(65f, 66f, "bye"));
        // Writes the transcript that the rename, export and delete tests expect to find under the
        // recording's name.
        new TranscriptStore(() -> context).saveTranscript(name, transcript);
    }

    private static void rename(PlayerActivity player, String to) {
        player.findViewById(R.id.renameButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's view is the text field for the new name.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(to);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlayerActivity openFile(File file) {
        // Opens any file in the player by passing its name and file URI as extras, the same way as
        // the intent from the recordings list.
        return Robolectric.buildActivity(PlayerActivity.class, new Intent(context, PlayerActivity.class)
                .putExtra("name", file.getName()).putExtra("uri", Uri.fromFile(file).toString())).setup().get();
    }

    private File write(String fileName, byte[] data) throws Exception {
        File file = new File(context.getCacheDir(), fileName);
        Files.write(file.toPath(), data);
        return file;
    }

    static byte[] chunk(String id, byte[]... parts) {
        byte[] body = TestAudio.join(parts);
        // RIFF pads a chunk of odd length with one zero byte that its size field does not count: a
        // 7-byte body gets size 7 and a total of 4 + 4 + 7 + 1 = 16 bytes.
        byte[] pad = new byte[body.length & 1];
        return TestAudio.join(id.getBytes(StandardCharsets.US_ASCII), le(body.length), body, pad);
    }

    static byte[] le(int value) {
        // Writes the int as four little-endian bytes in two's complement, so negative values such
        // as -8 can be written too.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    static byte[] fmt() {
        // The WAV format block: PCM tag 1, 2 channels, 44,100 Hz, a byte rate of 176,400 (44,100 ×
        // 4), a block align of 4 and 16 bits per sample.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).putShort((short) 2)
                .putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16).array();
    }

    private static byte[] cuePoint(int id, int sampleOffset) {
        // A 24-byte cue point: id, position 0, the data chunk's id, chunk start 0, block start 0,
        // then the sample offset.
        return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(0)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(sampleOffset).array();
    }
}
