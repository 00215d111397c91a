/*
 * Lists bundled games described in a raw properties config and installs the chosen one. It copies
 * that game's APK out of the assets into the cache directory on a background task, then launches
 * the system installer. Entry 0 is a synthetic "install all" row; choosing it walks games 1..n in
 * turn, with installAllIndex as a cursor that onActivityResult advances after each installer
 * returns. A permission request carries the list position as its request code, so
 * onRequestPermissionsResult can start the same extraction. The games array and properties are
 * static, so they are loaded once per process and survive activity recreation. When every game is
 * installed, the activity asks the system to uninstall its own package.
 */
package sk.minotra.games.bundle1;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class MainActivity extends AppCompatActivity {
    /**
     * Index 0 holds the install-all entry; indexes 1..bundle.count hold the configured games in
     * config order.
     */
    private static GameDef[] games;
    private static Properties properties;

    private ListView lvGames;
    /**
     * Cursor for install-all mode: the next game index to extract, reset to 1 whenever entry 0 is
     * tapped.
     */
    private int installAllIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Static fields persist across recreation, so config and icons load only on the first
        // creation in the process.
        if (properties == null) {
            loadConfig();
        }
        if (games == null) {
            loadData();
        }
        lvGames = findViewById(R.id.lvGames);
        lvGames.setAdapter(new GamesAdapter(this, games));
        lvGames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entry 0 always restarts the sequence from game 1; tapping an already installed
                // game does nothing.
                if (position == 0) {
                    installAllIndex = 1;
                } else if (games[position].isInstalled()){
                    return;
                }
                // If a permission still has to be requested, extraction waits for
                // onRequestPermissionsResult, which gets the position back as requestCode.
                if (checkPermission(position)) {
                    new ExtractingGame().execute(position);
                }
            }
        });

        // Builds a VmPolicy with no checks enabled and installs it, replacing any VM policy
        // already set for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Re-checks installed state on every creation, since games may have been installed or
        // removed meanwhile; entry 0 is skipped because it has no package.
        for (int i = 1; i < games.length; i++) {
            games[i].setInstalled(appInstalledOrNot(games[i].getUri()));
        }
        // Entry 0 is marked installed only when every real game is; it is never reset to false
        // here.
        if (isAllInstalled()) {
            games[0].setInstalled(true);
        }
    }

    private void loadConfig() {
        Resources resources = getResources();
        InputStream resourceReader;

        // Properties.load reads key=value lines; a missing resource or read failure is only
        // logged.
        try {
            resourceReader = resources.openRawResource(R.raw.config);
            properties = new Properties();
            properties.load(resourceReader);
            resourceReader.close();
        } catch (Resources.NotFoundException e) {
            Log.e(MainActivity.class.getSimpleName(), "Unable to find the config file: " + e.getMessage());
        } catch (IOException e) {
            Log.e(MainActivity.class.getSimpleName(), "Failed to open config file.");
        }
    }

    private void loadData() {
        String aName = "";
        String anIconUri = "";
        String anUri = "";
        boolean installed;

        // bundle.count is the number of real games; one extra slot holds the install-all entry,
        // e.g. a count of 3 gives indexes 0..3.
        int gameCount = new Integer(properties.getProperty("bundle.count"));
        games = new GameDef[gameCount + 1];
        for (int i = 0; i <= gameCount; i++) {
            // Entry 0 uses a fixed name and icon, an empty package, and always starts as not
            // installed.
            if (i == 0) {
                aName = "_all";
                anIconUri = "all-package.png";
                anUri = "";
                installed = false;
            } else {
                // Game i is described by the keys game.i.package, game.i.icon and game.i.uri; the
                // uri is what the package manager is asked about.
                aName = properties.getProperty("game." + i + ".package");
                anIconUri = properties.getProperty("game." + i + ".icon");
                anUri = properties.getProperty("game." + i + ".uri");
                installed = appInstalledOrNot(anUri);
            }

            Drawable anIcon = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Treats the asset bitmap as high-density so it is scaled for the device's screen
                // density.
                options.inDensity=DisplayMetrics.DENSITY_HIGH;
                InputStream ims = getAssets().open(anIconUri);
                anIcon = Drawable.createFromResourceStream(getResources(), null, ims, null, options);
                ims.close();
            } catch(IOException ex) {
                Log.e(MainActivity.class.getSimpleName(), "can't load game icon", ex);
            }
            games[i] = new GameDef(aName, anIcon, anUri, installed);
        }
        // Covers the case where every game was already installed before the first launch.
        if (isAllInstalled()) {
            games[0].setInstalled(true);
        }
    }

    private boolean checkPermission(int pos) {
        // Before Android O there is no per-app install grant, so only storage access matters; from
        // O on, canRequestPackageInstalls reflects the user's setting for this app.
        boolean canInstallPackages = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
        boolean hasWriteStoragePerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasInstallPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED;
        // A granted REQUEST_INSTALL_PACKAGES check also counts as the ability to install.
        if (hasInstallPerm) {
            canInstallPackages = true;
        }

        // Each branch requests only what is missing, passing the list position as the request
        // code; true is returned only when both write access and install ability are present.
        if(!hasWriteStoragePerm && !canInstallPackages) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES}, pos);
            return false;
        } else if(hasWriteStoragePerm && !canInstallPackages) {
            requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, pos);
            return false;
        } else if(!hasWriteStoragePerm && canInstallPackages) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, pos);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array starts nothing. Only a denied WRITE_EXTERNAL_STORAGE stops
        // extraction; other results, including a denied install permission, still proceed with
        // requestCode as the game position.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    } else {
                        return;
                    }
                }
            }
            new ExtractingGame().execute(requestCode);
        }
    }

    /**
     * Copies the game's APK from assets to a file of the same name in the cache directory and
     * returns its path, or null on any failure; it runs on ExtractingGame's background thread.
     */
    public String extractGame(int gameID) {

        AssetManager assetManager = getAssets();

        InputStream in = null;
        OutputStream out = null;
        GameDef aGame = games[gameID];

        try
        {
            String apkFilePath = getCacheDir() + "/" + aGame.getApkFile();
            //copy file from assets to the app's own storage
            in = assetManager.open(aGame.getApkFile());
            // From Android N on, the file is written through this app's FileProvider under the
            // "main.fileprovider" authority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File newFile = new File(apkFilePath);
                Uri contentUri = FileProvider.getUriForFile(this, "main.fileprovider", newFile);
                out = getContentResolver().openOutputStream(contentUri);
            } else {
                File newFile = new File(apkFilePath);
                // Before N an existing copy is returned without rewriting; onActivityResult
                // deletes the copy after each install attempt, so this only hits a leftover file.
                if (newFile.exists()) {
                    return apkFilePath;
                }
                out = new FileOutputStream(apkFilePath);
                // Makes the file world-readable so the package installer, running as another app,
                // can read it through a file URI.
                newFile.setReadable(true, false);
            }
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
            return apkFilePath;
        } catch (Exception e)
        {
            Log.e(MainActivity.class.getSimpleName(), "can't extract game", e);
            return null;
        } finally {
            // Close failures during cleanup are ignored; the return value is already decided.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens the system installer for the extracted APK with startActivityForResult, so
     * requestIndex comes back as the requestCode in onActivityResult.
     */
    private void installGame(String absolutePath, int requestIndex) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and later the intent is replaced by ACTION_INSTALL_PACKAGE with a content URI
            // and a read grant, since the installer reads the file through the FileProvider; the
            // NEW_TASK flag set above only applies to the older path.
            installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            File newFile = new File(absolutePath);
            Uri contentUri = FileProvider.getUriForFile(this, "main.fileprovider", newFile);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setData(contentUri);
        } else {
            installIntent.setDataAndType(Uri.fromFile(new File(absolutePath)), "application/vnd.android.package-archive");
        }
        Log.d(MainActivity.class.getSimpleName(), "file to install: " + Uri.fromFile(new File(absolutePath)).getPath());
        startActivityForResult(installIntent, requestIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode 0 means install-all mode, where the game just handled is at installAllIndex;
        // e.g. requestCode 0 with installAllIndex 2 refers to games[2]. The cached APK is deleted
        // whatever the installer result.
        String apkFilePath = getCacheDir() + "/" + games[requestCode == 0 ? installAllIndex : requestCode].getApkFile();
        File apkFile = new File(apkFilePath);
        apkFile.delete();

        // Installed state is re-read from the package manager rather than taken from resultCode.
        if (appInstalledOrNot(games[requestCode == 0 ? installAllIndex : requestCode].getUri())) {
            games[requestCode == 0 ? installAllIndex : requestCode].setInstalled(true);
            // Once the last game is installed, the system is asked to uninstall this bundle app.
            if (isAllInstalled()) {
                uninstallSelf();
            }
            ((GamesAdapter)lvGames.getAdapter()).notifyDataSetChanged();
            lvGames.invalidateViews();
        }
        // In install-all mode the cursor moves on and another extraction starts with request code
        // 0 until it passes the last index; e.g. with 3 games it runs for indexes 1, 2 and 3.
        if (requestCode == 0 && ++installAllIndex < games.length) {
            new ExtractingGame().execute(requestCode);
        }
    }

    /**
     * Treats uri as a package name: getPackageInfo throws NameNotFoundException when no such
     * package is installed.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Checks entries 1 onward and ignores entry 0's own flag; with no real games the loop does not
     * run and the result is true.
     */
    private boolean isAllInstalled() {
        int installed = 1;
        for (int i = 1; i < games.length; i++) {
            if (!games[i].isInstalled()) {
                installed = 0;
                break;
            }
        }
        return installed == 1;
    }
    private void uninstallSelf() {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivity(intent);
    }

    /**
     * Shows an indeterminate progress dialog while extractGame runs off the main thread, then
     * hands the path to installGame back on the main thread.
     */
    private class ExtractingGame extends AsyncTask<Integer, Integer, String> {
        ProgressDialog progressDialog;
        /**
         * Keeps the original request code, 0 for install-all, so installGame passes it unchanged
         * to onActivityResult.
         */
        int gameId;
        public ExtractingGame(){
            progressDialog = new ProgressDialog(MainActivity.this);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Extracting...");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            super.onPreExecute();

        }
        @Override
        protected String doInBackground(Integer... ints) {
            gameId = ints[0];
            // installAllIndex is read on the background thread when the task runs; the main thread
            // sets it before each execute call.
            return  gameId == 0 ? extractGame(installAllIndex) : extractGame(ints[0]);
        }
        @Override
        protected void onPostExecute(String s) {
            progressDialog.dismiss();
            // A null path means extraction failed and was logged; no installer starts and, in
            // install-all mode, the sequence stops here.
            if (s != null){
                installGame(s, gameId);
            }
        }
        @Override
        protected void onProgressUpdate(Integer... values) {}
    }
}
