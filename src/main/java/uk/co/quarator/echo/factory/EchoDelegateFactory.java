/*
 * Declares one call that turns an app's name, type, version, context and configuration map into a
 * list of Echo delegates, so several delegates can receive the same calls.
 */
package uk.co.quarator.echo.factory;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.interfaces.Echo;

/**
 * Makes the analytics delegates that an EchoClient hands its calls on to.
 */
public interface EchoDelegateFactory {
    List<Echo> getDelegates(String serviceName,
                            ApplicationType device,
                            String appVersion,
                            Context applicationContext,
                            HashMap<String, String> configuration);
}
