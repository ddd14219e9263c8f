/*
 * Static helpers for an Android monitoring agent: DNS lookup with a system-property fallback, a
 * character-level JSON pretty-printer, Gson conversion between objects, JSON and bytes, typed
 * Properties reads, string filtering, private file append and delete, and relative URL resolution.
 * getDnsServer falls back to getDefaultDns, which reads system properties through the reflective
 * getSystemProperty. sendLog and its alias log forward text to ApmDataSender's handler only when
 * AgentConfig enables toasts. indentUnit sets the width of each nesting level in formatJson's
 * output, and logTag labels readLogcat's errors.
 */
package com.ixreza.agent.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import app.handler.misc.LogcatReader;

import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class CommonUtils {

    public static String separator = "####";

    public static String logTag = "Utils";

    /**
     * Appended once per nesting level by indent, so formatJson output uses three spaces per level.
     */
    public static String indentUnit = "   ";

    public static String getDnsServer(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 21) {
            // Without this permission the connectivity calls below would throw SecurityException.
            if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                return "0.0.0.0";
            }
            Network[] allNetworks = cm.getAllNetworks();
            for (Network net : allNetworks) {
                NetworkInfo netinfo = cm.getNetworkInfo(net);
                if (netinfo != null && netinfo.isConnected()) {
                    LinkProperties prop = cm.getLinkProperties(net);
                    if (prop != null) {
                        List<InetAddress> addr = prop.getDnsServers();
                        if ((addr != null) && (addr.size() > 0)) {
                            return prop.getDnsServers().get(0).toString().replace("/", "");
                        }
                    }
                }
            }
        }
        // Reached below API 21, or when no connected network lists a DNS server.
        return getDefaultDns();
    }

    /**
     * Posts the text as message what=1 to ApmDataSender's handler. Null text is dropped, and any
     * Throwable is swallowed so logging never throws to the caller.
     */
    public static void sendLog(String log) {
        try {
            if (!AgentConfig.getInstance().getToastEnabled()) {
                return;
            }
            if (log != null) {
                ApmDataSender.getHandler().sendMessage(ApmDataSender.getHandler().obtainMessage(1, log));
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Pretty-prints by scanning characters without tracking string literals, so brackets or commas
     * inside quoted values are reformatted too. Example: {"a":[1,2]} puts "a": at level 1, then [
     * on its own line at the same level, then 1 and 2 at level 2.
     */
    public static String formatJson(String jsonStr) {
        int level = 0;
        StringBuffer jsonForMatStr = new StringBuffer();
        int length = jsonStr.length();
        char currentChar;
        char previousChar;
        for (int i = 0; i < length; i++) {
            currentChar = jsonStr.charAt(i);
            switch (currentChar) {
                case '{':
                case '[':
                    // A bracket that directly follows a colon is moved onto its own line at the
                    // current level before being written.
                    previousChar = i - 1 > 0 ? jsonStr.charAt(i - 1) : 0;
                    if (previousChar == ':') {
                        jsonForMatStr.append('\n');
                        jsonForMatStr.append(indent(level));
                    }
                    jsonForMatStr.append(currentChar);
                    jsonForMatStr.append('\n');
                    level++;
                    jsonForMatStr.append(indent(level));
                    break;
                case ']':
                case '}':
                    //下括号前面
                    jsonForMatStr.append('\n');
                    //下括号前面的换行
                    level--;
                    jsonForMatStr.append(indent(level));
                    //下括号前面的空格
                    jsonForMatStr.append(currentChar);
                    //下括号
                    if (i + 1 < length && jsonStr.charAt(i + 1) != ',') {
                        // Reached only when another character follows and it is not a comma, so
                        // "]," keeps the comma on the bracket's line and the comma case then
                        // breaks the line.
                        jsonForMatStr.append('\n');
                    }
                    break;
                // Each comma ends the line, and the next element starts at the current level's
                // indent.
                case ',':
                    jsonForMatStr.append(currentChar);
                    jsonForMatStr.append('\n');
                    jsonForMatStr.append(indent(level));
                    break;
                default:
                    jsonForMatStr.append(currentChar);
                    break;
            }
        }
        return jsonForMatStr.toString();
    }

    /**
     * 获取SD path
     */
    public static String getExternalStoragePath() {
        String sdcardPath = null;
        try {
            // Returns null when storage is not mounted or when resolving the canonical path
            // throws.
            boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (!sdCardExist) {
                return null;
            }
            sdcardPath = Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (Exception e) {
        }

        return sdcardPath;
    }

    /**
     * Concatenates indentUnit count times; a zero or negative count gives an empty string.
     */
    public static String indent(int count) {
        StringBuffer indentStr = new StringBuffer();
        for (int indent = 0; indent < count; indent++) {
            indentStr.append(indentUnit);
        }
        return indentStr.toString();
    }

    /**
     * False for a null context or a blank permission name; otherwise asks the PackageManager
     * whether this app's own package holds the permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ((context != null) && !isBlank(permission) && (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED));
    }

    public static String getDefaultDns() {
        String dns1 = getSystemProperty("net.dns1", "0.0.0.0");
        if (!"0.0.0.0".equals(dns1)) {
            return dns1;
        }
        return getSystemProperty("net.dns2", "0.0.0.0");
    }

    /**
     * Delegates with a null third argument.
     */
    public static String resolveUrl(String base, String relative) {
        return resolveRelativeUrl(base, relative, null);
    }

    /**
     * Calls android.os.SystemProperties.get(String, String) by reflection, passing the Class
     * object as a receiver, which reflection ignores for a static method. A blank name skips the
     * lookup, and any reflection error is logged and yields defaultValue.
     */
    public static String getSystemProperty(String name, String defaultValue) {
        if (isBlank(name)) {
            return defaultValue;
        }
        String value = defaultValue;
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", new Class[]{String.class, String.class});
            value = (String)method.invoke(clazz, new Object[]{name, defaultValue});
        } catch (Exception e) {
            Log2.getLogger().logError("get system property exception", e);
        }
        return value;
    }

    /**
     * Runs a LogcatReader via TimedResultTask.runWithTimeout and returns its result as a String.
     * The result is "" when it is null or anything is thrown; errors are logged under logTag.
     */
    public static String readLogcat(int times) {
        String logValueStr = "";
        try {
            TimedResultTask ixrezaFutureTask = new TimedResultTask(1000, new LogcatReader());
            ixrezaFutureTask.runWithTimeout();
            if (ixrezaFutureTask.result != null) {
                logValueStr = (String)ixrezaFutureTask.result;
            }
        } catch (Throwable e) {
            Log2.getLogger().logError(logTag, e);
        }
        return logValueStr;
    }

    /**
     * Same as sendLog, so it is likewise silent unless toasts are enabled.
     */
    public static void log(String log) {
        sendLog(log);
    }

    /**
     * All JSON conversion here goes through the shared GsonHelper instance.
     */
    public static <T> T fromJson(String jsonStr, Class<T> typeOfT) {
        return GsonHelper.getInstance().fromJson(jsonStr, typeOfT);
    }

    /**
     * Decodes with the platform default charset, UTF-8 on Android, matching toBytes.
     */
    public static <T> T fromBytes(byte[] bytes, Class<T> typeOfT) {
        return fromJson(new String(bytes), typeOfT);
    }

    public static byte[] toBytes(Object object) {
        return GsonHelper.getInstance().toJson(object).getBytes();
    }

    /**
     * The map is turned into a JsonObject tree first and then into its compact string form.
     */
    public static byte[] mapToBytes(Map<String, Object> map) {
        return GsonHelper.getInstance().toJsonTree(map).getAsJsonObject().toString().getBytes();
    }

    /**
     * Null, empty or whitespace-only text, as judged by String.trim, counts as blank.
     */
    public static boolean isBlank(CharSequence cs) {
        return (cs == null) || (cs.toString().trim().length() == 0);
    }

    /**
     * Swallows IOException only; runtime exceptions from close still propagate.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Closes in argument order. Each close is independent, so an IOException from one does not
     * stop the rest.
     */
    public static void closeAll(Closeable... closeables) {
        for (Closeable c : closeables) {
            closeQuietly(c);
        }
    }

    /**
     * The runtime class of defaultValue picks the parser: String, Boolean, Integer, Float, Long or
     * Double. Any other type returns the default. Example: " 42 " with default 0 gives Integer 42,
     * while "abc" with default 0 throws NumberFormatException, which is not caught. For Boolean,
     * anything but "true" in any case parses as false.
     */
    public static <T> T getTypedProperty(Properties props, String key, T defaultValue) {
        if (!props.containsKey(key)) {
            return defaultValue;
        }
        String temp = props.getProperty(key);
        if (isBlank(temp)) {
            return defaultValue;
        }
        // A null default carries no type to parse into.
        if (defaultValue == null) {
            return defaultValue;
        }
        temp = temp.trim();
        Class<?> clazz = defaultValue.getClass();
        if (clazz == String.class) {
            return (T)temp;
        }
        if (clazz == Boolean.class) {
            return (T)new Boolean(temp);
        }
        if (clazz == Integer.class) {
            return (T)new Integer(temp);
        }
        if (clazz == Float.class) {
            return (T)new Float(temp);
        }
        if (clazz == Long.class) {
            return (T)new Long(temp);
        }
        if (clazz == Double.class) {
            return (T)new Double(temp);
        }
        return defaultValue;
    }

    /**
     * Exact, case-sensitive match. A blank target, null array or empty array never matches. Null
     * elements are tolerated because equals is called on target.
     */
    public static boolean contains(String target, String[] strArray) {
        if ((isBlank(target)) || (strArray == null) || (strArray.length == 0)) {
            return false;
        }

        for (String str : strArray) {
            if (target.equals(str)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when at least one non-blank pattern entry is in positive and not in negtive. A negtive
     * hit excludes only that entry. Example: pattern {"a","b"}, positive {"b"}, negtive {"a"}
     * gives true through "b". A null or empty negtive excludes nothing.
     */
    public static boolean matchesFilter(String[] pattern, String[] positive, String[] negtive) {
        if ((pattern == null) || (pattern.length == 0) || (positive == null) || (positive.length == 0)) {
            return false;
        }
        for (String str : pattern) {
            if (!isBlank(str)) {
                if (!contains(str, negtive)) {
                    if (contains(str, positive)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Appends data as UTF-8 to a file in the app's private files directory, creating the file if
     * needed; any failure is silently ignored.
     */
    public static void writeFile(Context context, String filename, String data) {
        FileOutputStream fileStream = null;
        OutputStreamWriter writer = null;
        try {
            fileStream = context.openFileOutput(filename, Context.MODE_APPEND);
            writer = new OutputStreamWriter(fileStream, "UTF-8");
            writer.write(data);
            writer.flush();
        } catch (Exception e) {
        } finally {
            // Runs whether or not the write failed; streams left null by an early failure are
            // skipped.
            closeAll(fileStream, writer);
        }
    }

    /**
     * Builds the path under getFilesDir, the directory openFileOutput writes to; the result of
     * delete is ignored.
     */
    public static void deleteFile(Context context, String filename) {
        String apath = context.getFilesDir().getAbsolutePath() + "/" + filename;
        File deleteFile = new File(apath);
        if (deleteFile.exists()) {
            deleteFile.delete();
        }
    }

    public static String resolveRelativeUrl(String host_url, String url_arg, String unused) {
        if (url_arg == null) {
            return "null";
        }

        if ((url_arg.startsWith("http:")) || (url_arg.startsWith("https:"))) {
            return url_arg;
        }

        if (host_url == null) {
            return null;
        }
        URL url = null;
        try {
            url = new URL(host_url);
        } catch (MalformedURLException e) {
            return "null";
        }

        String base_url_left = null;
        base_url_left = url.getProtocol() + "://" + url.getHost();

        int port = url.getPort();
        // getPort returns -1 when the base has no explicit port, so none is appended.
        if (port != -1) {
            base_url_left += ":" + port;
        }

        if (url_arg.startsWith("/")) {
            // Leading slashes are stripped one at a time, so "//cdn.host/x" becomes "cdn.host/x"
            // under the base protocol.
            if (url_arg.startsWith("//")) {
                String url_arg_substring = url_arg;
                while (url_arg_substring.startsWith("/")) {
                    url_arg_substring = url_arg_substring.replaceFirst("/", "");
                }
                return url.getProtocol() + "://" + url_arg_substring;
            }else {
                return base_url_left + url_arg;
            }
        } else {
            // Dropping the first slash keeps split from producing a leading empty segment. For a
            // trailing "/", the added "*" stands in as a last segment, so the loop below keeps
            // every directory: "/a/b/" becomes a, b, *.
            String pathStr = url.getPath().replaceFirst("/", "");
            if (pathStr.endsWith("/")) {
                pathStr += "*";
            }
            LinkedList<String> path_list = new LinkedList();
            String[] split = pathStr.split("/");

            // Keep the directory parts of the base path, dropping the last segment
            if (split.length > 0) {
                for (int i = 0; i < split.length - 1; i++) {
                    path_list.add(split[i]);
                }
            }

            String url_arg_substring = url_arg;
            while (url_arg_substring.startsWith("../")) {
                try {
                    // pollLast returns null on an empty list, so "../" beyond the root is simply
                    // consumed.
                    path_list.pollLast();
                } catch (Exception e) {
                }
                url_arg_substring = url_arg_substring.replaceFirst("../", "");
            }

            // Removes the first "./" wherever it occurs; the backslashes escape the regex dot.
            url_arg_substring = url_arg_substring.replaceFirst("\\./", "");
            String resolve_url_url = base_url_left + "/";

            for (int i = 0; i < path_list.size(); i++) {
                resolve_url_url += path_list.get(i) + "/";
            }
            resolve_url_url += url_arg_substring;

            return resolve_url_url;
        }
    }
}
