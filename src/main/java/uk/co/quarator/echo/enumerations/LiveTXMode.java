/*
 * Maps live transmission settings between a config string and a comScore TransmissionMode.
 * fromString reads the config text, getCSMode gives the mode to pass on, and toString writes the
 * string back.
 */
package uk.co.quarator.echo.enumerations;

import com.comscore.utils.TransmissionMode;

public enum LiveTXMode {
    DEFAULT("default", TransmissionMode.DEFAULT),
    WIFI("wifi", TransmissionMode.WIFIONLY),
    NEVER("never", TransmissionMode.NEVER);

    private final String value;
    private final TransmissionMode csMode;

    LiveTXMode(String s, TransmissionMode m) {
        value = s;
        csMode = m;
    }

    /**
     * Ignores case when comparing with each value, so "NEVER" gives NEVER and "Default" gives
     * DEFAULT. Null input throws NullPointerException, and text with no match throws
     * IllegalArgumentException.
     */
    public static LiveTXMode fromString(String value) {
        if(value == null) throw  new NullPointerException("Cannot map null to Enum type.");
        for(LiveTXMode t : LiveTXMode.values()) {
            if(value.equalsIgnoreCase(t.value))return t;
        }
        throw new IllegalArgumentException("Provided string does not map to enum type.");
    }

    public TransmissionMode getCSMode() {
        return csMode;
    }

    @Override
    public String toString() {
        return value;
    }
}
