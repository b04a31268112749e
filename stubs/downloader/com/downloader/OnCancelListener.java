package com.downloader;

/** Stand-in for PRDownloader (no registry serves it): see stubs/downloader/com/downloader/PRDownloader.java. */
public interface OnCancelListener {
    void onCancel();
}
