/*
 * Starts one download through PiDeviceManager.downloadFile and turns its outcome into a single
 * ResponseListener call.
 */
package com.pelmerio.airgood.DAO;

import com.pelmerio.airgood.Util.Interfaces.ResponseListener;
import com.pelmerio.pironexdeviceapi.PiDeviceManager;

/**
 * Fetches a file off the main thread; the listener gets, on the main thread, true and the bytes,
 * or false and what went wrong.
 */
public class FileDownloader {

    private final String url;
    private final ResponseListener listener;

    public FileDownloader(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        // Success depends only on error being null; on failure the listener's second argument is
        // the error's message string instead of the data.
        PiDeviceManager.downloadFile(url, (data, error) -> listener.onResponse(error == null, error == null ? data : error.getMessage()));
    }
}
