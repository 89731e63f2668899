package com.fenvovik.activity;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.fenvovik.bean.ArticleBean;

/**
 * WebView that shows an article: its title and date over the HTML content fetched from the server.
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }

    /**
     * Builds the article page and loads it; relative links and images of the content resolve
     * against baseUrl.
     */
    public void loadUrl(String baseUrl, ArticleBean bean, String content) {
        // Title and date are escaped and null becomes empty. The content goes in unescaped, as
        // HTML. The img rule keeps wide images within the screen width.
        String html = "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>img{max-width:100%;height:auto}</style></head><body>"
                + "<h3>" + TextUtils.htmlEncode(bean.getaTitle() == null ? "" : bean.getaTitle()) + "</h3>"
                + "<p style=\"color:#999999\">" + TextUtils.htmlEncode(bean.getaDate() == null ? "" : bean.getaDate()) + "</p>"
                + (content == null ? "" : content) + "</body></html>";
        // A null history URL leaves no extra history entry for this page.
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }
}
