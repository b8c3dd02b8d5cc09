// Stand-in for Capacitor's Android runtime, which can't be built here: holds the WebView, the
// plugins and the start URL, read from server.url in assets/capacitor.config.json.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Bridge {
  private final WebView webView;
  private final List<Plugin> plugins = new ArrayList<>();
  private final String serverUrl;

  Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
    try (InputStream in = activity.getAssets().open("capacitor.config.json")) {
      // A missing server.url throws here, whereas Capacitor falls back to serving the app's
      // bundled assets.
      serverUrl = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
        .getJSONObject("server").getString("url");
      for (Class<? extends Plugin> pluginClass : pluginClasses) {
        plugins.add(pluginClass.getDeclaredConstructor().newInstance());
      }
    } catch (Exception e) {
      throw new IllegalStateException("Capacitor bridge could not start", e);
    }
    webView = new WebView(activity);
    webView.setWebViewClient(new BridgeWebViewClient(this));
  }

  public WebView getWebView() {
    return webView;
  }

  public String getServerUrl() {
    return serverUrl;
  }
}
