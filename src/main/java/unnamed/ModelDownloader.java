package unnamed;

/**
 * What ModelDownloadService tells about its download, from the download thread.
 */
public interface ModelDownloader {
    void onProgress(long done, long total, String name);

    void onComplete();

    void onError(String message);
}
