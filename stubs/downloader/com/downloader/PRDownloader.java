package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the PRDownloader library, which no registry here serves: only the calls the app
 * makes. download(url, dir, name).build() gives a request whose start() fetches the url with
 * OkHttp into dir/name on a thread of its own and reports on the main thread.
 */
public class PRDownloader {

    public static Builder download(String url, String dirPath, String fileName) {
        return new Builder(url, new File(dirPath, fileName));
    }

    public static class Builder {
        private final String url;
        private final File file;

        Builder(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public Request build() {
            return new Request(url, file);
        }
    }

    public static class Request {
        private final String url;
        private final File file;
        private final Handler main = new Handler(Looper.getMainLooper());
        private OnStartOrResumeListener onStartOrResume;
        private OnProgressListener onProgress;

        Request(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public Request setOnStartOrResumeListener(OnStartOrResumeListener listener) {
            onStartOrResume = listener;
            return this;
        }

        /** Nothing pauses or cancels a download here: these listeners are never called. */
        public Request setOnPauseListener(OnPauseListener listener) {
            return this;
        }

        public Request setOnCancelListener(OnCancelListener listener) {
            return this;
        }

        public Request setOnProgressListener(OnProgressListener listener) {
            onProgress = listener;
            return this;
        }

        public int start(final OnDownloadListener listener) {
            // In this stub the start-or-resume listener runs at once on the caller's thread with
            // no null check, as the progress listener does in fetch; PRDownloader calls these
            // listeners only when they are set.
            onStartOrResume.onStartOrResume();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fetch();
                        main.post(listener::onDownloadComplete);
                    } catch (Exception e) {
                        final Error error = new Error(String.valueOf(e.getMessage()));
                        main.post(() -> listener.onError(error));
                    }
                }
            }, "download").start();
            // The id here hashes only the file path, unlike PRDownloader, which derives it from
            // the url, directory and file name together.
            return file.getAbsolutePath().hashCode();
        }

        private void fetch() throws IOException {
            okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                long total = response.body().contentLength();
                file.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        final Progress progress = new Progress(done, total);
                        main.post(() -> onProgress.onProgress(progress));
                    }
                }
            }
        }
    }
}
