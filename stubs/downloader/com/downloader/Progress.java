package com.downloader;

/** Stand-in for PRDownloader (no registry serves it): bytes downloaded so far of the whole. */
public class Progress {
    public final long currentBytes;
    public final long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
