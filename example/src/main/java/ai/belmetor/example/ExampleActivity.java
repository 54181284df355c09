package ai.belmetor.example;

import android.app.Activity;

/** The host app's one screen. */
public class ExampleActivity extends Activity {
}
