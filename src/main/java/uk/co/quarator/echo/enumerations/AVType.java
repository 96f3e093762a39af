/*
 * Lists the two media kinds, each printing through toString as a lowercase word.
 */
package uk.co.quarator.echo.enumerations;

public enum AVType {
    AUDIO("audio"), VIDEO("video");

    private final String stringValue;

    AVType(String s) {
        stringValue = s;
    }

    public String toString() {
        return stringValue;
    }
}
