/*
 * Bridges a Unity player activity to an EchoClient. One of the startEchoClient methods must run
 * first: each builds the client from a fresh config map and at once reports activation. Until then
 * echo is null. The lifecycle hooks then report deactivation on pause and activation on resume
 * only once a client exists. The view and custom event methods turn an optional JSON object string
 * into a label map before sending it.
 */
package uk.co.quarator.istats.unity3d.android;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.quarator.echo.EchoClient;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.CacheTxMode;

import unnamed.u5104;

public class MainActivity extends UnityPlayerActivity {

    EchoClient echo = null;
    
    @Override
    protected void onCreate(Bundle icicle) {
        u5104.三(this);
        super.onCreate(icicle);
    }

    @Override
    protected void onPause() {
        // The null check lets the activity pause before any client has been started without
        // sending an event.
        if (echo != null) {
            Log.d("ECHO","about to deactivate event");
            echo.appDeactivatedEvent(null);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Skips the activated event on resumes that happen before a startEchoClient call.
        if (echo != null) {
            Log.d("ECHO","about to activate event");
            echo.appActivatedEvent(null);
        }
        super.onResume();
    }

    /**
     * Needs echo to be set by startEchoClient, as echo is dereferenced with no null check.
     * countername is passed as the category and eventName as the action name, the reverse of this
     * method's parameter order.
     */
    public void sendCustomEvent(String eventName, String countername) {
        HashMap<String, String> keyValuePairs = new HashMap<String, String>();
        Log.d("ECHO","about to post to echo " + keyValuePairs.toString());
        echo.userActionEvent(countername, eventName, keyValuePairs);
    }

    /**
     * Each top-level JSON key becomes a label. For example {"level":"3"} gives level=3. On a
     * JSONException the error is logged and the event is still sent, with whatever pairs were read
     * before the failure.
     */
    public void sendCustomEvent(String eventName, String countername, String keypairs) {
        Log.d("ECHO","got name=" + eventName + " type=" + countername + " keypairs=" + keypairs);
        HashMap<String, String> keyValuePairs = new HashMap<String, String>();
        try {
            JSONObject temp = new JSONObject(keypairs);
            Iterator<String> keys = temp.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Log.d("ECHO", "key = " + key);
                keyValuePairs.put(key, temp.getString(key));
                Log.d("ECHO", "value = " + temp.getString(key));
            }
        } catch (JSONException e) {
            Log.d("ECHO", e.toString());
            e.printStackTrace();
        }
        Log.d("ECHO","about to post to echo " + keyValuePairs.toString());
        echo.userActionEvent(countername, eventName, keyValuePairs);
    }

    /**
     * Sends an empty configuration map, so the delegates fall back on their own settings, and
     * "debug" is absent, which counts as off.
     */
    public void startEchoClient(String clientID, String microappVersion) {
        HashMap<String, String> conf = new HashMap<String, String>();
        echo = new EchoClient(clientID, ApplicationType.MOBILE_APP, microappVersion, getApplicationContext(), conf);
        echo.appActivatedEvent(null);
    }

    /**
     * debugLevel is stored as text and later parsed as an integer. Cache transmission is fixed at
     * "no-cache", the string that CacheTxMode.fromString maps back to NOCACHE.
     */
    public void startEchoClient(String clientID, String microappVersion, String debugLevel, String comscoresitename, String comscoreurl) {
        HashMap<String, String> conf = new HashMap<String, String>();
        conf.put("debug", debugLevel);
        conf.put("comscore.site",comscoresitename);
        conf.put("comscore.url",comscoreurl);
        conf.put("comscore.cache_tx",CacheTxMode.NOCACHE.toString());
        
        echo = new EchoClient(clientID, ApplicationType.MOBILE_APP, microappVersion, getApplicationContext(), conf);
        echo.appActivatedEvent(null);
    }

    /**
     * Sends the view with an empty label map, not null, and needs a client to have been started
     * first.
     */
    public void viewEvent(String counterName) {
        HashMap<String, String> keyValuePairs = new HashMap<String, String>();
        Log.d("ECHO","about to post to echo " + keyValuePairs.toString());
        echo.viewEvent(counterName,keyValuePairs);
    }

    /**
     * Parses the JSON the same way as sendCustomEvent: a malformed string still sends the view
     * with any labels read before the error.
     */
    public void viewEvent(String counterName, String keypairs) {
        Log.d("ECHO","got countername=" + counterName + " keypairs=" + keypairs);
        HashMap<String, String> keyValuePairs = new HashMap<String, String>();
        try {
            JSONObject temp = new JSONObject(keypairs);
            Iterator<String> keys = temp.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Log.d("ECHO", "key = " + key);
                keyValuePairs.put(key, temp.getString(key));
                Log.d("ECHO", "value = " + temp.getString(key));
            }
        } catch (JSONException e) {
            Log.d("ECHO", e.toString());
            e.printStackTrace();
        }
        Log.d("ECHO","about to post to echo " + keyValuePairs.toString());
        echo.viewEvent(counterName,keyValuePairs);
    }
}
