/*
 * Holds one Gson that the static methods share; the constructor creates it, so getInstance must
 * run before any static call or gson is still null. Each new GsonHelper replaces the shared Gson.
 */
package com.ixreza.agent.android.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class GsonHelper {
    public static GsonHelper instance;
    public static Gson gson;

    public GsonHelper() {
        gson = new Gson();
    }

    public static synchronized GsonHelper getInstance() {
        if (instance == null) {
            instance = new GsonHelper();
        }

        return instance;
    }

    public static JsonElement toJsonTree(Object src) {
        return gson.toJsonTree(src);
    }

    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }
}
