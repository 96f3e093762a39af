/*
 * Maps cache transmission settings between a config string and a comScore TransmissionMode.
 * fromString reads the string form, getCSMode gives the mode to pass on, and toString writes the
 * string back.
 */
package uk.co.quarator.echo.enumerations;

import com.comscore.utils.TransmissionMode;

public enum CacheTxMode {
    DEFAULT("default", TransmissionMode.DEFAULT),
    WIFI("wifi", TransmissionMode.WIFIONLY),
    NOCACHE("no-cache", TransmissionMode.DISABLED);

    private final String value;
    private final TransmissionMode csMode;

    CacheTxMode(String s, TransmissionMode m) {
        this.value = s;
        this.csMode = m;
    }

    /**
     * Matches against the string value and ignores case, so "WiFi" gives WIFI and "no-cache" gives
     * NOCACHE, while the constant name "NOCACHE" has no hyphen and throws
     * IllegalArgumentException. Null throws NullPointerException.
     */
    public static CacheTxMode fromString(String value) {
        if (value == null) throw new NullPointerException("Cannot map null to Enum type.");
        for (CacheTxMode t : CacheTxMode.values()) {
            if (value.equalsIgnoreCase(t.value)) return t;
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
