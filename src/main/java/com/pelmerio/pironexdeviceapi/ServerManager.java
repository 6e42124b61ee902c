/*
 * Sends signed form-encoded POST requests to a reseller API and downloads raw files, doing the
 * network work on AsyncTask background threads. Each call builds a RequestItem that snapshots the
 * project name, API key and salt under the manager's lock, fills its params and adds an HMAC of
 * selected values. HttpRequestTask posts the item, parses the body into a JSONObject inside a
 * ResponseItem, and hands that to the item's callback on the main thread. There, each operation's
 * lambda maps res_code to an ACTION_STATE. setApiInfo must run before a request is built, because
 * items copy the credentials when they are created.
 */
package com.pelmerio.pironexdeviceapi;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Base64;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.FileLoadCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.LoginCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.ServerResultCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

final class ServerManager {
    /**
     * Any res_code other than this is reported as ACTION_STATE_SERVER_ERROR, with res_code_text as
     * the message when the server supplies it.
     */
    private static final int RES_CODE_SUCCESS   = 0;

    private static final String api_url = "https://vendor-portal.example/reseller-api.php";

    private static final String TAG = "PiServerManager";
    /**
     * Together with apiKey and projectSalt this is guarded by the manager's monitor; setApiInfo
     * writes all three and the RequestItem constructor reads them under the same lock.
     */
    private String projectName = "";
    private String apiKey = "";

    private static final String REQ_ID      = "req_id";
    private static final String REQ_ACCOUNT_E_MAIL = "account_email";
    private static final String REQ_ACCOUNT_PASSWORD = "account_password";

    private static final String REQ_RANDOM  = "req_random";
    private static final String REQ_HASH    = "req_hash";

    private static final String RES_CODE    = "res_code";
    private static final String RES_CODE_TEXT    = "res_code_text";

    private static final String ACCOUNT_KEY = "account_key";
    private static final String MEMBER = "member";

    private String projectSalt = "";


    /**
     * Nulls are stored as empty strings, so the auth header and HMAC key are never null. The lock
     * makes the three values change together, so a request never mixes old and new credentials.
     */
    void setApiInfo(String _projectName, String _apiKey, String projectSalt)
    {
        synchronized (this)
        {
            this.projectName = (_projectName == null) ? "" : _projectName;
            this.apiKey = (_apiKey == null) ? "" : _apiKey;
            this.projectSalt = (projectSalt == null) ? "" : projectSalt;
        }
    }


    /**
     * Request id 101. On success the callback gets member.account_key; on every failure it gets an
     * empty key and a message.
     */
    void loginAccountWithEMail(String accountEMail, String accountPassword, final LoginCallback callback) {
        final ServerManager.RequestItem item = new RequestItem(this, 101);
        final String hashedPassword = PiTools.sha1(accountPassword);
        final String randomString = PiTools.randomStringWithLength(16);
        item.params.put(REQ_ACCOUNT_E_MAIL, accountEMail);
        item.params.put(REQ_ACCOUNT_PASSWORD, hashedPassword);
        item.params.put(REQ_RANDOM,  randomString);
        // The signature covers email, hashed password and random string, concatenated in that
        // order with no separators, keyed with the snapshotted salt.
        item.params.put(REQ_HASH, item.hashParams(accountEMail + hashedPassword + randomString));

        // Runs on the main thread from onPostExecute. json is non-null only when response_state is
        // OK, which is why the state is checked before json is touched.
        item.dataReceivedCallback = (response_state, message, json) -> {
            if(callback == null)
                return;

            // Transport and parse failures are passed through with their state and message
            // unchanged.
            if(response_state != ACTION_STATE.ACTION_STATE_OK)
            {
                callback.onLoginDone(response_state, message, "");
                return;
            }

            if(!json.has(RES_CODE))
            {
                callback.onLoginDone(ACTION_STATE.ACTION_STATE_SERVER_ERROR, "Malformated Answer from Server.", "");
                return;
            }

            // getInt and getString throw JSONException on wrong types, for example a non-numeric
            // res_code, which the catch below reports as a server error.
            try {
                int resCode = json.getInt(RES_CODE);
                if(resCode != RES_CODE_SUCCESS)
                {
                    if(json.has(RES_CODE_TEXT))
                        callback.onLoginDone(ACTION_STATE.ACTION_STATE_SERVER_ERROR, json.getString(RES_CODE_TEXT), "");
                    else
                        callback.onLoginDone(ACTION_STATE.ACTION_STATE_SERVER_ERROR, "Malformated Answer from Server.", "");
                    return;
                }

                if(!json.has(MEMBER))
                {
                    callback.onLoginDone(ACTION_STATE.ACTION_STATE_SERVER_ERROR, "Malformated Answer from Server.", "");
                    return;
                }
                // getJSONObject throws if member is not an object, which also ends in the catch.
                JSONObject member = json.getJSONObject(MEMBER);
                if(member == null || !member.has(ACCOUNT_KEY)) {
                    callback.onLoginDone(ACTION_STATE.ACTION_STATE_SERVER_ERROR, "Malformated Answer from Server.", "");
                    return;
                }

                String accountKey = member.getString(ACCOUNT_KEY);
                callback.onLoginDone(ACTION_STATE.ACTION_STATE_OK, "ok", accountKey);

            } catch (Exception e) {
                e.printStackTrace();
                callback.onLoginDone(ACTION_STATE.ACTION_STATE_SERVER_ERROR, e.getMessage(), "");
            }
        };

        HttpRequestTask httpRequestTask = new HttpRequestTask();
        httpRequestTask.execute(item);
    }


