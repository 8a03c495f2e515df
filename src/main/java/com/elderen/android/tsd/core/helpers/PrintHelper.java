package com.elderen.android.tsd.core.helpers;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elderen.android.sdk.shared.activities.OrmActivity;

/**
 * Prints rendered HTML through Android's print framework: the HTML is laid out in an off-screen
 * WebView, and once the page has loaded its print adapter becomes the print job.
 */
public class PrintHelper {

    // Held until the page has loaded, so the off-screen view is not collected before it prints.
    private static WebView pendingWebView;

    public static void print(OrmActivity activity, String jobTitle, String html) {
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                printManager.print(jobTitle, view.createPrintDocumentAdapter(jobTitle), new PrintAttributes.Builder().build());
                pendingWebView = null;
            }
        });
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        pendingWebView = webView;
    }
}
