package unnamed;

/**
 * Download progress: bytes done of the total, and the name of the file in progress.
 */
public interface ProgressListener {
    void onProgress(long done, long total, String name);
}
