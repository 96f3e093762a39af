/*
 * Builds the list of Echo delegates for a client from one shared configuration map. A comScore
 * delegate comes first when it can be built. A RUM delegate is always added after it, so the list
 * holds one or two entries. A comScore version error is thrown when "debug" parses as an integer
 * above zero and is otherwise dropped.
 */
package uk.co.quarator.echo.factory;

import android.content.Context;

import com.comscore.streaming.StreamSense;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.quarator.echo.delegate.comscore.CSAppTag;
import uk.co.quarator.echo.delegate.comscore.ComScoreDelegate;
import uk.co.quarator.echo.delegate.comscore.UnsupportedComscoreVersion;
import uk.co.quarator.echo.delegate.rum.RumDelegate;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.interfaces.Echo;

public class DefaultDelegateFactory implements EchoDelegateFactory {
    @Override
    public List<Echo> getDelegates(String serviceName,
                                   ApplicationType device,
                                   String appVersion,
                                   Context applicationContext,
                                   HashMap<String, String> configuration) {
        // The list order is the order of creation: comScore at index 0 when present, then RUM.
        List<Echo> delegateList = new ArrayList<>();
        Echo delegate = getComScoreDelegate(serviceName, device, appVersion, applicationContext, configuration);
        if(delegate != null) {
            delegateList.add(delegate);
        }
        // The RUM delegate is added without a null check, since its constructor always returns an
        // object.
        delegate = getRumDelegate(applicationContext, configuration);
        delegateList.add(delegate);
        return delegateList;
    }

    /**
     * Returns null instead of failing when UnsupportedComscoreVersion is thrown and debug is off,
     * which lets the client run with RUM only.
     */
    private Echo getComScoreDelegate(String serviceName,
                                     ApplicationType device,
                                     String appVersion,
                                     Context applicationContext,
                                     HashMap<String, String> configuration) {
        Echo delegate;
        try {
            delegate = new ComScoreDelegate(serviceName, device, appVersion, applicationContext,
                    new StreamSense(), new CSAppTag(), configuration);
        } catch (UnsupportedComscoreVersion e) {
            if (isDebugEnabled(configuration)) {
                throw e;
            }
            delegate = null;
        }
        return delegate;
    }

    /**
     * Reads "debug" as an integer. For example "2" gives true, while "0" and "-1" give false. A
     * missing key passes null to parseInt, which throws NumberFormatException and gives false.
     */
    private boolean isDebugEnabled(HashMap<String, String> configuration) {
        try {
            return Integer.parseInt(configuration.get("debug")) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private Echo getRumDelegate(Context context, HashMap<String, String> configuration){
        return new RumDelegate(context, configuration);
    }
}
