/*
 * Holds a delegate that fits the Echo interface but acts on nothing it is given. Its constructor
 * ignores its context and config, and each event method and setter has an empty body, so calls
 * leave no trace. Its static helpers give a default config with a single entry and a config check
 * that always passes.
 */
package uk.co.quarator.echo.delegate.rum;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

import uk.co.quarator.echo.enumerations.AVType;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.interfaces.Echo;

public class RumDelegate implements Echo {

    /**
     * Builds a fresh map on each call, so a caller may change the result without touching later
     * defaults; the map holds just the "rum.url" key.
     */
    public static HashMap<String, String> getDefaultConfig() {
        HashMap<String, String> map = new HashMap<>();
        map.put("rum.url", "http://echo.quarator.co.uk/rum?");
        return map;
    }

    /**
     * Returns true for every input, including null or empty maps, and whatever the strict flag
     * says, since neither argument is read.
     */
    public static boolean validateConfig(HashMap<String, String> config, boolean strict){
        return true;
    }

    /**
     * Keeps no reference to either argument, so the delegate holds no state, and building it with
     * null values does not fail here.
     */
    public RumDelegate(Context context, HashMap<String, String> config){

    }

    /**
     * Receives the counter and labels of a page view but does nothing with them, like every other
     * overridden method below.
     */
    @Override
    public void viewEvent(String viewCounter, HashMap<String, String> labels) {

    }

    @Override
    public void setMediaContentId(String contentId) {

    }

    @Override
    public void setMediaAVType(AVType avType) {

    }

    @Override
    public void setMediaLength(long length) {

    }

    @Override
    public void setMediaIsSimulcast(boolean isSimulcast) {

    }

    @Override
    public void setPlayerName(String playerName) {

    }

    @Override
    public void setPlayerVersion(String playerVersion) {

    }

    @Override
    public void setPlayerVolume(int playerVolume) {

    }

    @Override
    public void setPlayerBitRate(int playerBitRate) {

    }

    @Override
    public void setPlayerWindowState(WindowState playerWindowState) {

    }

    @Override
    public void setPlayerIsPopped(boolean playerIsPopped) {

    }

    @Override
    public void setPlayerIsSubtitled(boolean playerIsSubtitled) {

    }

    /**
     * Label changes are not stored, so removeLabel or removeLabels after addLabel finds nothing to
     * undo, and repeated keys have no effect.
     */
    @Override
    public void addLabel(String key, String value) {

    }

    @Override
    public void removeLabel(String key) {

    }

    @Override
    public void addLabels(HashMap<String, String> labels) {

    }

    @Override
    public void removeLabels(Set<String> keys) {

    }

    @Override
    public void appActivatedEvent(HashMap<String, String> labels) { }

    @Override
    public void appDeactivatedEvent(HashMap<String, String> labels) {

    }

    @Override
    public void userActionEvent(String category, String actionName, HashMap<String, String> labels) {

    }

    @Override
    public void avSeekEvent(long position, HashMap<String, String> labels) {

    }

    @Override
    public void avPlayEvent(long position, HashMap<String, String> labels) {

    }

    @Override
    public void avPauseEvent(long position, HashMap<String, String> labels) {

    }

    @Override
    public void avFastForwardEvent(long position, int intendedRate, HashMap<String, String> labels) {

    }

    @Override
    public void avRewindEvent(long position, int intendedRate, HashMap<String, String> labels) {

    }

    @Override
    public void avBufferEvent(long position, HashMap<String, String> labels) {

    }

    @Override
    public void avStopEvent(long position, HashMap<String, String> labels) {

    }

    @Override
    public void avEndEvent(long position, HashMap<String, String> labels) {

    }

    @Override
    public void avUserActionEvent(String category, String actionName, long position, HashMap<String, String> labels) {

    }

    /**
     * The exception is neither logged nor rethrown, so an error event reported to this delegate is
     * simply dropped.
     */
    @Override
    public void errorEvent(Exception exception, HashMap<String, String> labels) {

    }
}
