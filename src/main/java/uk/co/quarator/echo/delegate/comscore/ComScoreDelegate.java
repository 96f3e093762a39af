/*
 * Maps the Echo calls onto comScore. Page, action, error and foreground calls go to the
 * application tag as view, hidden or foreground measurements. Media and player setters become
 * StreamSense clip and stream labels, and AV calls become named StreamSense events with their
 * position. The constructor expects a configuration that validateConfig accepts. It checks the
 * library version, then sets up the shared application tag and a persistent app_type label. Extra
 * keys are always added to copies, so the caller's label maps are not changed here.
 */
package uk.co.quarator.echo.delegate.comscore;

import android.content.Context;

import com.comscore.streaming.StreamSense;

import java.util.HashMap;
import java.util.Set;

import uk.co.quarator.echo.enumerations.AVType;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.CacheTxMode;
import uk.co.quarator.echo.enumerations.LiveTXMode;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.interfaces.Echo;

/**
 * Hands Echo calls on to comScore: application measurements through the application tag, AV
 * events through StreamSense.
 */
public class ComScoreDelegate implements Echo {

    // The comScore library version this class is written for
    private static final String COMSCORE_VERSION = "2.0";

    /**
     * These are the configuration keys; getDefaultConfig fills all four and validateConfig checks
     * them.
     */
    private static final String SITE = "comscore.site";
    private static final String URL = "comscore.url";
    private static final String CACHE_TX = "comscore.cache_tx";
    private static final String LIVE_TX = "comscore.live_tx";

    private final StreamSense streamSense;
    private final CSAppTag appTag;

    /**
     * Each call returns a fresh mutable map, so a caller can change one entry without affecting
     * later defaults; the tests show these defaults pass strict validation.
     */
    public static HashMap<String, String> getDefaultConfig() {
        HashMap<String, String> map = new HashMap<>();
        map.put(SITE, "quarator");
        map.put(URL, "http://echo.quarator.co.uk/comscore?");
        map.put(CACHE_TX, CacheTxMode.DEFAULT.toString());
        map.put(LIVE_TX, LiveTXMode.DEFAULT.toString());
        return map;
    }

    /**
     * Site and URL must be present and not blank, and both transmission modes must name a mode.
     *
     * @param config - Configuration object
     * @param strict - Throw instead of returning false
     * @return - false if the configuration is invalid
     */
    public static boolean validateConfig(HashMap<String, String> config, boolean strict) {
        // Any RuntimeException counts as invalid: the blank-value throw below, one from fromString
        // on an unknown mode name, or a NullPointerException when config itself is null.
        try {
            for (String key : new String[] {SITE, URL}) {
                String value = config.get(key);
                if ((value == null) || (value.trim().length() == 0)) {
                    throw new IllegalArgumentException(key + " cannot be null / empty");
                }
            }
            // The results are discarded; these calls only test that each mode name parses.
            CacheTxMode.fromString(config.get(CACHE_TX));
            LiveTXMode.fromString(config.get(LIVE_TX));
            return true;
        } catch (RuntimeException ex) {
            // Strict mode rethrows the original exception, so a blank site surfaces as
            // IllegalArgumentException.
            if (strict) {
                throw ex;
            }
            return false;
        }
    }

    /**
     * @param appName - Application name
     * @param appType - Application type
     * @param appVersion - Application version
     * @param context - Application context
     * @param streamSense - comScore streaming tag
     * @param appTag - comScore application tag
     * @param config - Validated configuration
     */
    public ComScoreDelegate(String appName, ApplicationType appType, String appVersion, Context context,
            StreamSense streamSense, CSAppTag appTag, HashMap<String, String> config) {
        // This check runs before any field or tag setter, so a mismatched library leaves the
        // application tag unconfigured; getVersion is called again only to build the message.
        if (!COMSCORE_VERSION.equals(appTag.getVersion())) {
            throw new UnsupportedComscoreVersion("comScore " + appTag.getVersion() + " is not supported, only "
                    + COMSCORE_VERSION);
        }
        this.streamSense = streamSense;
        this.appTag = appTag;

        // Config values are read here with no checks, so the constructor relies on validateConfig
        // having passed; a missing mode name reaches fromString directly.
        appTag.setAppContext(context);
        appTag.setAppName(appName);
        appTag.setAppVersion(appVersion);
        appTag.setSite(config.get(SITE));
        appTag.setUrl(config.get(URL));
        appTag.setOfflineTransmissionMode(CacheTxMode.fromString(config.get(CACHE_TX)).getCSMode());
        appTag.setLiveTransmissionMode(LiveTXMode.fromString(config.get(LIVE_TX)).getCSMode());
        // app_type goes in as a persistent label through addLabel, so every later application
        // measurement carries it, e.g. mobile-app in the tests.
        addLabel("app_type", appType.toString());
    }

    /**
     * A copy of the labels with one more, so that the caller's map stays as it is.
     */
    private static HashMap<String, String> withLabel(HashMap<String, String> labels, String key, String value) {
        // Null labels start an empty map. The new key overwrites any caller label with the same
        // name, e.g. a caller's own name label in viewEvent is replaced by the counter name.
        HashMap<String, String> copy = (labels == null) ? new HashMap<String, String>()
                : new HashMap<String, String>(labels);
        copy.put(key, value);
        return copy;
    }

    @Override
    public void viewEvent(String counterName, HashMap<String, String> labels) {
        appTag.view(withLabel(labels, "name", counterName));
    }