    /**
     * Plain GET with no auth header and no signing; the callback gets either the bytes or an
     * Error.
     */
    void loadUrl(String url, FileLoadCallback callback)
    {
        new FileLoadTask(callback).execute(url);
    }

    private static class FileLoadTask extends AsyncTask<String, Void, byte[]> {
        private final FileLoadCallback callback;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main thread.
         */
        private String errorMessage = null;

        FileLoadTask(FileLoadCallback callback) {
            this.callback = callback;
        }

        @Override
        protected byte[] doInBackground(String... urls) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(40000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorMessage = "HTTP " + conn.getResponseCode();
                    return null;
                }
                try (InputStream is = conn.getInputStream()) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = is.read(buffer)) != -1)
                        data.write(buffer, 0, count);
                    return data.toByteArray();
                }
            } catch (IOException e) {
                // String.valueOf turns a null exception message into the text "null", so the Error
                // always has a message string.
                errorMessage = String.valueOf(e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] data) {
            // Exactly one of the two arguments is non-null: the data on success, or an Error built
            // from errorMessage on failure.
            if (callback != null)
                callback.onFileLoaded(data, data == null ? new Error(errorMessage) : null);
        }
    }

    /**
     * Request id 601. The new salt goes in bt_registration_update and is signed with the salt
     * captured when the item was built, not with the new one; this method does not change
     * projectSalt itself.
     */
    void sendNewSaltToServer(String salt, final ActionResultCallback callback) {
        final ServerManager.RequestItem item = new RequestItem(this, 601);
        final String randomString = PiTools.randomStringWithLength(16);
        item.params.put("bt_registration_update", salt);
        item.params.put(REQ_RANDOM,  randomString);
        item.params.put(REQ_HASH, item.hashParams(salt + randomString));


        // Same res_code mapping as the login handler, but success carries no payload and is
        // reported as "ok".
        item.dataReceivedCallback = (response_state, message, json) -> {
            if(callback == null)
                return;

            if(response_state != ACTION_STATE.ACTION_STATE_OK)
            {
                callback.onActionDone(response_state, message);
                return;
            }

            if(!json.has(RES_CODE))
            {
                callback.onActionDone(ACTION_STATE.ACTION_STATE_SERVER_ERROR, "Malformated Answer from Server.");
                return;
            }

            try {
                int resCode = json.getInt(RES_CODE);
                if(resCode != RES_CODE_SUCCESS)
                {
                    if(json.has(RES_CODE_TEXT))
                        callback.onActionDone(ACTION_STATE.ACTION_STATE_SERVER_ERROR, json.getString(RES_CODE_TEXT));
                    else
                        callback.onActionDone(ACTION_STATE.ACTION_STATE_SERVER_ERROR, "Malformated Answer from Server.");
                    return;
                }

                callback.onActionDone(ACTION_STATE.ACTION_STATE_OK, "ok");

            } catch (Exception e) {
                e.printStackTrace();
                callback.onActionDone(ACTION_STATE.ACTION_STATE_SERVER_ERROR, e.getMessage());
            }
        };

        HttpRequestTask httpRequestTask = new HttpRequestTask();
        httpRequestTask.execute(item);

    }

    /**
     * doInBackground always returns a ResponseItem, so every failure reaches the callback as a
     * state and message rather than as an exception.
     */
    private class HttpRequestTask extends AsyncTask<RequestItem, Void, ResponseItem> {

        @Override
        protected ResponseItem doInBackground(RequestItem... items) {
            InputStream is = null;

            final RequestItem item = items[0];
            final ResponseItem response = new ResponseItem();
            response.id = item.id;
            response.dataReceivedCallback = item.dataReceivedCallback;

            // The state starts as an error so that any exception path reports failure; only a
            // fully parsed JSON body switches it to OK.
            response.state = ACTION_STATE.ACTION_STATE_SERVER_ERROR;
            response.message = "Unexpected error";

            try {
                // req_id comes first, then the params in ContentValues key order, which is not
                // defined. The signature does not depend on this order because it is computed over
                // the raw values, not over this string.
                String params = REQ_ID + "=" + String.valueOf(item.id);
                for (String key: item.params.keySet()) {
                    params += "&";
                    // values are form-encoded so that '&', '=' or '+' in them cannot alter the request
                    params += key + "=" + URLEncoder.encode(String.valueOf(item.params.get(key)), "UTF-8");
                }

                URL url = new URL(PiDeviceManager.portalUrl(api_url));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(40000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");

                // The credentials go as Basic auth built from "projectName:apiKey". NO_WRAP keeps
                // the Base64 value on one line, as a header requires.
                String auth = "Basic " + Base64.encodeToString(item.auth.getBytes("UTF-8"), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", auth);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(params);

                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                is = conn.getInputStream();

                String buffer = this.readIt(is);
                // A body that is not a JSON object, including an empty one, throws JSONException
                // and is reported as a server error with the parser's message.
                JSONObject json = new JSONObject(buffer);

                response.json = json;
                response.state = ACTION_STATE.ACTION_STATE_OK;
                response.message = "ok";

            } catch (MalformedURLException e) {
                response.message = e.getMessage();
            } catch (IOException e) {
                response.message = e.getMessage();
            } catch (JSONException e) {
                response.message = e.getMessage();
            } finally {
                // A failure while closing is ignored, so the result already computed is still
                // returned.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResponseItem result) {
            // Runs on the main thread. A request built without a callback completes silently.
            if(result.dataReceivedCallback != null)
                result.dataReceivedCallback.onDataReceived(result.state, result.message, result.json);
        }

        /**
         * Decodes the whole stream as UTF-8 in chunks of 512 chars. An empty stream yields an
         * empty string, which the JSONObject constructor then rejects.
         */
        public String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        
             char[] buffer = new char[512];
    
             BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
             String final_string = "";
             int count;
             while ((count = br.read(buffer)) != -1) {
                 String read = new String(buffer, 0, count);
                 final_string += read;
    
             }
              return final_string;
        }
    }


    /**
     * Carries the request id sent as req_id, the params and the result handler. auth and salt are
     * final copies taken when the item is created, so a later setApiInfo does not affect requests
     * already built.
     */
    private class RequestItem {
        public int id;
        public final String auth;
        public final String salt;
        public ContentValues params = new ContentValues();
        public ServerResultCallback dataReceivedCallback = null;

        /**
         * Locks on the same manager that setApiInfo synchronizes on, so the salt and auth string
         * come from one consistent set of values.
         */
        public  RequestItem(ServerManager serverManager, final int id)
        {
            super();
            this.id = id;
            synchronized (serverManager)
            {
                salt = serverManager.projectSalt;
                auth = serverManager.projectName + ":" + serverManager.apiKey;
            }
        }

        /**
         * HMAC-SHA256 of the given concatenated values, keyed with the salt snapshot held by this
         * item.
         */
        private String hashParams(String params)
        {
            return PiTools.hmacSha256(params, salt);
        }
    }

    /**
     * The default state is never delivered through HttpRequestTask, which overwrites it with
     * SERVER_ERROR before doing any work.
     */
    private class ResponseItem {
        public int id;
        public ACTION_STATE state = ACTION_STATE.ACTION_STATE_MISSING_API_INFO;
        public String message = "";
        public JSONObject json = null;
        public ServerResultCallback dataReceivedCallback = null;
    }

}
