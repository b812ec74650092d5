package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velrivan.reccoon.ModelDownloadService;
import com.velrivan.reccoon.PlayerActivity;
import com.velrivan.reccoon.R;
import com.velrivan.reccoon.RecordingsProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * The player's buttons, by kind: 0 delete, 1 transcribe, 2 play/pause, 3 next speed, 4 back 5 s,
 * 5 forward 5 s, 6 share, 7 rename, 8 export the transcript.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final int kind;

    public ActionClickListener(PlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.delete_confirm)
                        .setPositiveButton(R.string.delete, (dialog, which) -> {
                            for (File file : recordingFiles(activity.recordingName)) file.delete();
                            activity.finish();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            case 1:
                if (activity.modelStore.isModelReady(1)) {
                    activity.startTranscription(1);
                    break;
                }
                ModelDownloadService.downloader = activity.downloadListener;
                activity.startForegroundService(new Intent(activity, ModelDownloadService.class)
                        .setAction("com.velrivan.reccoon.action.DOWNLOAD_MODEL")
                        .putExtra("model", "PARAKEET_V3"));
                activity.transcribeButton.setEnabled(false);
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.progressBar.setIndeterminate(true);
                activity.statusText.setText(activity.getString(R.string.status_downloading, "", 0));
                break;
            case 2:
                if (activity.player == null || !activity.playerReady) return;
                if (activity.player.isPlaying()) {
                    activity.player.pause();
                } else {
                    activity.player.start();
                    activity.applyPlaybackSpeed();
                }
                activity.updatePlayButton();
                break;
            case 3:
                activity.selectedIndex = (activity.selectedIndex + 1) % PlayerActivity.SPEEDS.length;
                activity.playbackSpeed = PlayerActivity.SPEEDS[activity.selectedIndex];
                activity.speedButton.setText(activity.getString(R.string.speed_format,
                        String.valueOf(activity.playbackSpeed).replace(".0", "")));
                // Setting the speed of a paused player would start it, so it waits for play.
                if (activity.player != null && activity.playerReady && activity.player.isPlaying()) {
                    activity.applyPlaybackSpeed();
                }
                break;
            case 4:
                activity.seekBy(-5000);
                break;
            case 5:
                activity.seekBy(5000);
                break;
            case 6:
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("audio/wav")
                        .putExtra(Intent.EXTRA_STREAM,
                                RecordingsProvider.uriFor(new File(activity.mediaUri.getPath())))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
                break;
            case 7:
                EditText input = new EditText(activity);
                input.setText(activity.recordingName);
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.rename)
                        .setView(input)
                        .setPositiveButton(R.string.rename, (dialog, which) ->
                                rename(input.getText().toString().trim()))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            default:
                Transcript transcript = activity.transcriptStore.loadTranscript(activity.recordingName);
                if (transcript == null) return;
                StringBuilder text = new StringBuilder();
                for (TranscriptSegment segment : transcript.segments) {
                    text.append('[').append(TextFormatter.formatTime((int) (segment.start * 1000)))
                            .append("] ").append(segment.text).append('\n');
                }
                Intent export = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, TextFormatter.formatName(activity.recordingName))
                        .putExtra(Intent.EXTRA_TEXT, text.toString());
                activity.startActivity(Intent.createChooser(export, activity.getString(R.string.export)));
        }
    }

    /** The recording, its transcript JSON and its markers JSON, in that order. */
    public ArrayList<File> recordingFiles(String name) {
        ArrayList<File> files = new ArrayList<>();
        File recording = new File(activity.mediaUri.getPath());
        files.add(new File(recording.getParentFile(), name + ".wav"));
        files.add(activity.transcriptStore.jsonFile(name));
        files.add(new File(activity.markerStore.dir, name + ".json"));
        return files;
    }

    /** Refuses an empty name or one already taken; the transcript and markers follow. */
    public void rename(String newName) {
        ArrayList<File> from = recordingFiles(activity.recordingName);
        ArrayList<File> to = recordingFiles(newName);
        if (newName.isEmpty() || to.get(0).exists()) {
            Toast.makeText(activity, R.string.err_rename, Toast.LENGTH_LONG).show();
            return;
        }
        for (int i = 0; i < from.size(); i++) from.get(i).renameTo(to.get(i));
        activity.recordingName = newName;
        activity.mediaUri = Uri.fromFile(to.get(0));
        activity.titleText.setText(TextFormatter.formatName(newName));
    }
}
