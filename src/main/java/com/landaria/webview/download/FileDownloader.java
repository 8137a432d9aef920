/*
 * Receives WebView download requests, fetches each file on a background AsyncTask, then hands the
 * saved file to another app through a FileProvider content URI and an ACTION_VIEW intent.
 * onDownloadStart records the URL, packs it with the user agent, MIME type, length and attached
 * WebView into a params object, and starts a new task. Blob URLs are not fetched over HTTP; a
 * script URL from BlobDownloadInterface is loaded into the WebView on its UI thread instead. HTTP
 * downloads land in a "downloads" folder under the app's internal files directory, and
 * onPostExecute, also reached through openFile, opens the result.
 */
package com.landaria.webview.download;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.landaria.BuildConfig;
import com.landaria.R;
import com.landaria.webview.bridges.BlobDownloadInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader implements DownloadListener {
    private static final String TAG = DownloadListener.class.getName();
    private Context context;
    private WebView webView;
    /**
     * Set at the start of each download, before the task runs, so it holds the URL even when that
     * download later fails.
     */
    private String lastDownloadedUrl;
    /**
     * Authority passed to FileProvider.getUriForFile, which throws IllegalArgumentException when
     * no provider is registered under it.
     */
    public static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";

    public FileDownloader(Context context) {
        this.context = context;
    }
    private FileDownloader() {
    }
    /**
     * Only the first WebView is kept and later calls are ignored; returning this lets the call be
     * chained after the constructor.
     */
    public FileDownloader addWebView(WebView webView) {
        if (this.webView == null) {
            this.webView = webView;
        }
        return this;
    }
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.lastDownloadedUrl = url;
        // The WebView is captured into the params at this moment, so a download started before
        // addWebView carries null.
        DownloadFileParams params = new DownloadFileParams(url, userAgent, mimetype, contentLength, this.webView);
        // A fresh task for each download, since an AsyncTask instance can be executed only once.
        new DownloadFileTask().execute(params);
    }

    public String getLastDownloadedUrl() { return this.lastDownloadedUrl; }

    /** Opens a saved file the way a finished download is opened; call it on the UI thread. */
    public void openFile(File file, String mimetype) {
        // The fresh task is never executed, so the toast and the network step are skipped; a null
        // file makes onPostExecute return without doing anything.
        new DownloadFileTask().onPostExecute(new DownloadFileResult(file, mimetype));
    }

    private class DownloadFileParams {
        public String url;
        public String userAgent;
        public String mimetype;
        public long contentLength;
        public WebView webView;
        private DownloadFileParams(String url, String userAgent, String mimetype, long contentLength, WebView webView) {
            this.url = url;
            this.userAgent = userAgent;
            this.mimetype = mimetype;
            this.contentLength = contentLength;
            this.webView = webView;
        }
    }

    private class DownloadFileResult {
        public File file;
        public String mimetype;
        private DownloadFileResult(File file, String mimetype) {
            this.file = file;
            this.mimetype = mimetype;
        }
    }
    /**
     * Progress values are hundredths of a percent; a null result means there is nothing to open.
     */
    private class DownloadFileTask extends AsyncTask<DownloadFileParams, Integer, DownloadFileResult> {
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Downloading file...", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected DownloadFileResult doInBackground(DownloadFileParams... args) {
            DownloadFileParams param = args[0];
            // In case of blob url (blob:https ... ), we can't send a http request, so we call the method through the webview:
            if (param.url.startsWith("blob")) {
                param.webView.post(() -> {
                    param.webView.loadUrl(BlobDownloadInterface.getBase64StringFromBlobUrl(param.url));
                });
                // With a null result onPostExecute does nothing here, since the blob data comes
                // back later through the page script.
                return null;
            }
            URL url;
            try {
                url = new URL(param.url);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }

            // A length of zero or less is treated as unknown size, so no progress is reported.
            if(param.contentLength > 0) {
                publishProgress(0);
            }
            HttpURLConnection urlConnection = null;
            FileOutputStream fos = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestProperty("User-Agent", param.userAgent);
                urlConnection.connect();
                final int responseCode = urlConnection.getResponseCode();
                // Any status of 400 or above yields null, so an error page is never saved and
                // opened as the file.
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    return null;
                }
                File downloadsDir = new File(context.getFilesDir(), "downloads");
                // If the folder cannot be made, createTempFile below throws and the catch turns
                // that into a null result.
                downloadsDir.mkdirs();
                String filename = URLUtil.guessFileName(url.toString(), urlConnection.getHeaderField("Content-Disposition"), param.mimetype);
                // Splits at the last dot: "report.v2.pdf" gives stem "report.v2" and extension
                // "pdf"; ".bashrc" gives stem "download" and extension "bashrc"; a name with no
                // dot stays whole with no extension.
                int tempExtIdx = filename.lastIndexOf('.');
                String tempFilename = "";
                String tempExt = "";
                if (tempExtIdx == -1) {
                    tempFilename = filename;
                } else if (tempExtIdx == 0) {
                    tempExt = filename.substring(tempExtIdx+1);
                    tempFilename = "download";
                } else {
                    tempFilename = filename.substring(0, tempExtIdx);
                    tempExt = filename.substring(tempExtIdx+1);
                }
                if (tempExt.isEmpty()) {
                    tempExt = "";
                } else {
                    // The dot is put back so the createTempFile suffix ends the saved name with
                    // ".pdf" and not "pdf".
                    tempExt = "." + tempExt;
                }
                // createTempFile puts a random part between prefix and suffix, so the saved name
                // differs from the guessed filename. An empty suffix stays empty, whereas null
                // would become ".tmp".
                // A stem under three characters, which createTempFile refuses, is padded with
                // underscores: "a.pdf" gives "a__" and "pdf".
                File file = File.createTempFile(tempFilename.length() < 3 ? tempFilename + "__" : tempFilename, tempExt, downloadsDir);
                file.createNewFile();

                fos = new FileOutputStream(file);
                final byte[] data = new byte[16*1024];
                int bytesRead;
                long downloadedDataSize = 0;
                InputStream input = urlConnection.getInputStream();
                // read returns -1 at end of stream, which ends the loop.
                while ((bytesRead = input.read(data)) > 0) {
                    fos.write(data, 0, bytesRead);
                    downloadedDataSize += bytesRead;
                    if (param.contentLength > 0 ) {
                        // progress in hundredths of a percent
                        publishProgress((int) (10000L * downloadedDataSize / param.contentLength));
                    }
                    // Checked after each chunk is written; once cancelled, AsyncTask calls
                    // onCancelled instead of onPostExecute, so the file is not opened.
                    if (isCancelled()) {
                        break;
                    }
                }
                fos.flush();
                fos.close();
                return new DownloadFileResult(file, param.mimetype);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // On every path, a failed one too, the socket and the file handle are let go.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(DownloadFileResult result) {
            // A null result covers blob URLs, malformed URLs, HTTP errors and exceptions, so none
            // of them opens anything.
            if (context == null || result == null || result.file == null) {
                return;
            }
            Uri contentUri;
            // let the os open the document if possible
            try {
                // A content URI lets another app read a file inside this app's private storage,
                // which a plain file path would not allow.
                contentUri = FileProvider.getUriForFile(context, AUTHORITY, result.file);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unable to get content url from FileProvider. " + e.getMessage(), e);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, result.mimetype);
            // The grant gives the receiving app temporary read access to this one URI only.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.file_downloader_file_handler_not_found), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled(DownloadFileResult result){
            // Only a toast is shown here.
            Toast.makeText(context, R.string.file_downloader_download_canceled, Toast.LENGTH_SHORT).show();
        }
    }
}
