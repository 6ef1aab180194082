/*
 * Drives MainActivity under Robolectric through the Device helper. Each test starts a fresh
 * activity with a chosen set of installed apps, then checks either what the screen reports or what
 * a PdfOpener.open call replies and starts. assertOpens ties those two checks together for one
 * call. Expected intents are written in Intent.toUri(0) form followed by the clip URI, the way
 * Device.started renders them.
 */
package net.dallezo.competitionbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Kept with the quotes so that contains matches the quoted value in the reply text, not a
     * longer word that holds it.
     */
    private static final String PDF_APP = "\"pdf_app\"";
    private static final String BROWSER = "\"browser\"";
    private static final String REJECTED = "No application is available to open this PDF.";
    private static final String WEB = "https://example.org/book.pdf";

    /**
     * Device.started takes the next started activity off Robolectric's queue, so each call checks
     * only the intent its own open launched, and "none" means that call launched nothing.
     */
    private static void assertOpens(MainActivity activity, String fileUri, String fallbackUrl, String reply,
            String started) throws Exception {
        assertTrue(Device.open(activity, fileUri, fallbackUrl).contains(reply));
        assertEquals(started, Device.started(activity));
    }

    /**
     * Expected form of a VIEW intent handed to a browser: BROWSABLE category, no type or grant
     * flag, and no clip data.
     */
    private static String inBrowser(String url) {
        return url + "#Intent;category=android.intent.category.BROWSABLE;end clip null";
    }

    @Test
    public void startBuildsTheBridgeWithPdfOpenerAndLoadsTheLocalContent() throws Exception {
        MainActivity activity = Device.start(true, true);
        assertNotNull(activity.getBridge().getPlugin("PdfOpener"));
        // Only the prefix is checked; the bar and inset parts of the screen string are checked in
        // the next test.
        assertTrue(Device.screen(activity).startsWith("loaded https://localhost,"));
    }

    @Test
    public void insetsKeepTheContentClearOfTheWhiteBarsAndTheKeyboard() throws Exception {
        MainActivity activity = Device.start(true, true);
        WebView webView = activity.getBridge().getWebView();
        String whiteBars = "loaded https://localhost, status bar #FFFFFFFF dark icons true, "
            + "navigation bar #FFFFFFFF dark icons true, web view #FFFFFFFF ";
        // The bottom margin is the larger of the navigation bar and the keyboard: 48 against 300
        // gives 300 here, and with the keyboard at 0 below it gives 48, while the right margin
        // stays 0.
        Device.applyInsets(webView, 10, 24, 48, 300);
        assertEquals(whiteBars + "margins 10 24 0 300 padding 0 0 0 0", Device.screen(activity));
        Device.applyInsets(webView, 10, 24, 48, 0);
        assertEquals(whiteBars + "margins 10 24 0 48 padding 0 0 0 0", Device.screen(activity));

        // Layout params without margins take the insets as padding.
        webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        Device.applyInsets(webView, 10, 24, 48, 300);
        assertEquals(whiteBars + "margins none padding 10 24 0 300", Device.screen(activity));
    }

    @Test
    public void aSavedPdfOrAContentUriOpensInThePdfViewerWithAReadGrant() throws Exception {
        MainActivity activity = Device.start(true, true);
        File pdf = File.createTempFile("book", ".pdf", activity.getFilesDir());
        String shared = "content://net.dallezo.competitionbook.fileprovider/files/" + pdf.getName();
        // launchFlags=0x1 is FLAG_GRANT_READ_URI_PERMISSION, and the clip carries the same URI so
        // that the grant covers it.
        String inViewer = "#Intent;type=application/pdf;launchFlags=0x1;end clip ";
        assertOpens(activity, "file://" + pdf, WEB, PDF_APP, shared + inViewer + shared);
        assertOpens(activity, pdf.getPath(), "", PDF_APP, shared + inViewer + shared);
        String content = "content://org.example/book.pdf";
        assertOpens(activity, content, "", PDF_APP, content + inViewer + content);
    }

    @Test
    public void aMissingFileOrOneOutsideTheProviderPathsFallsBackToTheBrowser() throws Exception {
        MainActivity activity = Device.start(true, true);
        // The fallback's surrounding spaces are trimmed before it opens; the second file lies in
        // the system temp folder, outside the files folder.
        assertOpens(activity, "/sdcard/none.pdf", " http://example.org/ ", BROWSER, inBrowser("http://example.org/"));
        assertOpens(activity, File.createTempFile("book", ".pdf").getPath(), WEB, BROWSER, inBrowser(WEB));
    }

    @Test
    public void withoutAViewerOnlyAnHttpFallbackOpensInABrowserAndWithoutOneTheCallIsRejected() throws Exception {
        MainActivity activity = Device.start(false, false);
        String pdf = File.createTempFile("book", ".pdf", activity.getFilesDir()).getPath();
        assertOpens(activity, pdf, WEB, REJECTED, "none");

        activity = Device.start(false, true);
        assertOpens(activity, pdf, WEB, BROWSER, inBrowser(WEB));
        // With only a browser installed, an http(s) fallback opens there, but an ftp one is
        // rejected, as is a blank file URI with no fallback.
        assertOpens(activity, pdf, "ftp://example.org/book.pdf", REJECTED, "none");
        assertOpens(activity, " ", "", REJECTED, "none");
    }
}
