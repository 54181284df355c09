package ai.belmetor.example;

import ai.belmetor.library.Belmetor;
import android.app.Application;
import android.content.Context;

/** The host app: it builds the SDK with its app token and request-signing secret. */
public class ExampleApp extends Application {
    static final String TOKEN = "example-app-token";
    static final String SECRET = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Under Robolectric the device's state is set here, before the SDK's provider runs.
        Device.boot(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Belmetor.build(this, TOKEN, SECRET);
    }
}
