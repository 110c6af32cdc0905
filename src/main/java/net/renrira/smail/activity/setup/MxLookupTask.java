/*
 * Resolves a mail domain's MX hosts in the background with dnsjava while a cancellable progress
 * dialog is shown, then chooses how the login screen continues. Each MX host is tried against the
 * provider lookup in record order, and the first match shows the provider note. If none matches,
 * or no records came back, the domain itself is looked up, leading to provider setup or a manual
 * check. The cancelled flag, set by the dialog button, is read on the main thread after the query
 * ends.
 */
package net.renrira.smail.activity.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;

/**
 * AccountSetupLogin - created anonymously
 */
class MxLookupTask extends AsyncTask<Void, Void, List<String>> {
    final AccountSetupLogin login;
    final String domain;
    /**
     * Set by the dialog's cancel button; read only in handleMxResults.
     */
    boolean cancelled;
    ProgressDialog progressDialog;

    MxLookupTask(AccountSetupLogin login, String domain) {
        this.login = login;
        this.domain = domain;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        return lookupMxRecords(params);
    }

    @Override
    protected void onPostExecute(List<String> hostnames) {
        handleMxResults(hostnames);
    }

    @Override
    protected void onPreExecute() {
        // Created with the login activity as context; onPreExecute runs on the main thread before
        // doInBackground starts.
        progressDialog = new ProgressDialog(login);
        // A touch outside does not dismiss the dialog while the query runs.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("正在获取邮箱配置…");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                "取消",
                new MxLookupCancelListener(this)
        );
        progressDialog.show();
    }

    protected List<String> lookupMxRecords(Void... params) {
        try {
            ArrayList result = new ArrayList();
            // 15 is the DNS MX record type
            Lookup lookup = new Lookup(domain, 15);
            // The system property "smail.dns.server" (host:port) sends the query to that server
            // instead of the system resolver.
            String server = System.getProperty("smail.dns.server");
            if (server != null) {
                SimpleResolver resolver = new SimpleResolver(server.substring(0, server.lastIndexOf(':')));
                resolver.setPort(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
                lookup.setResolver(resolver);
            }
            // dnsjava returns null when the lookup gets no usable answer; the caller treats null
            // like an empty list.
            Record[] records = lookup.run();
            if (records == null) {
                return null;
            }
            Record[] recordArray = records;
            int count = records.length;

            for (int i = 0; i < count; ++i) {
                Record record = recordArray[i];
                // The cast holds because the lookup asked only for MX records.
                MXRecord mx = (MXRecord) record;
                // For a target of "mx.example.com." the next step yields "mx.example.com".
                String hostname = mx.getTarget().toString().trim();
                // strip the trailing dot of the fully qualified name
                hostname = hostname.substring(0, hostname.length() - 1);
                result.add(hostname);
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a malformed server property, ends as null, the same as no
            // records.
            return null;
        }
    }

    protected void handleMxResults(List<String> hostnames) {
        // Dismissed only if still showing, since the cancel button may already have closed it.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // After a cancel nothing more happens, and login.provider keeps its old value.
        if (!cancelled) {
            if (hostnames != null && hostnames.size() != 0) {
                Iterator iterator = hostnames.iterator();

                while (iterator.hasNext()) {
                    String hostname = (String) iterator.next();
                    // provider is overwritten for each host, so after a loop with no match it is
                    // null until the domain lookup below.
                    login.provider = AccountConfigLookup.findProvider(login.getBaseContext(), hostname);
                    if (login.provider != null) {
                        login.showProviderNote();
                        return;
                    }
                }

                // Records exist but none matched a provider, so fall back to the domain itself.
                login.provider = AccountConfigLookup.findProvider(login.getBaseContext(), domain);
                if (login.provider == null) {
                    login.startManualCheck();
                } else {
                    login.startProviderSetup();
                }

            } else {
                // The same fallback when the lookup failed or returned no records.
                login.provider = AccountConfigLookup.findProvider(login.getBaseContext(), domain);
                if (login.provider == null) {
                    login.startManualCheck();
                } else {
                    login.startProviderSetup();
                }

            }
        }
    }
}
