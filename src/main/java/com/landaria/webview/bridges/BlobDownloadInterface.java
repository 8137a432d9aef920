package com.landaria.webview.bridges;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.landaria.webview.download.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The WebView's JavaScript bridge that saves and opens blob: downloads. */
public class BlobDownloadInterface {
    private static final String TAG = BlobDownloadInterface.class.getName();
    /** The name under which the bridge is registered on the WebView and called by the script. */
    public static final String NAME = "BlobDownloadInterface";
    private final Context context;
    private final FileDownloader fileDownloader;

    public BlobDownloadInterface(Context context, FileDownloader fileDownloader) {
        this.context = context;
        this.fileDownloader = fileDownloader;
    }

    /** A javascript: URL that reads the blob as a base64 data URL and hands it to the bridge. */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        return "javascript: var xhr = new XMLHttpRequest();"
                + "xhr.open('GET', '" + blobUrl + "', true);"
                + "xhr.responseType = 'blob';"
                + "xhr.onload = function() {"
                + "  var reader = new FileReader();"
                + "  reader.onloadend = function() { " + NAME + ".getBase64FromBlobData(reader.result); };"
                + "  reader.readAsDataURL(xhr.response);"
                + "};"
                + "xhr.send();";
    }

    /** Saves a data URL (data:[mimetype];base64,[data]) under filesDir/downloads and opens it. */
    @JavascriptInterface
    public void getBase64FromBlobData(String dataUrl) {
        int comma = dataUrl.indexOf(',');
        String mimetype = dataUrl.substring("data:".length(), dataUrl.indexOf(';'));
        File downloadsDir = new File(context.getFilesDir(), "downloads");
        downloadsDir.mkdirs();
        try {
            File file = File.createTempFile("download", "", downloadsDir);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT));
            }
            // The bridge runs on a worker thread; opening may show a toast, which needs the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> fileDownloader.openFile(file, mimetype));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
