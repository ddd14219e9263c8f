/*
 * Carries one page script error to the messenger as a Parcelable. The JSONObject constructor fills
 * the fields, writeToParcel and the private Parcel constructor copy them in one fixed order, and
 * CREATOR is how Parcel rebuilds the object.
 */
package com.ixreza.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One script error of a page, as the page script's errorData sends it (keys pvid, url, msg, line,
 * col, file, num, stack, flag, name, time).
 */
public final class JsErrorData implements Parcelable {
    public String pvid;
    public String url;
    public String msg;
    public int line;
    public int col;
    public String file;
    public int num;
    public String stack;
    public int flag;
    public String name;
    public long time;

    public JsErrorData(JSONObject json) {
        // Missing keys give empty strings and zero numbers, so a sparse error still builds.
        pvid = json.optString("pvid");
        url = json.optString("url");
        msg = json.optString("msg");
        line = json.optInt("line");
        col = json.optInt("col");
        file = json.optString("file");
        num = json.optInt("num");
        // isNull is true for a missing key and for a JSON null, so stack and name then stay null
        // instead of becoming empty strings.
        stack = json.isNull("stack") ? null : json.optString("stack");
        flag = json.optInt("flag");
        name = json.isNull("name") ? null : json.optString("name");
        time = json.optLong("time");
    }

    /**
     * Reads in exactly the order writeToParcel writes. Reordering either side shifts every later
     * field; for example, url would be read as pvid.
     */
    private JsErrorData(Parcel in) {
        pvid = in.readString();
        url = in.readString();
        msg = in.readString();
        line = in.readInt();
        col = in.readInt();
        file = in.readString();
        num = in.readInt();
        stack = in.readString();
        flag = in.readInt();
        name = in.readString();
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(pvid);
        out.writeString(url);
        out.writeString(msg);
        out.writeInt(line);
        out.writeInt(col);
        out.writeString(file);
        out.writeInt(num);
        out.writeString(stack);
        out.writeInt(flag);
        out.writeString(name);
        out.writeLong(time);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flag is 0.
        return 0;
    }

    public static final Creator<JsErrorData> CREATOR = new Creator<JsErrorData>() {
        @Override
        public JsErrorData createFromParcel(Parcel in) {
            return new JsErrorData(in);
        }

        @Override
        public JsErrorData[] newArray(int size) {
            return new JsErrorData[size];
        }
    };
}
