/*
 * Drives MainActivity under Robolectric the way its web page and its user would: calls on the
 * WEB2Android bridge object, menu clicks, activity results and WebViewClient callbacks. Each test
 * then checks the URLs the WebView loaded, the toasts, the started intents and the files written.
 * A DocsServer process, started once for the class on a free loopback port, stores uploads in a
 * temporary folder and serves downloads from it. start() gives every test a fresh activity, and
 * RecordingWebView keeps the URLs each WebView loads, javascript: calls included, so tests can
 * check the order of page calls.
 */
package ro.talderio.documentecontabile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.client.android.Intents;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    // Robolectric's WebView, keeping every URL the app loads, javascript: calls to the page too
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Robolectric makes one shadow per WebView, so a recreated activity's WebView starts with
         * an empty list.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Passing the call on keeps ShadowWebView's own record, so getLastLoadedUrl works
            // alongside this list.
            super.loadUrl(url);
        }
    }

    /**
     * This is the start page expected when urlserver is empty or unset.
     */
    private static final String INDEX = "https://docs.example/init";
    /**
     * These are shared by all tests: the server process, its base URL ending in a slash, and the
     * folder where it stores uploads and looks up downloads.
     */
    private static Process server;
    private static String serverUrl;
    private static Path serverFolder;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @BeforeClass
    public static void startServer() throws Exception {
        serverFolder = Files.createTempDirectory("docs");
        // With port 0 the server takes a free port; the java launcher runs the source file
        // directly, and redirectErrorStream merges the error output into the stream read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DocsServer.java", "0",
                serverFolder.toString()).redirectErrorStream(true).start();
        serverUrl = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[1];
    }

    @AfterClass
    public static void stopServer() {
        // Ends the server process; the temporary folder is not deleted.
        server.destroy();
    }

    @Before
    public void start() {
        // setup() runs create, start and resume, so the start-page load, the permission request
        // and the first notification poll have already happened when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(activity).clearNextStartedActivities();  // the request for the permissions
        webView = activity.findViewById(R.id.webView);
    }

    private List<String> urls() {
        return ((RecordingWebView) Shadow.extract(webView)).urls;
    }

    // what the page does: a call on the WEB2Android bridge object
    private void page(String method, Object... args) throws Exception {
        // Gets the object registered under the page's name, then calls the first declared method
        // with the given name; overloads are not told apart, and invoke throws if args do not fit
        // its parameters.
        Object bridge = shadowOf(webView).getJavascriptInterface("WEB2Android");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                // The bridge class need not be public, so access checks are lifted before
                // invoking.
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        // This is reached only when no declared method has that name, so a renamed bridge method
        // fails the test with that name.
        fail("no bridge method " + method);
    }

    private void setting(String key, String value) {
        // commit writes synchronously; the activity applies the value only on refresh or when a
        // new activity is created.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).commit();
    }

    // the upload and download tasks show loadPanel while they run
    private void waitForTask() throws InterruptedException {
        View panel = activity.findViewById(R.id.loadPanel);
        // Polls at most 200 times 50 ms, about 10 seconds, idling the main looper each time so the
        // task's completion callback can run and hide the panel; a task still running after that
        // fails the assert below.
        for (int i = 0; i < 200 && panel.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void startSetsToolbarLoadsIndexAsksPermissionsAndMakesFolders() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
        activity.setTitle("Titlu");
        assertEquals("Titlu", toolbar.getTitle().toString());
        // No urlserver is set yet, so the start page is the default one.
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        // The image folder already exists right after start, before any photo is taken.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "TaldeRio/Imagini").isDirectory());

        setting("urlserver", "https://alt.example/docs");
        WebView other = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webView);
        assertEquals("https://alt.example/docs/init", shadowOf(other).getLastLoadedUrl());
    }

    @Test
    public void settingsScreenEditsWhatRefreshApplies() {
        // The menu item only starts the settings screen; Robolectric does not launch it, so the
        // test builds it from the same intent.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        EditTextPreference url = (EditTextPreference) settings.findPreference("urlserver");
        EditTextPreference interval = (EditTextPreference) settings.findPreference("timenotif");

        // These preference edits are saved to the shared preferences, but the running activity
        // changes nothing until action_refresh reads them again.
        url.setText("https://nou.example");
        interval.setText("3201");
        ((CheckBoxPreference) settings.findPreference("useringtone")).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("https://nou.example/init", shadowOf(webView).getLastLoadedUrl());
        // An interval of 3201 comes back as 120, while the 30 below is kept as given.
        assertEquals(120, (int) activity.timenotif);
        assertFalse(activity.useringtone);

        url.setText("");
        interval.setText("30");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // An empty URL falls back to the default start page.
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
        assertEquals(30, (int) activity.timenotif);
    }

    @Test
    public void menuConnectionsRefreshLogoutExit() throws Exception {
        // A file in a subfolder shows that refresh clears nested entries too, leaving the cache
        // folder with none.
        File cached = new File(activity.getCacheDir(), "pagini/vechi.html");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());

        shadowOf(activity).clickMenuItem(R.id.action_conexiuni);
        // The connections item opens the login settings page on the current server.
        assertEquals("https://docs.example/login/setari.php", shadowOf(webView).getLastLoadedUrl());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(0, activity.getCacheDir().listFiles().length);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // Logout and exit run the page's own Logout() and Exit() through javascript: URLs, and
        // exit then also finishes the activity.
        assertEquals("javascript:Logout()", shadowOf(webView).getLastLoadedUrl());
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertEquals("javascript:Exit()", shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesToThePageSetByGoback() throws Exception {
        // The page sets where Back goes; both a bare name, pagina, and a path with a leading
        // slash, /facturi/lista, resolve against the server, and Back loads that page instead of
        // leaving.
        page("goback", "pagina");
        activity.onBackPressed();
        assertEquals("https://docs.example/pagina", shadowOf(webView).getLastLoadedUrl());
        page("goback", "/facturi/lista");
        activity.onBackPressed();
        assertEquals("https://docs.example/facturi/lista", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        // An empty target makes Back finish the activity.
        page("goback", "");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // the host's media provider, which Android asks to scan the camera's file: it answers with the file's Uri
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers any call with a Bundle whose EXTRA_STREAM is the file Uri of the path given as
         * the argument; every other method does nothing and returns null or 0.
         */
        @Override
        public Bundle call(String method, String file, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void sendDocument() throws Exception {
        // The server stores the first and the third to sixth arguments as tip_doc, denumire,
        // serie_doc, nr_doc and data_doc; the second is not among the fields checked.
        page("sendDocument", "Facturi furnizori", "A4 - Portrait", "Factura", "AB", "17", "2026-12-17");
    }

    // camera of the host, played by the test: the photo it takes has the given size
    private void photographDocument(int width, int height) throws Exception {
        // The provider must be registered before the photo is taken, so the scan of the saved file
        // finds it under the media store authority.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ComponentName camera = new ComponentName("com.camera", "com.camera.Capture");
        // The app starts the capture only when ACTION_IMAGE_CAPTURE resolves to an activity, and
        // an implicit intent matches a filter only when the filter has the default category.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        sendDocument();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        String photo = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // Robolectric decodes no real pixels, so this hint makes BitmapFactory report the given
        // size for the file the app named in EXTRA_OUTPUT.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.parse("file:" + photo), width, height);
        // The OK result goes back to the same request and starts the upload task, and waitForTask
        // waits until it ends.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        waitForTask();
    }

    @Test
    public void photographedDocumentReachesServerRotatedAndScaled() throws Exception {
        // The second argument, contabil, reaches the server as the X-Api-Key header, which the
        // server stores as apikey.
        page("sendLink", serverUrl + "api/documente", "contabil", "parola", "sid-1", "jpeg", "90");
        photographDocument(4000, 3000);
        assertEquals("Imaginea a fost trimisă pe server!", ShadowToast.getTextOfLatestToast());

        // Only uploaded images end in .jpg, so a single file means a single upload; its random key
        // also names the .properties file read below.
        File[] stored = serverFolder.toFile().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, stored.length);
        BufferedImage image = ImageIO.read(stored[0]);
        assertEquals(2480, image.getWidth());  // fits A4 at 300 dpi: 2480 x 3508
        // A 4000 x 3000 photo is turned to portrait, 3000 x 4000, then scaled by 2480 / 3000 so
        // its width fills the page: 4000 x 2480 / 3000 = 3306.67, kept as 3306, which is under
        // 3508.
        assertEquals(3306, image.getHeight());
        Properties fields = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(stored[0].getPath().replace(".jpg", ".properties")))) {
            fields.load(in);
        }
        assertEquals("sid-1 Facturi furnizori Factura AB 17 2026-12-17 contabil", String.join(" ", fields.getProperty("sid"),
                fields.getProperty("tip_doc"), fields.getProperty("denumire"), fields.getProperty("serie_doc"),
                fields.getProperty("nr_doc"), fields.getProperty("data_doc"), fields.getProperty("apikey")));
    }

    @Test
    public void uploadErrorsAreToasted() throws Exception {
        // With empty connection data the app stops before the camera, so no activity is started
        // for a result.
        page("sendLink", "", "", "", "", "jpeg", "80");
        sendDocument();
        assertEquals("Nu au fost completate datele de conectare la server!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // An unknown path gets the server's 404 JSON reply, and its message is shown as the toast.
        page("sendLink", serverUrl + "api/altceva", "contabil", "parola", "sid-1", "jpeg", "90");
        photographDocument(100, 100);
        assertEquals("Adresă necunoscută: /api/altceva", ShadowToast.getTextOfLatestToast());

        // With no active network the app also refuses before the camera.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        sendDocument();
        assertEquals("Nu există o conexiune la reţea a dispozitivului!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private Intent scanQr() throws Exception {
        shadowOf(activity).setCurrentFocus(webView);
        page("cameraQR4API", "");
        Intent scan = shadowOf(activity).getNextStartedActivity();
        // The scan goes to the barcode library's capture activity, which this app's package
        // manager must be able to resolve.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        assertNotNull(activity.getPackageManager().resolveActivity(scan, 0));
        return scan;
    }

    @Test
    public void qrOfApiConnectionReachesPageAndReloadsIndex() throws Exception {
        Intent scan = scanQr();
        urls().clear();
        // The result is split on double slashes, and its four parts go, in order and quoted, to
        // the page's raspCameraQR4API; then the start page is reloaded and the toast names the
        // first part.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "firma//utilizator//cheie//secret"));
        assertEquals(Arrays.asList("javascript:raspCameraQR4API(\"firma\",\"utilizator\",\"cheie\",\"secret\")", INDEX), urls());
        assertEquals("Am setat conexiunea API firma", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongOrCancelledQrOnlyToasts() throws Exception {
        urls().clear();
        // Two parts instead of four produce only a toast with the raw text.
        shadowOf(activity).receiveResult(scanQr(), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "firma//cheie"));
        assertEquals("QR incorect firma//cheie", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(scanQr(), Activity.RESULT_CANCELED, null);
        assertEquals("scanare întrerupta", ShadowToast.getTextOfLatestToast());
        // Neither the wrong scan nor the cancelled one loads anything into the WebView.
        assertTrue(urls().isEmpty());
    }

    private void assertOpened(String name, String mime, byte[] content) throws Exception {
        waitForTask();
        // The chooser is started from the application context, so it is read from the
        // application's shadow and not from the activity's.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mime, open.getType());
        Uri uri = open.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is expected behind the app's FileProvider under sfa/, and the same bytes are
        // expected in TaldeRio/SFA, where DownLoadClient saves them.
        assertEquals("content://ro.talderio.documentecontabile.fileprovider/sfa/" + name, uri.toString());
        assertArrayEquals(content, Files.readAllBytes(Path.of(Environment.getExternalStorageDirectory().getPath(), "TaldeRio/SFA", name)));
    }

    @Test
    public void archiveFilesOpenThroughFileProvider() throws Exception {
        // The download URL comes from urlserver, which refresh applies; serverUrl ends in a slash,
        // so fisiere/k7.pdf joins straight onto it.
        setting("urlserver", serverUrl);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        byte[] pdf = "%PDF-1.4 factura".getBytes(), csv = "nr;total\n1;120\n".getBytes();
        Files.write(serverFolder.resolve("k7.pdf"), pdf);
        Files.write(serverFolder.resolve("k8.csv"), csv);
        page("deshidePdf", "k7");
        // deshidePdf takes only the key and opens a .pdf, while deschideFisArhiva also takes the
        // extension; a csv file opens as text/plain.
        assertOpened("k7.pdf", "application/pdf", pdf);
        page("deschideFisArhiva", "k8", "csv");
        assertOpened("k8.csv", "text/plain", csv);

        page("deschideFisArhiva", "k9", "pdf");
        waitForTask();
        // For a missing file, the server's 404 text comes back behind DownLoadClient's error:
        // prefix and is shown as a toast instead of being opened.
        assertEquals("error: Nu există fişierul /fisiere/k9.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportIsPrintedOnBondedPrinter() throws Exception {
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // The app searches only bonded devices, so the printer is made bonded under its address.
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The test reads what the app prints from this socket's output sink.
        InputStream printed = shadowOf(socket).getOutputStreamSink();

        // An address that matches no bonded device prints nothing.
        page("tiparesteRaportText", "imprimanta", "x");
        assertEquals(0, printed.available());
        String report = "Raport zilnic\nTotal: 120 lei\n";
        page("tiparesteRaportText", "00:11:22:33:AA:BB", report);
        byte[] read = new byte[report.getBytes().length];
        new DataInputStream(printed).readFully(read);
        assertEquals(report, new String(read));
        // The app closes the connection once the report is printed.
        assertFalse(socket.isConnected());
    }

    @Test
    public void notificationsArePolledWhileShown() {
        // The first poll runs as soon as the activity is shown.
        assertTrue(urls().contains("javascript:cron_get_notificari()"));
        urls().clear();
        // With the default interval, 120 seconds bring exactly one more poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(Arrays.asList("javascript:cron_get_notificari()"), urls());
        controller.pause();
        // While the activity is paused, no poll runs, even over 600 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertEquals(1, urls().size());
    }

    @Test
    public void ringMePlaysNotificationSoundOnlyWhenOn() throws Exception {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The default notification sound is registered as playable media 1000 ms long, so a player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the second call can show that none
        // was made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        page("ringMe");
        assertTrue(players.get(0).isPlaying());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("useringtone", false).commit();
        // The switch takes effect only after refresh reads the settings again.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        players.clear();
        page("ringMe");
        assertTrue(players.isEmpty());
    }

    @Test
    public void pageCallsToastLoadAndClearCash() throws Exception {
        page("showToast", "Document salvat");
        assertEquals("Document salvat", ShadowToast.getTextOfLatestToast());
        page("goToPage", "https://docs.example/facturi");
        assertEquals("https://docs.example/facturi", shadowOf(webView).getLastLoadedUrl());
        assertTrue(new File(activity.getCacheDir(), "vechi.html").createNewFile());
        // Clearing through the bridge empties the cache and then loads the start page.
        page("clearCash");
        assertEquals(0, activity.getCacheDir().listFiles().length);
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksDialOrMailAndDownloadsAreRefused() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link on the app's own server returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://docs.example/facturi"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://alt.example/pagina"));  // another server: the browser, away from the bridge
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://alt.example/pagina", browser.getDataString());
        // tel: and mailto: links leave the WebView through the dial and send-to intents.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0722000000"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:contabil@docs.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        // Any download the page offers is refused with a toast.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://docs.example/f.pdf", "", "", "application/pdf", 10);
        assertEquals("Descarcarea este interzisa :(", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingTitleAndOfflinePage() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, INDEX, null);
        // The title changes while a page is starting to load.
        assertEquals("Se încarcă ...", activity.getTitle().toString());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        client.onPageStarted(webView, "data:text/html,warning", null);  // the offline page itself does not load itself again
        assertNull(shadowOf(webView).getLastLoadData());
        // With no network, starting the start page sets a retry title and loads an offline HTML
        // page through loadData.
        client.onPageStarted(webView, INDEX, null);
        assertEquals("Reîncercăm conectarea ...", activity.getTitle().toString());
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Nu exista conexiune la internet!"));
    }

    private String sslAnswer(String certHost, String url, int... errors) {
        // The first error builds the SslError and the loop adds every given error, so the first
        // one is added twice, which leaves the set unchanged.
        SslError error = new SslError(errors[0], new SslCertificate("CN=" + certHost, "CN=CA", (Date) null, null), url);
        for (int e : errors) error.addError(e);
        // A one-element array lets the anonymous handler write the answer; it stays empty if the
        // client calls neither method.
        String[] answer = {""};
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, error);
        return answer[0];
    }

    @Test
    public void sslHostMismatchProceedsOnlyByTheRule() {
        // A host mismatch on its own proceeds when the certificate names the page's host, or names
        // localhost on a local network address; any other host, or any further error, cancels.
        assertEquals("proceed", sslAnswer("docs.example", INDEX, SslError.SSL_IDMISMATCH));
        assertEquals("proceed", sslAnswer("localhost", "https://192.168.1.20/init", SslError.SSL_IDMISMATCH));
        assertEquals("cancel", sslAnswer("alt.example", INDEX, SslError.SSL_IDMISMATCH));
        assertEquals("cancel", sslAnswer("docs.example", INDEX, SslError.SSL_IDMISMATCH, SslError.SSL_UNTRUSTED));
    }

    @Test
    public void pageKeptAcrossRotation() {
        shadowOf(webView).pushEntryToHistory("https://docs.example/facturi");
        // recreate() goes through a configuration change; the new WebView gets the old history
        // back and does not load the start page again.
        WebView rotated = controller.recreate().get().findViewById(R.id.webView);
        assertEquals("https://docs.example/facturi", rotated.copyBackForwardList().getCurrentItem().getUrl());
        assertFalse(((RecordingWebView) Shadow.extract(rotated)).urls.contains(INDEX));
    }
}
