/*
 * Hosts one remote-control view and forwards lifecycle and pairing input to it. A pairing link can
 * arrive three ways: the launching intent in onCreate, a new intent while the activity is running,
 * or a result from the scanner activity. onResume and onPause tell the view when it becomes
 * visible or hidden.
 */
package com.ixreto.hosttap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class MainActivity extends Activity {
    private HostTapRemoteView remotePage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF0A0D11);
        getWindow().setNavigationBarColor(0xFF0A0D11);
        getWindow().getDecorView().setSystemUiVisibility(0);
        remotePage = new HostTapRemoteView(this, new HostTapPreferences(this));
        setContentView(remotePage);
        // Called after remotePage is created, because handlePairingIntent ignores intents while
        // the view is null.
        handlePairingIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (remotePage != null) remotePage.onVisible();
    }

    @Override
    protected void onPause() {
        if (remotePage != null) remotePage.onHidden();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the
        // launching one.
        setIntent(intent);
        handlePairingIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scan request with RESULT_OK and a PAIRING_LINK extra is used.
        if (requestCode == HostTapRemoteView.REQUEST_QR_SCAN && resultCode == RESULT_OK && data != null) {
            String link = data.getStringExtra(QrScannerActivity.EXTRA_PAIRING_LINK);
            if (link != null && remotePage != null) {
                remotePage.acceptScannedPairingLink(link);
            }
        }
    }

    private void handlePairingIntent(Intent intent) {
        if (intent == null || intent.getData() == null || remotePage == null) return;
        Uri data = intent.getData();
        // The scheme match ignores case while the host must be exactly pair, the same checks parse
        // applies; the whole URI string is handed on without being parsed here.
        if ("sofatap".equalsIgnoreCase(data.getScheme()) && "pair".equals(data.getHost())) {
            remotePage.setPairingLink(data.toString());
        }
    }
}
