/*
 * Declares the measurement calls every delegate implements, in three groups. The first is
 * application events with per-call labels (view, user action, error and activation). The second is
 * persistent label changes. The third is media and player setters, followed by AV events at a
 * position. Setters only record state, which later AV events carry, and the callers shown pass
 * null for per-call labels when they have none. ComScoreDelegate maps each call onto comScore.
 */
package uk.co.quarator.echo.interfaces;

import java.util.HashMap;
import java.util.Set;

import uk.co.quarator.echo.enumerations.AVType;
import uk.co.quarator.echo.enumerations.WindowState;

/**
 * The calls that EchoClient takes and hands on to each analytics delegate.
 */
public interface Echo {

    void viewEvent(String counterName, HashMap<String, String> labels);

    /**
     * In ComScoreDelegate a new content ID begins a new clip, so the other media setters belong
     * after it.
     */
    void setMediaContentId(String contentId);

    void setMediaAVType(AVType avType);

    void setMediaLength(long length);

    void setMediaIsSimulcast(boolean isSimulcast);

    void setPlayerName(String playerName);

    void setPlayerVersion(String playerVersion);

    void setPlayerVolume(int playerVolume);

    void setPlayerBitRate(int playerBitRate);

    void setPlayerWindowState(WindowState playerWindowState);

    void setPlayerIsPopped(boolean playerIsPopped);

    void setPlayerIsSubtitled(boolean playerIsSubtitled);

    void addLabel(String key, String value);

    void removeLabel(String key);

    void addLabels(HashMap<String, String> labels);

    void removeLabels(Set<String> keys);

    void appActivatedEvent(HashMap<String, String> labels);

    void appDeactivatedEvent(HashMap<String, String> labels);

    void userActionEvent(String category, String actionName, HashMap<String, String> labels);

    void avSeekEvent(long position, HashMap<String, String> labels);

    void avPlayEvent(long position, HashMap<String, String> labels);

    void avPauseEvent(long position, HashMap<String, String> labels);

    void avFastForwardEvent(long position, int intendedRate, HashMap<String, String> labels);

    void avRewindEvent(long position, int intendedRate, HashMap<String, String> labels);

    void avBufferEvent(long position, HashMap<String, String> labels);

    void avStopEvent(long position, HashMap<String, String> labels);

    void avEndEvent(long position, HashMap<String, String> labels);

    void avUserActionEvent(String category, String actionName, long position, HashMap<String, String> labels);

    void errorEvent(Exception exception, HashMap<String, String> labels);
}
