package so.plotline.insights.example;

import android.app.Application;

import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;

/**
 * The example host app: points the SDK at its server (the system property insights.baseUrl)
 * and starts it.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // An unset property keeps the SDK's default URL; it is read before init.
        ApiClient.baseUrl = System.getProperty("insights.baseUrl", ApiClient.baseUrl);
        Plotline.init(this, "example-key", "example-user");
    }
}
