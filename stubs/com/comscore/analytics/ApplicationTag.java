package com.comscore.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.comscore.utils.TransmissionMode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the comScore library's application tag (no registry serves that library).
 * One tag per process, as in the library: each measurement goes as an HTTP GET to the collector
 * URL with its labels in the query, in order on one background thread. The live mode decides
 * whether a measurement goes at once; one that doesn't, or whose send fails, is cached unless the
 * offline mode is DISABLED. The cache goes out, offline mode permitting, ahead of the next
 * measurement that goes at once and when the app comes to the foreground.
 */
public final class ApplicationTag {
    private static final String VERSION = "2.0";
    private static final String LOG_TAG = "comScore";

    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    // Only the sender thread touches the cache
    private static final List<String> cache = new ArrayList<>();
    private static final Map<String, String> labels = new HashMap<>();

    private static Context context;
    private static String appName;
    private static String appVersion;
    private static String site;
    private static String url;
    private static TransmissionMode liveMode = TransmissionMode.DEFAULT;
    private static TransmissionMode offlineMode = TransmissionMode.DEFAULT;

    private ApplicationTag() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public static void setAppContext(Context appContext) {
        context = appContext;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    public static void setSite(String siteName) {
        site = siteName;
    }

    public static void setUrl(String collectorUrl) {
        url = collectorUrl;
    }

    public static void setLiveTransmissionMode(TransmissionMode mode) {
        liveMode = mode;
    }

    public static void setOfflineTransmissionMode(TransmissionMode mode) {
        offlineMode = mode;
    }

    /**
     * Labels that every later measurement, application and streaming, carries.
     */
    public static void setLabels(Map<String, String> newLabels) {
        synchronized (labels) {
            labels.putAll(newLabels);
        }
    }

    public static void removeLabel(String key) {
        synchronized (labels) {
            labels.remove(key);
        }
    }

    public static void view(Map<String, String> measurementLabels) {
        measure("view", measurementLabels, false);
    }

    public static void hidden(Map<String, String> measurementLabels) {
        measure("hidden", measurementLabels, false);
    }

    public static void onEnterForeground(Map<String, String> measurementLabels) {
        measure("start", measurementLabels, true);
    }

    public static void onExitForeground(Map<String, String> measurementLabels) {
        measure("end", measurementLabels, false);
    }

    /**
     * Builds the request now, with the labels as they stand, and sends or caches it on the
     * sender thread.
     */
    public static void measure(String type, Map<String, String> measurementLabels, boolean foreground) {
        Map<String, String> all = new LinkedHashMap<>();
        all.put("cs_type", type);
        all.put("cs_site", site);
        all.put("cs_app", appName);
        all.put("cs_app_version", appVersion);
        synchronized (labels) {
            all.putAll(labels);
        }
        if (measurementLabels != null) {
            all.putAll(measurementLabels);
        }
        final String request = url + separator(url) + query(all);

        boolean onWifi = isOnWifi();
        final boolean live = liveMode == TransmissionMode.DEFAULT
                || (liveMode == TransmissionMode.WIFIONLY && onWifi);
        final boolean flush = (live || foreground) && (offlineMode == TransmissionMode.DEFAULT
                || (offlineMode == TransmissionMode.WIFIONLY && onWifi));
        final boolean keep = offlineMode != TransmissionMode.DISABLED;

        sender.execute(() -> {
            // A cached request that fails again stays, with the ones after it
            while (flush && !cache.isEmpty() && send(cache.get(0))) {
                cache.remove(0);
            }
            if ((!live || !send(request)) && keep) {
                cache.add(request);
            }
        });
    }

    private static boolean send(String request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            Log.d(LOG_TAG, "sent " + request + " (" + status + ")");
            // A client error reached the collector and would fail again: only a server error is retried
            return status < 500;
        } catch (IOException ex) {
            Log.d(LOG_TAG, "failed " + request + ": " + ex);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String separator(String collectorUrl) {
        if (collectorUrl.endsWith("?") || collectorUrl.endsWith("&")) {
            return "";
        }
        return collectorUrl.contains("?") ? "&" : "?";
    }

    private static String query(Map<String, String> all) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> label : all.entrySet()) {
                String value = label.getValue() == null ? "" : label.getValue();
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(label.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
        return query.toString();
    }

    private static boolean isOnWifi() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
