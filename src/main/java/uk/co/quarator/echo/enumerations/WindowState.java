/*
 * Pairs each player window state with its own display string and a shorter comScore string.
 */
package uk.co.quarator.echo.enumerations;

public enum WindowState {
    NORMAL("normal", "norm"),
    FULL("full", "full"),
    MINIMISED("minimised", "min"),
    MAXIMISED("maximised", "max"),
    /**
     * RESIZED shares the comScore string "norm" with NORMAL, so getCSString cannot tell the two
     * states apart.
     */
    RESIZED("resized", "norm");

    private final String stringValue;
    private final String csValue;

    WindowState(String s, String cs) {
        stringValue = s;
        csValue = cs;
    }

    public String getCSString() {
        return csValue;
    }

    public String toString() {
        return stringValue;
    }
}
