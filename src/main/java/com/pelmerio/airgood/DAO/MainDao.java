/*
 * Sends form-encoded POST requests to the portal entry URL on a background AsyncTask and reports
 * each outcome to one ResponseListener. getFirmwareFile builds the firmware check form and hands
 * it to post. post writes the body, reads the whole answer and checks its JSON res_code, then
 * passes the text on in onPostExecute. Each call starts its own task, so answers to several calls
 * may reach the same listener in any order.
 */
package com.pelmerio.airgood.DAO;

import android.os.AsyncTask;

import com.pelmerio.airgood.Util.Interfaces.ResponseListener;
import com.pelmerio.airgood.misc.GlobalValues;
import com.pelmerio.pironexdeviceapi.PiDeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app's requests to the portal. The listener gets, on the main thread, true and the portal's
 * JSON text, or false and what went wrong.
 */
public class MainDao {

    /**
     * Sent as req_id to pick the firmware check request on the portal.
     */
    private static final int REQ_FIRMWARE_CHECK = 301;

    private final ResponseListener listener;

    public MainDao(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Asks whether newer firmware exists for the hardware; the answer holds update_available, and
     * with it update_url and update_version.
     */
    public void getFirmwareFile(String hardwareVersion, String firmwareVersion) {
        // Both versions are URL-encoded, but DEVICE_ID is appended as it stands, so it must hold
        // only characters that need no form encoding.
        post("req_id=" + REQ_FIRMWARE_CHECK
                + "&device_id=" + GlobalValues.DEVICE_ID
                + "&hardware_version=" + encode(hardwareVersion)
                + "&firmware_version=" + encode(firmwareVersion));
    }

    /**
     * A null value is sent as an empty string.
     */
    private static String encode(String value) {
        try {
            // If the UTF-8 encoder throws, the value is sent empty rather than failing the
            // request.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void post(String params) {
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... voids) {
                try {
                    // The URL comes from PiDeviceManager.portalUrl for the entry constant; connect
                    // and read timeouts come from GlobalValues.
                    HttpURLConnection conn = (HttpURLConnection) new URL(PiDeviceManager.portalUrl(GlobalValues.PELMERIO_URL_ENTRY)).openConnection();
                    conn.setConnectTimeout(GlobalValues.HTTP_CONNECTION_TIME_OUT);
                    conn.setReadTimeout(GlobalValues.HTTP_READ_OUT_TIME_OUT);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The body stream is closed before reading so the request is complete; for an
                    // HTTP error status getInputStream throws, which lands in the catch below.
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(params.getBytes(StandardCharsets.UTF_8));
                    }
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    // The answer is read in 1024-byte chunks until end of stream and kept whole in
                    // memory.
                    try (InputStream is = conn.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = is.read(buffer)) != -1)
                            answer.write(buffer, 0, count);
                    }
                    String text = answer.toString("UTF-8");
                    // A missing res_code is taken as SERVER_ERROR_INTERN, and text that isn't a
                    // JSON object throws and fails the request.
                    int resCode = new JSONObject(text).optInt("res_code", GlobalValues.SERVER_ERROR_INTERN);
                    // Any code other than SERVER_RESULT_CODE_OK fails with the code in the
                    // message; res_code 500, for example, gives "Portal error 500".
                    if (resCode != GlobalValues.SERVER_RESULT_CODE_OK)
                        return new Object[]{false, "Portal error " + resCode};
                    return new Object[]{true, text};
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null", so the
                    // listener never gets a null second argument from here.
                    return new Object[]{false, String.valueOf(e.getMessage())};
                }
            }

            @Override
            protected void onPostExecute(Object[] result) {
                // onPostExecute runs on the main thread, so the listener is called there; element
                // 0 is the success flag and element 1 the text.
                listener.onResponse((Boolean) result[0], result[1]);
            }
        }.execute();
    }
}
