/*
 * Stand-in for the support library's AppCompatActivity, which no registry here serves. It hands
 * everything on to the framework's Activity.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing, unlike AppCompat.
 */
public class AppCompatActivity extends Activity {
}
