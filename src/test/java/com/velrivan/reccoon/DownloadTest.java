/*
 * Robolectric tests of fetching the speech model. A local server stands in for the model hosts,
 * serving files written under a temporary folder, and a manifest from the transcript store lists
 * what to fetch. The tests follow a transcribe tap on a player without the model through the
 * download service into a finished transcript. They also cover retrying a cut-off body, refusing
 * an unknown model or a second download, and resuming or restarting .part files, both through the
 * store's downloadFile and through ModelRepository. The service's static state is shared between
 * tests, so each test starts from a reset flag.
 */
package com.velrivan.reccoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.DownloadItem;
import unnamed.DownloadProgress;
import unnamed.TranscriptStore;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalFileServer server;
    private ArrayList<DownloadItem> items;

    @Before
    public void serveTheModelHosts() throws Exception {
        // The flag is static and outlives a test; if it were left true, the service would start no
        // download thread, as the refusal test shows.
        ModelDownloadService.downloading = false;
        server = new LocalFileServer(folder.getRoot()).route();
        // Manifest positions used below: item 0 is the VAD model and item 4 the tokens file; items
        // 1 to 3 are only given sparse files of their sizes.
        items = new TranscriptStore(context, 1).buildManifest(1);
    }

    @After
    public void stopServing() {
        server.close();
    }

    /** The host's copy of a manifest item, with random content of the item's size. */
    private byte[] hosted(DownloadItem item) throws Exception {
        // Seeding Random with the size makes the content the same on every call for the same item,
        // and the cast needs a size below 2 GB.
        byte[] data = new byte[(int) item.size];
        new Random(item.size).nextBytes(data);
        File file = server.file(item.url);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    private PlayerActivity playerWithoutModel() throws Exception {
        Intent open = TestAudio.openFirst(TestAudio.record(TestAudio.join(
                TestAudio.pcm(44100, 0.5, 0.5, 440, 440), TestAudio.pcm(44100, 0.5, 0, 0, 0)), -1));
        return Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
    }

    /** The download start that the player asked for, past the recording service's starts. */
    private static Intent startedDownload(PlayerActivity player) {
        Intent intent;
        do {
            // The player also starts the recording service, so started services are skipped until
            // the download service's intent turns up.
            intent = shadowOf(player).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(ModelDownloadService.class.getName()));
        return intent;
    }

    private ServiceController<ModelDownloadService> startService(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1, as the
        // system would.
        return Robolectric.buildService(ModelDownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void transcribeDownloadsTheMissingModelThenTranscribes() throws Exception {
        byte[] vad = hosted(items.get(0));
        byte[] tokens = hosted(items.get(4));
        // Sparse files of the right sizes count the three large files as present, so only the VAD
        // model and the tokens file have to be fetched.
        for (DownloadItem item : items.subList(1, 4)) TranscriptionTest.sparse(item.file, item.size);
        File part = new File(items.get(4).file.getPath() + ".part");
        // The .part holds the real first 40,000 bytes of the tokens file, so the finished file
        // only matches if the download resumed after them.
        Files.write(part.toPath(), Arrays.copyOf(tokens, 40_000));

        PlayerActivity player = playerWithoutModel();
        player.transcribeButton.performClick();
        // Right after the tap there is no byte count yet, so the bar is indeterminate.
        assertTrue(player.progressBar.isIndeterminate());
        // The player registers its listener as the service's static downloader, which is how
        // progress reaches the screen.
        assertEquals(player.downloadListener, ModelDownloadService.downloader);
        Intent start = startedDownload(player);
        assertEquals("com.velrivan.reccoon.action.DOWNLOAD_MODEL", start.getAction());
        assertEquals("PARAKEET_V3", start.getStringExtra("model"));

        ServiceController<ModelDownloadService> service = startService(start);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification uses id 2 on the model download channel, with a progress
        // scale of 1000.
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("reccoon_model_download", notification.getChannelId());
        assertEquals(1000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joining the download thread by name makes the file checks below see finished files.
            if (thread.getName().equals("reccoon-model-download")) thread.join();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertArrayEquals(vad, Files.readAllBytes(items.get(0).file.toPath()));
        assertArrayEquals(tokens, Files.readAllBytes(items.get(4).file.toPath()));
        // Once done, the downloaded byte count equals the total.
        assertEquals(ModelDownloadService.totalBytes, ModelDownloadService.downloadedBytes);

        // The player shows the progress, then the transcription that the download starts.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(player.progressBar.isIndeterminate());
        assertTrue(player.progressBar.getProgress() > 900);
        assertTrue(player.statusText.getText().toString().startsWith("Downloading model"));
        // The first pass runs the download's completion, which starts the transcribe thread.
        TestAudio.finish("transcribe");
        // A second call with the same name covers the transcribe thread the first one started;
        // only after it does the first transcript row exist.
        TestAudio.finish("transcribe");
        assertEquals("[0:00]    440Hz", ((TextView) player.transcriptContainer.getChildAt(0)).getText().toString());
        service.destroy();
        // Destroying the service clears the static flag.
        assertFalse(ModelDownloadService.downloading);
    }

    @Test
    public void aShortBodyIsRetriedThenTheErrorIsShown() throws Exception {
        hosted(items.get(0));
        // The server ends every response body after 100 bytes, so no attempt can finish the file.
        server.cutAfter = 100;
        PlayerActivity player = playerWithoutModel();
        player.transcribeButton.performClick();
        startService(startedDownload(player));
        // Interrupting the download thread skips the backoff between attempts.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("reccoon-model-download")) thread.interrupt();
        }
        TestAudio.finish("reccoon-model-download");
        // The last error reaches the status text, and the screen returns to its idle state with
        // Transcribe enabled and the bar hidden.
        assertEquals("Incomplete download for silero_vad.onnx (have 600 of 643854 bytes)",
                player.statusText.getText().toString());
        assertTrue(player.transcribeButton.isEnabled());
        assertEquals(View.GONE, player.progressBar.getVisibility());
    }

    @Test
    public void theServiceRefusesAnUnknownModelAndASecondDownload() throws Exception {
        Intent intent = new Intent(context, ModelDownloadService.class)
                .setAction("com.velrivan.reccoon.action.DOWNLOAD_MODEL").putExtra("model", "WHISPER");
        // An unknown model name makes the service stop itself at once without raising the flag.
        assertTrue(shadowOf(startService(intent).get()).isStoppedBySelf());
        assertFalse(ModelDownloadService.downloading);

        ModelDownloadService.downloading = true;
        ServiceController<ModelDownloadService> second = startService(intent.putExtra("model", "PARAKEET_V3"));
        // With the flag forced on, a valid request still goes to the foreground with id 2, but no
        // download thread starts.
        assertEquals(2, shadowOf(second.get()).getLastForegroundNotificationId());
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("reccoon-model-download")));
        // Cleared here as well so that no later test inherits it.
        ModelDownloadService.downloading = false;
    }

    @Test
    public void aPartResumesOn206StartsOverOn200AndIsDroppedWhenTooLong() throws Exception {
        DownloadItem item = items.get(4);
        byte[] tokens = hosted(item);
        File part = new File(folder.getRoot(), "tokens.part");
        File target = new File(folder.getRoot(), "tokens.txt");
        // A progress object starting at 0 whose listener ignores every update.
        DownloadProgress progress = new DownloadProgress(0, item.size, (done, total, name) -> { });

        // A 1,000-byte .part of zeros. While the server honours Range, the rest is appended, so
        // the first 1,000 bytes stay zeros and only the remainder matches the hosted content.
        Files.write(part.toPath(), new byte[1000]);
        TranscriptStore.downloadFile(item.url, target, part, item.size, progress);
        byte[] resumed = Files.readAllBytes(target.toPath());
        assertArrayEquals(new byte[1000], Arrays.copyOf(resumed, 1000));
        assertArrayEquals(Arrays.copyOfRange(tokens, 1000, tokens.length), Arrays.copyOfRange(resumed, 1000, resumed.length));

        // With Range ignored, the server sends the whole body, so the part is discarded and the
        // result equals the hosted file exactly.
        server.ignoreRange = true;
        Files.write(part.toPath(), new byte[1000]);
        TranscriptStore.downloadFile(item.url, target, part, item.size, progress);
        assertArrayEquals(tokens, Files.readAllBytes(target.toPath()));

        server.ignoreRange = false;
        // A part one byte longer than the item cannot be resumed; it is dropped, the file is
        // fetched whole, and no .part is left behind.
        Files.write(part.toPath(), new byte[(int) item.size + 1]);
        TranscriptStore.downloadFile(item.url, target, part, item.size, progress);
        assertArrayEquals(tokens, Files.readAllBytes(target.toPath()));
        assertFalse(part.exists());
    }

    @Test
    public void modelRepositoryResumesTheSameWay() throws Exception {
        // The repository takes the same resume path as the store, so a zero-filled tokens .part
        // must again survive as the first 1,000 bytes.
        ModelRepository models = new ModelRepository(context);
        ModelRepository.Model model = ModelRepository.Model.PARAKEET_V3;
        String host = "https://huggingface.co/csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/main/";
        // The VAD model is hosted at the manifest item's URL with its expected size of 643,854
        // bytes.
        byte[] vad = hosted(new DownloadItem(items.get(0).url, null, 643_854L));
        // The tokens file is served from the model's own base URL, sized by the model's
        // tokensBytes.
        byte[] tokens = hosted(new DownloadItem(host + "tokens.txt", null, model.tokensBytes));
        TranscriptionTest.sparse(models.encoder(model), model.encoderBytes);
        TranscriptionTest.sparse(models.decoder(model), model.decoderBytes);
        TranscriptionTest.sparse(models.joiner(model), model.joinerBytes);
        File part = new File(models.tokens(model).getPath() + ".part");
        Files.write(part.toPath(), new byte[1000]);

        // One-element arrays let the anonymous listener write results, because it can only capture
        // effectively final locals.
        boolean[] complete = new boolean[1];
        long[] last = new long[1];
        models.download(model, new ModelRepository.Listener() {
            @Override
            public void onProgress(long downloaded, long total, String fileName) {
                last[0] = downloaded;
            }

            @Override
            public void onComplete() {
                complete[0] = true;
            }
        });
        // The test expects download to have finished and called onComplete by the time it returns.
        assertTrue(complete[0] && models.isReady(model));
        // The last progress report covers every byte of the model.
        assertEquals(model.totalBytes(), last[0]);
        assertArrayEquals(vad, Files.readAllBytes(models.vadModel().toPath()));
        byte[] resumed = Files.readAllBytes(models.tokens(model).toPath());
        // Only bytes from 1,000 on come from the server; the first 1,000 are the zeros that the
        // resumed part already held.
        assertArrayEquals(Arrays.copyOfRange(tokens, 1000, tokens.length), Arrays.copyOfRange(resumed, 1000, resumed.length));
    }
}
