/*
 * Cookie jar for OkHttp that keeps only the cookies the login endpoint sets and replays them on
 * other requests. Responses from any URL other than the login URL are ignored. The login request
 * itself goes out with an empty cookie list, so each login starts without a session and later
 * calls reuse whatever it returned.
 */
package com.fenvovik.network.myhttp.cookie;

import android.util.Log;

import com.fenvovik.MyApplication;
import com.fenvovik.util.Commons;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookiesManager implements CookieJar {

    private String loginurl = Commons.IPhoneLoginAction;
    private final PersistentCookieStore cookieStore = new PersistentCookieStore(MyApplication.getInstance());

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        Log.e("Requesturl", url.toString());
        List<Cookie> cookies;
        /*添加cookie到服务器*/
        if (url.toString().equals(loginurl)) {
            cookies = new ArrayList<>();
        }else {
            // Looks up by the login URL, not the request URL, so every other endpoint receives the
            // login cookies whatever its host or path.
            cookies = cookieStore.get(HttpUrl.parse(loginurl));
            if (cookies!=null && cookies.size()>0) {
                for (Cookie item : cookies) {
                    Log.e("loadForRequest", "name::" + item.name());
                }
            }
        }
        return cookies;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        Log.e("ResponseUrl", url.toString());
        if (url.toString().equals(loginurl)&& cookies!=null && cookies.size()>0 ) {
            for (Cookie item : cookies) {
                cookieStore.add(url, item);
                Log.e("saveFromResponse", "name::" + item.name());
            }
        }
    }
}
