/*
 * Checks under Robolectric that MainActivity forwards its string-based calls to an Echo client
 * whose measurements reach a Collector. Each test builds and resumes the activity and starts a
 * fresh collector. startClient sends to that collector and consumes the activation measurement, so
 * later reads begin with the test's own events. The tests cover the default collector reached
 * through an HTTP proxy, configured sending without caching, JSON pairs turned into labels, and
 * pause and resume becoming deactivation and activation.
 */
package uk.co.quarator.istats.unity3d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.quarator.echo.Collector;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Collector collector;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startActivity() throws Exception {
        collector = new Collector();
        // setup() runs create, start and resume, which is why activityStarts sees a resumed
        // activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopCollector() {
        collector.close();
    }

    private void startClient() throws Exception {
        activity.startEchoClient("MyGame", "1.0", "0", "mysite", collector.url());
        assertEquals("appAct", collector.next().get("echo_event"));
    }

    @Test
    public void activityStarts() {
        assertTrue(activity.isResumed());
    }

    @Test
    public void defaultClientSendsActivationToTheDefaultCollector() throws Exception {
        // The default collector is a fixed address: a proxy on this machine takes its requests
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(collector.port()));
        // The properties are cleared in finally so that later tests are not proxied.
        try {
            activity.startEchoClient("MyGame", "1.0");
            Map<String, String> m = collector.next();
            // Through a proxy the request line carries the absolute URL, so _request starts with
            // the default collector address, compared over its first 36 characters.
            assertEquals("http://echo.quarator.co.uk/comscore?", m.get("_request").substring(0, 36));
            assertEquals("appAct", m.get("echo_event"));
            assertEquals("MyGame", m.get("cs_app"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void configuredClientSendsToItsCollectorWithoutCaching() throws Exception {
        collector.failNext();
        // The first request, the activation, gets a 500.
        activity.startEchoClient("MyGame", "1.0", "0", "mysite", collector.url());
        Map<String, String> m = collector.next();
        assertEquals("start", m.get("cs_type"));
        assertEquals("mysite", m.get("cs_site"));
        assertEquals("MyGame", m.get("cs_app"));

        // The failed activation was not kept for later
        activity.viewEvent("home");
        assertEquals("view", collector.next().get("echo_event"));
    }

    @Test
    public void viewEventSendsPairsAsLabels() throws Exception {
        startClient();
        activity.viewEvent("Home");
        assertEquals("home.page", collector.next().get("name"));
        // The JSON object string supplies the label pairs; its key Section is cleaned to section.
        activity.viewEvent("Level One", "{\"Section\":\"News\"}");

        Map<String, String> m = collector.next();
        assertEquals("level_one.page", m.get("name"));
        assertEquals("News", m.get("section"));
    }

    @Test
    public void customEventSendsUserActionWithPairs() throws Exception {
        startClient();
        activity.viewEvent("home");
        collector.next();
        // The first argument becomes action_name and the second becomes action_type, as the next
        // check shows.
        activity.sendCustomEvent("open", "menu");
        assertEquals("open", collector.next().get("action_name"));
        activity.sendCustomEvent("click", "menu", "{\"item\":\"2\"}");

        Map<String, String> m = collector.next();
        assertEquals("userAct", m.get("echo_event"));
        assertEquals("menu", m.get("action_type"));
        assertEquals("click", m.get("action_name"));
        assertEquals("2", m.get("item"));
    }

    @Test
    public void pauseAndResumeSendDeactivationAndActivation() throws Exception {
        startClient();
        // Pausing the activity sends deactivation and resuming sends activation, so the lifecycle
        // alone drives these events.
        controller.pause();
        assertEquals("appDeact", collector.next().get("echo_event"));
        controller.resume();
        assertEquals("appAct", collector.next().get("echo_event"));
    }

    @Test
    public void customEventBeforeAViewIsDroppedAndBadJsonSendsNoPairs() throws Exception {
        startClient();
        // Dropped, because no view has been sent since the client started; the invalid JSON below
        // sends the view without any pairs.
        activity.sendCustomEvent("click", "menu", "{\"item\":\"2\"}");
        activity.viewEvent("home", "not json");

        Map<String, String> m = collector.next();
        assertEquals("view", m.get("echo_event"));
        assertFalse(m.containsKey("item"));
    }
}
