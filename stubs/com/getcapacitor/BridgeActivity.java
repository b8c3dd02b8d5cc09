// Stand-in for Capacitor's Android runtime, which can't be built here: an activity whose content is
// the bridge's WebView.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
  private Bridge bridge;

  /** Must be called before onCreate, where the bridge creates the plugins. */
  public void registerPlugin(Class<? extends Plugin> plugin) {
    plugins.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, plugins);
    // Bare WebView; Capacitor inflates a layout holding it.
    setContentView(bridge.getWebView());
    bridge.getWebView().loadUrl(bridge.getServerUrl());
  }

  public Bridge getBridge() {
    return bridge;
  }
}
