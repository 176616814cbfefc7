/*
 * Hosts a server-side web application in a WebView and bridges it to device features: camera
 * capture and upload, QR scanning, Bluetooth text printing, file download and opening, and
 * notification sounds. The page calls into the activity through the WEB2Android JavaScript
 * interface, and the activity answers by running JavaScript in the page through raspuns2Web. For a
 * photo, the page first calls sendLink with server credentials and image settings, then
 * sendDocument with the document metadata. That opens the camera, and onActivityResult rotates,
 * scales, compresses and Base64-encodes the picture before ExecuteNetworkOperation posts it.
 * Settings are read into static and instance fields, and a handler timer polls the page for
 * notifications while the activity is in the foreground.
 */
package ro.talderio.documentecontabile;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Points at the activity itself, so anonymous runnables and the inner classes can call
     * runOnUiThread, isFinishing, setTitle and moveTaskToBack without an outer-class qualifier.
     */
    public Activity mainActivity = this;
    /**
     * Static, so every callback and inner class reaches the same view; onCreate reassigns it to
     * the view from the newly inflated layout each time the activity is created.
     */
    public static WebView myWebView;
    /**
     * Application context, set in onCreate and used for toasts, cache clearing and starting the
     * file chooser; because it is not an Activity context, the chooser intent needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public Context mainContext;
    /**
     * Acts as an identity token for the polling loop: each startTimer installs a new handler, and
     * stopTimer sets it to null.
     */
    private Handler timerHandler;

    public ScannerBTSPPUtils scanBTSPP = null;

    public final JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface();

    /**
     * Default start page; readSettings replaces it with urlServer + "init" before the first load,
     * and "init" is what goback strips to rebuild the server base.
     */
    public String urlIndex = "https://docs.example/init";

    /**
     * Page the back button loads instead of leaving; empty means normal back behaviour. It is
     * cleared on every page start, so a page must call goback again to keep a custom target.
     */
    public String urlGoBack = "";

    public String urlConexiuni = "https://docs.example/login/setari.php";

    /**
     * Server base URL, always ending in "/" after readSettings; its host decides which links stay
     * inside the WebView in handleUri.
     */
    public String urlServer = "";

    public Boolean useringtone = true;
    /**
     * Seconds between notification polls, kept within 30..3200 by readSettings.
     */
    public Integer timenotif = 120;

    private Toolbar toolbar;

    private static final int REQUEST_IMAGE = 100;
    /**
     * Not passed to the scanner, which uses its own request code; it is stored in currentRequest
     * so the scan result can be recognised as a connection QR.
     */
    private static final int REQUEST_QR = 200;
    private static final int REQUEST_MULTIPLE_PERMISSION = 500;

    /**
     * State shared between the JavaScript bridge and the camera flow. Credentials, session id and
     * image type come from sendLink, document metadata from sendDocument, and the photo path from
     * createImageFile. As static fields they outlive a recreated activity instance within the same
     * process.
     */
    private static String mCurrentPhotoPath,baseUrl="", username="",password="", denClasificare="Facturi clienti", formatHartie = "A4 - Portrait", img_type = "jpeg",
            session_id="", denumire_doc="",serie_doc="",nr_doc="",data_doc="";
    /**
     * img_quality goes straight to Bitmap.compress (0–100; PNG ignores it). currentRequest marks
     * which kind of scan is pending.
     */
    private static int img_quality = 80,currentRequest;
    /**
     * Public Pictures directory where createImageFile places the camera's temporary photo files.
     */
    private static File storageDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainContext = getApplicationContext();

        // Must run before the load below, so urlIndex already points at the configured server
        // rather than the field default.
        readSettings();  // citeste setarile

        storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // After recreation, restores the saved back/forward history into the layout's WebView; the
        // initial load further down is then skipped so the restored page stays.
        if (savedInstanceState != null) {    // restore web wiew
            WebView myWebView = findViewById(R.id.webView);
            myWebView.restoreState(savedInstanceState);
        }

        myWebView = findViewById(R.id.webView);
        prepareWebView();
        // Registered before any page loads, so the start page can already call WEB2Android
        // methods.
        myWebView.addJavascriptInterface(myJavaScriptInterface, "WEB2Android");
        // Posting defers the first load until the view has been attached and laid out, after the
        // rest of onCreate finishes.
        if (savedInstanceState==null) myWebView.post(new Runnable() {
            @Override
            public void run() {
                myWebView.loadUrl(urlIndex);
            }
        });

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // If any one of the seven permissions is missing, all seven are requested together under
        // REQUEST_MULTIPLE_PERMISSION.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.CAMERA}, REQUEST_MULTIPLE_PERMISSION);
        }

        // crearea directorului aplicatiei
        File fBK = new File(android.os.Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/TaldeRio");
        // Creates the app folder under external storage if absent; ExecuteAsyncDownLoad later
        // reads downloaded files from a subfolder of it.
        if (!fBK.isDirectory())
            fBK.mkdirs();

        // crearea directorului de stocare a pozelor
        File fIMG = new File(android.os.Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/TaldeRio/Imagini");
        // Creates the images subfolder under the app folder when it does not exist yet.
        if (!fIMG.isDirectory())
            fIMG.mkdirs();
    }

    void readSettings()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        urlServer = settings.getString("urlserver", "https://docs.example/");
        useringtone = settings.getBoolean("useringtone", true);
        String s = settings.getString("timenotif", "120");
        // A non-numeric value leaves timenotif at its previous value (120 on first run) because
        // the exception is swallowed.
        try {
            timenotif = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }

        if (urlServer.isEmpty()) urlServer = "https://docs.example/";
        // Out-of-range values fall back to 120; for example "20" or "5000" both become 120, while
        // "30" and "3200" are kept.
        if (timenotif < 30 || timenotif > 3200) {
            timenotif = 120;
        }
        urlServer += (urlServer.endsWith("/") ? "" : "/");
        // The back target is reset because it was built from the old server base and may no longer
        // match.
        urlGoBack = "";
        urlIndex = urlServer + "init";
        urlConexiuni = urlServer + "login/setari.php";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history so onCreate and onRestoreInstanceState can restore it after
        // recreation.
        myWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Called after onCreate when there is saved state, and restores the same history into the
        // current view.
        myWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only between onResume and onPause, so the page is not polled while the
        // activity is in the background.
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * Starts a self-rescheduling loop on the main thread. Each call creates a fresh handler, and
     * the runnable keeps a copy of it. A runnable whose copy no longer matches timerHandler (after
     * stopTimer or a later startTimer) stops rescheduling itself. This way at most one loop keeps
     * running across pause/resume cycles.
     */
    private void startTimer() {
        timerHandler = new Handler();
        Runnable timerRunnable = new Runnable() {
            private final Handler ownHandler = timerHandler;

            @Override
            public void run() {
                // Stale-loop check: a callback still queued from an earlier start sees a different
                // or null handler and ends silently.
                if (timerHandler == ownHandler) {
                    tick();
                    // Interval in milliseconds; the default 120 gives 120000 ms. The delay uses
                    // the value current at each tick, so a new timenotif takes effect on the next
                    // round.
                    timerHandler.postDelayed(this, timenotif * 1000);
                }
            }
        };
        // First tick runs at once, synchronously, instead of waiting one full interval.
        timerRunnable.run();
    }

    private void stopTimer() {
        // Queued callbacks are not removed from the old handler; they still fire but fail the
        // identity check and do nothing.
        timerHandler = null;
    }


    private void tick() {
        System.out.println("Tick " + System.currentTimeMillis());
        // Asks the page to run its notification polling function; the page may answer by calling
        // ringMe through the bridge.
        raspuns2Web("cron_get_notificari()");
    }

    /**
     * Plays the system default notification sound once; reached only through ringMe when
     * useringtone is set.
     */
    public void ringNotification() {
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(
                getApplicationContext(), notification);
        r.play();
    }

    // meniu si actionbar /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Opens the settings screen; what it stores is read again only by readSettings on
            // refresh or recreation.
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.action_conexiuni) {
            myWebView.loadUrl(urlConexiuni);
            return true;
        } else if (id == R.id.action_refresh) {
            // Refresh order matters: settings are re-read first so the cleared view reloads the
            // possibly changed urlIndex.
            readSettings();
            ClearCache.clearCache(mainContext, 0);
            ClearCache.clearWebView(myWebView);
            myWebView.loadUrl(urlIndex);
            return true;
        } else if (id == R.id.action_logout) {
            // Logout is handled entirely by the page's own Logout() function.
            raspuns2Web("Logout()");
            return true;
        } else if (id == R.id.action_exit) {
            // The page's Exit() call is queued before finish(), because raspuns2Web posts nothing
            // once the activity is finishing.
            raspuns2Web("Exit()");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // meniu si actionbar /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // When a page has registered a back target through goback, back loads that URL instead of
        // closing the activity.
        if (!urlGoBack.isEmpty()) mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                myWebView.loadUrl(urlGoBack);
            }
        });
        else super.onBackPressed();
    }




    /**
     * Handles two kinds of result: the camera photo (REQUEST_IMAGE) and the QR scanner, whose
     * result is recognised by IntentIntegrator. The photo is processed synchronously on the main
     * thread before the upload task starts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled photo is dropped, but scanner results pass even when cancelled, so the user
        // gets the interrupted-scan toast.
        if (resultCode == RESULT_OK || requestCode != REQUEST_IMAGE) {  // o scanare intrerupta vine cu RESULT_CANCELED
            if (requestCode == REQUEST_IMAGE) {
                // raspunsul de la camera
                Bitmap bmp = null;
                try {
                    // Reads the full-size image the camera wrote to the file named by
                    // mCurrentPhotoPath in createImageFile.
                    bmp = MediaStore.Images.Media
                            .getBitmap(getContentResolver(),
                                    Uri.parse(mCurrentPhotoPath));
                    int width = bmp.getWidth(), height = bmp.getHeight();

                    // Rotates when orientation disagrees with the chosen paper format. Example: a
                    // 4000x3000 shot with "A4 - Portrait" is turned to 3000x4000.
                    if ((width > height && formatHartie.contains("Portrait")) || (height > width && formatHartie.contains("Landscape"))) {
                        Bitmap imgRotata = rotateBitmap(bmp);
                        // Each replaced bitmap is recycled right away, so only one full-size copy
                        // is held at a time.
                        bmp.recycle();
                        bmp = imgRotata;
                        width = bmp.getWidth();
                        height = bmp.getHeight();
                    }

                    // Portrait pages fit within 2480x3508 (A4 at 300 dpi) while keeping the aspect
                    // ratio. Example: 3000x4000 exceeds the box. Because 3000*3508 = 10524000 is
                    // greater than 4000*2480 = 9920000, width is the limit, so height =
                    // 2480*4000/3000 = 3306 (integer division) and width = 2480. Images already
                    // inside the box are not enlarged.
                    if (formatHartie.contains("Portrait")) {
                        if (height > 3508 || width > 2480) {
                            if (width * 3508 > height * 2480) {  // latimea depaseste proportia A4
                                height = 2480 * height / width;
                                width = 2480;
                            } else {
                                width = 3508 * width / height;
                                height = 3508;
                            }
                            Bitmap imgRescalata = Bitmap.createScaledBitmap(bmp, width, height, false);
                            bmp.recycle();
                            bmp = imgRescalata;
                        }
                    } else {
                        // Landscape pages fit within 3508x2480. Example: 4000x3000 gives 3000*3508
                        // = 10524000, greater than 4000*2480 = 9920000, so height is the limit:
                        // width = 2480*4000/3000 = 3306 and height = 2480.
                        if (height > 2480 || width > 3508) {
                            if (height * 3508 > width * 2480) {  // inaltimea depaseste proportia A4
                                width = 2480 * width / height;
                                height = 2480;
                            } else {
                                height = 3508 * height / width;
                                width = 3508;
                            }
                            Bitmap imgRescalata = Bitmap.createScaledBitmap(bmp, width, height, false);
                            bmp.recycle();
                            bmp = imgRescalata;
                        }
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // Only the exact string "png" selects PNG; any other img_type from sendLink is
                    // encoded as JPEG.
                    if (img_type.equals("png"))
                        bmp.compress(Bitmap.CompressFormat.PNG, img_quality, stream);
                    else
                        bmp.compress(Bitmap.CompressFormat.JPEG, img_quality, stream);

                    bmp.recycle();

                    // preluarea bitmap elementului in format binar
                    byte[] byteArray = stream.toByteArray();

                    // codificare Base64 pentru trimitere
                    String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                    SendPictureToServer(encoded);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // Returns null when the request code is not the scanner's, so other results fall
                // through with no effect.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if(result != null)
                {
                    // Null contents means the scan was cancelled or produced nothing.
                    if(result.getContents() == null)
                    {
                        Toast.makeText(mainContext,  "scanare întrerupta", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if(currentRequest == REQUEST_QR)  // citire QR pentru rost setari conexiuni Api
                        {
                           String apiauth = result.getContents();
                           String apikeys[] = apiauth.split("//");
                           if(apikeys.length == 4) {
                               // JSONObject.quote turns each part into a quoted, escaped
                               // JavaScript string literal before it is placed in the page call.
                               raspuns2Web("raspCameraQR4API(" + JSONObject.quote(apikeys[0]) + "," + JSONObject.quote(apikeys[1]) + "," + JSONObject.quote(apikeys[2]) + "," + JSONObject.quote(apikeys[3]) + ")");
                               Toast.makeText(mainContext, "Am setat conexiunea API " + apikeys[0], Toast.LENGTH_SHORT).show();
                               // Reloads the start page so it picks up the connection the page has
                               // just stored.
                               myWebView.loadUrl(urlIndex);
                           }
                           else Toast.makeText(mainContext, "QR incorect " + apiauth, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Launches the camera for a document photo only when the device has a network and sendLink has
     * already supplied a server URL and user name; otherwise it shows a toast and returns.
     */
    private void preiaFotoCamera()
    {
        if(!isConnected())
        {
            Toast.makeText(mainContext, "Nu există o conexiune la reţea a dispozitivului!",
                    Toast.LENGTH_LONG).show();
            return;
        }

        if(TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(username))
        {
            Toast.makeText(mainContext, "Nu au fost completate datele de conectare la server!",
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles image capture, nothing happens and no message is shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e("Eroare preiaFotoCamera", "IOException");
            }
            // Continue only if the File was successfully created

            Log.d("preiaFotoCamera", "6");

            // If the file could not be created, only the log entry above records it and the camera
            // is not opened.
            if (photoFile != null) {

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());

                // With EXTRA_OUTPUT set, the camera writes the full-resolution image to this file,
                // which onActivityResult then reads back.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        }

    }

    /**
     * Rotates 90° clockwise, which swaps width and height (4000x3000 becomes 3000x4000); true
     * enables filtering while transforming.
     */
    private Bitmap rotateBitmap(Bitmap bmp) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    /**
     * Wraps the encoded image and the document metadata from sendDocument and sendLink into one
     * JSON body and posts it in the background. The extension is "png" only for img_type "png" and
     * "jpg" for everything else. Any exception while building the body is printed and the upload
     * is skipped.
     */
    private void SendPictureToServer(String img) {
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("sid", session_id);
            postDataParams.put("id_importex", "DocConta");
            if(img_type.equals("png")) postDataParams.put("extensie", "png");
            else postDataParams.put("extensie", "jpg");

            postDataParams.put("tip_doc", denClasificare);
            postDataParams.put("denumire", denumire_doc);
            postDataParams.put("serie_doc", serie_doc);
            postDataParams.put("nr_doc", nr_doc);
            postDataParams.put("data_doc", data_doc);

            postDataParams.put("bin", img);

            ApiClient apiClient = new ApiClient(baseUrl, username, password);
            // The fifth argument, which the task stores as apikey, receives the user name.
            ExecuteNetworkOperation uploadTask = new ExecuteNetworkOperation(apiClient, postDataParams.toString(), "POST", baseUrl, username);
            uploadTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an empty file named "ProdImg_" plus a yyyyMMdd_HHmmss timestamp, a random part added
     * by createTempFile, and ".jpg", in the Pictures directory, then records its path for the
     * camera result.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "ProdImg_" + timeStamp + "_";
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );

        // calea folosita la citirea pozei dupa captura
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }


    // TRIMITE APELURI JAVASCRIPT CATRE PAGINA
    public void raspuns2Web(final String b) {
        if (!mainActivity.isFinishing())
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    myWebView.loadUrl("javascript:" + b);
                }
            });
    }

    // configurarea webview-ului
    private void prepareWebView() {
        // Initial scale 1 combined with overview mode and a wide viewport makes pages start zoomed
        // out to fit the screen width.
        myWebView.setInitialScale(1);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        myWebView.requestFocusFromTouch();
        myWebView.setPadding(0, 0, 0, 0);
        myWebView.setInitialScale(1);

        // Fixed at 100 so the system font-size setting does not scale page text.
        myWebView.getSettings().setTextZoom(100);

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                SslCertificate cert = error.getCertificate();

                if(error.hasError(SslError.SSL_IDMISMATCH) && !error.hasError(SslError.SSL_UNTRUSTED)
                        && !error.hasError(SslError.SSL_INVALID) && !error.hasError(SslError.SSL_DATE_INVALID)
                        && !error.hasError(SslError.SSL_EXPIRED) && !error.hasError(SslError.SSL_NOTYETVALID))
                {
                    String certHostname = cert.getIssuedTo().getCName(); // Hostname din certificat
                    String urlhost = "";  // Hostname din *.getUrl()
                    try {
                        URL url = new URL(error.getUrl());
                        urlhost = url.getHost();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    if (certHostname.equals(urlhost) || certHostname.equals("localhost") && urlhost.startsWith("192.168."))
                    {
                        handler.proceed();
                    }
                    else {
                        super.onReceivedSslError(view, handler, error);
                    }
                }
                else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            // Daca nu exista conexiune, afiseaza o pagina de avertizare
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // When offline, cancels the requested page and shows an inline warning page
                // instead.
                if (!isConnected())   // initial nu exista net
                {
                    // The warning page itself loads as a "data:" URL; returning here stops it from
                    // replacing itself again.
                    if (url.startsWith("data:")) return;  // pagina de avertizare insasi
                    myWebView.stopLoading();
                    mainActivity.setTitle("Reîncercăm conectarea ...");
                    myWebView.loadData("<!DOCTYPE html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /><title></title></head><body><h1>Nu exista conexiune la internet!</h1><p>Dacă în câteva secunde nu se realizează o conexiune, vă rugăm să închideţi aplicaţia, să remediaţi problema şi apoi să reveniţi.</p><p>Vă mulţumim!</p></body></html>", "text/html", "UTF-8");
                    try {
                        Thread.sleep(2000);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    return;
                }
                mainActivity.setTitle("Se încarcă ...");
                // Every new page clears the back target, so only the page now loading can set it
                // through goback.
                urlGoBack = "";
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // While offline the title stays as the reconnect message set in onPageStarted.
                if (!isConnected())
                    return;
                mainActivity.setTitle("Nexus Foto » Konta");
                super.onPageFinished(myWebView, url);
            }

            //DISABLE PREBUILD LINKS : IN-APP
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                return handleUri(uri);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleUri(uri);
            }

            // Returning false lets the WebView load the link itself; true means the app has taken
            // over the link. Only http(s) links to the configured server's host stay in the app.
            // Other web hosts open in an external app, without the WEB2Android bridge. tel: and
            // mailto: open the dialer or a mail app, and every other scheme is blocked.
            private boolean handleUri(final Uri uri) {

                final String scheme = uri.getScheme();
                // The "http" prefix also matches "https".
                if (scheme.startsWith("http")) {
                    if (uri.getHost().equalsIgnoreCase(Uri.parse(urlServer).getHost())) return false;
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));  // paginile altor servere se deschid in browser, fara WEB2Android
                    return true;
                }

                //TEL link
                if (scheme.startsWith("tel")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                    // The page is reloaded after handing off a phone or mail link.
                    myWebView.reload();
                }

                //Mail link
                if (scheme.startsWith("mailto")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(intent);
                    myWebView.reload();
                }

                // Reached for tel, mailto and any unknown scheme, so the WebView never navigates
                // to those URLs.
                return true;
            }

        });


        // Downloads started by the page are never performed; the user only sees a toast. Files are
        // opened through deschideFisArhiva instead.
        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Toast.makeText(mainContext, "Descarcarea este interzisa :(", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * True only when there is an active network and it reports itself connected; false when the
     * service or network info is missing.
     */
    public boolean isConnected() {
        boolean connected = false;
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
            if (nwInfo != null && nwInfo.isConnected())
                connected = true;
        }
        return connected;
    }

    /**
     * JAVA SCRIPT INTERFACE
     */
    private class JavaScriptInterface {

        @JavascriptInterface
        public void showToast(String m) {
            Toast.makeText(mainContext, m, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void ringMe()
        {
            // The page can request a sound at any time; the user's useringtone setting decides
            // whether it plays.
            if(useringtone)
            {
                ringNotification();
            }
        }

        @JavascriptInterface
        public void clearCash()
        {
            // Same sequence as the refresh menu item, but without re-reading settings.
            if (!mainActivity.isFinishing())
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ClearCache.clearCache(mainContext, 0);
                        ClearCache.clearWebView(myWebView);
                        myWebView.loadUrl(urlIndex);
                    }
                });
        }

        @JavascriptInterface
        public void goToPage(final String urltogo) {
            if (!mainActivity.isFinishing()) {
                // The special value "exit" ends the whole process at once instead of navigating;
                // any other value is loaded as a URL.
                if(urltogo.equals("exit")) {  // tratare exit aplicatie
                    moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
                else
                {
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            myWebView.loadUrl(urltogo);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void goback(final String page) {
            if (page.isEmpty()) urlGoBack = "";
            else
                urlGoBack = (urlIndex.replace("/init", "") + "/" + (page.startsWith("/") ? page.substring(1) : page));
        }

        @JavascriptInterface
        public void tiparesteRaportText(String adresa_bt, String report) {
            try {
                PrintTextBTUtils myLabel = new PrintTextBTUtils(mainContext);
                myLabel.findBT(adresa_bt);
                if (myLabel.mmDevice != null) {
                    myLabel.openBT();
                    if (myLabel.mmSocket != null) {
                        try {
                            myLabel.sendData(report);
                        } finally {
                            myLabel.closeBT();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void deschideFisArhiva(String cheie_acces, String extensie) {
            Toast.makeText(mainContext, "Descarc & deschid fişierul ...", Toast.LENGTH_SHORT).show();
            // AsyncTask.execute must be called on the UI thread, hence the post from the bridge
            // thread.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    DownLoadClient downLoadClient = new DownLoadClient();
                    ExecuteAsyncDownLoad downloadTask = new ExecuteAsyncDownLoad(downLoadClient, cheie_acces, extensie);
                    downloadTask.execute();
                }
            });
        }

        @JavascriptInterface
        public void deshidePdf(String cheie_acces) {
            Toast.makeText(mainContext, "Descarc & deschid fişierul ...", Toast.LENGTH_SHORT).show();
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    DownLoadClient downLoadClient = new DownLoadClient();
                    ExecuteAsyncDownLoad downloadTask = new ExecuteAsyncDownLoad(downLoadClient, cheie_acces, "pdf");
                    downloadTask.execute();
                }
            });
        }



        @JavascriptInterface
        public void sendLink(String baseurl, String username2, String password2, String sid, String imgtype, String imgquality) {
            baseUrl = baseurl;
            username = username2;
            password = password2;
            session_id = sid;
            img_type = imgtype;
            try {
                img_quality = Integer.parseInt(imgquality);
            } catch (NumberFormatException e) {
                img_quality = 80;
            }
        }

        @JavascriptInterface
        public void sendDocument(String tip_doc, String paperformat, String nume_doc, String serie, String nr, String data) {
            denClasificare = tip_doc;
            formatHartie = paperformat;
            denumire_doc = nume_doc;
            serie_doc = serie;
            nr_doc = nr;
            data_doc = data;

            Snackbar.make(findViewById(android.R.id.content), "Fotografiaţi documentul", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            preiaFotoCamera();
        }

        @JavascriptInterface
        public void cameraQR4API(String s) {
            Snackbar.make(getCurrentFocus(), "Scanează Codul QR Conexiune", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

            currentRequest=REQUEST_QR;

            try {
                IntentIntegrator integrator = new IntentIntegrator(mainActivity);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setPrompt("Scanează QR Code");
                integrator.setOrientationLocked(true);
                integrator.setBarcodeImageEnabled(false);
                integrator.setBeepEnabled(true);
                integrator.setCameraId(0);
                integrator.initiateScan();
            } catch (ActivityNotFoundException ex) {
                Log.e("scanBar", ex.getMessage());
            }
        }
    }

    /**
     * Posts the upload body in the background and reports the outcome in a toast. The loading
     * panel stays visible from onPreExecute to onPostExecute. The parsed reply goes in the
     * response field rather than the String result, which is always null.
     */
    public class ExecuteNetworkOperation extends AsyncTask<Void, Void, String> {
        private JSONObject response;
        private String postData = "";
        private String httpMethod = "";
        private ApiClient apiClient;
        private String targetURL = "";
        private String apikey = "";

        public ExecuteNetworkOperation(ApiClient apiClient,
                                       String postData, String httpMethod, String targetURL, String apikey) {
            this.apiClient = apiClient;
            this.postData = postData;
            this.httpMethod = httpMethod;
            this.targetURL = targetURL;
            this.apikey = apikey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.loadPanel).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {

                if (httpMethod == "POST" && !TextUtils.isEmpty(postData)) {
                    apiClient.setHttpMethod("POST");
                    response = ApiClient.executePost(targetURL, postData, apikey);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            findViewById(R.id.loadPanel).setVisibility(View.GONE);
            try {
                if (response != null) {
                    String error = response.getString("isError");
                    String msg = response.getString("message");
                    // Success only when "isError" begins with "false"; any other value shows the
                    // server's "message" text.
                    if (response != null && error.startsWith("false")) {
                        Toast.makeText(getApplicationContext(), "Imaginea a fost trimisă pe server!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                }
                else Toast.makeText(getApplicationContext(), "Imaginea nu a fost trimisă pe server!", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches a file by access key and extension in the background, then offers it to other apps
     * through a chooser. downloadFile returns either an empty string, an "error..." message or the
     * saved file name.
     */
    public class ExecuteAsyncDownLoad extends AsyncTask<Void, Void, String> {
        private String response="", cheieAcces="", fisExt="";
        private DownLoadClient downLoadClient;

        public ExecuteAsyncDownLoad(DownLoadClient downLoadClient, String cheieAcces, String extensie) {
            this.downLoadClient = downLoadClient;
            this.cheieAcces = cheieAcces;
            this.fisExt = extensie;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.loadPanel).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // An exception leaves response empty, which onPostExecute reports as a generic
                // failure.
                response = DownLoadClient.downloadFile(cheieAcces, fisExt);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            findViewById(R.id.loadPanel).setVisibility(View.GONE);
            if(TextUtils.isEmpty(response))
                Toast.makeText(mainContext, "Ceva nu a mers bine!",
                        Toast.LENGTH_LONG).show();
            else  {
                if (response.startsWith("error"))
                {
                    Toast.makeText(mainContext, response,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The file name is resolved under the SFA subfolder of the app folder in
                    // external storage.
                    File fisier = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TaldeRio/SFA/" + response);
                    // A content Uri from the app's FileProvider lets the receiving app read the
                    // file once it has the read grant below.
                    Uri uri = FileProvider.getUriForFile (
                            mainContext, // Context
                            mainContext.getApplicationContext().getPackageName()+".fileprovider", // authority-ul FileProvider
                            fisier
                    );

                    // Unlisted extensions default to "application/" plus the extension; for
                    // example "docx" becomes "application/docx", while "PDF" matches
                    // case-insensitively and becomes "application/pdf".
                    String mime = "application/"+fisExt;
                    if (fisExt.equalsIgnoreCase("pdf")) {
                        mime = "application/pdf";
                    } else if (fisExt.equalsIgnoreCase("htm") || fisExt.equalsIgnoreCase("html")) mime = "text/html";
                    else if (fisExt.equalsIgnoreCase("txt") || fisExt.equalsIgnoreCase("csv")) mime = "text/plain";
                    else if (fisExt.equalsIgnoreCase("xml")) mime = "text/xml";
                    else if (fisExt.equalsIgnoreCase("png")) mime = "image/png";
                    else if (fisExt.equalsIgnoreCase("jpg") || fisExt.equalsIgnoreCase("jpeg")) mime = "image/jpeg";
                    else if (fisExt.equalsIgnoreCase("gif")) mime = "image/gif";
                    else if (fisExt.equalsIgnoreCase("mpeg")) mime = "audio/mpeg";
                    else if (fisExt.equalsIgnoreCase("aac")) mime = "audio/aac";
                    else if (fisExt.equalsIgnoreCase("wav")) mime = "audio/wav";
                    else if (fisExt.equalsIgnoreCase("ogg")) mime = "audio/ogg";
                    else if (fisExt.equalsIgnoreCase("midi")) mime = "audio/midi";
                    else if (fisExt.equalsIgnoreCase("wma")) mime = "audio/x-ms-wma";
                    else if (fisExt.equalsIgnoreCase("mp4")) mime = "video/mp4";
                    else if (fisExt.equalsIgnoreCase("wmv")) mime = "video/x-ms-wmv";


                    ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(mainActivity)
                            .setType(mime)
                            .setStream(uri)
                            .setChooserTitle("Deschide fişierul " + fisExt.toUpperCase());

                    Intent intent = builder.createChooserIntent();
                    // setFlags replaces any flags already on the chooser intent, so NO_HISTORY
                    // comes first and the others are added after it.
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY
                    );
                    // Needed because the chooser is started from the application context rather
                    // than an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        mainContext.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(mainContext, ":( Nu sunt instalate aplicaţii care deschis fişiere " + fisExt.toUpperCase() + ". Te rog să instalezi, de ex., Samsung Print.", Toast.LENGTH_LONG).show();
                    }
                  }
            }
        }

    }


}
