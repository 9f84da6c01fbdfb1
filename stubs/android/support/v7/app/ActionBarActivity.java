package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActionBarActivity (appcompat is served by no reachable
 * registry). The platform Activity already gives the action bar that MainActivity uses.
 */
public class ActionBarActivity extends Activity {
}
