package uk.co.quarator.echo;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.quarator.echo.delegate.comscore.ComScoreDelegate;
import uk.co.quarator.echo.delegate.rum.RumDelegate;
import uk.co.quarator.echo.enumerations.AVType;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.factory.DefaultDelegateFactory;
import uk.co.quarator.echo.factory.EchoDelegateFactory;
import uk.co.quarator.echo.interfaces.Echo;

/**
 * General purpose analytics library which passes events on to supported analytics services
 */
public class EchoClient implements Echo {

    // Library related constants
    private static final String ECHO_LIB_NAME = "echo_android";
    /**
     * This is sent to every consumer as the ml_version label and is returned by getVersion.
     */
    private static final String ECHO_VERSION = "1.0.0";

    // Class data
    private boolean debug = false;
    /**
     * These flags gate later calls: viewEvent sets counterNameSet, which allows setMediaContentId,
     * which allows setMediaAVType. Both media flags are required for AV events.
     */
    private boolean counterNameSet = false;
    private boolean contentIdSet = false;
    private boolean avTypeSet = false;
    private boolean appIsVisible = false;

    // Analytics services supported
    List<Echo> consumers = new ArrayList<Echo>();

    /**
     * Public class constructor
     * 
     * @param appName - Name of the application
     * @param appType - Type of application
     * @param counterName - Initial view / page title
     * @param context - Application context
     * @param unvalidatedConfig - Configuration details (see individual service classes)
     */
    public EchoClient(String appName, ApplicationType appType, String counterName, Context context, HashMap<String, String> unvalidatedConfig) {
        // This uses the default delegate factory. The package-private overload lets the delegate
        // set be supplied.
        this(appName, appType, counterName, context, unvalidatedConfig, new DefaultDelegateFactory());
    }

