/*
 * Answers a WebView client-certificate request in one of two ways. proceedWithStoredCert uses a
 * CertStore entry for the request's host right away. Otherwise a task built with a KeyChain alias
 * loads the private key and chain off the main thread, then proceeds with them or ignores the
 * request on failure.
 */
package com.uzmap.pkg.webview;

import android.content.Context;
import android.os.AsyncTask;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.webkit.ClientCertRequest;

import com.uzmap.pkg.device.CertStore;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public final class ClientCertTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final ClientCertRequest certRequest;
    private final String alias;

    public ClientCertTask(Context context, ClientCertRequest request,
                          String alias) {
        // Keeps the application context rather than the given one, so the background task does not
        // hold on to the caller's Context.
        this.context = context.getApplicationContext();
        this.certRequest = request;
        this.alias = alias;
    }

    /**
     * Returns true only when CertStore has an entry for the host and the request was answered with
     * it; on false the request is still open and the caller must answer it.
     */
    public static boolean proceedWithStoredCert(ClientCertRequest request) {
        boolean proceed = false;
        String host = request.getHost();
        CertStore.CertEntry certEntry = CertStore.getCertForHost(host);
        if (certEntry != null) {
            request.proceed(certEntry.privateKey, certEntry.certificateChain);
            proceed = true;
        }
        return proceed;
    }

    private Void fetchKeyChainCert(Void... params) {
        try {
            // KeyChain lookups block, which is why they run in doInBackground and not on the main
            // thread.
            PrivateKey privateKey = KeyChain.getPrivateKey(context, alias);
            X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
            certRequest.proceed(privateKey, chain);
        } catch (InterruptedException | KeyChainException e) {
            // Any lookup failure or interruption still answers the request, by ignoring it.
            certRequest.ignore();
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        return fetchKeyChainCert(params);
    }
}
