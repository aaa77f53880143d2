package tv.ouya.console.api;

import android.content.Context;

/**
 * Stand-in for the console SDK's controller class: the console is a device that isn't here, so
 * there is nothing to set up.
 */
public class OuyaController {

    public static void init(Context context) {
    }
}
