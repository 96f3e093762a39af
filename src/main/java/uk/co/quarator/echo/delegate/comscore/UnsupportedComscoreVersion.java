/*
 * An unchecked error that the ComScoreDelegate constructor throws when the tag reports another
 * version.
 */
package uk.co.quarator.echo.delegate.comscore;

/**
 * Thrown when the comScore library is not the version that ComScoreDelegate is written for.
 */
public class UnsupportedComscoreVersion extends RuntimeException {
    public UnsupportedComscoreVersion(String message) {
        super(message);
    }
}
