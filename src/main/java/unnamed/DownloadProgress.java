package unnamed;

/**
 * totalBytes holds bytes of the files complete so far; downloadedBytes counts only the file in
 * progress.
 */
public final class DownloadProgress {
	public long totalBytes;
	public final long totalSize;
	public final ProgressListener listener;
	public long downloadedBytes;
	public String currentName = "";

	public DownloadProgress(long totalBytes, long totalSize, ProgressListener listener) {
		this.totalBytes = totalBytes;
		this.totalSize = totalSize;
		this.listener = listener;
	}
}
