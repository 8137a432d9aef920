/*
 * Shows one WebView as the whole screen, sends its downloads to a FileDownloader, registers the
 * blob bridge under its name, and loads the launching Intent's data URI when there is one.
 */
package com.landaria;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.landaria.webview.bridges.BlobDownloadInterface;
import com.landaria.webview.download.FileDownloader;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        FileDownloader fileDownloader = new FileDownloader(this).addWebView(webView);
        webView.setDownloadListener(fileDownloader);
        // The blob script is loaded as a javascript: URL, so it only runs and reaches the bridge
        // with JavaScript on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new BlobDownloadInterface(this, fileDownloader), BlobDownloadInterface.NAME);
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getDataString());
        }
    }
}
