package com.telradex.mogeeapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Splash activity. On first launch it unpacks the bundled default pack. It then fetches every
 * Android pack from Parse whose name is not yet recorded and unzips each one. It records the
 * package names and gif paths in preferences and then opens MainActivity.
 */
public class SplashScreen extends MainActivity {
    public static int SPLASH_TIME_OUT = 150;
    SharedPreferences sharedPreferences;
    public static final String MyPreferences = "MyPrefs";
    SharedPreferences.Editor editor;
    private static ArrayList<String> extras;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        sharedPreferences = getSharedPreferences(MyPreferences, Context.MODE_PRIVATE);
        // The "downloadedPackages" key marks first-run setup as done. It is only written at the
        // end of this block, so an exception while unpacking leaves the key absent and setup runs
        // again on the next launch.
        if(!sharedPreferences.contains("downloadedPackages")){
            ArrayList<String> packages = new ArrayList<String>();
            ArrayList<String> emojis = new ArrayList<String>();
            final String pDirPath = Environment.getExternalStorageDirectory().toString() + File.separator+".mogeePacks"+File.separator+"defaultpack";
            File packageDirectory = new File(pDirPath);
            packageDirectory.mkdirs();
            try {
                InputStream is = getResources().openRawResource(R.raw.defaultpack);
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
                ZipEntry ze;
                int size;
                byte[] buffer = new byte[1024];
                while ((ze = zis.getNextEntry()) != null) {
                    String filename = ze.getName();
                    // Output files go straight under defaultpack, and only that folder is created,
                    // so an entry naming a subfolder needs that subfolder to exist already.
                    FileOutputStream fout = new FileOutputStream(pDirPath+File.separator+filename);

                    // cteni zipu a zapis
                    while ((size = zis.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, size);
                    }

                    //zavrit output streamy
                    fout.close();
                    zis.closeEntry();
                    //Adding created emojis to arrayList
                    int index = filename.lastIndexOf(".");
                    String filext = filename.substring(index + 1);
                    if (filext.equals("gif")) {
                        emojis.add(pDirPath + File.separator + filename);
                    }
                }
                zis.close();
            }
            catch(Exception ex) {
                throw new RuntimeException(ex);
            }
            packages.add("defaultpack");
            Gson gson = new Gson();

            //Keep only the emojis enabled in info.json
            for(int i=0; i<emojis.size(); i++){
                try {
                    if(searchForJSONObject("filename", emojis.get(i).substring(emojis.get(i).lastIndexOf("/") + 1, emojis.get(i).lastIndexOf(".")), FileUtils.readFileToString(new File(Environment.getExternalStorageDirectory().toString() + File.separator + ".mogeePacks" + File.separator + "defaultpack/info.json")))
                            .getString("enable").equals("TRUE")) {
                    } else {
                        emojis.remove(i);
                        // Step back after a removal so the element that shifted into slot i is
                        // still checked.
                        i--;
                    }
                }
                catch (Exception e) {
                }
            }
            // apply() writes to disk later, but the values are visible to the getString calls
            // below straight away.
            sharedPreferences
                    .edit()
                    .putString("downloadedPackages",gson.toJson(packages))
                    .putString("downloadedEmojis", gson.toJson(emojis))
                    .apply();
        }//Write the defaults Keys and Value
        //The default packages are added into the storage

        sharedPreferences = getSharedPreferences(MyPreferences, Context.MODE_PRIVATE);

        final String packagesDirPath = Environment.getExternalStorageDirectory().toString()+File.separator+".mogeePacks";
        File packagesDirectory = new File(packagesDirPath);
        if(!packagesDirectory.exists()){
            packagesDirectory.mkdirs();// Create Directory once for all under /.mogeePacks
        }
        //Grab all the download packages and put into the Gson to convert into JSON
        Gson gson = new Gson();
        String json = sharedPreferences.getString("downloadedPackages", "");

        final ArrayList<String> downloadedPackages = gson.fromJson(json, ArrayList.class);//Contains the list of packages already downloaded

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Mogees");

        // Only packs whose name is not already recorded, and only those marked for OS "android".
        query.whereNotContainedIn("name", downloadedPackages);
        query.whereEqualTo("OS", "android");