    EchoClient(String appName, ApplicationType appType, String counterName, Context context,
            HashMap<String, String> unvalidatedConfig, EchoDelegateFactory factory) {
        // Only RuntimeException is caught. Outside debug the constructor never throws, and it
        // keeps whatever consumers were created before the failure.
        try {
            // Collate configuration and determine debug mode
            HashMap<String, String> config = collateConfig(unvalidatedConfig);
            // Debug mode must be known before the names are cleaned, because the cleaning methods
            // throw only when debug is on. An exception raised before this line, such as putAll on
            // a null config, is always swallowed because debug is still false.
            determineDebugMode(config);

            // Validate and clean input data
            String _appName = cleanAppName(appName);
            String startCounterName = cleanStartCounter(counterName);

            // If we have valid configuration, create analytics services
            if (isValidConfig(_appName, appType, context, config)) {
                // Consumers are replaced only when every check passes. Otherwise the list stays
                // empty, and every later call forwards to nothing without error.
                consumers = factory.getDelegates(_appName, appType, startCounterName, context, config);
            }

            // Add Echo labels
            HashMap<String, String> labels = new HashMap<String, String>();
            // Both keys are already clean, so these pass sanitizing even in debug. They are added
            // after the consumers exist, so with no consumers this does nothing.
            labels.put("ml_version", ECHO_VERSION);
            labels.put("ml_name", ECHO_LIB_NAME);
            addLabels(labels);
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Indicate if Audio / Video events are enabled
     * 
     * @return true if Audio / Video events are enabled
     */
    private boolean avEventsEnabled() {
        // Outside debug this returns false until both flags are set. In debug it never returns
        // false and throws instead.
        boolean eventsEnabled = true;

        if (!debug) {

            // Check that we have a valid content ID and a valid AV type
            if (!contentIdSet || !avTypeSet) {
                eventsEnabled = false;
            }
        } else {

            // Check that we have a valid content ID
            if (!contentIdSet) {
                // The content ID is checked before the AV type, so in debug the content ID message
                // wins when both are missing.
                throw new IllegalStateException("setMediaContentId() must be called prior to this method");
            }

            if (!avTypeSet) {
                throw new IllegalStateException("setMediaAVType() must be called prior to this method");
            }
        }

        return eventsEnabled;
    }

    /**
     * Combines user supplied configuration values with required defaults. In the event of conflicts, values
     * specified by user will be used.
     * 
     * @param userConfig - User supplied configuration
     * @return Final configuration
     */
    private static HashMap<String, String> collateConfig(HashMap<String, String> userConfig) {
        HashMap<String, String> config = new HashMap<String, String>();

        // Add supplied configuration to config
        config.putAll(getDefaultConfig());
        // Later putAll calls win, so precedence is user config over RumDelegate defaults, over
        // ComScoreDelegate defaults, over Echo defaults.
        config.putAll(ComScoreDelegate.getDefaultConfig());
        config.putAll(RumDelegate.getDefaultConfig());
        config.putAll(userConfig);
        return config;
    }

    /**
     * If debug level property is supplied and numeric and > 0, set debug mode on
     * 
     * @param config - Configuration object
     */
    private void determineDebugMode(HashMap<String, String> config) {
        int debugLevel = 0;

        try {
            // Integer.parseInt throws NumberFormatException for null or padded text such as " 1".
            // A user config that maps "debug" to null or non-numeric text therefore leaves debug
            // off.
            debugLevel = Integer.parseInt(config.get("debug"));
        } catch (NumberFormatException ex) {
            // Non-numeric debug level leaves debug mode off
        }

        // Examples: "0" gives off, "-1" gives off, "2" gives on.
        debug = (debugLevel > 0);
    }

    /**
     * Returns default configuration object
     * 
     * @return - Default configuration object
     */
    public static HashMap<String, String> getDefaultConfig() {
        HashMap<String, String> config = new HashMap<String, String>();
        config.put("debug", "0");
        return config;
    }

    /**
     * Getter for current lib version
     * 
     * @return - Version of the lib as string
     */
    public static String getVersion() {
        return ECHO_VERSION;
    }

    /**
     * Validate configuration object
     * 
     * @param appName - Application name
     * @param appType - Application type
     * @param context - Application context
     * @param config - Configuration object
     * @return - false if any one parameter is invalid
     */
    private boolean isValidConfig(String appName, ApplicationType appType, Context context,
            HashMap<String, String> config) {
        // Outside debug every check still runs, so the delegate validations are called even after
        // an earlier failure. In debug the first failing local check throws.
        boolean configValid = true;

        // Validate app name
        if ((appName == null) || (appName.length() == 0)) {
            configValid = false;

            if (debug) {
                throw new IllegalArgumentException("Application name cannot be null or empty");
            }
        }

        // Validate app type
        if (appType == null) {
            configValid = false;

            if (debug) {
                throw new IllegalArgumentException("Application type cannot be null");
            }
        }

        // Validate context
        if (context == null) {
            configValid = false;

            if (debug) {
                throw new IllegalArgumentException("Application conext cannot be null");
            }
        }

        // Validate com score config
        if (!ComScoreDelegate.validateConfig(config, debug)) {
            // Delegate checks receive the debug flag, and a false result only blocks consumer
            // creation.
            configValid = false;
        }

        // Validate rum config
        if (!RumDelegate.validateConfig(config, debug)) {
            configValid = false;
        }

        return configValid;
    }

    /**
     * Allows a single label to be added to all Echo based analytics calls
     * 
     * @param key - Label key
     * @param value - Label value
     */
    @Override
    public void addLabel(String key, String value) {
        try {
            // A single label goes through the same sanitizing as a map, so an invalid key is
            // dropped outside debug.
            HashMap<String, String> labels = new HashMap<String, String>();
            labels.put(key, value);
            addLabels(labels);
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Allows a list of labels to be added to all Echo based analytics calls
     * 
     * @param labels - List of labels
     */
    @Override
    public void addLabels(HashMap<String, String> labels) {
        try {

            HashMap<String, String> _labels = sanitizeLabels(labels);

            // Nothing is forwarded when every key was dropped or the input was null.
            if ((_labels != null) && (!_labels.isEmpty())) {
                for (Echo consumer : consumers) {
                    consumer.addLabels(_labels);
                }
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for Application Activated
     * 
     * @param labels
     */
    @Override
    public void appActivatedEvent(HashMap<String, String> labels) {

        try {
            // Outside debug, repeated activations are not blocked and are forwarded each time.
            if (debug && appIsVisible) {
                throw new IllegalStateException("Application has already been activated.");
            }

            if (labels == null) {
                labels = new HashMap<String, String>();
            }

            // This writes into the caller's map, so the caller's map keeps the echo_event entry
            // afterwards. Any echo_event value the caller supplied is overwritten, because the put
            // happens before sanitizing.
            labels.put("echo_event", "appAct");
            final HashMap<String, String> labelParameter = sanitizeLabels(labels);
            // The state flips before forwarding, so a consumer that throws still leaves the app
            // marked visible.
            appIsVisible = true;

            // Pass on cleaned information
            for (final Echo consumer : consumers) {

                consumer.appActivatedEvent(labelParameter);
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for Application Deactivated
     * 
     * @param labels
     */
    @Override
    public void appDeactivatedEvent(HashMap<String, String> labels) {
        try {
            // Outside debug, repeated deactivations are forwarded each time.
            if (debug && !appIsVisible) {
                throw new IllegalStateException("Application has already been de-activated.");
            }

            if (labels == null) {
                labels = new HashMap<String, String>();
            }

            // The same caller-map rule applies as in appActivatedEvent.
            labels.put("echo_event", "appDeact");
            final HashMap<String, String> labelParameter = sanitizeLabels(labels);
            appIsVisible = false;

            // Pass on cleaned information
            for (final Echo consumer : consumers) {

                consumer.appDeactivatedEvent(labelParameter);
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for Buffer
     * 
     * @param position - Playback position
     * @param labels
     */
    @Override
    public void avBufferEvent(long position, HashMap<String, String> labels) {
        try {
            // Check if AV events are enabled
            if (avEventsEnabled()) {
                if (labels == null) {
                    labels = new HashMap<String, String>();
                }

                // The event name overwrites any caller-supplied echo_event and remains in the
                // caller's map.
                labels.put("echo_event", "avBuffer");
                final HashMap<String, String> labelParameter = sanitizeLabels(labels);

                // Pass on cleaned information
                for (final Echo consumer : consumers) {
                    consumer.avBufferEvent(position, labelParameter);
                }
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for AV End
     * 
     * @param position - Playback position
     * @param labels
     */
    @Override
    public void avEndEvent(long position, HashMap<String, String> labels) {
        try {
            // Check if AV events are enabled
            if (avEventsEnabled()) {
                if (labels == null) {
                    labels = new HashMap<String, String>();
                }

                labels.put("echo_event", "avEnd");
                final HashMap<String, String> labelParameter = sanitizeLabels(labels);

                // Pass on cleaned information
                for (final Echo consumer : consumers) {
                    consumer.avEndEvent(position, labelParameter);
                }
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for AV Fast Forward
     * 
     * @param intendedRate - Intended rate
     * @param position - Playback position
     * @param labels
     */
    @Override
    public void avFastForwardEvent(long position, int intendedRate, HashMap<String, String> labels) {
        try {
            // Check if AV events are enabled
            if (avEventsEnabled()) {
                if (labels == null) {
                    labels = new HashMap<String, String>();
                }

                labels.put("echo_event", "avFF");
                final HashMap<String, String> labelParameter = sanitizeLabels(labels);

                // Pass on cleaned information
                for (final Echo consumer : consumers) {
                    consumer.avFastForwardEvent(position, intendedRate, labelParameter);
                }
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for AV Pause
     * 
     * @param position - Playback position
     * @param labels
     */
    @Override
    public void avPauseEvent(long position, HashMap<String, String> labels) {
        try {
            // Check if AV events are enabled
            if (avEventsEnabled()) {
                if (labels == null) {
                    labels = new HashMap<String, String>();
                }

                labels.put("echo_event", "avPause");
                final HashMap<String, String> labelParameter = sanitizeLabels(labels);

                // Pass on cleaned information
                for (final Echo consumer : consumers) {
                    consumer.avPauseEvent(position, labelParameter);
                }
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for AV Play
     * 
     * @param position - Playback position
     * @param labels
     */
    @Override
    public void avPlayEvent(long position, HashMap<String, String> labels) {
        try {
            // Check if AV events are enabled
            if (avEventsEnabled()) {
                if (labels == null) {
                    labels = new HashMap<String, String>();
                }

                labels.put("echo_event", "avPlay");
                final HashMap<String, String> labelParameter = sanitizeLabels(labels);

                // Pass on cleaned information
                for (final Echo consumer : consumers) {
                    consumer.avPlayEvent(position, labelParameter);
                }
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for AV Rewind
     * 
     * @param intendedRate - Intended rate
     * @param position - Playback position
     * @param labels
     */
    @Override
    public void avRewindEvent(long position, int intendedRate, HashMap<String, String> labels) {
        try {
            // Check if AV events are enabled
            if (avEventsEnabled()) {
                if (labels == null) {
                    labels = new HashMap<String, String>();
                }

                labels.put("echo_event", "avRW");
                final HashMap<String, String> labelParameter = sanitizeLabels(labels);

                // Pass on cleaned information
                for (final Echo consumer : consumers) {
                    consumer.avRewindEvent(position, intendedRate, labelParameter);
                }
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for AV Seek
     * 
     * @param position - Playback position
     * @param labels
     */
    @Override
    public void avSeekEvent(long position, HashMap<String, String> labels) {
        try {
            // Check if AV events are enabled
            if (avEventsEnabled()) {
                if (labels == null) {
                    labels = new HashMap<String, String>();
                }

                labels.put("echo_event", "avSeek");
                final HashMap<String, String> labelParameter = sanitizeLabels(labels);

                // Pass on cleaned information
                for (final Echo consumer : consumers) {
                    consumer.avSeekEvent(position, labelParameter);
                }
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for AV Stop
     * 
     * @param position - Playback position
     * @param labels
     */
    @Override
    public void avStopEvent(long position, HashMap<String, String> labels) {
        try {
            // Check if AV events are enabled
            if (avEventsEnabled()) {
                if (labels == null) {
                    labels = new HashMap<String, String>();
                }

                labels.put("echo_event", "avStop");
                final HashMap<String, String> labelParameter = sanitizeLabels(labels);

                // Pass on cleaned information
                for (final Echo consumer : consumers) {
                    consumer.avStopEvent(position, labelParameter);
                }
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for AV User Action
     * 
     * @param action - Action that has taken place
     * @param target - Target of the action if any
     * @param position - Playback position
     * @param labels
     */
    @Override
    public void avUserActionEvent(String action, String target, long position, HashMap<String, String> labels) {
        try {
            // Check if AV events are enabled
            if (avEventsEnabled()) {
                if (labels == null) {
                    labels = new HashMap<String, String>();
                }

                labels.put("echo_event", "avUserAct");
                final HashMap<String, String> labelParameter = sanitizeLabels(labels);

                // Pass on cleaned information
                for (final Echo consumer : consumers) {
                    consumer.avUserActionEvent(action, target, position, labelParameter);
                }
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Remove invalid characters from Application name
     * 
     * @param appName _ Application name
     * @return - Cleaned application name
     */
    String cleanAppName(String appName) {
        String cleanAppName = null;

        if (appName != null) {
            // Example: " My App! " becomes "My_App_". Case is kept and hyphens and dots are
            // allowed.
            cleanAppName = appName.trim().replaceAll(" ", "_").replaceAll("[^0-9a-zA-Z.\\-_]", "_")
                    .replaceAll("_+", "_");

            // In debug the name must already be unchanged by cleaning. For example, "a__b" and a
            // name with surrounding spaces both throw.
            if ((debug) && (!cleanAppName.equals(appName))) {
                throw new IllegalArgumentException("Invalid application name: " + appName);
            }
        }

        // A null name stays null, and isValidConfig then rejects it, leaving no consumers.
        return cleanAppName;
    }

    /**
     * Remove invalid characters from Counter name
     * 
     * @param counterName - Counter name
     * @return - Cleaned counter name
     */
    String cleanStartCounter(String counterName) {
        String cleanCounterName = null;

        if ((counterName == null) || (counterName.trim().length() == 0)) {
            if (debug) {
                throw new IllegalArgumentException("Start counter name cannot be null / empty");
            } else {
                // This default is already clean, so it passes the checks below unchanged.
                counterName = "no.start.page";
            }
        }

        // Example: "Home Page" becomes "home_page", then "home_page.page" below. Unlike app names
        // and label keys, hyphens are replaced here.
        cleanCounterName = counterName.trim().toLowerCase().replaceAll(" ", "_").replaceAll("[^a-z0-9._]", "_")
                .replaceAll("_+", "_");

        // Add the ".page" suffix if necessary
        if (!cleanCounterName.endsWith(".page")) {
            cleanCounterName += ".page";
        }

        // Check if there are more characters which are invalid.
        if (debug && !cleanCounterName.equals(counterName)) {
            throw new IllegalArgumentException("Invalid start counter name");
        }

        return cleanCounterName;

    }

    /**
     * Register an error event
     * 
     * @param error - error object
     * @param labels
     */
    @Override
    public void errorEvent(Exception error, HashMap<String, String> labels) {
        // Unlike userActionEvent, error events are forwarded even before any viewEvent.
        try {
            if (labels == null) {
                labels = new HashMap<String, String>();
            }

            labels.put("echo_event", "error");
            final HashMap<String, String> labelParameter = sanitizeLabels(labels);

            // Pass on cleaned information
            for (final Echo consumer : consumers) {
                consumer.errorEvent(error, labelParameter);
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Remove an Echo label
     * 
     * @param key - Key of the label to be removed
     */
    @Override
    public void removeLabel(String key) {
        try {
            // A single key goes through the same sanitizing as a set, so a null key is dropped
            // outside debug and throws in debug.
            Set<String> keys = new HashSet<String>();
            keys.add(key);
            removeLabels(keys);
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Remove a list of Echo label
     * 
     * @param keys - Keys of the label to be removed
     */
    @Override
    public void removeLabels(Set<String> keys) {
        try {

            Set<String> _keys = sanitizeLabels(keys);

            // Nothing is forwarded when every key was dropped or the input was null.
            if ((_keys != null) && (!_keys.isEmpty())) {
                for (Echo consumer : consumers) {
                    consumer.removeLabels(_keys);
                }
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Remove invalid characters from all labels keys passed in
     * 
     * @param labels - List of labels to be sanitized
     * @return - Sanitized labels
     */
    HashMap<String, String> sanitizeLabels(HashMap<String, String> labels) {
        // Null input returns null, and callers treat that like an empty result.
        HashMap<String, String> _labels = null;

        if (labels != null) {
            // Create a new HashMap to be returned.
            _labels = new HashMap<String, String>();

            // Go through the labels and clean the keys,
            // if the key cannot be cleaned it is treated as no
            // valid then it is not added anywhere
            for (Map.Entry<String, String> label : labels.entrySet()) {
                String _key = validateAndCleanLabelKey(label.getKey());

                // Outside debug a blank key cleans to "" and a null key stays null. Both are
                // dropped here rather than forwarded.
                if ((_key != null) && (_key.length() != 0)) {
                    // Keys that clean to the same value, such as "Key" and "key", collapse to one
                    // entry. Which value survives depends on HashMap iteration order. Values are
                    // copied unchanged, including null.
                    _labels.put(_key, label.getValue());
                }
            }
        }

        return _labels;
    }

    /**
     * Remove invalid characters from all labels keys passed in
     * 
     * @param labels - List of labels keys to be sanitized
     * @return - Sanitized keys
     */
    Set<String> sanitizeLabels(Set<String> labels) {
        // Null input is returned as null.
        Set<String> _labels = labels;

        if (labels != null) {
            // Create a new HashSet to be returned.
            _labels = new HashSet<String>();

            // Go through the labels and clean the keys,
            // if the key cannot be cleaned it is treated as no
            // valid then it is not added anywhere
            for (String label : labels) {
                String _key = validateAndCleanLabelKey(label);

                if ((_key != null) && (_key.length() != 0)) {
                    _labels.add(_key);
                }
            }
        }

        return _labels;
    }

    /**
     * Setter for AV type
     * 
     * @param avType - AV type
     */
    @Override
    public void setMediaAVType(AVType avType) {
        try {

            // Check for valid content ID
            if (!contentIdSet) {
                if (debug) {
                    throw new IllegalStateException("setMediaContentId() must be called prior to this method");
                }

                // Without a content ID the AV type is not recorded or forwarded, so it must be set
                // again after a valid setMediaContentId.
                avTypeSet = false;

                // If AV type is null, ignore this event (clear any existing media info)
            } else if (avType == null) {
                if (debug) {
                    throw new IllegalArgumentException("AV type cannot be null");
                }

                // A null AV type turns AV events off until a non-null type is set.
                avTypeSet = false;
            } else {
                // Set AV type indicator to true
                avTypeSet = true;

                // Pass on cleaned information
                for (final Echo consumer : consumers) {

                    consumer.setMediaAVType(avType);
                }
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Set media information. Any existing media information is overwritten by this method.
     * 
     * @param contentId - Unique ID of the media e.g. PID
     */
    @Override
    public void setMediaContentId(String contentId) {
        try {
            if ((contentId == null) || (contentId.trim().length() == 0)) {
                if (debug) {
                    throw new IllegalArgumentException("Content ID cannot be null / empty");
                }

                // Both flags are cleared, but consumers are not told, so they keep the previous
                // content ID while AV events are gated off.
                contentIdSet = false;
                avTypeSet = false;
            } else {
                // A content ID is accepted only after viewEvent has set a counter name. Otherwise
                // both media flags are cleared, so AV events stay off.
                if (!counterNameSet) {

                    if (debug) {
                        throw new IllegalStateException("ViewEvent() must be called before setting Media Content.");
                    }

                    // Mark aspects of the media data as invalid
                    contentIdSet = false;
                    avTypeSet = false;
                } else {

                    // Set contentId indicator to true
                    contentIdSet = true;
                    // A new content ID always clears the AV type. setMediaAVType must be called
                    // again after each setMediaContentId before any AV event is forwarded.
                    avTypeSet = false;

                    // Pass on cleaned information
                    for (final Echo consumer : consumers) {

                        consumer.setMediaContentId(contentId);
                    }

                    // This must come after contentIdSet is set to true. setMediaIsSimulcast drops
                    // the call while no content ID is set, so every new content ID starts with
                    // simulcast reset to false on all consumers.
                    setMediaIsSimulcast(false);
                }
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Set if content is simulcast
     * 
     * @param isSimulcast - Indicates if the content is simulcast
     */
    @Override
    public void setMediaIsSimulcast(boolean isSimulcast) {
        try {

            // Check for valid content ID
            if (!contentIdSet) {
                // Outside debug, the simulcast flag is dropped silently until a content ID is set.
                if (debug) {
                    throw new IllegalStateException("setMediaContentId() must be called prior to this method");
                }
            } else {

                // Pass on cleaned information
                for (final Echo consumer : consumers) {

                    consumer.setMediaIsSimulcast(isSimulcast);
                }
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Setter for media length
     * 
     * @param length - Length of the media
     */
    @Override
    public void setMediaLength(long length) {
        try {

            // Check for valid content ID
            if (!contentIdSet) {
                if (debug) {
                    throw new IllegalStateException("setMediaContentId() must be called prior to this method");
                }
            } else if (length < 0) {
                if (debug) {
                    throw new IllegalArgumentException("Invalid media length.");
                }
            } else {

                // Pass on cleaned information
                for (final Echo consumer : consumers) {

                    consumer.setMediaLength(length);
                }
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Setter for player bit rate
     * 
     * @param bitRate - Player bit rate
     */
    @Override
    public void setPlayerBitRate(int bitRate) {
        try {

            // Pass on information
            for (final Echo consumer : consumers) {
                // The value is not range-checked and does not depend on any media state.
                consumer.setPlayerBitRate(bitRate);
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Setter for is popped
     * 
     * @param isPopped - Play in pop up state
     */
    @Override
    public void setPlayerIsPopped(boolean isPopped) {
        try {

            // Pass on information
            for (final Echo consumer : consumers) {
                consumer.setPlayerIsPopped(isPopped);
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Setter for is subtitled
     * 
     * @param isSubtitled - Play indicator for subtitles
     */
    @Override
    public void setPlayerIsSubtitled(boolean isSubtitled) {
        try {
            // Pass on information
            for (final Echo consumer : consumers) {
                consumer.setPlayerIsSubtitled(isSubtitled);
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Playing media player name
     * 
     * @param playerName - name of the player
     */
    @Override
    public void setPlayerName(String playerName) {
        try {
            // A blank name is dropped rather than replaced with a default, and consumers keep any
            // earlier name.
            if ((playerName == null) || (playerName.trim().length() == 0)) {
                if (debug) {
                    throw new IllegalArgumentException("Player name cannot be null / empty");
                }
            } else {

                // Pass on data to all consumers
                for (final Echo consumer : consumers) {
                    consumer.setPlayerName(playerName);
                }
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Playing media player version
     * 
     * @param playerVersion - version of the player
     */
    @Override
    public void setPlayerVersion(String playerVersion) {
        try {
            // A blank version is dropped rather than replaced with a default.
            if ((playerVersion == null) || (playerVersion.trim().length() == 0)) {
                if (debug) {
                    throw new IllegalArgumentException("Player version cannot be null / empty");
                }
            } else {

                // Pass on data to all consumers
                for (final Echo consumer : consumers) {
                    consumer.setPlayerVersion(playerVersion);
                }
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Setter for player volume
     * 
     * @param playerVolume - Player volume
     */
    @Override
    public void setPlayerVolume(int playerVolume) {
        try {

            // If debug is set, validate range of data supplied
            if ((debug) && ((playerVolume < 0) || (100 < playerVolume))) {

                // Data is invalid - throw exception
                throw new IllegalArgumentException("Player volume must be between 0 and 100.");
            } else {

                // Ensure valid range
                if (playerVolume > 100) {
                    // Example: 150 is sent as 100, and -5 is sent as 0.
                    playerVolume = 100;
                } else if (playerVolume < 0) {
                    playerVolume = 0;
                }

                // Pass on information
                for (final Echo consumer : consumers) {
                    consumer.setPlayerVolume(playerVolume);
                }
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Setter for player window state
     * 
     * @param state - State of the player window
     */
    @Override
    public void setPlayerWindowState(WindowState state) {
        try {

            // Validate data passed in
            if (state == null) {

                // Data is invalid - throw exception in debug mode
                if (debug) {
                    // Outside debug a null state is dropped, and consumers keep the previous
                    // state.
                    throw new IllegalArgumentException("Player window state cannot be null");
                }
            } else {

                // Pass on information
                for (final Echo consumer : consumers) {
                    consumer.setPlayerWindowState(state);
                }
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Register an event for User Action
     * 
     * @param action - Action that has taken place
     * @param target - Target of the action if any
     * @param labels
     */
    @Override
    public void userActionEvent(String action, String target, HashMap<String, String> labels) {
        try {

            // Check if view event has been set
            if (!counterNameSet) {

                // If there is no view event set don't send the calls.
                if (debug) {
                    throw new IllegalStateException(
                            "userActionEvent not avalable before a call to viewEvent (to set counter name).");
                }
            } else {
                if (labels == null) {
                    labels = new HashMap<String, String>();
                }

                labels.put("echo_event", "userAct");
                final HashMap<String, String> labelParameter = sanitizeLabels(labels);

                // Pass on cleaned information
                for (final Echo consumer : consumers) {
                    consumer.userActionEvent(action, target, labelParameter);
                }
            }
        } catch (RuntimeException ex) {

            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }

    /**
     * Remove invalid characters from counter name
     * 
     * @param counterName - Counter name
     * @return - Cleaned counter name
     */
    String validateAndCleanCounterName(String counterName) {
        String cleanCounterName = null;

        if ((counterName == null) || (counterName.trim().length() == 0)) {
            if (debug) {
                throw new IllegalArgumentException("Counter name cannot be null / empty");
            } else {
                // This default is already clean, so it passes the checks below unchanged. A blank
                // name outside debug still marks the view as set.
                counterName = "no.name.page";
            }
        }

        cleanCounterName = counterName.trim().toLowerCase().replaceAll(" ", "_").replaceAll("[^a-z0-9._]", "_")
                .replaceAll("_+", "_");

        // Add the ".page" suffix if necessary
        if (!cleanCounterName.endsWith(".page")) {
            cleanCounterName += ".page";
        }

        // Check if there are more characters which are invalid.
        if (debug && !cleanCounterName.equals(counterName)) {
            throw new IllegalArgumentException("Invalid counter name");
        }

        return cleanCounterName;
    }

    /**
     * Remove invalid characters from label key
     * 
     * @param key - Key to be cleaned
     * @return - Cleaned label key
     */
    String validateAndCleanLabelKey(String key) {
        String cleanKey = null;

        if (debug && ((key == null) || (key.trim().length() == 0))) {
            throw new IllegalArgumentException("Label keys cannot be null / empty");
        }

        if (key != null) {
            // Example: " User Name! " becomes "User_Name_" and then "user_name_". Case is lowered
            // last, so "A" and "a" clean to the same key.
            cleanKey = key.trim().replaceAll(" ", "_").replaceAll("[^0-9a-zA-Z.\\-_]", "_")
                    .replaceAll("_+", "_").toLowerCase();
        }

        // The null check above throws first in debug, and outside debug the && stops before
        // cleanKey is used, so a null key never reaches equals. In debug, any key that cleaning
        // would change is rejected, so keys must already be lowercase and trimmed, with no
        // repeated underscores.
        if (debug && !cleanKey.equals(key)) {
            throw new IllegalArgumentException("Invalid characters in label name: " + key);
        }

        return cleanKey;

    }

    /**
     * Register a view event
     * 
     * @param counterName - Name of the counter
     * @param labels
     */
    @Override
    public void viewEvent(String counterName, HashMap<String, String> labels) {
        try {
            // Cleaning runs before counterNameSet is set, so in debug a rejected name leaves the
            // flag unchanged.
            String _counterName = validateAndCleanCounterName(counterName);

            if (labels == null) {
                labels = new HashMap<String, String>();
            }

            // This writes into the caller's map, as in the other event methods.
            labels.put("echo_event", "view");
            HashMap<String, String> _labels = sanitizeLabels(labels);

            // Indicate that view counter name has been set
            counterNameSet = true;

            // Pass on cleaned information
            for (Echo consumer : consumers) {
                consumer.viewEvent(_counterName, _labels);
            }
        } catch (RuntimeException ex) {
            // Re-throw exception in debug mode only
            if (debug) {
                throw ex;
            }
        }
    }
}
