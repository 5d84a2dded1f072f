// Stand-in for android.support.v7.app.AppCompatActivity from the Android support library:
// the app uses only framework Activity members, so it is a plain Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the library's, it needs no Theme.AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
