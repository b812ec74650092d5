/*
 * Checks transcription from the player screen down to its parts: TranscriptionEngine results and
 * cancellation, its WAV header parser and duration lookup, StreamingResampler, and the two PCM
 * readers for WAV and for formats decoded through MediaExtractor and MediaCodec shadows.
 * placeModel lays out the model files as sparse files of their exact sizes; the engine refuses to
 * transcribe until they exist. Audio is generated as tones separated by silences, so expected word
 * and line times follow from the segment lengths.
 */
package com.velrivan.reccoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.AudioDecoderStream;

@RunWith(RobolectricTestRunner.class)
public class TranscriptionTest {
    /**
     * The model whose file sizes placeModel uses and that every transcribe call here is given.
     */
    private static final ModelRepository.Model MODEL = ModelRepository.Model.PARAKEET_V3;
    private final Context context = RuntimeEnvironment.getApplication();

    /** The model files as sparse files of their exact sizes. */
    static void placeModel(Context context) throws IOException {
        ModelRepository models = new ModelRepository(context);
        // The voice-activity model has one fixed size, 643,854 bytes; the other four sizes come
        // from the model's own fields.
        sparse(models.vadModel(), 643_854L);
        sparse(models.encoder(MODEL), MODEL.encoderBytes);
        sparse(models.decoder(MODEL), MODEL.decoderBytes);
        sparse(models.joiner(MODEL), MODEL.joinerBytes);
        sparse(models.tokens(MODEL), MODEL.tokensBytes);
    }

