/*
 * Returns the full real size metrics of the default display, including areas used by system bars.
 * It uses the window manager of the application context held in AppConfig.
 */
package app.util;

import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.config.AppConfig;

public final class DisplayUtil {
    public static DisplayMetrics getRealDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        AppConfig config = AppConfig.getInstance();
        WindowManager windowManager = (WindowManager) config.context.getApplicationContext().getSystemService("window");
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics;
    }
}
