// Stand-in for Capacitor's Android runtime, which can't be built here: keeps the start URL's host
// and its subdomains in the WebView and hands every other URL to the system.
package com.getcapacitor;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
  private final Bridge bridge;

  public BridgeWebViewClient(Bridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    String own = Uri.parse(bridge.getServerUrl()).getHost();
    String host = url.getHost() != null ? url.getHost() : "";
    if (host.equals(own) || host.endsWith("." + own)) return false;
    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, url));
    return true;
  }
}
