/*
 * Drives an EchoClient end to end under Robolectric against a fresh Collector in each test, so
 * each assertion reads the query of a measurement actually sent over HTTP. The helpers build the
 * client with the collector's URL as comscore.url plus optional config pairs, and clientWithMedia
 * prepares a client ready for AV events. The tests cover label and counter clean-up, the need for
 * a view before user actions, and the need for a content ID and AV type before AV events. They
 * also cover debug-mode exceptions, caching under WiFi-only mode and after failed sends, and
 * ComScoreDelegate's config and version checks.
 */
package uk.co.quarator.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.comscore.streaming.StreamSense;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.co.quarator.echo.delegate.comscore.CSAppTag;
import uk.co.quarator.echo.delegate.comscore.ComScoreDelegate;
import uk.co.quarator.echo.delegate.comscore.UnsupportedComscoreVersion;
import uk.co.quarator.echo.enumerations.AVType;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.WindowState;

@RunWith(RobolectricTestRunner.class)
public class EchoClientTest {
    private Collector collector;

    @Before
    public void startCollector() throws Exception {
        // A new collector, and so a new port, for each test keeps measurements from one test out
        // of the next.
        collector = new Collector();
    }

    @After
    public void stopCollector() {
        collector.close();
    }

    /**
     * Pairs come as key, value, key, value; an odd count throws ArrayIndexOutOfBoundsException.
     * They are put after comscore.url, so a pair can override it, and every other key falls back
     * to the client's defaults.
     */
    private HashMap<String, String> config(String... pairs) {
        HashMap<String, String> config = new HashMap<>();
        config.put("comscore.url", collector.url());
        for (int i = 0; i < pairs.length; i += 2) {
            config.put(pairs[i], pairs[i + 1]);
        }
        return config;
    }

    private EchoClient client(String... pairs) {
        // "start.page" is the app version, which arrives as cs_app_version.
        return new EchoClient("MyApp", ApplicationType.MOBILE_APP, "start.page", RuntimeEnvironment.getApplication(),
                config(pairs));
    }

    private static HashMap<String, String> labels(String key, String value) {
        HashMap<String, String> labels = new HashMap<>();
        labels.put(key, value);
        return labels;
    }

    private EchoClient clientWithMedia() throws Exception {
        EchoClient echo = client();
        // A view, then a content ID and an AV type, which the tests show AV events need. next()
        // consumes the view so callers see their own measurements first; the two setters send
        // nothing.
        echo.viewEvent("player", null);
        echo.setMediaContentId("p0001");
        echo.setMediaAVType(AVType.VIDEO);
        collector.next();
        return echo;
    }

    @Test
    public void createdClientSendsWithCollatedConfigAndEchoLabels() throws Exception {
        assertEquals("1.0.0", EchoClient.getVersion());
        // "0" is the default debug value; "1" turns on the exceptions checked in
        // debugModeThrowsOnMisuse.
        assertEquals("0", EchoClient.getDefaultConfig().get("debug"));
        client().viewEvent("home", null);

        // The user's collector URL wins over comScore's default; the default site stays
        Map<String, String> m = collector.next();
        assertEquals("1.0.0", m.get("ml_version"));
        assertEquals("echo_android", m.get("ml_name"));
        assertEquals("quarator", m.get("cs_site"));
        assertEquals("MyApp", m.get("cs_app"));
        assertEquals("start.page", m.get("cs_app_version"));
        // ApplicationType.MOBILE_APP arrives as the app_type label set by the ComScoreDelegate
        // constructor.
        assertEquals("mobile-app", m.get("app_type"));
    }

    @Test
    public void viewEventSendsCleanedCounterWithLabels() throws Exception {
        // Trace: the counter "News Page!" is lower-cased, its space and '!' become '_', and
        // ".page" is appended, giving news_page_.page. The label key "Section Name" becomes
        // section_name the same way.
        client().viewEvent("News Page!", labels("Section Name", "sport"));

        Map<String, String> m = collector.next();
        assertEquals("view", m.get("cs_type"));
        assertEquals("news_page_.page", m.get("name"));
        assertEquals("sport", m.get("section_name"));
        assertEquals("view", m.get("echo_event"));
    }

    @Test
    public void userActionIsSentOnlyAfterAView() throws Exception {
        EchoClient echo = client();
        // This action is sent before any view, so it is dropped and the first measurement is the
        // view.
        echo.userActionEvent("click", "early", null);
        echo.viewEvent("home", null);
        echo.userActionEvent("click", "menu", labels("item", "2"));

        assertEquals("view", collector.next().get("cs_type"));
        Map<String, String> m = collector.next();
        assertEquals("hidden", m.get("cs_type"));
        assertEquals("click", m.get("action_type"));
        assertEquals("menu", m.get("action_name"));
        assertEquals("2", m.get("item"));
        assertEquals("userAct", m.get("echo_event"));
    }

