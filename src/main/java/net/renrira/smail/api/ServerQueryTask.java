/*
 * Looks up a mail domain through ServerApi.queryDomain on a background thread and reports the
 * response to a RequestCallback on the UI thread.
 */
package net.renrira.smail.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

public class ServerQueryTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String domain;
    private RequestCallback callback;

    public ServerQueryTask(Context context, String domain, RequestCallback callback) {
        super();
        this.context = context;
        this.domain = domain;
        this.callback = callback;
    }

    protected String doQuery(Void... params) {
            return  ServerApi.queryDomain(context, domain);
    }

    protected void handleQuery(String result) {
        super.onPostExecute(result);

        // queryDomain gives an empty string on a non-200 status or an I/O error, which becomes
        // falied; finish runs after either branch.
        if (TextUtils.isEmpty(result)) {
            callback.falied();
        } else {
            callback.success(result);
        }
        callback.finish();

    }

    @Override
    protected String doInBackground(Void... params) {
        return doQuery(params);
    }

    @Override
    protected void onPostExecute(String s) {
        handleQuery(s);
    }

}
