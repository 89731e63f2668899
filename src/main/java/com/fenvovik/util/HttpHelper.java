package com.fenvovik.util;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking file upload for background threads: a multipart POST through HttpUtils' client.
 */
public class HttpHelper {

    private static HttpHelper instance;

    public static synchronized HttpHelper getInstance() {
        if (instance == null) instance = new HttpHelper();
        return instance;
    }

    /**
     * Sends the file as the form part "file" and returns the answer's text; throws when the call fails
     * or the answer is not 2xx.
     */
    public String uploadFile(File file, String url) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        // execute() blocks the calling thread, so this must not run on the main thread; HttpUtils'
        // client shares its cookies with the app's other calls.
        Response response = HttpUtils.getInstance().client()
                .newCall(new Request.Builder().url(url).post(body).build()).execute();
        // The response is closed on every path, the non-2xx throw included.
        try {
            if (!response.isSuccessful()) throw new IOException("upload answered " + response.code());
            return response.body().string();
        } finally {
            response.close();
        }
    }
}
