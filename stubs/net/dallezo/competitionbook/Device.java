// Stand-in for the device under Robolectric (its WebView provider, other apps and launcher) and for
// the page that calls PdfOpener; the start command (README) and the tests use it.
package net.dallezo.competitionbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Device {
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                // Gives null here, while Android's ServiceWorkerController returns a
                // ServiceWorkerWebSettings object.
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                // Drops the client, where Android keeps it to receive the app's service worker
                // requests.
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Installs the chosen apps and starts the app from its launcher entry. */
    public static MainActivity start(boolean pdfViewer, boolean browser) throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "131.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // A new device: FileProvider has not cached an earlier start's files folder.
        Field pathCache = FileProvider.class.getDeclaredField("sCache");
        pathCache.setAccessible(true);
        ((Map<?, ?>) pathCache.get(null)).clear();

        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        Application app = RuntimeEnvironment.getApplication();
        if (pdfViewer) install(app, "org.example.pdfviewer", pdf);
        if (browser) install(app, "org.example.browser", web);
        // As on a device, an intent that no app takes throws ActivityNotFoundException.
        shadowOf(app).checkActivities(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static void install(Application device, String app, IntentFilter filter) {
        ComponentName activity = new ComponentName(app, app + ".ViewActivity");
        ShadowPackageManager packages = shadowOf(device.getPackageManager());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    /** An insets pass, as the window gives it. */
    public static void applyInsets(WebView view, int cutoutLeft, int statusTop, int navigationBottom,
            int keyboardBottom) {
        view.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
            .setInsets(Type.displayCutout(), Insets.of(cutoutLeft, 0, 0, 0))
            .setInsets(Type.statusBars(), Insets.of(0, statusTop, 0, 0))
            .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, navigationBottom))
            .setInsets(Type.ime(), Insets.of(0, 0, 0, keyboardBottom))
            .build().toWindowInsets());
    }

    /** Posts PdfOpener.open as the page does; returns the bridge's reply. */
    public static String open(MainActivity activity, String fileUri, String fallbackUrl) throws Exception {
        String id = "call" + System.nanoTime();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject(Map.of(
            "callbackId", id, "pluginId", "PdfOpener", "methodName", "open",
            "options", Map.of("fileUri", fileUri, "fallbackUrl", fallbackUrl))).toString());
        // The plugin runs on the bridge's thread and replies through the main thread.
        CountDownLatch pluginDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginDone::countDown);
        pluginDone.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        String reply = String.valueOf(webView.getLastEvaluatedJavascript());
        return reply.contains(id) ? reply : "no reply";
    }

    /** The loaded URL, the bars and the web view. */
    public static String screen(MainActivity activity) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        WebView view = activity.getBridge().getWebView();
        String margins = view.getLayoutParams() instanceof MarginLayoutParams m
            ? m.leftMargin + " " + m.topMargin + " " + m.rightMargin + " " + m.bottomMargin : "none";
        return String.format("loaded %s, status bar #%08X dark icons %b, navigation bar #%08X dark icons %b, "
                + "web view #%08X margins %s padding %d %d %d %d", shadowOf(view).getLastLoadedUrl(),
            window.getStatusBarColor(), bars.isAppearanceLightStatusBars(), window.getNavigationBarColor(),
            bars.isAppearanceLightNavigationBars(), shadowOf(view).getBackgroundColor(), margins,
            view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    /** The next started activity (action VIEW unless named), or none. */
    public static String started(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? "none" : intent.toUri(0) + " clip "
            + (intent.getClipData() == null ? null : intent.getClipData().getItemAt(0).getUri());
    }

    /** The start command (README). */
    @Test
    public void start() throws Exception {
        String apps = System.getProperty("apps", "viewer,browser");
        MainActivity activity = start(apps.contains("viewer"), apps.contains("browser"));
        String[] insets = System.getProperty("insets", "24,48,300").split(",");
        applyInsets(activity.getBridge().getWebView(), 0, Integer.parseInt(insets[0]),
            Integer.parseInt(insets[1]), Integer.parseInt(insets[2]));
        System.out.println(screen(activity));

        String files = activity.getFilesDir().getPath();
        String pdf = System.getProperty("pdf");
        if (pdf != null) Files.copy(Path.of(pdf), Path.of(files).resolve(Path.of(pdf).getFileName()));
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] uris = (call.replace("{files}", files) + "|").split("\\|", -1);
            if (!call.isEmpty()) System.out.printf("open(%s, %s)%n  reply: %s%n  started: %s%n",
                uris[0], uris[1], open(activity, uris[0], uris[1]), started(activity));
        }
    }
}
