/*
 * Hosts a bundled lobby and the catalog's games in a single WebView inside a layout built in code,
 * with a toolbar, a progress bar and loading and error panels stacked over the page. Every
 * navigation goes through navigate or the WebView client, both of which consult NavigationPolicy.
 * Other main-frame links open in an external browser, but only after a user gesture. The shared
 * fields currentGame, loadFailed, immersive, customView and loadTimeout tie the page callbacks,
 * the toolbar, fullscreen mode and back handling together. buildLayout must run before
 * createWebView, because the WebView is inserted into webFrame.
 */
package in.org.ralrerix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.util.Collections;

/** Fullscreen shell hosting the bundled lobby and catalog games; other links go to an external browser. */
public final class MainActivity extends Activity {
    /**
     * One background colour for the root, toolbar, panels and WebView, so that no area shows a
     * different colour while pages load.
     */
    private static final int SURFACE = Color.rgb(16, 9, 25);
    private static final int GOLD = Color.rgb(229, 189, 107);
    /**
     * Bound to the main looper, so the load timeout runs on the UI thread, where it may touch
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebViewAssetLoader assetLoader;
    private GameCatalog catalog;
    private WebView webView;
    private FrameLayout root, webFrame;
    private LinearLayout toolbar, loadingPanel, errorPanel;
    private ProgressBar progress;
    private TextView title, errorMessage;
    /**
     * null means the lobby is showing. It drives the toolbar, the keep-screen-on flag, retry, back
     * handling and saved state.
     */
    private GameCatalog.Game currentGame;
    /**
     * loadFailed stops a late finish callback from hiding the error panel. immersive is only true
     * while a game is current.
     */
    private boolean loadFailed, immersive;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * The one pending timeout for the current load, or null. It is cancelled before a new one is
     * posted.
     */
    private Runnable loadTimeout;

    /**
     * A catalog that fails validation is rethrown as IllegalStateException, so the activity never
     * starts with a partial list. The saved URL is reused only if forUrl maps it to a catalog
     * game; otherwise the lobby loads.
     */
    @Override public void onCreate(final Bundle state) {
        super.onCreate(state);
        try {
            catalog = new GameCatalog(getAssets());
        } catch (Exception error) {
            throw new IllegalStateException("The bundled collection is incomplete", error);
        }
        // Serves app assets under the /assets/ path. It is consulted only for requests that
        // NavigationPolicy.isLocalResource accepts.
        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        buildLayout();
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        createWebView();
        // API 33 and later use this callback; older versions reach navigateBack through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
        final String savedUrl = state == null ? null : state.getString("game_url");
        final GameCatalog.Game game = catalog.forUrl(savedUrl);
        navigate(game == null ? NavigationPolicy.LOBBY_URL : game.url());
    }

