/*
 * Fetches one archive file from the server in MainActivity's urlServer and saves it under
 * TaldeRio/SFA on external storage. It returns either the saved file name or the server's error
 * text after an "error: " prefix, which is how callers tell the two results apart. urlServer is
 * read through the context of MainActivity.myWebView, so a MainActivity must have been created
 * before any download.
 */
package ro.talderio.documentecontabile;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// descarca fisierele arhivei de pe serverul din setarea urlserver: GET <urlserver>fisiere/<cheie>.<extensie>
public class DownLoadClient {

    // numele fisierului salvat in TaldeRio/SFA/, sau "error: ..." cu motivul serverului
    public static String downloadFile(String cheieAcces, String extensie) throws IOException {
        String urlServer = ((MainActivity) MainActivity.myWebView.getContext()).urlServer;  // setarea urlserver, citita de readSettings()
        String numeFisier = cheieAcces + "." + extensie;
        // urlServer is joined with no separator, so it must end in a slash: key k7 and extension
        // pdf give <urlServer>fisiere/k7.pdf, and URLEncoder turns any space in the name into +.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlServer + "fisiere/" + URLEncoder.encode(numeFisier, "UTF-8")).openConnection();
        try {
            // Any status other than 200, redirects included, counts as a failure; the error body,
            // if there is one, becomes the text after the prefix.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream motiv = new ByteArrayOutputStream();
                if (conn.getErrorStream() != null) copy(conn.getErrorStream(), motiv);
                return "error: " + motiv.toString("UTF-8");
            }
            // mkdirs does nothing when the folder already exists; if it cannot be made, the
            // FileOutputStream below throws.
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TaldeRio/SFA");
            dir.mkdirs();
            // A file that already has this name is overwritten.
            copy(conn.getInputStream(), new FileOutputStream(new File(dir, numeFisier)));
            return numeFisier;
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed on return or on error, so the caller hands them over.
        try (InputStream i = in; OutputStream o = out) {
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = i.read(buffer)) > 0; ) o.write(buffer, 0, n);
        }
    }
}
