/*
 * Sends a recall request through ServerApi.recallMessage on a background thread, built from a
 * session id, a header value and a cookie. The response text then reaches a RequestCallback on the
 * UI thread through onPostExecute and handleRecall.
 */
package net.renrira.smail.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

public class RecallTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String sid;
    private final String header;
    private final String cookie;
    private final String serverUrl;
    private RequestCallback callback;

    public RecallTask(Context context, String serverUrl, String sid, String header, String cookie, RequestCallback callback) {
        super();
        this.context = context;
        this.sid = sid;
        this.header = header;
        this.callback = callback;
        this.serverUrl = serverUrl;
        this.cookie = cookie;
    }

    protected String doRecall(Void... params) {
        return  ServerApi.recallMessage(context, serverUrl, sid, header, cookie);
    }

    protected void handleRecall(String result) {
        super.onPostExecute(result);

        // recallMessage returns an empty string on a non-200 status or a caught I/O error, so
        // those cases map to falied; finish follows either branch.
        if (TextUtils.isEmpty(result)) {
            callback.falied();
        } else {
            callback.success(result);
        }
        callback.finish();
    }

    @Override
    protected String doInBackground(Void... params) {
        return doRecall(params);
    }

    @Override
    protected void onPostExecute(String s) {
        handleRecall(s);
    }

}
