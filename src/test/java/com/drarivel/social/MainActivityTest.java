/*
 * Launches MainActivity under Robolectric with a launcher intent and checks its behavior through
 * the bridge's WebView and Robolectric shadows. The activity's content holds the WebView first and
 * a splash overlay second. The overlay is removed when a page finishes or when a failsafe timer
 * fires. A network callback triggers a single reload once the network is validated. Links stay in
 * the WebView or open in other activities depending on their host and scheme. Window insets become
 * WebView padding. Cookies are flushed on pause and on destroy, and destroying the activity leaves
 * no callback and no queued task behind.
 */
package com.drarivel.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static ActivityController<MainActivity> launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      .setPackage("com.drarivel.social");
    // setup() drives the activity through create, start, resume and visible, so the bridge, the
    // splash and the network check all exist before the test body runs.
    return Robolectric.buildActivity(MainActivity.class, launcher).setup();
  }

  private static ViewGroup content(MainActivity activity) {
    return activity.findViewById(android.R.id.content);
  }

  private static ConnectivityManager connectivity() {
    return (ConnectivityManager) RuntimeEnvironment.getApplication()
      .getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  @Test
  public void launchShowsTheBridgeWebViewWithTheConfiguredUrl() {
    MainActivity activity = launch().get();
    WebView webView = activity.getBridge().getWebView();
    // The WebView must be the first child of android.R.id.content so that the splash overlay can
    // sit above it.
    assertSame(webView, content(activity).getChildAt(0));
    // The expected URL is server.url from assets/capacitor.config.json, which the bridge loads in
    // onCreate.
    assertEquals("https://socialapp.example", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void splashCoversTheWebViewUntilThePageFinishes() {
    MainActivity activity = launch().get();
    // Index 1 assumes the overlay is added after the WebView, with the image first and the text
    // second.
    ViewGroup overlay = (ViewGroup) content(activity).getChildAt(1);
    ImageView image = (ImageView) overlay.getChildAt(0);
    assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
    assertEquals("Social loading…", ((TextView) overlay.getChildAt(1)).getText().toString());

    WebView webView = activity.getBridge().getWebView();
    // Calls the page-finished callback directly instead of loading a page, and uses whichever
    // client is registered on the WebView.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://socialapp.example");
    // Only the WebView remains, so finishing the page removed the overlay.
    assertEquals(1, content(activity).getChildCount());
    // The failsafe still runs later, and does nothing.
    shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertEquals(1, content(activity).getChildCount());
  }

  @Test
  public void splashFailsafeAndTurkishText() {
    Locale before = Locale.getDefault();
    // The splash text follows the default locale. It is restored in finally so that later tests
    // keep their own locale.
    Locale.setDefault(new Locale("tr"));
    try {
      MainActivity activity = launch().get();
      ViewGroup overlay = (ViewGroup) content(activity).getChildAt(1);
      assertEquals("Social yükleniyor…", ((TextView) overlay.getChildAt(1)).getText().toString());
      // Together with the next step, this bounds the failsafe: the overlay is still present after
      // 7 seconds and gone by 8, so the delay is more than 7 and at most 8 seconds.
      shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(7));
      assertEquals(2, content(activity).getChildCount());
      shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertEquals(1, content(activity).getChildCount());
    } finally {
      Locale.setDefault(before);
    }
  }

  @Test
  public void offlineStartReloadsOnceWhenTheNetworkIsValidated() {
    MainActivity activity = launch().get();
    WebView webView = activity.getBridge().getWebView();
    // The activity must have registered exactly one callback at launch; iterator().next() throws
    // if it registered none.
    ConnectivityManager.NetworkCallback callback =
      shadowOf(connectivity()).getNetworkCallbacks().iterator().next();
    // The system reports the current, not yet validated, network at once.
    Network network = connectivity().getActiveNetwork();
    // A new instance has no capabilities, so this network counts as not yet validated.
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    callback.onAvailable(network);
    callback.onCapabilitiesChanged(network, caps);
    // Being available, or changing capabilities without VALIDATED, must not reload the page.
    assertEquals(0, shadowOf(webView).getReloadInvocations());
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    callback.onCapabilitiesChanged(network, caps);
    // The reload happens only once VALIDATED appears.
    assertEquals(1, shadowOf(webView).getReloadInvocations());
    // After that single reload the callback unregisters itself, so later network changes cause no
    // further reloads.
    assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
  }

  @Test
  public void validatedNetworkAtStartRegistersNoCallback() {
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    // The validated capabilities are set before launch, so the activity sees a validated network
    // as it starts.
    shadowOf(connectivity()).setNetworkCapabilities(connectivity().getActiveNetwork(), caps);
    launch();
    assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
  }

  /**
   * Feeds a main-frame GET with a user gesture to the current WebViewClient. The result is false
   * when the WebView should load the URL itself and true when the client handled it.
   */
  private static boolean follow(MainActivity activity, String url) {
    WebView webView = activity.getBridge().getWebView();
    WebViewClient client = shadowOf(webView).getWebViewClient();
    return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  @Test
  public void linksStayOrLeaveByHost() {
    MainActivity activity = launch().get();
    for (String own : new String[] {"https://socialapp.example/feed", "https://m.socialapp.example/"}) {
      assertFalse(own, follow(activity, own));
      // getNextStartedActivity removes the intent it returns and gives null when no activity was
      // started, so each check starts from an empty queue.
      assertNull(own, shadowOf(activity).getNextStartedActivity());
    }
    for (String stripe : new String[] {"https://stripe.com/pay", "https://checkout.stripe.com/c"}) {
      assertTrue(stripe, follow(activity, stripe));
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals(stripe, intent.getDataString());
      // With no EXTRA_SESSION this is a plain ACTION_VIEW intent, not a Custom Tab; payment hosts
      // and their subdomains take this path.
      assertFalse(stripe, intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }
    assertTrue(follow(activity, "http://news.example.org/a"));
    Intent tab = shadowOf(activity).getNextStartedActivity();
    assertEquals("http://news.example.org/a", tab.getDataString());
    // CustomTabsIntent.Builder always puts EXTRA_SESSION, even without a session, so the extra
    // marks the intent as a Custom Tab.
    assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    // -1 is only the fallback for a missing extra; the tab must ask to show the page title.
    assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1));
    // Non-http URLs go to the bridge, which hands them to the system.
    assertTrue(follow(activity, "mailto:help@socialapp.example"));
    assertEquals("mailto:help@socialapp.example", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void windowInsetsPadTheWebViewAndAreConsumed() {
    WebView webView = launch().get().getBridge().getWebView();
    // Status bar 24 at the top, navigation bar 48 at the bottom and IME 300 at the bottom.
    WindowInsets insets = new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
      .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
      .build().toWindowInsets();
    // Consumed insets do not reach the WebView's children.
    assertTrue(webView.dispatchApplyWindowInsets(insets).isConsumed());
    assertEquals(24, webView.getPaddingTop());
    // The bottom padding equals the navigation bar's 48, not the IME's 300.
    assertEquals(48, webView.getPaddingBottom());
  }

  @Test
  public void pauseAndDestroyFlushCookiesAndLeaveNothingPending() {
    int[] flushes = {0};
    // Replaces Robolectric's static cookie manager with one that counts flush calls; the
    // one-element array lets the anonymous class change the count.
    ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
      @Override
      public void flush() {
        flushes[0]++;
      }
    });
    ActivityController<MainActivity> controller = launch();
    controller.pause();
    // Pausing alone flushes once.
    assertEquals(1, flushes[0]);
    controller.stop().destroy();
    // Stopping and destroying together add exactly one more flush.
    assertEquals(2, flushes[0]);
    assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
    shadowOf(controller.get().getMainLooper()).idle();
    // Duration.ZERO means nothing is queued on the main looper, so no failsafe or other delayed
    // task outlives the activity.
    assertEquals(Duration.ZERO, shadowOf(controller.get().getMainLooper()).getNextScheduledTaskTime());
  }
}
