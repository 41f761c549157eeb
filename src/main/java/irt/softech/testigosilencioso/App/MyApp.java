/*
 * Holds app startup on the main thread for one second before any activity is created.
 */
package irt.softech.testigosilencioso.App;

import android.app.Application;
import android.os.SystemClock;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SystemClock.sleep(1000);
    }
}
