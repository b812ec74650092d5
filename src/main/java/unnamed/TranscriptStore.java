/*
 * Keeps app data under one directory chosen at construction: speech model files, transcripts or
 * markers. buildManifest lists each model file with its URL and exact byte size, and isComplete
 * counts a file as present only at that size. downloadAll fetches the missing files through
 * downloadFile, which resumes a .part file and hands it to finishDownload to check and rename. One
 * DownloadProgress is shared across the loop, so each report adds the completed files to the
 * current file's bytes. Transcripts and markers are read and written as indented UTF-8 JSON named
 * by id.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TranscriptStore {
	/**
	 * Root for every path this store builds; set once by whichever constructor runs.
	 */
	public final File dir;

	/**
	 * Uses the transcripts folder in internal app storage.
	 */
	public TranscriptStore(AppContextHolder holder) {
		dir = new File(holder.getApplicationContext().getFilesDir(), "transcripts");
	}

	/**
	 * Kind 1 selects model storage on external files, falling back to internal when external
	 * storage is unavailable; any other kind selects the markers directory.
	 */
	public TranscriptStore(Context context, int kind) {
		switch (kind) {
			case 1:
				Context appContext = context.getApplicationContext();
				File externalDir = appContext.getExternalFilesDir(null);
				if (externalDir == null) externalDir = appContext.getFilesDir();
				this.dir = new File(externalDir, "models");
				// Copy models left in the older package's storage, if any
				try {
					// Two levels up from the app's files directory is the folder holding
					// per-package directories, where a sibling package's files/models tree is
					// looked for.
					File packageDir = externalDir.getParentFile();
					File dataDir = packageDir != null ? packageDir.getParentFile() : null;
					if (dataDir != null) {
						File appDir = new File(dataDir, "com.example.reccoon");
						File filesDir = new File(appDir, "files");
						File oldModels = new File(filesDir, "models");
						if (oldModels.isDirectory()) copyRecursive(oldModels, dir);
					}
				} catch (Exception ignored) {
				}
				break;
			default:
				// Any kind other than 1, including 0, uses the markers folder in internal storage.
				this.dir = new File(context.getApplicationContext().getFilesDir(), "markers");
		}
	}

	/**
	 * Mirrors src into dst depth first, skipping any file already present at the destination, so
	 * nothing is overwritten. Does nothing when src cannot be listed or dst cannot be created.
	 */
	public static void copyRecursive(File src, File dst) {
		var files = src.listFiles();
		if (files != null && (dst.isDirectory() || dst.mkdirs())) {
			for (var child : files) {
				File to = new File(dst, child.getName());
				if (child.isDirectory()) {
					copyRecursive(child, to);
				} else if (!to.exists()) {
					// Bytes go to a .migrate sibling, are synced, then renamed, so a half-copied
					// file never takes the final name.
					final File temp = new File(to.getParentFile(), to.getName() + ".migrate");
					try (
							var input = new FileInputStream(child);
							var output = new FileOutputStream(temp)
					) {
						var buffer = new byte[256 * 1024];
						int bytesRead;
						while ((bytesRead = input.read(buffer)) > 0) {
							output.write(buffer, 0, bytesRead);
						}
						output.getFD().sync();
						temp.renameTo(to);
						// Skips the cleanup below, which runs only after a copy error.
						continue;
					} catch (Exception ignored) {
					}
					temp.delete();
				}
			}
		}
	}

	/**
	 * Always starts with the VAD file. Mode 0 then throws a NullPointerException via throw null,
	 * and every other mode adds the same four model files under getModelDir(mode). Each size is
	 * the exact byte count that isComplete and finishDownload check against.
	 */
	public ArrayList<DownloadItem> buildManifest(int mode) {
		var items = new ArrayList<DownloadItem>();
		items.add(new DownloadItem("https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/silero_vad.onnx", new File(dir, "silero_vad.onnx"), 643_854L));
		switch (mode) {
			case 0:
				throw null;
			default:
				items.add(new DownloadItem("https://huggingface.co/csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/encoder.int8.onnx", new File(getModelDir(mode), "encoder.int8.onnx"), 652_184_281L));
				items.add(new DownloadItem("https://huggingface.co/csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/decoder.int8.onnx", new File(getModelDir(mode), "decoder.int8.onnx"), 11_845_275L));
				items.add(new DownloadItem("https://huggingface.co/csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/joiner.int8.onnx", new File(getModelDir(mode), "joiner.int8.onnx"), 6_355_277L));
				items.add(new DownloadItem("https://huggingface.co/csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/2bda32ec70b097a55adaa07d9a7173915b43cc78/tokens.txt", new File(getModelDir(mode), "tokens.txt"), 93_939L));
				break;
		}
		return items;
	}

	/**
	 * Returns false at the first file that is missing or has the wrong size; the VAD file is
	 * checked before buildManifest runs, so in mode 0 a missing VAD file returns false instead of
	 * throwing.
	 */
	public boolean isModelReady(int mode) {
		if (!isComplete(new File(dir, "silero_vad.onnx"), 643_854L)) {
			return false;
		}
		for (var item : buildManifest(mode)) {
			if (!isComplete(item.file, item.size)) {
				return false;
			}
		}
		return true;
	}

	public void downloadAll(int mode, ProgressListener listener) throws IOException {
		var items = buildManifest(mode);
		var totalSize = 0L;
		var doneSize = 0L;
		// Files already complete count toward doneSize, so progress starts from them rather than
		// from zero.
		for (var item : items) {
			totalSize += item.size;
			if (isComplete(item.file, item.size)) {
				doneSize += item.size;
			}
		}
		var progress = new DownloadProgress(doneSize, totalSize, listener);
		// First report comes before any network access and carries an empty name; with only the
		// VAD file present it reports 643,854 of 671,122,626.
		progress.listener.onProgress(Math.min(progress.totalBytes + progress.downloadedBytes, progress.totalSize), progress.totalSize, "");
		items:
		for (var item : items) {
			if (isComplete(item.file, item.size)) {
				continue;
			}
			final File parent = item.file.getParentFile();
			// Throws, leaving this and later items undownloaded.
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				Failures.failFor(parent, "Cannot create ");
				return;
			}
			// The partial file sits beside the target, so a later call can resume from it.
			var part = new File(parent, item.file.getName() + ".part");
			IOException lastError = null;
			// Up to six attempts with exponential backoff between them
			for (int i = 1; i <= 6; i++) {
				try {
					downloadFile(item.url, item.file, part, item.size, progress);
					// Added only after success, so the next file's reports start from the bytes of
					// every finished file.
					progress.totalBytes += item.size;
					continue items;
				} catch (IOException e) {
					lastError = e;
				}
				try {
					// Waits 1000, 2000 and 4000 ms after attempts 1 to 3 and 8000 ms after
					// attempts 4 to 6, since the shift stops at 4. The wait after the sixth
					// failure also runs before the throw, 31 seconds in all.
					var millis = Math.min(8000L, (1L << Math.min(i, 4)) * 500L);
					Thread.sleep(millis);
				} catch (InterruptedException e) {
					// Restores the interrupt flag; later sleeps then throw at once, so the
					// remaining attempts run without delay.
					Thread.currentThread().interrupt();
				}
			}
			// Rethrows the last attempt's error, abandoning this item and every later one.
			throw lastError != null ? lastError : new IOException("Download failed: ".concat(item.url));
		}
	}

	/**
	 * Streams one file into partFile, resuming from its current length, then completes it through
	 * finishDownload. Reports use totalBytes as read on entry, so they count the files finished
	 * before this one.
	 */
	public static void downloadFile(String url, File target, File partFile, long size, DownloadProgress progress) throws IOException {
		var totalSize = progress.totalSize;
		var totalBytes = progress.totalBytes;
		var listener = progress.listener;
		long startingAt = partFile.isFile() ? partFile.length() : 0L;
		// A part already at the expected size is finished without network access, and a larger one
		// is discarded: 120 bytes against size 100 restarts from 0. A size of 0 or less skips both
		// checks.
		if (size > 0L && startingAt >= size) {
			if (startingAt == size) {
				finishDownload(partFile, target, size);
				return;
			}
			partFile.delete();
			startingAt = 0L;
		}
		var connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(30_000);
		connection.setReadTimeout(120_000);
		connection.setRequestProperty("User-Agent", "RECCoon/1.0 (Android)");
		// Asks for unencoded bytes, so the Range offset and the stored length count the same bytes
		// as the expected size.
		connection.setRequestProperty("Accept-Encoding", "identity");
		// Resume a partial download from where it stopped
		if (startingAt > 0L) {
			connection.setRequestProperty("Range", "bytes=" + startingAt + "-");
		}
		try {
			var responseCode = connection.getResponseCode();
			// A 200 response sends the whole body whether or not a Range was asked for, so writing
			// restarts at 0 and overwrites the part. A 206 keeps the resume offset, and any other
			// code throws.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				startingAt = 0L;
			} else if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + responseCode + " for " + url);
			}
			boolean append = startingAt > 0L;
			long writtenBytes = 0L;
			int bytesRead;
			var input = connection.getInputStream();
			try (input; var output = new FileOutputStream(partFile, append)) {
				var buffer = new byte[256 * 1024];
				var lastUpdate = 0L;
				while ((bytesRead = input.read(buffer)) > 0) {
					output.write(buffer, 0, bytesRead);
					writtenBytes += bytesRead;
					long now = System.currentTimeMillis();
					if (now - lastUpdate > 200L) {
						progress.currentName = target.getName();
						progress.downloadedBytes = startingAt + writtenBytes;
						// Example: 12,000,000 bytes of files complete so far plus 5,000,000 of this
						// file reports 17,000,000, clamped to the total.
						listener.onProgress(Math.min(totalBytes + progress.downloadedBytes, totalSize), progress.totalSize, progress.currentName);
						lastUpdate = now;
					}
				}
				// Synced and reported once more after the loop, so the final count arrives even
				// when the last chunk fell inside the 200 ms throttle window.
				output.getFD().sync();
				progress.currentName = target.getName();
				progress.downloadedBytes = startingAt + writtenBytes;
				listener.onProgress(Math.min(totalBytes + progress.downloadedBytes, totalSize), progress.totalSize, progress.currentName);
			}
			// If the body ended short, this throws and the part file stays for the next attempt to
			// resume.
			finishDownload(partFile, target, size);
		} finally {
			// Runs on every path, including HTTP-status and length errors.
			connection.disconnect();
		}
	}

	/**
	 * bytesWritten is the expected size; a length mismatch throws, keeping the part for resume.
	 * Delete or rename failures throw too.
	 */
	public static void finishDownload(File partFile, File target, long bytesWritten) throws IOException {
		if (bytesWritten > 0L && partFile.length() != bytesWritten) {
			throw new IOException("Incomplete download for " + target.getName() + " (have " + partFile.length() + " of " + bytesWritten + " bytes)");
		}
		if (target.exists() && !target.delete()) {
			Failures.failFor(target, "Cannot replace ");
			return;
		}
		if (partFile.renameTo(target)) {
			return;
		}
		Failures.failFor(target, "Cannot move download into place: ");
	}

	/**
	 * A size of 0 or less accepts any existing regular file; otherwise the length must match
	 * exactly, so a truncated or overlong file counts as missing.
	 */
	public static boolean isComplete(File file, long bytes) {
		return file.isFile() && (bytes <= 0L || file.length() == bytes);
	}

	/**
	 * Mode 0 throws; every other mode shares the parakeet-v3 folder under dir.
	 */
	public File getModelDir(int mode) {
		switch (mode) {
			case 0:
				throw null;
			default:
				return new File(dir, "parakeet-v3");
		}
	}

	/**
	 * Returns null when the file is absent or when any read or parse step throws, including an
	 * array element that is not an object.
	 */
	public Transcript loadTranscript(String id) {
		File file = jsonFile(id);
		if (!file.isFile()) {
			return null;
		}
		try (var input = new FileInputStream(file)) {
			// The buffer is sized from the file length at open. The loop handles short reads, and
			// if the file shrank, only the offset bytes actually read are parsed.
			var buffer = new byte[(int) file.length()];
			int offset = 0;
			while (offset < buffer.length) {
				int read = input.read(buffer, offset, buffer.length - offset);
				if (read < 0) {
					break;
				}
				offset += read;
			}
			var root = new JSONObject(new String(buffer, 0, offset, StandardCharsets.UTF_8));
			var transcript = new Transcript();
			transcript.language = root.optString("language", "");
			String savedAt = root.optString("savedAt", "");
			transcript.savedAt = savedAt;
			// A missing or empty savedAt falls back to the file's modification time, formatted in
			// the default time zone.
			if (savedAt.isEmpty()) {
				transcript.savedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(file.lastModified()));
			}
			var segmentsArray = root.optJSONArray("segments");
			if (segmentsArray != null) {
				for (int i = 0; i < segmentsArray.length(); i++) {
					var segObj = segmentsArray.getJSONObject(i);
					// A missing start, end or text defaults to 0.0 or an empty string; times
					// narrow from double to float.
					var segment = new TranscriptSegment((float) segObj.optDouble("start", 0.0), (float) segObj.optDouble("end", 0.0), segObj.optString("text", ""));
					var wordsArray = segObj.optJSONArray("words");
					if (wordsArray != null) {
						for (int j = 0; j < wordsArray.length(); j++) {
							var wordObj = wordsArray.getJSONObject(j);
							segment.words.add(new TranscriptWord((float) wordObj.optDouble("start", 0.0), (float) wordObj.optDouble("end", 0.0), wordObj.optString("text", "")));
						}
					}
					transcript.segments.add(segment);
				}
			}
			return transcript;
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Serializes the transcript as indented JSON and overwrites its file; each JSONException is
	 * wrapped, so callers handle only IOException.
	 */
	public void saveTranscript(String id, Transcript transcript) throws IOException {
		String savedAt = transcript.savedAt;
		if (savedAt == null || savedAt.isEmpty()) {
			// Stamps the caller's transcript object itself, so the stamp persists in memory as
			// well as in the file.
			transcript.savedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
		}
		var root = new JSONObject();
		var segmentsArray = new JSONArray();
		try {
			// A null language is stored as an empty string, matching loadTranscript's default.
			root.put("language", transcript.language != null ? transcript.language : "");
			root.put("savedAt", transcript.savedAt);
			for (var segment : transcript.segments) {
				var segObj = new JSONObject();
				segObj.put("start", segment.start);
				segObj.put("end", segment.end);
				segObj.put("text", segment.text);
				var wordsArray = new JSONArray();
				for (var word : segment.words) {
					var wordObj = new JSONObject();
					wordObj.put("text", word.text);
					wordObj.put("start", word.start);
					wordObj.put("end", word.end);
					wordsArray.put(wordObj);
				}
				segObj.put("words", wordsArray);
				segmentsArray.put(segObj);
			}
			root.put("segments", segmentsArray);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		File parent = dir;
		// Creates the store directory on first save; failure throws before anything is written.
		if (!parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot create transcript directory");
		}
		String json;
		try {
			json = root.toString(2);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (var output = new FileOutputStream(jsonFile(id))) {
			output.write(json.getBytes(StandardCharsets.UTF_8));
		}
	}

	public void saveMarkers(String id, List<Marker> markers) throws IOException {
		// An empty list writes nothing and removes any earlier marker file for this id.
		if (markers.isEmpty()) {
			new File(dir, id.concat(".json")).delete();
			return;
		}
		var array = new JSONArray();
		try {
			for (var marker : markers) {
				var obj = new JSONObject();
				// sampleOffset is stored under the key offset.
				obj.put("index", marker.index);
				obj.put("offset", marker.sampleOffset);
				obj.put("label", marker.label);
				array.put(obj);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		File parent = dir;
		if (!parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot create marker directory");
		}
		String json;
		try {
			json = array.toString(2);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (var output = new FileOutputStream(new File(parent, id.concat(".json")))) {
			output.write(json.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Builds the path dir/id.json, shared by loadTranscript and saveTranscript; saveMarkers builds
	 * the same name inline.
	 */
	public File jsonFile(String id) {
		return new File(dir, id + ".json");
	}
}
