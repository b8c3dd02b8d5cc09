package com.drarivel.social;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
  private View splashOverlay;
  private final Handler splashHandler = new Handler(Looper.getMainLooper());
  /**
   * Upper bound on how long the splash overlay can stay up.
   */
  private static final long SPLASH_FAILSAFE_MS = 8000;
  private ConnectivityManager.NetworkCallback pendingReload;

  /**
   * Can run twice, from the failsafe and from onPageFinished. Clearing the field makes the second
   * call a no-op.
   */
  private void dismissSplashOverlay() {
    if (splashOverlay == null) return;
    ViewGroup parent = (ViewGroup) splashOverlay.getParent();
    if (parent != null) parent.removeView(splashOverlay);
    splashOverlay = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, where the bridge is created.
    registerPlugin(LegacyGoogleAuthPlugin.class);
    super.onCreate(savedInstanceState);
    // Must follow super.onCreate. Before that, getBridge is null and the method returns without
    // installing the insets listener.
    applyEdgeToEdgeInsets();

    // ── Native splash overlay ──
    // Cold-start shows a native overlay over the webview until the first
    // page finishes loading (see onPageFinished in onStart). Safety net: a
    // handler dismisses it after SPLASH_FAILSAFE_MS so a hung load can
    // never leave the user stuck on the splash.
    android.widget.FrameLayout overlay = new android.widget.FrameLayout(this);
    android.widget.ImageView img = new android.widget.ImageView(this);
    img.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
    img.setImageResource(R.drawable.splash);
    overlay.addView(img, new android.widget.FrameLayout.LayoutParams(
      android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
      android.widget.FrameLayout.LayoutParams.MATCH_PARENT
    ));

    // "loading…" label bottom-center.
    android.widget.TextView tv = new android.widget.TextView(this);
    // Only a Turkish default locale gets the Turkish text. Every other language falls back to
    // English.
    String lang = java.util.Locale.getDefault().getLanguage();
    String loadingText = lang.equals("tr") ? " yükleniyor…" : " loading…";
    String appName = getString(R.string.app_name);
    tv.setText(appName + loadingText);
    tv.setTextColor(android.graphics.Color.WHITE);
    tv.setAlpha(0.92f);
    tv.setTextSize(14);
    tv.setGravity(android.view.Gravity.CENTER);
    android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
      android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
      android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
    );
    lp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
    // 64 dp converted to pixels, e.g. 128 px at density 2.0.
    lp.bottomMargin = (int) (64 * getResources().getDisplayMetrics().density);
    overlay.addView(tv, lp);

    splashOverlay = overlay;
    ((ViewGroup) findViewById(android.R.id.content))
      .addView(splashOverlay, new android.widget.FrameLayout.LayoutParams(
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT
      ));

    splashHandler.postDelayed(this::dismissSplashOverlay, SPLASH_FAILSAFE_MS);

    // ── Network-loss reload ──
    // Only when there is no validated network at start: listen for the
    // default network to become validated and reload the page then.
    ConnectivityManager connectivityManager =
      (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      android.net.NetworkCapabilities caps =
        connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
      // caps is null when there is no active network, which is also treated as offline.
      if (caps == null || !caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
        pendingReload = new ConnectivityManager.NetworkCallback() {
          @Override
          public void onCapabilitiesChanged(Network network, android.net.NetworkCapabilities networkCapabilities) {
            // Also called at once for a network that is up but not yet validated: wait for validation.
            if (!networkCapabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;
            // onCapabilitiesChanged is called off the main thread, while the WebView must be touched on
            // the UI thread.
            runOnUiThread(() -> {
              if (getBridge() == null) return;
              WebView wv = getBridge().getWebView();
              if (wv == null) return;
              try { wv.reload(); } catch (Exception ignored) {}
            });
            // Stop listening after the first reload.
            if (pendingReload != null) {
              try { connectivityManager.unregisterNetworkCallback(pendingReload); } catch (Exception ignored) {}
              pendingReload = null;
            }
          }
        };
        connectivityManager.registerDefaultNetworkCallback(pendingReload);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Flushed before super.onDestroy so cookies written by the page are persisted.
    try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
    super.onDestroy();
    // Drops a pending failsafe so it does not run after the activity is gone.
    splashHandler.removeCallbacksAndMessages(null);
    if (pendingReload != null) {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      if (cm != null) {
        try { cm.unregisterNetworkCallback(pendingReload); } catch (Exception ignored) {}
      }
      pendingReload = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Write buffered WebView cookies to disk.
    try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
  }

  @Override
  public void onStart() {
    super.onStart();
    final Bridge bridge = getBridge();
    final WebView webView = bridge != null ? bridge.getWebView() : null;
    // Without a WebView, no client is installed and only the failsafe will dismiss the splash.
    if (webView == null) return;
    // Extending BridgeWebViewClient and calling super keeps the bridge's own page and URL
    // handling.
    webView.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Page finished loading → drop the native splash.
        dismissSplashOverlay();
      }

      /**
       * Opens http(s) navigations to third-party hosts outside the
       * embedded webview: Stripe pages through a plain VIEW intent,
       * everything else in a Chrome Custom Tab.
       *
       * Return true = handled (WebView keeps its current page).
       */
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
        android.net.Uri uri = request.getUrl();
        // A null scheme or host becomes "", so such URLs fail both checks and go to super.
        String scheme = uri.getScheme() != null ? uri.getScheme() : "";
        String host = uri.getHost() != null ? uri.getHost() : "";

        boolean isHttp = scheme.equals("https") || scheme.equals("http");
        // The app's own site stays in the webview. Only third-party origins leave the app.
        boolean isOwn = host.equals("socialapp.example") || host.endsWith(".socialapp.example");
        if (isHttp && !isOwn) {
          // Stripe domains open through a plain VIEW intent instead of a Custom Tab.
          boolean isStripe = host.equals("stripe.com") || host.endsWith(".stripe.com");
          if (isStripe) {
            startActivity(new android.content.Intent(
              android.content.Intent.ACTION_VIEW, uri));
            return true;
          }
          androidx.browser.customtabs.CustomTabsIntent.Builder builder =
            new androidx.browser.customtabs.CustomTabsIntent.Builder();
          builder.setShowTitle(true);
          androidx.browser.customtabs.CustomTabsIntent ctIntent = builder.build();
          ctIntent.launchUrl(MainActivity.this, uri);
          return true;
        }
        // Own-host and non-http URLs, such as custom schemes, are left to the bridge's handling.
        return super.shouldOverrideUrlLoading(view, request);
      }

    });
  }

  private void applyEdgeToEdgeInsets() {
    if (getBridge() == null) return;
    final WebView wv = getBridge().getWebView();
    if (wv == null) return;
    // Pad the WebView by the window insets and consume them.
    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
      // System bars are the status bars, navigation bars, caption bar and system overlays.
      androidx.core.graphics.Insets bars = insets.getInsets(
        androidx.core.view.WindowInsetsCompat.Type.systemBars()
          | androidx.core.view.WindowInsetsCompat.Type.displayCutout()
      );
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return androidx.core.view.WindowInsetsCompat.CONSUMED;
    });
  }
}
