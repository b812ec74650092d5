package unnamed;

import java.io.File;

/**
 * One file of a model: where it comes from, where it goes and its exact size in bytes.
 */
public final class DownloadItem {
    public final String url;
    public final File file;
    public final long size;

    public DownloadItem(String url, File file, long size) {
        this.url = url;
        this.file = file;
        this.size = size;
    }
}
