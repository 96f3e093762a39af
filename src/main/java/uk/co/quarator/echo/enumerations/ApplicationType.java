/*
 * Lists kinds of client application, each printing through toString as a lowercase hyphenated name
 * such as "mobile-app".
 */
package uk.co.quarator.echo.enumerations;

public enum ApplicationType {
    WEB("web"),
    MOBILE_APP("mobile-app"),
    MOBILE_WEB("mobile-web"),
    BIGSCREEN_APP("bigscreen-app"),
    BIGSCREEN_HTML("bigscreen-html"),
    BIGSCREEN_FLASH("bigscreen-flash"),
    RESPONSIVE("responsive");

    private final String stringValue;

    ApplicationType(String s) {
        stringValue = s;
    }

    public String toString() {
        return stringValue;
    }
}
