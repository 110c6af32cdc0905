/*
 * Fetches user attributes for a session id and cookie through ServerApi.getAttrs on a background
 * thread, then reports the body to a RequestCallback on the UI thread.
 */
package net.renrira.smail.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

public class ServerRequestTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String cookie;
    private final String sid;
    private RequestCallback callback;
    private final String serverUrl;

    public ServerRequestTask(Context context, String serverUrl, String sid, String cookie, RequestCallback callback) {
        super();
        this.context = context;
        this.callback = callback;
        this.serverUrl = serverUrl;
        this.sid = sid;
        this.cookie = cookie;
    }

    protected String doGetAttrs(Void... params) {
        return ServerApi.getAttrs(context, serverUrl, sid, cookie);
    }

    protected void handleGetAttrs(String result) {
        super.onPostExecute(result);

        // getAttrs returns an empty string on a non-200 status or any exception, so only a
        // non-empty body reaches success; finish is called after either branch.
        if (TextUtils.isEmpty(result)) {
            callback.falied();
        } else {
            callback.success(result);
        }
        callback.finish();
    }

    @Override
    protected String doInBackground(Void... params) {
        return doGetAttrs(params);
    }

    @Override
    protected void onPostExecute(String s) {
        handleGetAttrs(s);
    }

}