    @Test
    public void appActivationAndDeactivationStartAndEndTheForeground() throws Exception {
        EchoClient echo = client();
        echo.appActivatedEvent(null);
        echo.appDeactivatedEvent(labels("reason", "home"));

        Map<String, String> m = collector.next();
        // Activation and deactivation arrive as comScore start and end measurements, with the Echo
        // event names appAct and appDeact.
        assertEquals("start", m.get("cs_type"));
        assertEquals("appAct", m.get("echo_event"));
        m = collector.next();
        assertEquals("end", m.get("cs_type"));
        assertEquals("appDeact", m.get("echo_event"));
        assertEquals("home", m.get("reason"));
    }

    @Test
    public void labelsAreCarriedUntilRemoved() throws Exception {
        EchoClient echo = client();
        echo.addLabel("User Type", "guest");
        echo.addLabels(labels("ab_test", "b"));
        echo.viewEvent("home", null);
        Map<String, String> m = collector.next();
        assertEquals("guest", m.get("user_type"));
        assertEquals("b", m.get("ab_test"));

        // Removal takes the key as first given, "User Type", not its cleaned form.
        echo.removeLabel("User Type");
        echo.removeLabels(Collections.singleton("ab_test"));
        echo.viewEvent("home", null);
        m = collector.next();
        assertFalse(m.containsKey("user_type"));
        assertFalse(m.containsKey("ab_test"));
    }

    @Test
    public void mediaStateIsCarriedByLaterAvEvents() throws Exception {
        EchoClient echo = clientWithMedia();
        echo.setMediaLength(3600);
        echo.setMediaIsSimulcast(true);
        echo.avPlayEvent(0, null);

        Map<String, String> m = collector.next();
        assertEquals("p0001", m.get("content_id"));
        assertEquals("video", m.get("av_type"));
        assertEquals("3600", m.get("length"));
        assertEquals("true", m.get("simulcast"));
    }

    @Test
    public void playerStateIsCarriedByLaterAvEventsWithVolumeClamped() throws Exception {
        EchoClient echo = clientWithMedia();
        echo.setPlayerName("smp");
        echo.setPlayerVersion("2.1");
        // Volume is clamped to 0..100: 150 is sent as 100 and the later -5 as 0. Every other
        // player label set before the play is still present on it.
        echo.setPlayerVolume(150);
        echo.setPlayerBitRate(128);
        echo.setPlayerWindowState(WindowState.RESIZED);
        echo.setPlayerIsPopped(true);
        echo.setPlayerIsSubtitled(true);
        echo.avPlayEvent(0, null);
        echo.setPlayerVolume(-5);
        echo.avPauseEvent(1, null);

        Map<String, String> m = collector.next();
        assertEquals("smp", m.get("player_name"));
        assertEquals("2.1", m.get("player_version"));
        assertEquals("100", m.get("player_volume"));
        assertEquals("128", m.get("player_bitrate"));
        // RESIZED is expected to arrive as "norm", the form that WindowState gives it for
        // comScore.
        assertEquals("norm", m.get("player_window_state"));
        assertEquals("true", m.get("player_popped"));
        assertEquals("true", m.get("player_subtitled"));
        assertEquals("0", collector.next().get("player_volume"));
    }

    @Test
    public void eachAvEventSendsAStreamingMeasurement() throws Exception {
        EchoClient echo = clientWithMedia();
        echo.avPlayEvent(1, labels("cue", "a"));
        echo.avPauseEvent(2, null);
        echo.avBufferEvent(3, null);
        echo.avSeekEvent(4, null);
        echo.avFastForwardEvent(5, 2, null);
        echo.avRewindEvent(6, 4, null);
        echo.avStopEvent(7, null);
        echo.avEndEvent(8, null);
        echo.avUserActionEvent("click", "subtitles", 9, null);

        String[][] expected = {{"play", "avPlay"}, {"pause", "avPause"}, {"buffer", "avBuffer"}, {"seek", "avSeek"},
                {"fast_forward", "avFF"}, {"rewind", "avRW"}, {"stop", "avStop"}, {"end", "avEnd"},
                {"user_action", "avUserAct"}};
        // Measurement i carries position i+1 because the events above were sent at positions 1 to
        // 9 in order. Indexes 4 and 5 are fast forward and rewind with rates 2 and 4, and index 8
        // is the user action.
        for (int i = 0; i < expected.length; i++) {
            Map<String, String> m = collector.next();
            assertEquals("stream", m.get("cs_type"));
            assertEquals(expected[i][0], m.get("cs_event"));
            assertEquals(expected[i][1], m.get("echo_event"));
            assertEquals(String.valueOf(i + 1), m.get("cs_position"));
            if (i == 0) {
                assertEquals("a", m.get("cue"));
            } else if (i == 4 || i == 5) {
                assertEquals(String.valueOf(i == 4 ? 2 : 4), m.get("rate"));
            } else if (i == 8) {
                assertEquals("click", m.get("action_type"));
                assertEquals("subtitles", m.get("action_name"));
            }
        }
    }

