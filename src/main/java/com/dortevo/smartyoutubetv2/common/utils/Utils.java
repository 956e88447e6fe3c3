package com.dortevo.smartyoutubetv2.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.sharedutils.querystringparser.UrlQueryString;
import com.dortevo.sharedutils.querystringparser.UrlQueryStringFactory;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main thread.
     */
    public static void post(Runnable callback) {
        sHandler.post(callback);
    }

    public static void postDelayed(Runnable callback, long delayMs) {
        sHandler.postDelayed(callback, delayMs);
    }

    public static void removeCallbacks(Runnable callback) {
        sHandler.removeCallbacks(callback);
    }

    /**
     * A drawable of another installed package by its resource name, or null.
     */
    public static Drawable getDrawable(Context context, String packageName, String resName) {
        if (context == null || packageName == null) {
            return null;
        }

        try {
            Resources resources = context.getPackageManager().getResourcesForApplication(packageName);
            int resId = resources.getIdentifier(resName, "drawable", packageName);
            return resId != 0 ? resources.getDrawable(resId, null) : null;
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            return null;
        }
    }

    public static boolean passwordMatch(String password, String typed) {
        return password != null && Helpers.equals(password.trim(), typed != null ? typed.trim() : null);
    }

    /**
     * Opens the link in another app (a browser).
     */
    public static void openLinkExt(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app opens %s", url);
        }
    }

    /**
     * The text with [start, end) in the color.
     */
    public static CharSequence color(CharSequence text, int color, int start, int end) {
        SpannableString result = new SpannableString(text);
        if (start >= 0 && end <= text.length() && start < end) {
            result.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * The url with the query param set to the value.
     */
    public static String updateQuery(String url, String key, Object value) {
        UrlQueryString query = UrlQueryStringFactory.parse(url);
        query.set(key, value != null ? String.valueOf(value) : null);
        return query.toString();
    }

    /**
     * The name of the player's network engine for a PlayerTweaksData data source.
     */
    public static String getNetworkEngineId(int playerDataSource) {
        switch (playerDataSource) {
            case PlayerTweaksData.PLAYER_DATA_SOURCE_OKHTTP:
                return "okhttp";
            case PlayerTweaksData.PLAYER_DATA_SOURCE_CRONET:
                return "cronet";
            default:
                return "default";
        }
    }

    /**
     * The engine the player actually uses: OkHttp when chosen or when the per-video fallback is
     * on (without IPv6 when that is disabled); Cronet isn't in this build and falls back to the
     * default engine.
     */
    public static String getEffectiveNetworkEngine(Context context) {
        int dataSource = PlayerTweaksData.instance(context).getPlayerDataSource();
        if (dataSource == PlayerTweaksData.PLAYER_DATA_SOURCE_OKHTTP || NetworkEngineFallback.isOkHttp()) {
            return OkHttpManager.isIpv6Disabled() ? "okhttp_no_ipv6" : "okhttp";
        }
        return "default";
    }
}
