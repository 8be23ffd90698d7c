/*
 * Stand-in for appcompat-v7's ActionBarActivity, which is gone from appcompat-v7 28.0.0: the
 * deprecated, empty subclass of AppCompatActivity.
 */
package android.support.v7.app;

/** @deprecated use AppCompatActivity. */
@Deprecated
public class ActionBarActivity extends AppCompatActivity {
}
