/*
 * A WebView subclass that forwards page start, finish and error events and download requests to
 * one Listener, and wraps the cookie and mixed-content switches. setListener installs both a
 * WebViewClient and a download listener, so calling it again replaces both, and a WebViewClient
 * set later takes over the page events. handleDownload is static and stands apart: a listener can
 * pass it the URL and the suggested name to queue the file with DownloadManager.
 */
package com.galleza.intra.ui.views;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import timber.log.Timber;

/**
 * WebView that hands its page events and downloads to one Listener.
 */
public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Activity activity, final Listener listener) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onPageError(errorCode, description, failingUrl);
            }
        });
        // The file name is worked out with URLUtil.guessFileName from the URL, Content-Disposition
        // and MIME type before everything is handed on; for example, "attachment;
        // filename=report.pdf" gives report.pdf.
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, contentLength, contentDisposition, userAgent));
    }

    public void setMixedContentAllowed(boolean allowed) {
        // NEVER_ALLOW blocks http resources on an https page; no in-between compatibility mode is
        // offered here.
        getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    public void setCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        // Third-party cookie acceptance is set per WebView, so this view is passed, while
        // setAcceptCookie above applies to the shared CookieManager as a whole.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }

    /**
     * Hands the file to Android's DownloadManager, into the public Downloads folder. False when
     * the request can't be made or queued.
     */
    public static boolean handleDownload(Context context, String url, String suggestedFilename) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The system notification stays visible while downloading and after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, suggestedFilename);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue only queues the request, so true means queued, not downloaded.
            manager.enqueue(request);
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }
}
