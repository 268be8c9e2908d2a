/*
 * Answers from the device's secure settings alone, with no binding to any service, whether this
 * app has an accessibility service switched on.
 */
package core;

import android.content.Context;
import android.provider.Settings;

public class AccessibilityHelper {
    // True when the enabled accessibility services list one of this app's package.
    public static boolean isServiceEnabled(Context context) {
        String services = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (services == null) {
            return false;
        }

        for (String service : services.split(":")) {
            // Matching the package plus "/" keeps a longer package such as com.app.other from
            // counting for com.app.
            if (service.startsWith(context.getPackageName() + "/")) {
                return true;
            }
        }

        return false;
    }
}
