/*
 * Capacitor plugin whose open call shows a PDF in an external viewer app and, if that fails, opens
 * a fallback http or https URL in a browser. The fileUri goes through toShareableUri, which turns
 * local paths into FileProvider content URIs, and both attempts launch through
 * startExternalActivity. A missing handler, a security error or a bad argument in either attempt
 * is swallowed so the next step runs. The call resolves with openedWith set to "pdf_app" or
 * "browser", or is rejected when both steps are skipped or fail.
 */
package net.dallezo.competitionbook;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "PdfOpener")
public class PdfOpenerPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String fileUri = call.getString("fileUri");
        String fallbackUrl = call.getString("fallbackUrl");

        if (fileUri != null && !fileUri.trim().isEmpty()) {
            try {
                Uri shareableUri = toShareableUri(fileUri);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(shareableUri, "application/pdf");
                // The ClipData together with the read-grant flag passes temporary read access for
                // the content URI to the viewer app.
                ClipData clipData = ClipData.newRawUri("کتاب PDF", shareableUri);
                viewIntent.setClipData(clipData);
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startExternalActivity(viewIntent);

                JSObject result = new JSObject();
                result.put("openedWith", "pdf_app");
                call.resolve(result);
                return;
            } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException ignored) {
                // Try the browser fallback next.
            }
        }

        if (fallbackUrl != null && !fallbackUrl.trim().isEmpty()) {
            try {
                Uri browserUri = Uri.parse(fallbackUrl.trim());
                String scheme = browserUri.getScheme();
                // Only web schemes are accepted, so a javascript: or file: fallback throws here
                // and ends in the rejection below.
                if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                    throw new IllegalArgumentException("Invalid browser fallback URL");
                }

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
                // CATEGORY_BROWSABLE limits the match to activities that accept links opened from
                // a browser.
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                startExternalActivity(browserIntent);

                JSObject result = new JSObject();
                result.put("openedWith", "browser");
                call.resolve(result);
                return;
            } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException ignored) {
                // Fall through to the final error below.
            }
        }

        call.reject("No application is available to open this PDF.");
    }

    /**
     * Content URIs and URIs with any scheme other than file are returned unchanged. A file: URI
     * uses its path, and a string with no scheme is treated as a path, e.g. "/sdcard/book.pdf".
     * Empty paths and missing files throw IllegalArgumentException, which open catches.
     */
    private Uri toShareableUri(String rawUri) {
        Uri uri = Uri.parse(rawUri);
        String scheme = uri.getScheme();

        if ("content".equalsIgnoreCase(scheme)) {
            return uri;
        }

        if (!"file".equalsIgnoreCase(scheme) && scheme != null && !scheme.isEmpty()) {
            return uri;
        }

        String path = "file".equalsIgnoreCase(scheme) ? uri.getPath() : rawUri;
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Invalid PDF file URI");
        }

        File pdfFile = new File(path);
        if (!pdfFile.exists() || !pdfFile.isFile()) {
            throw new IllegalArgumentException("PDF file does not exist");
        }

        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException when the file lies outside the provider's configured paths.
        return FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            pdfFile
        );
    }

    private void startExternalActivity(Intent intent) throws ActivityNotFoundException {
        if (getActivity() != null) {
            getActivity().startActivity(intent);
            return;
        }

        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