        String ejson = sharedPreferences.getString("downloadedEmojis", "");
        final ArrayList<String> downloadedEmojis = gson.fromJson(ejson, ArrayList.class);

        //Counts the packs whose download has ended, for accessing later
        final int[] ended = {0};

        //Grab all the packages that does not exist in the list
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> packageList, ParseException e) {
                //If one does not get any returned values
                if (packageList == null || packageList.isEmpty()) {//all packages have been downloaded
                    extras = downloadedEmojis;
                    endOnCreate(null, null);
                    return;
                }
                //Else save into a file path
                //Retrieving all objects matching the parameter
                for (final ParseObject p : packageList) {
                    // Each pack's folder is named by its objectId, while the recorded package name
                    // comes from the "name" field.
                    String pDirPath = Environment.getExternalStorageDirectory().toString() + File.separator + ".mogeePacks" + File.separator + p.getObjectId();
                    File packageDirectory = new File(pDirPath);
                    packageDirectory.mkdirs();

                    ParseFile f = (ParseFile) p.get("mogeeBundle");

                    //After downloading completes, unzip it into the package folder
                    f.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] file, ParseException e) {
                            if (e == null) {
                                int had = downloadedEmojis.size();
                                try {
                                    InputStream input = new ByteArrayInputStream(file);
                                    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(input));
                                    ZipEntry ze;
                                    int size;
                                    byte[] buffer = new byte[1024];
                                    // The trailing separator stops a sibling such as ".../abc123x"
                                    // from passing the prefix check for ".../abc123". Entries that
                                    // resolve outside the folder are skipped without being
                                    // written, and so are folder entries.
                                    String packageDirCanonical = new File(pDirPath).getCanonicalPath() + File.separator;
                                    while ((ze = zis.getNextEntry()) != null) {
                                        String filename = ze.getName();
                                        //Skip entries that would be written outside the package folder
                                        if (ze.isDirectory() || !new File(pDirPath, filename).getCanonicalPath().startsWith(packageDirCanonical)) {
                                            zis.closeEntry();
                                            continue;
                                        }
                                        new File(pDirPath, filename).getParentFile().mkdirs();
                                        FileOutputStream fout = new FileOutputStream(pDirPath + File.separator + filename);

                                        // cteni zipu a zapis
                                        while ((size = zis.read(buffer)) != -1)
                                        {
                                            fout.write(buffer, 0, size);
                                        }

                                        //zavrit output streamy
                                        fout.close();
                                        zis.closeEntry();
                                        //Adding created emojis to arrayList
                                        int index = filename.lastIndexOf(".");
                                        String filext = filename.substring(index + 1);
                                        if (filext.equals("gif")) {
                                            downloadedEmojis.add(pDirPath + File.separator + filename);
                                        }//Only gifs are added
                                    }
                                    zis.close();
                                    downloadedPackages.add((String) p.get("name"));
                                }
                                catch(Exception ex) {
                                    //A pack that fails to unpack stays unrecorded, without its gifs, and is fetched again on the next launch
                                    Log.e("Unzip", "Could not unpack " + p.get("name"), ex);
                                    downloadedEmojis.subList(had, downloadedEmojis.size()).clear();
                                }//Catch the exception
                            } else {
                                Log.i("ParseException", e.getMessage());
                            }
                            //endOnCreate Condition
                            //This only be run when the last pack's download has ended
                            if (++ended[0] == packageList.size()) {
                                endOnCreate(downloadedEmojis,downloadedPackages);
                            }
                        }
                    });
                }

            }

        });

    }
    /**
     * If either list is null, nothing is saved. MainActivity always starts, and the splash
     * finishes so Back does not return to it.
     */
    public void endOnCreate(ArrayList<String> downloadedEmojis, ArrayList<String> downloadedPackages){
        if(downloadedEmojis != null && downloadedPackages != null) {
            Gson gson = new Gson();
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            String json1 = gson.toJson(downloadedEmojis);
            prefsEditor.putString("downloadedEmojis", json1);
            String json2 = gson.toJson(downloadedPackages);
            prefsEditor.putString("downloadedPackages", json2);
            prefsEditor.apply();
        }
        Intent i = new Intent(SplashScreen.this, MainActivity.class);
        startActivity(i);
        finish();
    }

}
