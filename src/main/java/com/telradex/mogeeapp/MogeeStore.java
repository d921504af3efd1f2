/*
 * Builds an in-app store page for emoji packs. It fetches the Android pack records from Parse,
 * caches each pack's icon as a PNG and renders the list as an HTML string inside a WebView. The
 * page calls back into this activity through a JavaScript bridge named App: onPageLoad marks packs
 * that are already installed, and downloadPack fetches a pack's zip, unpacks it into external
 * storage and reports progress back to the page. Installed pack names and the paths of unpacked
 * GIFs are kept as JSON lists in the MyPrefs shared preferences; onPageLoad reads them and
 * downloadPack extends them.
 */
package com.telradex.mogeeapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.parse.GetDataCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ProgressCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MogeeStore extends Activity implements View.OnClickListener {
    /**
     * Name of the preferences file that holds the extraDownloadedPackages and downloadedEmojis
     * JSON lists.
     */
    public static final String MyPreferences = "MyPrefs";
    private Button home;
    private Button share;
    private ImageView titleImage;
    SharedPreferences sharedPreferences;
    private WebView mWebView;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mogee_store);
        titleImage = (ImageView) findViewById(R.id.titleImage);
        titleImage.setImageResource(R.drawable.mogeebanner);
        home = (Button) findViewById(R.id.home);
        home.setOnClickListener(this);
        share = (Button) findViewById(R.id.share);
        share.setOnClickListener(this);

        sharedPreferences = getSharedPreferences(MyPreferences,
                Context.MODE_PRIVATE);

        MogeeApplication application = (MogeeApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mWebView = (WebView) findViewById(R.id.storeWebView);

        // Unlike FaqScreen, this screen-view hit is sent directly on the UI thread.
        String name = "store";
        Log.i("Google Analytics", "Setting screen name:" + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // find() blocks until Parse answers. If it throws, packs stays the empty list and the page
        // renders with no store items.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Mogee");
        query.whereEqualTo("os", "android");
        List<ParseObject> packs = new ArrayList<ParseObject>();
        try {
            packs = query.find();
        } catch (ParseException e) {

        }
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Exposes this activity's @JavascriptInterface methods to the page as App.onPageLoad and
        // App.downloadPack; the page's script and body onload call them by these names.
        mWebView.addJavascriptInterface(this, "App");
        // The page head defines the styles for the flip-cover download button and three scripts.
        // activateDownload calls App.downloadPack and flips the button. updateProgress sets the
        // bar width and calls disableButton when the value is exactly 100. disableButtonOnStart
        // shows a check mark and clears the onclick for packs that are already installed.
        String data = "<html> <head> <link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.5/css/bootstrap.min.css\"> <style> .storeItem { height: 100px; width: 100%; border-bottom: 1px solid grey; }\n" +
                "\n" +
                "section, section div { /* See it in slo-mo, you can change this */ transition-duration: .6s; }\n" +
                "\n" +
                "* { box-sizing: border-box; } html, body { height: 100%; } body { display: flex; flex-direction: column; background-image: -webkit-radial-gradient(center top, circle farthest-corner, #FFFFFF 0%, #D8DFE9 100%); background-image: radial-gradient(circle farthest-corner at center top, #FFFFFF 0%, #D8DFE9 100%); overflow: hidden; }\n" +
                "\n" +
                "section, .button { transition-timing-function: ease; }\n" +
                "\n" +
                "section { display: inline-block; position: relative; padding: .375rem .375rem 0; height: 2.5rem; background: #A9ADB6; border-radius: .25rem; perspective: 300; box-shadow: 0 -1px 2px #fff, inset 0 1px 2px rgba(0,0,0,.2), inset 0 .25rem 1rem rgba(0,0,0,.1); height: 40px; border-radius: 3px; width: 100px; font-family: \"Arial\",sans-serif; } \n" +
                "\n" +
                ".button { opacity: 0; }\n" +
                "\n" +
                ".cover { position: absolute; top: 0; right: 0; bottom: 0; left: 0; transform-origin: center bottom; transform-style: preserve-3d; font: \"Arial\",sans-serif; color: white; text-align: center; pointer-events: none; z-index: 100; }\n" +
                "\n" +
                ".innie, .outie, .spine, .shadow { position: absolute; width: 100%; }\n" +
                "\n" +
                ".innie, .outie { height: 100%; background-image: -webkit-linear-gradient(top, transparent 0%, rgba(0,0,0,.1) 100%); border-radius: .25rem; border-radius: 3px; } /*.innie:after, .outie:after { content:\"t\"; }*/\n" +
                "\n" +
                ".innie { background-color: #67E2FE; text-shadow: 0 -2px 4px rgba(0,0,0,.2); }\n" +
                "\n" +
                ".spine { top: .25rem; background: #20C7F3; height: .25rem; transform: rotateX(90deg); transform-origin: center top; }\n" +
                "\n" +
                ".shadow { top: 100%; left: 0; height: 3.5rem; transform-origin: center top; transform: rotateX(90deg); opacity: 0; z-index: 0; background-image: -webkit-linear-gradient(top, rgba(0,0,0,.6) 0%, transparent 100%); background-image: linear-gradient(to bottom, rgba(0,0,0,.6) 0%, transparent 100%); border-radius: .4rem;\n" +
                "\n" +
                "}\n" +
                "\n" +
                ".outie { background-color: #2ecc71; transform: translateZ(.25rem); text-shadow: 0 2px 4px rgba(0,0,0,.2); } \n" +
                "\n" +
                "small { font: .8rem/1 sans-serif; padding-top: 4rem; color: #777; } small a { color: #222; text-decoration: none; border-bottom: thin solid #ccc; } small a:hover { border-bottom-color: #222; } \n" +
                "\n" +
                "/* Twitter font icon: http://codepen.io/demo-user/pen/GCAKJ */ /*@font-face { font-family:icon; src: url('http://fonts.example/fonts/icons.woff'); }*/ span { margin-top:10px; } </style> <script>var disableButtonOnStart = function (id) { document.getElementById(id).getElementsByClassName(\"innie\")[0].innerHTML = '<span class=\"glyphicon glyphicon-ok\" aria-hidden=\"true\"></span>'; document.getElementById(id).getElementsByClassName(\"outie\")[0].innerHTML = '<span class=\"glyphicon glyphicon-ok\" aria-hidden=\"true\"></span>'; document.getElementById(id).getElementsByClassName(\"button-wrapper\")[0].setAttribute(\"onclick\",\"\"); }; var disableButton = function(id) { var opensheet = document.getElementById(id+\"sheet\"); var parent = document.body; parent.removeChild(opensheet); document.getElementById(id).getElementsByClassName(\"innie\")[0].innerHTML = '<span class=\"glyphicon glyphicon-ok\" aria-hidden=\"true\"></span>'; document.getElementById(id).getElementsByClassName(\"outie\")[0].innerHTML = '<span class=\"glyphicon glyphicon-ok\" aria-hidden=\"true\"></span>'; document.getElementById(id).getElementsByClassName(\"button-wrapper\")[0].setAttribute(\"onclick\",\"\"); }; var activateDownload = function(i) { App.downloadPack(i); var sheet = document.createElement('style'); sheet.setAttribute('id',i+'sheet'); var id = '#'+i; sheet.innerHTML = id+' section { background: #EBEFF2; } '+id+' section .button { opacity: 1; } '+id+' section .cover, '+id+' section .innie, '+id+' section .spine, '+id+' section .outie, '+id+' section .spine { transition-timing-function: cubic-bezier(.2,.7,.1,1.1); } '+id+' section .cover { transform: rotateX(-120deg); } '+id+' section .innie { background-color: #2ecc71; } '+id+' section .spine { background-color: #2cca70; } '+id+' section .outie { background-color: #2ecc71; color: rgba(255,255,255,0); } '+id+' section .shadow { opacity: 1; transform:rotateX(45deg) scale(.95);}'; document.body.appendChild(sheet); }; var updateProgress = function(i,id) { document.getElementById(id).getElementsByClassName(\"progress-bar\")[0].style.width = i+\"%\"; if(i===100) { disableButton(id); } }; </script> </head> <body onload='App.onPageLoad()' id=\"body\">";
        // Each pack becomes one storeItem whose div id is the bundle name; the page scripts use
        // that id to find the item's button.
        for (ParseObject o : packs) {
            ParseFile f = (ParseFile) o.get("icon");
            try {
                // The icon is written to the external cache as <objectId>.png, so the item's
                // relative img src resolves against the cache-directory base URL. Any failure
                // here, such as a missing icon, is swallowed and the item is still listed without
                // its image.
                getExternalCacheDir().mkdirs();
                // getData downloads the icon synchronously, so the page is built only after every
                // icon has been fetched.
                byte[] filedata = f.getData();
                BufferedOutputStream bos;
                bos = new BufferedOutputStream(new FileOutputStream(new File(getExternalCacheDir().getAbsolutePath() + "/" + o.getObjectId() + ".png")));
                bos.write(filedata);
                bos.flush();
                bos.close();
            } catch (Exception e) {

            }
            // String.valueOf turns a missing bundleName into the text "null", which then becomes
            // the item's id.
            String bundleName = String.valueOf(o.getString("bundleName"));
            data = data + "<div class=\"storeItem\" id=\"" + TextUtils.htmlEncode(bundleName) + "\"> <img style='float: left;margin-top:25px;margin-left:10px;' src='" + TextUtils.htmlEncode(String.valueOf(o.getObjectId())) + ".png' height='50px' width='50px' /> <div class=\"itemText\" style=\"float: left;margin-left: 10px;font-size: 20px;font-weight: 500;margin-top:35px\">" + TextUtils.htmlEncode(String.valueOf(o.getString("name"))) + "</div> <div onclick=\"activateDownload('" + TextUtils.htmlEncode(jsEscape(bundleName)) + "');\" style=\"float: right; margin-top: 30px; margin-bottom:auto;margin-right:10px;\" class=\"button-wrapper\"> <section> <div class=\"button\"> <div class=\"progress\" style=\"margin-top: 7px\"> <div class=\"progress-bar progress-bar-info\" role=\"progressbar\" aria-valuenow=\"40\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"\"> <span class=\"sr-only\">40% Complete (success)</span> </div> </div> </div> <div class=\"cover\"> <div class=\"innie\"><span class=\"glyphicon glyphicon-download-alt\" aria-hidden=\"true\"></span>&nbsp;&nbsp;FREE</div> <div class=\"spine\"></div> <div class=\"outie\"><span class=\"glyphicon glyphicon-download-alt\" aria-hidden=\"true\"></span>&nbsp;&nbsp;FREE</div> </div> <div class=\"shadow\"></div> </section> </div> </div>";
        }
        data = data + "</body></html>";
        // A final copy is needed so that the anonymous Runnable can capture the finished markup.
        final String wvData = data;
        // Posting queues the load on the WebView's thread, so it runs after onCreate has returned.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadDataWithBaseURL("file://" + getExternalCacheDir().getAbsolutePath() + "/"
                        , wvData, "text/html", "UTF-8", null);
            }
        });


    }

    /**
     * Called by the page's body onload. Bridge methods run off the UI thread, so each WebView call
     * is posted back to it. Each stored pack name gets its own disableButtonOnStart call; when the
     * preference is absent, nothing happens.
     */
    @JavascriptInterface
    public void onPageLoad() {
        Gson gson = new Gson();
        if (sharedPreferences.getString("extraDownloadedPackages", null) != null) {
            // Gson decodes into a raw ArrayList, and String.valueOf below copes with elements that
            // are not strings.
            for (String name : (ArrayList<String>) gson.fromJson(sharedPreferences.getString("extraDownloadedPackages", null), ArrayList.class)) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Once the JS string literal is parsed, the escaped name is the raw bundle
                        // name again, which matches the item's div id.
                        mWebView.loadUrl("javascript:disableButtonOnStart('" + jsEscape(String.valueOf(name)) + "')");
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only share and home are registered with this listener; any other id does nothing.
        switch (v.getId()) {
            case R.id.share:
                sendLink();
                Map<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("platform", "app");
                ParseAnalytics.trackEventInBackground("share", dimensions);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("app")
                        .setAction("share")
                        .build());
                break;
            case R.id.home:
                finish();
                break;
        }
    }

    private void sendLink() {
        Intent i = new Intent(Intent.ACTION_SEND);
        String sharebody = "Get Mogee Keyboard! app.example/get";
        i.putExtra(Intent.EXTRA_TEXT, sharebody);
        i.setType("text/plain");
        startActivity(Intent.createChooser(i, "Share Mogee App!"));
    }

    private static String jsEscape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' || c == ' ') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // Pads short hex strings with leading zeros, e.g. "a" for a newline (10) becomes
                // "000a".
                for (int k = hex.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Called from the page's activateDownload with the bundle name. It looks up the matching
     * Android pack, makes sure both preference lists exist, creates .mogeePacks/<objectId> on
     * external storage and downloads the pack's bundle file in the background. Progress updates
     * move the page's bar. When the download ends, the zip is unpacked, both lists are extended
     * and saved, the bar is set to 100 and loadPage is called on MainActivity.thisact.
     */
    @JavascriptInterface
    public void downloadPack(String id) {
        Log.i("downloadPack", "downloadPack() called with id: " + id);

        // fid is the escaped form used inside the quoted updateProgress arguments; the raw id is
        // still what the query filters on and what the log shows.
        final String fid = jsEscape(String.valueOf(id));
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Mogee");
        query.whereEqualTo("bundleName", id);
        query.whereEqualTo("os", "android");
        try {
            // Only the first matching record is used. A ParseException from the query ends the
            // method with nothing downloaded.
            final ParseObject pack = query.find().get(0);


            // Seeding each list with an empty JSON array means the callback's reads decode to a
            // list. apply() updates the in-memory preferences at once, so those reads see "[]"
            // even before the disk write finishes.
            if (!sharedPreferences.contains("extraDownloadedPackages")) {
                ArrayList<String> downloadedPackages = new ArrayList<String>();
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                Gson gson = new Gson();
                String json = gson.toJson(downloadedPackages);
                prefsEditor.putString("extraDownloadedPackages", json);
                prefsEditor.apply();

            }

            if (!sharedPreferences.contains("downloadedEmojis")) {
                ArrayList<String> downloadedEmojis = new ArrayList<String>();
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                Gson gson = new Gson();
                String json = gson.toJson(downloadedEmojis);
                prefsEditor.putString("downloadedEmojis", json);
                prefsEditor.apply();

            }

            // Packs live in a hidden .mogeePacks folder at the root of external storage, one
            // subfolder per pack.
            final String packagesDirPath = Environment.getExternalStorageDirectory().toString() + File.separator + ".mogeePacks";
            File packagesDirFile = new File(packagesDirPath);

            if (!packagesDirFile.exists()) {
                packagesDirFile.mkdirs();
            }

            final Gson gson = new Gson();
            ParseFile f = (ParseFile) pack.get("bundle");
            final String pDirPath = Environment.getExternalStorageDirectory().toString() + File.separator + ".mogeePacks" + File.separator + pack.getObjectId();
            File pDirFile = new File(pDirPath);

            // The per-pack folder is keyed by the Parse objectId, so files of different packs do
            // not collide.
            pDirFile.mkdirs();

            f.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] bytes, ParseException e) {
                    if (e == null) {
                        // Read when the download ends, on the main thread where every download's
                        // callback runs, so the lists hold the packs that ended meanwhile.
                        String json = sharedPreferences.getString("extraDownloadedPackages", "");
                        final ArrayList<String> downloadedPackages = gson.fromJson(json, ArrayList.class);
                        // The pack name is added here but is saved only if unpacking succeeds.
                        downloadedPackages.add(pack.getString("bundleName"));

                        String ejson = sharedPreferences.getString("downloadedEmojis", "");
                        final ArrayList<String> downloadedEmojis = gson.fromJson(ejson, ArrayList.class);

                        try {
                            InputStream is = new ByteArrayInputStream(bytes);
                            ZipInputStream zis = new ZipInputStream(
                                    new BufferedInputStream(is));
                            ZipEntry ze;
                            // Each entry is copied 1024 bytes at a time until read returns -1 at
                            // the end of the entry.
                            byte[] buffer = new byte[1024];
                            int count;
                            while ((ze = zis.getNextEntry()) != null) {

                                String filename = ze.getName();

                                // Skip folder entries and entries that would be written outside the
                                // pack directory
                                File outFile = new File(pDirPath + File.separator + filename);
                                // An entry named "../x.gif" canonicalises outside pDirPath and is
                                // skipped. The trailing separator stops a sibling folder such as
                                // <objectId>2 from passing the prefix test.
                                if (ze.isDirectory() || !outFile.getCanonicalPath().startsWith(new File(pDirPath).getCanonicalPath() + File.separator)) {
                                    zis.closeEntry();
                                    continue;
                                }
                                // Folder entries are skipped, so the parent folders of entries
                                // inside subfolders are created here.
                                outFile.getParentFile().mkdirs();

                                FileOutputStream fout = new FileOutputStream(pDirPath + File.separator + filename);
                                while ((count = zis.read(buffer)) != -1) {
                                    fout.write(buffer, 0, count);
                                }
                                fout.close();
                                zis.closeEntry();
                                Log.i("MogeeSaved", "Mogee saved to " + pDirPath + File.separator + filename);
                                // Counts an entry as an emoji only when everything after its last
                                // dot is "gif", e.g. "smile.gif".
                                if (filename.substring(filename.lastIndexOf(".") + 1).equals("gif")) {
                                    downloadedEmojis.add(pDirPath + File.separator + filename);
                                }
                            }
                            zis.close();
                        } catch (Exception io) {
                            Log.e("downloadPack", "Could not unpack " + id, io);
                            return;
                        }
                        // The numeric 100 meets updateProgress's strict equality check, so the
                        // page also runs disableButton for this item.
                        mWebView.loadUrl("javascript:updateProgress(100,'" + fid + "')");
                        // Both lists are written only after a complete unpack, which keeps
                        // installed names and emoji paths in step.
                        sharedPreferences.edit().putString("downloadedEmojis", gson.toJson(downloadedEmojis)).apply();
                        sharedPreferences.edit().putString("extraDownloadedPackages", gson.toJson(downloadedPackages)).apply();
                        MainActivity.thisact.loadPage();
                    }
                }
            }, new ProgressCallback() {
                @Override
                public void done(Integer integer) {
                    Log.i("DownloadProgress", integer + "%");
                    // Parse reports 0–100 for the transfer, and the bar shows half of it, so
                    // downloading fills at most 50% (integer division: 99 gives 49). The value is
                    // passed quoted, so it never strictly equals 100 and never triggers
                    // disableButton.
                    mWebView.loadUrl("javascript:updateProgress('" + (integer / 2) + "','" + fid + "');");

                }
            });

        } catch (ParseException e) {

        }
    }

}