    @Test
    public void errorEventIsSentEvenBeforeAView() throws Exception {
        // Unlike user actions, errors need no prior view.
        client().errorEvent(new IllegalStateException("boom"), labels("where", "player"));

        Map<String, String> m = collector.next();
        assertEquals("hidden", m.get("cs_type"));
        assertTrue(m.get("error").contains("boom"));
        assertEquals("player", m.get("where"));
        assertEquals("error", m.get("echo_event"));
    }

    @Test
    public void debugModeThrowsOnMisuse() {
        EchoClient echo = client("debug", "1");
        // With debug on, misuse that is otherwise dropped or cleaned throws: a user action before
        // a view, a key with a space, and an AV event before any media state.
        assertThrows(IllegalStateException.class, () -> echo.userActionEvent("click", "menu", null));
        assertThrows(IllegalArgumentException.class, () -> echo.addLabel("Bad Key", "v"));
        assertThrows(IllegalStateException.class, () -> echo.avPlayEvent(0, null));
        // With debug on, a blank site fails in the constructor, matching what strict
        // validateConfig throws for a blank site.
        assertThrows(IllegalArgumentException.class, () -> client("debug", "1", "comscore.site", " "));
    }

    @Test
    public void wifiOnlyLiveModeCachesUntilWifi() throws Exception {
        // live_tx "wifi" holds live measurements while Robolectric reports no WiFi network, so
        // nothing arrives within half a second.
        EchoClient echo = client("comscore.live_tx", "wifi");
        echo.viewEvent("home", null);
        collector.assertNothingArrives();

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once a connected WiFi network is reported, the next event flushes the cached view ahead
        // of itself.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        echo.errorEvent(new Exception("x"), null);
        assertEquals("view", collector.next().get("cs_type"));
        assertEquals("error", collector.next().get("echo_event"));
    }

    @Test
    public void failedMeasurementIsCachedAndSentAheadOfTheNext() throws Exception {
        // The first request gets a 500, yet Collector still records it. The failed view therefore
        // appears once, then again when it is resent ahead of the error.
        collector.failNext();
        EchoClient echo = client();
        echo.viewEvent("home", null);
        echo.errorEvent(new Exception("x"), null);

        assertEquals("view", collector.next().get("echo_event"));
        assertEquals("view", collector.next().get("echo_event"));
        assertEquals("error", collector.next().get("echo_event"));
    }

    @Test
    public void avEventsWaitForContentIdThenAvType() throws Exception {
        EchoClient echo = client();
        echo.setMediaContentId("early");
        echo.viewEvent("home", null);
        // Dropped because there is no AV type yet. The play at 2 is dropped for the same reason,
        // since setting content ID p1 reset the clip.
        echo.avPlayEvent(1, null);
        echo.setMediaContentId("p1");
        echo.setMediaLength(60);
        echo.avPlayEvent(2, null);
        echo.setMediaAVType(AVType.AUDIO);
        echo.avPlayEvent(3, null);
        // A new content ID starts a new clip and needs its AV type again
        echo.setMediaContentId("p2");
        // Dropped again because the new clip has no AV type; the later play at 5 is sent without
        // the length that was set for p1.
        echo.avPlayEvent(4, null);
        echo.setMediaAVType(AVType.VIDEO);
        echo.avPlayEvent(5, null);

        assertEquals("view", collector.next().get("cs_type"));
        Map<String, String> m = collector.next();
        assertEquals("3", m.get("cs_position"));
        assertEquals("p1", m.get("content_id"));
        assertEquals("audio", m.get("av_type"));
        m = collector.next();
        assertEquals("5", m.get("cs_position"));
        assertEquals("p2", m.get("content_id"));
        assertFalse(m.containsKey("length"));
    }

    @Test
    public void validateConfigNeedsSiteUrlAndKnownModes() {
        assertTrue(ComScoreDelegate.validateConfig(ComScoreDelegate.getDefaultConfig(), true));
        String[][] bad = {{"comscore.site", " "}, {"comscore.url", null}, {"comscore.cache_tx", "nocache"},
                {"comscore.live_tx", "sometimes"}};
        // Each case starts from fresh defaults and breaks one key, so a failure names the key that
        // caused it.
        for (String[] pair : bad) {
            HashMap<String, String> config = ComScoreDelegate.getDefaultConfig();
            config.put(pair[0], pair[1]);
            assertFalse(pair[0], ComScoreDelegate.validateConfig(config, false));
            assertThrows(pair[0], RuntimeException.class, () -> ComScoreDelegate.validateConfig(config, true));
        }
    }

    @Test
    public void otherComscoreVersionIsRefused() {
        // An anonymous subclass reports another version, so the constructor throws before it uses
        // the tag or StreamSense.
        CSAppTag otherVersion = new CSAppTag() {
            @Override
            public String getVersion() {
                return "1.0";
            }
        };
        assertThrows(UnsupportedComscoreVersion.class, () -> new ComScoreDelegate("MyApp", ApplicationType.MOBILE_APP,
                "start.page", RuntimeEnvironment.getApplication(), new StreamSense(), otherVersion, config()));
    }
}
