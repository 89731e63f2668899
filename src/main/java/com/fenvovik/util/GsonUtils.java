package com.fenvovik.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson helper turning a JSON array into a list of beans.
 */
public class GsonUtils {

    private static final Gson gson = new Gson();

    public static <T> List<T> GsonToList(String json, Class<T> cls) {
        // The parameterized type makes the elements cls rather than maps; null or empty json gives
        // null.
        return gson.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }
}
