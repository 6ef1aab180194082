/*
 * Starts the Capacitor bridge activity with the PdfOpener plugin registered, then draws the window
 * edge to edge behind white system bars with dark icons. The WebView is pushed clear of the status
 * bar, navigation bar, display cutout and on-screen keyboard by an insets listener that resets its
 * margins, or its padding, on every inset change.
 */
package net.dallezo.competitionbook;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge it builds already knows about
        // PdfOpener.
        registerPlugin(PdfOpenerPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because it needs the bridge's WebView.
        configureSafeArea();
    }

    private void configureSafeArea() {
        // Content now draws under the system bars, so the insets listener below has to keep the
        // page out from under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        // The contrast-enforcement setters exist only from API 29; turning them off stops the
        // system adding a scrim over the white bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(),
            getWindow().getDecorView()
        );
        // Light appearance gives dark bar icons, which stay readable on the white bars.
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        );
        controller.show(WindowInsetsCompat.Type.systemBars());

        WebView webView = this.bridge.getWebView();
        // Without a WebView only the window settings above apply.
        if (webView == null) return;

        webView.setFitsSystemWindows(false);
        webView.setBackgroundColor(Color.WHITE);
        webView.setPadding(0, 0, 0, 0);

        // Keep the web content clear of system bars, cutouts and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(
                WindowInsetsCompat.Type.statusBars()
                    | WindowInsetsCompat.Type.navigationBars()
                    | WindowInsetsCompat.Type.displayCutout()
            );
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // The larger of the two bottom insets wins, e.g. navigation bar 48 px and keyboard 800
            // px give 800, so the keyboard space is not added on top of the bar.
            int bottomInset = Math.max(systemBars.bottom, ime.bottom);

            ViewGroup.LayoutParams rawLayoutParams = view.getLayoutParams();
            if (rawLayoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) rawLayoutParams;
                // Margins are rewritten only when they differ, which avoids a fresh layout pass on
                // every inset dispatch with the same values.
                boolean changed = layoutParams.leftMargin != systemBars.left
                    || layoutParams.topMargin != systemBars.top
                    || layoutParams.rightMargin != systemBars.right
                    || layoutParams.bottomMargin != bottomInset;
                if (changed) {
                    layoutParams.leftMargin = systemBars.left;
                    layoutParams.topMargin = systemBars.top;
                    layoutParams.rightMargin = systemBars.right;
                    layoutParams.bottomMargin = bottomInset;
                    view.setLayoutParams(layoutParams);
                }
            } else {
                // A parent whose layout params lack margins gets the same insets as padding
                // instead.
                view.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    bottomInset
                );
            }

            // The insets are returned unconsumed so other views still receive them.
            return windowInsets;
        });
        // Forces a first inset dispatch so the margins apply at once rather than after the next
        // window change.
        ViewCompat.requestApplyInsets(webView);
    }
}
