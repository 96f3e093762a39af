/*
 * Forwards every call to the static comScore ApplicationTag, so all CSAppTag instances drive one
 * shared, process-wide tag state. ComScoreDelegate holds one instance and calls getVersion first,
 * then the setters, then the event methods. Because the methods are instance methods, a test can
 * subclass this class and override one member, as the version test does with getVersion.
 */
package uk.co.quarator.echo.delegate.comscore;

import android.content.Context;

import com.comscore.analytics.ApplicationTag;
import com.comscore.utils.TransmissionMode;

import java.util.Map;

/**
 * Instance wrapper over comScore's static application tag, so that it can be handed to
 * ComScoreDelegate.
 */
public class CSAppTag {

    /**
     * The delegate compares this value with its supported version before any setter runs.
     */
    public String getVersion() {
        return ApplicationTag.getVersion();
    }

    public void setAppContext(Context context) {
        ApplicationTag.setAppContext(context);
    }

    public void setAppName(String appName) {
        ApplicationTag.setAppName(appName);
    }

    public void setAppVersion(String appVersion) {
        ApplicationTag.setAppVersion(appVersion);
    }

    public void setSite(String site) {
        ApplicationTag.setSite(site);
    }

    public void setUrl(String url) {
        ApplicationTag.setUrl(url);
    }

    public void setLiveTransmissionMode(TransmissionMode mode) {
        ApplicationTag.setLiveTransmissionMode(mode);
    }

    public void setOfflineTransmissionMode(TransmissionMode mode) {
        ApplicationTag.setOfflineTransmissionMode(mode);
    }

    /**
     * The map is passed straight through with no copy. ComScoreDelegate sends one-entry maps here
     * from addLabel and the caller's own map from addLabels.
     */
    public void setLabels(Map<String, String> labels) {
        ApplicationTag.setLabels(labels);
    }

    public void removeLabel(String key) {
        ApplicationTag.removeLabel(key);
    }

    public void view(Map<String, String> labels) {
        ApplicationTag.view(labels);
    }

    public void hidden(Map<String, String> labels) {
        ApplicationTag.hidden(labels);
    }

    public void onEnterForeground(Map<String, String> labels) {
        ApplicationTag.onEnterForeground(labels);
    }

    public void onExitForeground(Map<String, String> labels) {
        ApplicationTag.onExitForeground(labels);
    }
}
