/*
 * Robolectric tests that drive MainActivity through its game list, where row 0 is "install all"
 * and rows 1 to 3 map to games 1 to 3. A paused executor holds each extraction task until
 * runExtraction releases it, so a test can see the progress dialog while extraction is pending. A
 * typical path is tap, then runExtraction, then nextInstall to check the installer launch, then
 * receiveResult to simulate the installer returning. Packages registered with the shadow package
 * manager stand in for installed games.
 */
package sk.minotra.games.bundle1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This order of WRITE, READ, INSTALL is the order in which the activity is expected to request
     * them, as tapWithoutPermissionsRequestsTheMissingOnes asserts.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String INSTALL = Manifest.permission.REQUEST_INSTALL_PACKAGES;

    /**
     * Each test instance gets its own executor, so tasks left queued by one test never run in
     * another.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    /** Robolectric keeps FileProvider's static roots between tests, while each test has its own storage folder. */
    @Before
    public void setUp() throws Exception {
        // This must happen before any activity is built, otherwise the extraction task would
        // bypass this executor and run unobserved.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // If the support library renames this field, getDeclaredField throws NoSuchFieldException
        // and every test fails in setUp.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Registers a bare PackageInfo with only packageName set, which is enough for the activity's
     * installed check to find the package.
     */
    private static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * setup() takes the activity through create, start and resume, so the list is already filled
     * when this returns; passing false leaves the permission grants as they stand.
     */
    private static MainActivity start(boolean permissionsGranted) {
        if (permissionsGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, READ, INSTALL);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.lvGames);
    }

    /**
     * Passes the row as both position and id with no view, so the activity's click listener sees
     * the row index alone.
     */
    private static void tap(MainActivity activity, int row) {
        list(activity).performItemClick(null, row, row);
    }

    /** Runs the extraction task through onPreExecute, doInBackground and onPostExecute. */
    private void runExtraction() {
        shadowOf(Looper.getMainLooper()).idle();
        // This sits between the two idles because the first runs the click's main-thread work and
        // onPreExecute, and the last delivers onPostExecute once the background step has posted
        // it.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null convertView makes the adapter inflate a fresh row, so the mark read here reflects
     * current data rather than a recycled view.
     */
    private static ImageView statusOf(MainActivity activity, int row) {
        ListView list = list(activity);
        return list.getAdapter().getView(row, null, list).findViewById(R.id.ivGameStatus);
    }

    /**
     * Extracted APKs are expected in the app's cache dir, not in shared storage.
     */
    private static File extracted(String apkFile) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), apkFile);
    }

    /**
     * The request code equals the tapped row, which is 0 for install all and the game's row
     * otherwise, and the data must be the FileProvider content URI of the cached copy.
     */
    private static ShadowActivity.IntentForResult nextInstall(MainActivity activity, int requestCode, String apkFile) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(requestCode, started.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.getAction());
        assertEquals(FileProvider.getUriForFile(activity, "main.fileprovider", extracted(apkFile)), started.intent.getData());
        shadowOf(activity).getNextStartedActivity(); // the same start, off the queue of all starts
        return started;
    }

    @Test
    public void startShowsInstallAllAndEachGameWithItsMark() {
        installPackage("org.example.bundle.game2");
        MainActivity activity = start(false);

        ListView list = list(activity);
        assertEquals(4, list.getAdapter().getCount());
        for (int row = 0; row < 4; row++) {
            ImageView icon = list.getAdapter().getView(row, null, list).findViewById(R.id.ivGameIcon);
            assertNotNull("icon of row " + row, icon.getDrawable());
        }
        assertNull(statusOf(activity, 1).getDrawable());
        assertNotNull(statusOf(activity, 2).getDrawable());
        assertNull(statusOf(activity, 3).getDrawable());
    }

    @Test
    public void tapExtractsGameAndHandsItToInstallerThenMarksItOnReturn() throws Exception {
        MainActivity activity = start(true);

        tap(activity, 2);
        // Idling once runs onPreExecute, which shows the dialog before any background work has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Extracting...", shadowOf(dialog).getMessage());
        runExtraction();
        assertFalse(dialog.isShowing());

        ShadowActivity.IntentForResult install = nextInstall(activity, 2, "game2.apk");
        assertFalse("no copy in shared storage", new File(Environment.getExternalStorageDirectory(), "game2.apk").exists());
        assertTrue((install.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream copy = activity.getContentResolver().openInputStream(install.intent.getData());
             InputStream asset = activity.getAssets().open("game2.apk")) {
            // The installer's content URI must yield the exact bytes of the bundled asset.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }

        // The package is registered before the result arrives, so the activity's recheck on return
        // marks row 2 and deletes the cached copy; a single-game install starts nothing further.
        installPackage("org.example.bundle.game2");
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
        assertFalse(extracted("game2.apk").exists());
        assertNotNull(statusOf(activity, 2).getDrawable());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installingLastMissingGameUninstallsBundle() {
        // With game1 and game3 already present, installing game2 leaves no game missing, so the
        // return triggers an uninstall of the bundle's own package.
        installPackage("org.example.bundle.game1");
        installPackage("org.example.bundle.game3");
        MainActivity activity = start(true);
        tap(activity, 2);
        runExtraction();
        ShadowActivity.IntentForResult install = nextInstall(activity, 2, "game2.apk");

        installPackage("org.example.bundle.game2");
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:sk.minotra.games.bundle1"), uninstall.getData());
    }

    @Test
    public void installAllInstallsEachGameInTurnAndStopsAfterLast() {
        MainActivity activity = start(true);
        tap(activity, 0);
        // Each result returned with request code 0 chains to the next game's extraction; after
        // game3 returns, one more runExtraction confirms nothing else is launched.
        for (int game = 1; game <= 3; game++) {
            runExtraction();
            ShadowActivity.IntentForResult install = nextInstall(activity, 0, "game" + game + ".apk");
            // Game 2 is left uninstalled to show that its mark follows the package manager, not
            // RESULT_OK.
            if (game != 2) {
                installPackage("org.example.bundle.game" + game);
            }
            shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
            assertEquals(game != 2, statusOf(activity, game).getDrawable() != null);
        }
        runExtraction();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void tapWithoutPermissionsRequestsTheMissingOnes() {
        MainActivity activity = start(false);
        // Row 1 with nothing granted requests all three permissions with the row as the request
        // code.
        tap(activity, 1);
        assertArrayEquals(new String[]{WRITE, READ, INSTALL}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Storage need follows WRITE alone: once WRITE is granted only INSTALL is asked for, and
        // once WRITE is denied both WRITE and READ are asked for even with installs allowed.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        tap(activity, 3);
        assertArrayEquals(new String[]{INSTALL}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).denyPermissions(WRITE);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        tap(activity, 3);
        assertArrayEquals(new String[]{WRITE, READ}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // No dialog appears because extraction never starts while any permission is still missing.
        runExtraction();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionResultExtractsRowsGameOnlyWhenStorageGranted() {
        MainActivity activity = start(false);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        // Request code 3 is treated as row 3; a denied WRITE with READ granted is enough to block
        // extraction.
        activity.onRequestPermissionsResult(3, new String[]{WRITE, READ}, denied);
        runExtraction();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // With both storage results granted, game3 is extracted and the installer is launched with
        // request code 3.
        activity.onRequestPermissionsResult(3, new String[]{WRITE, READ}, granted);
        runExtraction();
        nextInstall(activity, 3, "game3.apk");
    }

    @Test
    public void tapOnInstalledGameDoesNothing() {
        installPackage("org.example.bundle.game1");
        // An installed row is ignored even without permissions: nothing is requested, no dialog is
        // shown and no installer is started.
        MainActivity activity = start(false);
        tap(activity, 1);
        runExtraction();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
