package unnamed;

import android.app.Activity;

/**
 * Stand-in for an outside class that MainActivity calls before Unity's player sets up. Nothing in
 * the project shows what it does, so this leaves the activity as it is.
 */
public class u5104 {
    public static void 三(Activity activity) {
    }
}
