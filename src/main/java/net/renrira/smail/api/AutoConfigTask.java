/*
 * Logs a user in on a background thread and hands the result to a RequestCallback on the UI
 * thread. AsyncTask runs doInBackground, which delegates to doLogin and ServerApi.login; the
 * returned string then reaches onPostExecute and handleLogin.
 */
package net.renrira.smail.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

public class AutoConfigTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String uid;
    private final String password;
    private final String serverUrl;
    private RequestCallback callback;

    public AutoConfigTask(Context context, String serverUrl, String account, String password, RequestCallback callback) {
        super();
        this.context = context;
        this.uid = account;
        this.password = password;
        this.callback = callback;
        this.serverUrl = serverUrl;
    }

    protected String doLogin(Void... params) {
            return  ServerApi.login(context, serverUrl, uid, password);
    }

    protected void handleLogin(String result) {
        super.onPostExecute(result);

        // A null or empty string counts as failure, which is what login returns on a non-200
        // status or any exception; finish runs after either branch.
        if (TextUtils.isEmpty(result)) {
            callback.falied();
        } else {
            callback.success(result);
        }
        callback.finish();
    }

    @Override
    protected String doInBackground(Void... params) {
        return doLogin(params);
    }

    @Override
    protected void onPostExecute(String s) {
        handleLogin(s);
    }

}