    /**
     * Converts dp to pixels using screen density, rounding to the nearest pixel. For example,
     * dp(52) at density 3.0 gives 156 px, and at density 2.625 gives 136.5, which rounds to 137.
     */
    private int dp(final int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a flat, transparent text button. Minimum widths are cleared so one-glyph buttons fit
     * the 48 dp slots. The description is set separately from the label, so symbol buttons still
     * have a readable name for accessibility.
     */
    private Button button(final String label, final String description, final Runnable action) {
        final Button button = new Button(this);
        button.setText(label);
        button.setTextColor(GOLD);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(10), 0, dp(10), 0);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView text(final String value, final int sp, final int color) {
        final TextView view = new TextView(this);
        view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        return view;
    }

    /**
     * The root FrameLayout holds a vertical shell made of the 52 dp toolbar, a 3 dp progress bar
     * and webFrame, which takes the remaining height. Inside webFrame, the loading and error
     * panels fill the frame and sit above the WebView added later.
     */
    private void buildLayout() {
        root = new FrameLayout(this); root.setBackgroundColor(SURFACE);
        final LinearLayout shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL);
        root.addView(shell, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        toolbar = new LinearLayout(this); toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(3), 0, dp(3), 0); toolbar.setBackgroundColor(SURFACE);
        toolbar.addView(button("‹ Lobby", getString(R.string.return_lobby), this::showLobby), new LinearLayout.LayoutParams(dp(84), MATCH_PARENT));
        title = text("Fortune Gems", 13, Color.rgb(246, 239, 220));
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // A width of 0 with weight 1 lets the title take whatever space the three buttons leave,
        // and long titles end in an ellipsis.
        toolbar.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        toolbar.addView(button("↻", getString(R.string.refresh), this::retry), new LinearLayout.LayoutParams(dp(48), MATCH_PARENT));
        toolbar.addView(button("⛶", getString(R.string.fullscreen), () -> setGameFullscreen(!immersive)), new LinearLayout.LayoutParams(dp(48), MATCH_PARENT));
        shell.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
        shell.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
        webFrame = new FrameLayout(this); shell.addView(webFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        loadingPanel = new LinearLayout(this); loadingPanel.setGravity(Gravity.CENTER); loadingPanel.setOrientation(LinearLayout.VERTICAL);
        loadingPanel.setBackgroundColor(SURFACE); loadingPanel.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(38), dp(38)));
        final TextView opening = text(getString(R.string.opening), 14, GOLD); opening.setPadding(0, dp(20), 0, 0);
        loadingPanel.addView(opening); webFrame.addView(loadingPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL); errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(30), dp(24), dp(30), dp(24)); errorPanel.setBackgroundColor(SURFACE);
        final TextView errorTitle = text(getString(R.string.error_title), 25, Color.WHITE); errorTitle.setGravity(Gravity.CENTER);
        errorPanel.addView(errorTitle);
        errorMessage = text(getString(R.string.error_message), 14, Color.rgb(183, 199, 182)); errorMessage.setGravity(Gravity.CENTER);
        errorMessage.setPadding(0, dp(18), 0, dp(18)); errorMessage.setLineSpacing(dp(5), 1); errorPanel.addView(errorMessage);
        final Button retry = button(getString(R.string.retry), getString(R.string.retry), this::retry);
        retry.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(39, 71, 48))); errorPanel.addView(retry, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        errorPanel.addView(button(getString(R.string.return_lobby), getString(R.string.return_lobby), this::showLobby), new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        webFrame.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); errorPanel.setVisibility(View.GONE);
        // Both panels start hidden. Page callbacks and showError switch them on.
        loadingPanel.setVisibility(View.GONE);
        setContentView(root);
        // From API 30, content is drawn under the system bars, and the insets listener below pads
        // the root instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        // Pads the root by whatever bar and cutout insets are reported, so content stays clear of
        // visible bars and can grow when they are hidden. Returning the insets unconsumed leaves
        // them available to the children.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        // Runs the listener now, so the first frame is already padded.
        root.requestApplyInsets();
    }

    @SuppressWarnings("deprecation")
    private void createWebView() {
        webView = new WebView(this); webView.setBackgroundColor(SURFACE);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true); settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setBuiltInZoomControls(false); settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setWebViewClient(new CollectionClient()); webView.setWebChromeClient(new CollectionChrome());
        // Downloads are never started; the user only sees a short message.
        webView.setDownloadListener((url, agent, disposition, type, length) ->
            Toast.makeText(this, R.string.unsupported_link, Toast.LENGTH_SHORT).show());
        webFrame.addView(webView, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private final class CollectionClient extends WebViewClient {
        /**
         * Returning true cancels the navigation. A subframe may load only a game URL. In the main
         * frame, game and lobby URLs load in place, and any other URL is cancelled, opening
         * externally only when a gesture triggered it, so scripted redirects simply stop.
         */
        @Override public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final String url = request.getUrl().toString();
            if (!request.isForMainFrame()) return !NavigationPolicy.isGameUrl(url);
            if (NavigationPolicy.isGameUrl(url) || NavigationPolicy.isLobbyUrl(url)) return false;
            if (request.hasGesture()) openExternal(url);
            return true;
        }

        /**
         * Called for every request, including subresources. Local resources come from assets and
         * game URLs go to the network (null). Everything else gets an empty 403. Telemetry
         * refusals carry an Access-Control-Allow-Origin header, so cross-origin callers receive a
         * readable refusal rather than a CORS failure.
         */
        @Override public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
            final String url = request.getUrl().toString();
            if (NavigationPolicy.isLocalResource(url)) return assetLoader.shouldInterceptRequest(request.getUrl());
            if (NavigationPolicy.isGameUrl(url)) return null;
            if (NavigationPolicy.isOptionalTelemetry(url)) {
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Telemetry disabled",
                        Collections.singletonMap("Access-Control-Allow-Origin", "*"), new ByteArrayInputStream(new byte[0]));
            }
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Not allowed", Collections.emptyMap(),
                    new ByteArrayInputStream(new byte[0]));
        }

        /**
         * Checks the URL again, because a navigation can start without going through
         * shouldOverrideUrlLoading.
         */
        @Override public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            if (!NavigationPolicy.isGameUrl(url) && !NavigationPolicy.isLobbyUrl(url)) {
                view.stopLoading();
                showError(getString(R.string.unsupported_link));
                return;
            }
            // Resets the state for the new page. The loading panel is shown only for games; the
            // lobby shows just the progress bar.
            currentGame = catalog.forUrl(url); loadFailed = false; errorPanel.setVisibility(View.GONE); updateToolbar();
            progress.setProgress(0); progress.setVisibility(View.VISIBLE); loadingPanel.setVisibility(currentGame == null ? View.GONE : View.VISIBLE);
            // Any earlier timeout is cancelled first, so only one is ever pending. If neither
            // finish callback arrives within 25,000 ms, meaning 25 s, loading stops and the error
            // panel appears.
            cancelLoadTimeout(); loadTimeout = () -> { view.stopLoading(); showError(getString(R.string.error_message)); };
            handler.postDelayed(loadTimeout, 25_000);
        }

        /**
         * Both callbacks end the load, and whichever comes first hides the indicators. The second
         * call does nothing new, because cancelling an absent timeout is a no-op.
         */
        @Override public void onPageCommitVisible(final WebView view, final String url) { completeLoad(view); }

        @Override public void onPageFinished(final WebView view, final String url) { completeLoad(view); }

        /**
         * Failed subresources are ignored; only a failed main document shows the error panel.
         */
        @Override public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            if (request.isForMainFrame()) showError(getString(R.string.error_message));
        }

        @Override public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse response) {
            if (request.isForMainFrame()) showError(getString(R.string.error_message));
        }

        /**
         * Certificate errors never proceed; the request is always cancelled.
         */
        @Override public void onReceivedSslError(final WebView view, final SslErrorHandler sslHandler, final SslError error) {
            sslHandler.cancel(); showError(getString(R.string.error_certificate));
        }

        @Override
        public void onSafeBrowsingHit(final WebView view, final WebResourceRequest request, final int threatType, final SafeBrowsingResponse response) {
            // backToSafety exists only from API 27. The error panel is shown on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) response.backToSafety(true);
            showError(getString(R.string.unsupported_link));
        }

        /**
         * A WebView whose renderer is gone cannot be reused, so it is removed, destroyed and
         * cleared. navigate then builds a new one. Returning true keeps the app process alive.
         */
        @Override public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            cancelLoadTimeout(); webFrame.removeView(view); view.destroy(); if (webView == view) webView = null;
            hideCustomView(); showError(getString(R.string.error_graphics)); return true;
        }
    }

    private final class CollectionChrome extends WebChromeClient {
        /**
         * The value runs from 0 to 100, matching setMax(100) in buildLayout.
         */
        @Override public void onProgressChanged(final WebView view, final int value) { progress.setProgress(value); }
        /**
         * Every web permission request is denied, and geolocation is refused without being
         * remembered.
         */
        @Override public void onPermissionRequest(final PermissionRequest request) { request.deny(); }
        @Override public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            callback.invoke(origin, false, false);
        }
        @Override public void onShowCustomView(final View view, final CustomViewCallback callback) {
            // Only one custom view at a time; a second request is dismissed at once.
            if (customView != null) { callback.onCustomViewHidden(); return; }
            // The view is added to the root rather than webFrame, so it covers the toolbar and
            // progress bar too.
            customView = view; customViewCallback = callback; root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            setGameFullscreen(true);
        }
        @Override public void onHideCustomView() { hideCustomView(); }
    }

    /**
     * URLs outside the lobby and catalog are ignored silently. Before loading, this clears
     * fullscreen and any pending timeout, rebuilds the WebView if needed and resumes it, because a
     * freshly created or paused WebView must run its timers. Only games require a connection here;
     * the lobby loads without this check.
     */
    private void navigate(final String url) {
        if (!NavigationPolicy.isLobbyUrl(url) && !NavigationPolicy.isGameUrl(url)) return;
        hideCustomView(); setGameFullscreen(false); cancelLoadTimeout();
        if (webView == null) createWebView(); webView.stopLoading();
        webView.onResume();
        webView.resumeTimers();
        currentGame = catalog.forUrl(url); updateToolbar(); loadFailed = false; errorPanel.setVisibility(View.GONE); webView.setVisibility(View.VISIBLE);
        if (currentGame != null && !hasConnection()) { showError(getString(R.string.error_message)); return; }
        webView.loadUrl(url);
    }

    /**
     * Returns false when there is no active network, no capabilities, or no INTERNET capability.
     * It does not check whether the network actually reaches anything.
     */
    private boolean hasConnection() {
        final ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkCapabilities network = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return network != null && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * The toolbar shows only while a game is current and not immersive. The screen stays on only
     * while a game is current.
     */
    private void updateToolbar() {
        toolbar.setVisibility(currentGame == null || immersive ? View.GONE : View.VISIBLE);
        title.setText(currentGame == null ? getString(R.string.app_name) : currentGame.title());
        if (currentGame == null) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showLobby() { navigate(NavigationPolicy.LOBBY_URL); }
    /**
     * Reloads the current game, or the lobby when no game is set.
     */
    private void retry() { navigate(currentGame == null ? NavigationPolicy.LOBBY_URL : currentGame.url()); }

    /**
     * Setting loadFailed stops completeLoad from hiding this panel. The WebView is made invisible
     * rather than gone, so it keeps its size in the layout.
     */
    private void showError(final String message) {
        cancelLoadTimeout(); loadFailed = true; loadingPanel.setVisibility(View.GONE); progress.setVisibility(View.GONE);
        errorMessage.setText(message); errorPanel.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
    }

    private void completeLoad(final WebView view) {
        if (loadFailed) return; cancelLoadTimeout(); loadingPanel.setVisibility(View.GONE); progress.setVisibility(View.GONE);
        // Clears history once the lobby is showing, so earlier game pages are no longer in its
        // history.
        if (NavigationPolicy.isLobbyUrl(view.getUrl())) view.clearHistory();
    }

    private void cancelLoadTimeout() {
        // removeCallbacks is harmless if the timeout already ran. The field is always cleared
        // afterwards.
        if (loadTimeout != null) handler.removeCallbacks(loadTimeout); loadTimeout = null;
    }

    @SuppressWarnings("deprecation")
    private void setGameFullscreen(final boolean enabled) {
        immersive = enabled && currentGame != null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                if (immersive) {
                    controller.hide(WindowInsets.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else controller.show(WindowInsets.Type.systemBars());
            }
        } else getWindow().getDecorView().setSystemUiVisibility(immersive ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0);
        updateToolbar(); root.requestApplyInsets();
    }

    /**
     * Removes the view, then tells the page through the callback that fullscreen playback ended,
     * and leaves immersive mode.
     */
    private void hideCustomView() {
        if (customView == null) return;
        root.removeView(customView); customView = null;
        if (customViewCallback != null) customViewCallback.onCustomViewHidden(); customViewCallback = null; setGameFullscreen(false);
    }

    /**
     * Each back press undoes one layer in this order: custom view, immersive mode, game to lobby,
     * then an open dialog in the lobby. The script's result arrives as the JSON text "true" or
     * "false", and the app closes only if no dialog was closed. It also closes when the WebView is
     * missing or not on the lobby.
     */
    private void navigateBack() {
        if (customView != null) hideCustomView();
        else if (immersive) setGameFullscreen(false);
        else if (currentGame != null) showLobby();
        else if (webView != null && NavigationPolicy.isLobbyUrl(webView.getUrl())) {
            webView.evaluateJavascript("(function(){const d=document.querySelector('dialog[open]');if(d){d.close();return true;}return false;})()", closed -> {
                if (!"true".equals(closed)) finish();
            });
        } else finish();
    }

    /**
     * Used below API 33, where the dispatcher callback is not registered.
     */
    @Override @SuppressWarnings("deprecation") public void onBackPressed() { navigateBack(); }

    /**
     * Stores the game URL, or the lobby URL. onCreate passes it back through forUrl.
     */
    @Override protected void onSaveInstanceState(final Bundle state) {
        state.putString("game_url", currentGame == null ? NavigationPolicy.LOBBY_URL : currentGame.url());
        super.onSaveInstanceState(state);
    }

    /**
     * pauseTimers pauses JavaScript timers for every WebView in the process, not just this one,
     * and onResume and navigate undo it.
     */
    @Override protected void onPause() {
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override protected void onDestroy() {
        cancelLoadTimeout(); hideCustomView();
        // The view is detached before destroy, so no view tree still holds a destroyed WebView.
        if (webView != null) { webFrame.removeView(webView); webView.stopLoading(); webView.destroy(); webView = null; }
        super.onDestroy();
    }

    private void openExternal(final String url) {
        // Links that secureUri rejects get a message instead of a browser. If no app can handle
        // the view intent, a different message is shown.
        if (NavigationPolicy.secureUri(url) == null) { Toast.makeText(this, R.string.unsupported_link, Toast.LENGTH_SHORT).show(); return; }
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException error) { Toast.makeText(this, R.string.no_browser, Toast.LENGTH_SHORT).show(); }
    }
}