    /**
     * Creates parent folders, then sets the length without writing data, giving a file of the
     * exact size at almost no cost.
     */
    static void sparse(File file, long size) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
    }

    /** 440 Hz, a short gap, 880 Hz; over a second of silence; 660 Hz: two lines of sound. */
    static byte[] threeTones() {
        // Timeline: 440 Hz 0.2–0.5 s, 880 Hz 0.7–1.0 s, silence to 2.2 s, 660 Hz 2.2–2.5 s, 3.0 s
        // in all. The 0.2 s gap keeps two words on one line; the 1.2 s silence starts a new line.
        return TestAudio.join(silence(0.2), TestAudio.pcm(44100, 0.3, 0.5, 440, 440), silence(0.2),
                TestAudio.pcm(44100, 0.3, 0.5, 880, 880), silence(1.2),
                TestAudio.pcm(44100, 0.3, 0.5, 660, 660), silence(0.5));
    }

    private static byte[] silence(double seconds) {
        // Amplitude 0 and two 0 Hz channels make stereo zeros.
        return TestAudio.pcm(44100, seconds, 0, 0, 0);
    }

    @Test
    public void transcribesFromThePlayerAndShowsTheSavedTranscriptAgain() throws Exception {
        placeModel(context);
        // The shadow player reports a 3000 ms duration with no preparation delay, matching the 3.0
        // s recording.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Records with no marker (-1), then takes the intent the list starts for the newest
        // recording.
        Intent open = TestAudio.openFirst(TestAudio.record(threeTones(), -1));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        player.transcribeButton.performClick();
        // Transcription runs on a thread named "transcribe"; joining it and idling the looper
        // applies the results it posted to the UI.
        TestAudio.finish("transcribe");
        assertEquals(2, player.transcriptContainer.getChildCount());
        TextView first = (TextView) player.transcriptContainer.getChildAt(0);
        TextView second = (TextView) player.transcriptContainer.getChildAt(1);
        // A line's timestamp is its start in whole seconds: 2.2 s shows as [0:02].
        assertEquals("[0:00]    440Hz 880Hz", first.getText().toString());
        assertEquals("[0:02]    660Hz", second.getText().toString());
        // Once a transcript exists, transcribing is disabled and export is enabled.
        assertFalse(player.transcribeButton.isEnabled());
        assertTrue(player.exportButton.isEnabled());

        // Each word is a ClickableSpan; words[1] is 880 Hz, which starts at 0.7 s.
        ClickableSpan[] words = ((Spanned) first.getText()).getSpans(0, first.length(), ClickableSpan.class);
        assertEquals(2, words.length);
        words[1].onClick(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.player.isPlaying());
        // Clicking a word starts playback at its start: 700 ms, within 30 ms.
        assertEquals(700, player.player.getCurrentPosition(), 30);
        // Clicking the whole second line seeks to its start, 2.2 s.
        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2200, player.player.getCurrentPosition(), 30);

        File json = new File(context.getFilesDir(), "transcripts/" + player.recordingName + ".json");
        assertEquals(context.getString(R.string.status_transcript_saved_fmt, json.getPath()), player.statusText.getText().toString());
        // A new player for the same intent must show the saved transcript without running
        // transcription again.
        PlayerActivity reopened = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        assertEquals(first.getText().toString(), ((TextView) reopened.transcriptContainer.getChildAt(0)).getText().toString());
        assertEquals(2, reopened.transcriptContainer.getChildCount());
    }

    @Test
    public void noSpeechSaysSoAndEngineErrorsAreShown() throws Exception {
        placeModel(context);
        Intent open = TestAudio.openFirst(TestAudio.record(silence(1.0), -1));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        player.transcribeButton.performClick();
        TestAudio.finish("transcribe");
        // All-silent audio gives no segments; the status says so, and the button stays enabled for
        // another try.
        assertEquals(context.getString(R.string.status_no_speech), player.statusText.getText().toString());
        assertTrue(player.transcribeButton.isEnabled());

        // A file that is no audio at all: the engine's IOException reaches the status line.
        File junk = new File(context.getCacheDir(), "junk.wav");
        Files.write(junk.toPath(), "not audio".getBytes(StandardCharsets.US_ASCII));
        // The player is opened directly with "name" and "uri" extras, pointing at a file of plain
        // text.
        PlayerActivity broken = Robolectric.buildActivity(PlayerActivity.class, new Intent(context, PlayerActivity.class)
                .putExtra("name", "junk").putExtra("uri", Uri.fromFile(junk).toString())).setup().get();
        broken.transcribeButton.performClick();
        TestAudio.finish("transcribe");
        // The engine's error message reaches the status line, and the button is enabled again.
        assertTrue(broken.statusText.getText().toString().startsWith("No audio track in"));
        assertTrue(broken.transcribeButton.isEnabled());
    }

    @Test
    public void engineNeedsTheModelAndStopsWhenCancelled() throws Exception {
        Uri tones = Uri.fromFile(TestAudio.wav("tones.wav", 44100, 2, threeTones()));
        TranscriptionEngine engine = new TranscriptionEngine(context);
        try {
            // No model files exist yet in this test, and a null callback is accepted.
            engine.transcribe(tones, MODEL, null);
            fail();
        } catch (IOException expected) {
            assertEquals("Model is not downloaded", expected.getMessage());
        }
        placeModel(context);
        // A callback that is already cancelled makes transcribe return null instead of a result.
        assertNull(engine.transcribe(tones, MODEL, new TranscriptionEngine.Callback() {
            @Override
            public void onProgress(int percent, String message) {
            }

            @Override
            public boolean isCancelled() {
                return true;
            }
        }));
    }

    @Test
    public void stereoIsAveragedAndResampledTo16kHz() throws Exception {
        placeModel(context);
        TranscriptionEngine engine = new TranscriptionEngine(context);
        // Silence 0–0.5 s, a tone 0.5–1.5 s, then silence, so the one word must span 0.5 s to 1.5
        // s within 0.02 s.
        byte[] tone = TestAudio.join(TestAudio.pcm(44100, 0.5, 0, 0, 0), TestAudio.pcm(44100, 1.0, 0.5, 440, 440), TestAudio.pcm(44100, 0.5, 0, 0, 0));
        TranscriptionEngine.Result result = engine.transcribe(
                Uri.fromFile(TestAudio.wav("same.wav", 44100, 2, tone)), MODEL, null);
        assertEquals("440Hz", result.asText());
        assertEquals(0.5f, result.segments.get(0).words.get(0).startSeconds, 0.02f);
        assertEquals(1.5f, result.segments.get(0).words.get(0).endSeconds, 0.02f);
        // Opposite channels cancel out.
        byte[] opposite = TestAudio.pcm(44100, 1.0, 0.5, 440, 440);
        // Starting at byte 2 and stepping 4 visits the right sample of each stereo frame. Each is
        // read as little-endian, negated and written back, so the average of left and right is
        // zero everywhere.
        for (int i = 2; i < opposite.length; i += 4) {
            short s = (short) -((opposite[i] & 0xFF) | opposite[i + 1] << 8);
            opposite[i] = (byte) s;
            opposite[i + 1] = (byte) (s >> 8);
        }
        assertTrue(engine.transcribe(Uri.fromFile(TestAudio.wav("opp.wav", 44100, 2, opposite)), MODEL, null)
                .segments.isEmpty());

        // One second of a slow sine at 44.1 kHz; resampled to 16 kHz it must give exactly 16000
        // samples.
        float[] input = new float[44100];
        for (int i = 0; i < input.length; i++) input[i] = (float) Math.sin(i * 0.01);
        float[] whole = new StreamingResampler(44100, 16000).process(input);
        assertEquals(16000, whole.length);
        StreamingResampler chunked = new StreamingResampler(44100, 16000);
        float[] joined = new float[0];
        // Feeding 1000-sample chunks (the last one 100) must give bit-identical output to one
        // call. The resampler therefore keeps its position and state between calls.
        for (int from = 0; from < input.length; from += 1000) {
            float[] part = chunked.process(Arrays.copyOfRange(input, from, Math.min(input.length, from + 1000)));
            float[] grown = Arrays.copyOf(joined, joined.length + part.length);
            System.arraycopy(part, 0, grown, joined.length, part.length);
            joined = grown;
        }
        assertArrayEquals(whole, joined, 0f);
        // Output sample 1 lands at input position 44100 / 16000 = 2.75625, so it equals
        // sin(0.0275625).
        assertEquals((float) Math.sin(44100.0 / 16000 * 0.01), whole[1], 1e-6f);
    }

    @Test
    public void wavHeadersSkipOtherChunksAndRefuseOtherFiles() throws Exception {
        // The parser must skip a LIST chunk before fmt, 2 extra bytes inside fmt, and a junk chunk
        // before data.
        byte[] body = TestAudio.join("WAVE".getBytes(StandardCharsets.US_ASCII),
                PlayerTest.chunk("LIST", new byte[5]), PlayerTest.chunk("fmt ", PlayerTest.fmt(), new byte[2]),
                PlayerTest.chunk("junk", new byte[3]), PlayerTest.chunk("data", new byte[176400]));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(PlayerTest.chunk("RIFF", body)));
        TranscriptionEngine.WavInfo info = TranscriptionEngine.readWavHeader(in);
        assertEquals(2, info.channels);
        assertEquals(44100, info.sampleRate);
        assertEquals(16, info.bitsPerSample);
        assertEquals(176400, info.dataSize);
        // 176400 bytes at 44100 Hz × 2 channels × 2 bytes is one second, 1000 ms.
        assertEquals(1000, info.durationMillis());
        // The stream is left positioned at the first PCM byte, with the whole data chunk still
        // unread.
        assertEquals(176400, in.available());
        try {
            // The RIFF tag is right but the form type is "AVI ", so the header is refused.
            TranscriptionEngine.readWavHeader(new ByteArrayInputStream("RIFF\0\0\0\0AVI LIST".getBytes(StandardCharsets.US_ASCII)));
            fail();
        } catch (IOException expected) {
            assertEquals("Not a RIFF/WAVE file", expected.getMessage());
        }
    }

    @Test
    public void pcmSourcesReadWavAndDecodedInput() throws Exception {
        // Mono 300 Hz at 22050 Hz for 0.5 s: 11025 samples, 22050 bytes.
        byte[] pcm = TestAudio.pcm(22050, 0.5, 0.5, 300);
        Uri wav = Uri.fromFile(TestAudio.wav("mono.wav", 22050, 1, pcm));
        // A WAV must read back as exactly the PCM that was written after its header.
        try (PcmAudioSource source = PcmAudioSource.open(context, wav)) {
            assertEquals(22050, source.sampleRate);
            assertEquals(1, source.channels);
            assertArrayEquals(pcm, readAll(source::read));
        }
        AudioDecoderStream stream = AudioDecoderStream.open(context, wav);
        assertEquals(22050, stream.sampleRate);
        assertArrayEquals(pcm, readAll((buffer, offset, length) -> stream.read(buffer, length)));
        stream.close();
        // 22050 bytes / (22050 Hz × 1 channel × 2 bytes) = 0.5 s, 500 ms.
        assertEquals(500, TranscriptionEngine.durationMillis(context, wav));

        // Another format goes through the extractor and a decoder (here one that passes PCM on).
        File other = new File(context.getCacheDir(), "clip.test");
        // One byte is enough because the shadow extractor, not the file content, supplies the
        // track.
        Files.write(other.toPath(), new byte[]{1});
        Uri uri = Uri.fromFile(other);
        MediaFormat format = MediaFormat.createAudioFormat("audio/x-test", 22050, 1);
        // Duration is in microseconds: 500,000 µs is 0.5 s.
        format.setLong(MediaFormat.KEY_DURATION, 500_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), format, pcm);
        // The shadow decoder copies each input buffer unchanged to its output, so decoding yields
        // the registered PCM.
        ShadowMediaCodec.addDecoder("audio/x-test", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        try (PcmAudioSource source = PcmAudioSource.open(context, uri)) {
            // The expected 22050 equals both the PCM length and 0.5 s × 22050 Hz × 1 channel × 2
            // bytes.
            assertEquals(22050, source.totalBytes);
            assertArrayEquals(pcm, readAll(source::read));
        }
        AudioDecoderStream decoded = AudioDecoderStream.open(context, uri);
        assertArrayEquals(pcm, readAll((buffer, offset, length) -> decoded.read(buffer, length)));
        decoded.close();

        // For a file that is not a WAV, the duration must come from the metadata retriever, given
        // here as "500" ms.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        assertEquals(500, TranscriptionEngine.durationMillis(context, uri));
    }

    /**
     * Lets readAll take both read signatures: PcmAudioSource's with an offset and
     * AudioDecoderStream's without one.
     */
    private interface Reader {
        int read(byte[] buffer, int offset, int length) throws IOException;
    }

    private static byte[] readAll(Reader reader) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[3000];
        // Reads 3000-byte blocks until read returns 0 or less, so a read that returns 0 ends the
        // collection.
        for (int n; (n = reader.read(buffer, 0, buffer.length)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
