package com.pelratro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the app's classes.
 */
public class Utils {

    /**
     * Reads the whole stream as UTF-8 text and closes it. A read error gives an empty text.
     */
    public static String readStream(InputStream inputStream) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            inputStream.close();
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isTablet(Context context) {
        int sizeClass = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return sizeClass >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The name of the first Google account, or null when there is none.
     */
    public static String getUserEmail(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /**
     * The device owner's display name, or null when there is no profile or no access to it.
     */
    public static String getUserName(Context context) {
        try {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[] { ContactsContract.Profile.DISPLAY_NAME }, null, null, null);
            if (cursor == null) {
                return null;
            }
            String name = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
            return name;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static void showDialog(Context context, int titleId, int messageId) {
        showDialog(context, titleId, context.getString(messageId));
    }

    public static void showDialog(Context context, int titleId, String message) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    public static boolean optBoolean(JSONObject object, String name, boolean fallback) {
        Object value = object == null ? null : object.opt(name);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    public static double optDouble(JSONObject object, String name, double fallback) {
        Object value = object == null ? null : object.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    public static String optString(JSONObject object, String name, String fallback) {
        Object value = object == null ? null : object.opt(name);
        return value instanceof String ? (String) value : fallback;
    }

    public static JSONArray optJSONArray(JSONObject object, String name, JSONArray fallback) {
        Object value = object == null ? null : object.opt(name);
        return value instanceof JSONArray ? (JSONArray) value : fallback;
    }

    public static List<String> toList(JSONArray array, List<String> list) {
        for (int i = 0; i < array.length(); i++) {
            list.add(String.valueOf(array.opt(i)));
        }
        return list;
    }

    /**
     * Index of the first item equal to the value, or -1. Numbers are compared by value, so an id
     * read back from JSON as an int matches the same id as a long.
     */
    public static int indexOf(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (item instanceof Number && value instanceof Number) {
                if (((Number) item).doubleValue() == ((Number) value).doubleValue()) {
                    return i;
                }
            } else if (item != null && item.equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The app may close at any time before the next report, so the hours counted so far are
     * halfway between this report's total and the next one's.
     */
    public static double getReportableAppHours(double totalAppHours, double nextTotalAppHours) {
        return (totalAppHours + nextTotalAppHours) / 2;
    }
}