    @Override
    public void userActionEvent(String category, String actionName, HashMap<String, String> labels) {
        // Both action keys override caller labels with the same names; action_name is added to the
        // copy from withLabel, not to the caller's map.
        HashMap<String, String> actionLabels = withLabel(labels, "action_type", category);
        actionLabels.put("action_name", actionName);
        appTag.hidden(actionLabels);
    }

    @Override
    public void errorEvent(Exception exception, HashMap<String, String> labels) {
        // String.valueOf gives the exception's toString, which is the class name then the message,
        // or "null" for a null exception, so an error label is always present.
        appTag.hidden(withLabel(labels, "error", String.valueOf(exception)));
    }

    @Override
    public void appActivatedEvent(HashMap<String, String> labels) {
        // The labels go through unchanged and may be null; unlike the event methods above, no copy
        // is made.
        appTag.onEnterForeground(labels);
    }

    @Override
    public void appDeactivatedEvent(HashMap<String, String> labels) {
        appTag.onExitForeground(labels);
    }

    @Override
    public void addLabel(String key, String value) {
        // A one-entry map built by withLabel; the label stays on the tag until removeLabel drops
        // it.
        appTag.setLabels(withLabel(null, key, value));
    }

    @Override
    public void addLabels(HashMap<String, String> labels) {
        // The caller's map itself is handed on, not a copy.
        appTag.setLabels(labels);
    }

    @Override
    public void removeLabel(String key) {
        appTag.removeLabel(key);
    }

    @Override
    public void removeLabels(Set<String> keys) {
        for (String key : keys) {
            appTag.removeLabel(key);
        }
    }

    @Override
    public void setMediaContentId(String contentId) {
        // A new content ID starts a new clip
        streamSense.resetClip();
        // This label is set after the reset, so it belongs to the new clip; the tests show that a
        // length set before this call is not carried over.
        streamSense.setClipLabel("content_id", contentId);
    }

    @Override
    public void setMediaAVType(AVType avType) {
        streamSense.setClipLabel("av_type", avType.toString());
    }

    @Override
    public void setMediaLength(long length) {
        streamSense.setClipLabel("length", String.valueOf(length));
    }

    @Override
    public void setMediaIsSimulcast(boolean isSimulcast) {
        streamSense.setClipLabel("simulcast", String.valueOf(isSimulcast));
    }

    @Override
    public void setPlayerName(String playerName) {
        // Player settings go through setLabel, not setClipLabel, so they are stream labels rather
        // than labels of the current clip.
        streamSense.setLabel("player_name", playerName);
    }

    @Override
    public void setPlayerVersion(String playerVersion) {
        streamSense.setLabel("player_version", playerVersion);
    }

    @Override
    public void setPlayerVolume(int playerVolume) {
        streamSense.setLabel("player_volume", String.valueOf(playerVolume));
    }

    @Override
    public void setPlayerBitRate(int playerBitRate) {
        streamSense.setLabel("player_bitrate", String.valueOf(playerBitRate));
    }

    @Override
    public void setPlayerWindowState(WindowState playerWindowState) {
        streamSense.setLabel("player_window_state", playerWindowState.getCSString());
    }

    @Override
    public void setPlayerIsPopped(boolean playerIsPopped) {
        streamSense.setLabel("player_popped", String.valueOf(playerIsPopped));
    }

    @Override
    public void setPlayerIsSubtitled(boolean playerIsSubtitled) {
        streamSense.setLabel("player_subtitled", String.valueOf(playerIsSubtitled));
    }

    @Override
    public void avPlayEvent(long position, HashMap<String, String> labels) {
        // Each AV event passes the position and the caller's labels through without a copy; only
        // the rate and user-action events add keys.
        streamSense.notifyEvent("play", position, labels);
    }

    @Override
    public void avPauseEvent(long position, HashMap<String, String> labels) {
        streamSense.notifyEvent("pause", position, labels);
    }

    @Override
    public void avBufferEvent(long position, HashMap<String, String> labels) {
        streamSense.notifyEvent("buffer", position, labels);
    }

    @Override
    public void avSeekEvent(long position, HashMap<String, String> labels) {
        streamSense.notifyEvent("seek", position, labels);
    }

    @Override
    public void avFastForwardEvent(long position, int intendedRate, HashMap<String, String> labels) {
        // The intended rate becomes a rate label on a copy, e.g. 2 is sent as "2".
        streamSense.notifyEvent("fast_forward", position, withLabel(labels, "rate", String.valueOf(intendedRate)));
    }

    @Override
    public void avRewindEvent(long position, int intendedRate, HashMap<String, String> labels) {
        streamSense.notifyEvent("rewind", position, withLabel(labels, "rate", String.valueOf(intendedRate)));
    }

    @Override
    public void avStopEvent(long position, HashMap<String, String> labels) {
        streamSense.notifyEvent("stop", position, labels);
    }

    @Override
    public void avEndEvent(long position, HashMap<String, String> labels) {
        streamSense.notifyEvent("end", position, labels);
    }

    @Override
    public void avUserActionEvent(String category, String actionName, long position, HashMap<String, String> labels) {
        HashMap<String, String> actionLabels = withLabel(labels, "action_type", category);
        actionLabels.put("action_name", actionName);
        // Follows the same label rules as userActionEvent, but is sent as a user_action stream
        // event at the given position.
        streamSense.notifyEvent("user_action", position, actionLabels);
    }
}
