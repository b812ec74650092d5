/*
 * Runs on a worker thread: asks the transcription engine for the player's recording, copies the
 * engine's segments and their words into a Transcript, saves it through the player's store and
 * hands it to the screen on the UI thread. The same object is the engine's callback, so progress
 * and cancellation checks come back through onProgress and isCancelled while the engine works. An
 * IOException hides the progress bar, shows the exception's message and turns the buttons back on.
 */
package unnamed;

import android.view.View;

import com.velrivan.reccoon.ModelRepository;
import com.velrivan.reccoon.PlayerActivity;
import com.velrivan.reccoon.R;
import com.velrivan.reccoon.TranscriptionEngine;

import java.io.IOException;

/**
 * Kind 1: transcribes the player's recording off the main thread, saves the transcript and shows
 * it. Progress goes to the player; closing the screen cancels the run.
 */
public final class TranscribeTask implements Runnable, TranscriptionEngine.Callback {
    public final PlayerActivity activity;
    public final int tier;
    public final int kind;

    public TranscribeTask(PlayerActivity activity, int tier, int kind) {
        this.activity = activity;
        this.tier = tier;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            TranscriptionEngine.Result result = new TranscriptionEngine(activity)
                    .transcribe(activity.mediaUri, ModelRepository.Model.PARAKEET_V3, this);
            // A null result ends the run here without any change to the screen.
            if (result == null) return;
            Transcript transcript = new Transcript();
            transcript.language = result.language;
            for (TranscriptionEngine.Segment segment : result.segments) {
                TranscriptSegment line = new TranscriptSegment(segment.startSeconds, segment.endSeconds, segment.text);
                for (TranscriptionEngine.Word word : segment.words) {
                    line.words.add(new TranscriptWord(word.startSeconds, word.endSeconds, word.text));
                }
                transcript.segments.add(line);
            }
            // Saving comes before reading the JSON path, so savedPath names a file that has just
            // been written.
            activity.transcriptStore.saveTranscript(activity.recordingName, transcript);
            transcript.savedPath = activity.transcriptStore.jsonFile(activity.recordingName).getPath();
            activity.runOnUiThread(() -> {
                activity.progressBar.setVisibility(View.GONE);
                activity.showTranscript(transcript);
            });
        } catch (IOException e) {
            activity.runOnUiThread(() -> {
                activity.progressBar.setVisibility(View.GONE);
                activity.statusText.setText(e.getMessage());
                activity.transcribeButton.setEnabled(true);
                // Export is enabled again only if an earlier transcript was already saved.
                activity.exportButton.setEnabled(activity.transcriptSaved);
            });
        }
    }

    @Override
    public void onProgress(int percent, String message) {
        activity.runOnUiThread(() -> {
            activity.progressBar.setIndeterminate(false);
            // Percent is multiplied by ten, so 42 percent sets the bar's progress to 420.
            activity.progressBar.setProgress(percent * 10);
            activity.statusText.setText(activity.getString(R.string.status_transcribing, message, percent));
        });
    }

    @Override
    public boolean isCancelled() {
        // The engine asks this through the callback; the answer is whatever the activity's flag
        // holds at that moment.
        return activity.cancelled;
    }
}
