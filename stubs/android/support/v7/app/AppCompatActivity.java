/*
 * Stand-in for the support library's AppCompatActivity, which no registry here serves:
 * a plain android.app.Activity, so that SettingsActivity runs as a platform activity.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the real one, needs no AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
