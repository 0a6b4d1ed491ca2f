/*
 * Both Gson instances are built once and shared across threads, which Gson supports.
 */
package com.torbelor.jhpark.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * 序列化只输出@Expose字段（页面可见的部分），解析读取全部字段，不合格式时返回null
 */
public class GsonUtil {
    private static final Gson exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return exposeGson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            // Malformed input gives null instead of an exception, and so does a null or empty json
            // string.
            return gson.fromJson(json, cls);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * TypeToken form for generic targets such as lists, whose element type a plain Class cannot
     * carry.
     */
    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        try {
            return gson.fromJson(json, typeToken.getType());
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
