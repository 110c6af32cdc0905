/*
 * Posts an arbitrary body, sent as its toString text, to a URL on a background thread through
 * ServerApi.postJson, then reports to a RequestCallback on the UI thread.
 */
package net.renrira.smail.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

public class HttpPostTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String url;
    private final Object body;
    private RequestCallback callback;

    public HttpPostTask(Context context, String url, Object body, RequestCallback callback) {
        super();
        this.context = context;
        this.callback = callback;
        this.url = url;
        this.body = body;
    }

    protected String doPost(Void... params) {
        return  ServerApi.postJson(context, url, body);
    }

    protected void handlePost(String result) {
        super.onPostExecute(result);

        // Empty or null means the post threw or the status was not 200; finish is called after
        // either success or falied.
        if (TextUtils.isEmpty(result)) {
            callback.falied();
        } else {
            callback.success(result);
        }
        callback.finish();
    }

    @Override
    protected String doInBackground(Void... params) {
        return doPost(params);
    }

    @Override
    protected void onPostExecute(String s) {
        handlePost(s);
    }

}
