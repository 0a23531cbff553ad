package unnamed;

import java.io.File;

/** The course of the update download, reported on the main thread. */
public interface DownloadListener {
    void start();

    /** progress and max in bytes */
    void onProgress(int progress, int max);

    /** The APK is complete and its hash matches. */
    void onSuccess(File file);

    /** The download failed or its hash does not match; the partial file is gone. */
    void onError(Exception e);

    /** The user stopped the download. */
    void cancel();
}
