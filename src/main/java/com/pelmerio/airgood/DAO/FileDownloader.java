package com.pelmerio.airgood.DAO;

import com.pelmerio.airgood.Util.Interfaces.ResponseListener;

/**
 * Fetches a file off the main thread and hands its bytes to the listener.
 */
public class FileDownloader {

    private final String url;
    private final ResponseListener listener;

    public FileDownloader(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        throw new UnsupportedOperationException("issue 5");
    }
}
