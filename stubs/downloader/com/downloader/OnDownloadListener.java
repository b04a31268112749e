package com.downloader;

/** Stand-in for PRDownloader (no registry serves it): see PRDownloader.java beside it. */
public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
