/*
 * Deletes old files from the app's cache folder, walking subfolders, and clears a WebView's cache,
 * history and form data.
 */
package ro.talderio.documentecontabile;

import android.content.Context;
import android.text.format.DateUtils;
import android.webkit.WebView;

import java.io.File;

public class ClearCache {

    // sterge fisierele si directoarele din cache mai vechi de numDays zile (0: toate)
    public static void clearCache(Context context, int numDays) {
        // With numDays 2 the limit is now minus 172800000 ms; with 0 it is now, and all deletes
        // without looking at dates.
        clearFolder(context.getCacheDir(), System.currentTimeMillis() - numDays * DateUtils.DAY_IN_MILLIS, numDays == 0);
    }

    private static void clearFolder(File dir, long limit, boolean all) {
        File[] children = dir.listFiles();
        // listFiles returns null for a folder that cannot be listed, which ends that branch.
        if (children == null) return;
        for (File child : children) {
            // A folder's children are handled before the folder itself, because File.delete fails
            // on a directory that is not empty; a folder still holding newer files stays.
            if (child.isDirectory()) clearFolder(child, limit, all);
            if (all || child.lastModified() < limit) child.delete();
        }
    }

    public static void clearWebView(WebView webView) {
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
    }
}
