/*
 * Drives the wallpaper action through Robolectric's shadows and checks its effects on disk, in the
 * content resolver and in the started intents. Each test first sets the Robolectric state it
 * needs, such as granted permissions, activity checking, the rationale flag or the wallpaper
 * restriction, and only then opens a screen through Screens and fires the action.
 * assertChooserOffersCopy then reads the copy in the Pictures subfolder, the last MediaStore
 * insert and the chooser's inner intent, using nextStarted to skip unrelated intents. RowCursor
 * stands in for a MediaStore that already holds a row for the copy's path.
 */
package com.lantatro.draw.iron.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a photo as wallpaper: from the grid's long-press menu and the viewer's menu and long-press
 * menu, the storage permission, the copy in Pictures, the "Set picture as" chooser and what follows
 * when nothing takes it, and the devices that do not let the app set the wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * The permission the app requests before writing the copy, so it is granted, withheld or
     * answered throughout.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** photo2.jpg: not the first photo, so a wrong index gives other bytes. */
    private static final int PHOTO = 1;
    /**
     * Must name the photo at index PHOTO, because assertChooserOffersCopy compares the copy
     * against this asset.
     */
    private static final String PHOTO_FILE = "photo2.jpg";

    private Application application;

    @Before
    public void setUp() {
        // With no fake MediaStore (see pom.xml), Robolectric's resolver answers a query with the
        // cursor a test sets and records each insert, returning a row URI.
        application = RuntimeEnvironment.getApplication();
    }

    @Test
    public void gridLongPressSetsThePhoto() throws Exception {
        shadowOf(application).grantPermissions(STORAGE);
        for (String id : Screens.GALLERY_IDS) {
            // All galleries copy into one folder, so a file left by the previous gallery would
            // make this copy wallpaper1.jpg instead of wallpaper.jpg.
            emptyFolder();
            AndromoActivity grid = Screens.openGrid(id);

            chooseWallpaperInGrid(grid);

            assertChooserOffersCopy(id, grid, "wallpaper.jpg");
        }
    }

    @Test
    public void viewerMenuSetsThePhoto() throws Exception {
        shadowOf(application).grantPermissions(STORAGE);
        for (String id : Screens.GALLERY_IDS) {
            emptyFolder();
            AndromoActivity viewer = Screens.openViewer(id, PHOTO);

            shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);

            assertChooserOffersCopy(id, viewer, "wallpaper.jpg");
        }
    }

    @Test
    public void viewerLongPressSetsThePhoto() throws Exception {
        shadowOf(application).grantPermissions(STORAGE);
        for (String id : Screens.GALLERY_IDS) {
            emptyFolder();
            AndromoActivity viewer = Screens.openViewer(id, PHOTO);

            // Group 1 of the long-press menu is the wallpaper item, as in chooseWallpaperInGrid.
            viewer.onContextItemSelected(Screens.itemOfGroup(Screens.photoLongPressMenu(viewer), 1));

            assertChooserOffersCopy(id, viewer, "wallpaper.jpg");
        }
    }

    @Test
    public void withoutPermissionItAsksForItAndCopiesNothing() throws Exception {
        // No grant is made here, so the action must stop at the permission request.
        AndromoActivity grid = Screens.openGrid("160258");

        chooseWallpaperInGrid(grid);

        ShadowActivity.PermissionsRequest request = shadowOf(grid).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // Nothing may be copied or offered until the permission arrives.
        assertNull(nextStarted(grid, Intent.ACTION_CHOOSER));
        assertFalse(new File(folder(), "wallpaper.jpg").exists());
    }

    @Test
    public void rationaleDialogAsksOnlyFromItsPositiveButton() throws Exception {
        // With the rationale flag set, the app shows its explanation dialog instead of requesting
        // at once.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        AndromoActivity viewer = Screens.openViewer("160261", PHOTO);
        MenuItem wallpaper = Screens.itemOfGroup(Screens.photoLongPressMenu(viewer), 1);

        viewer.onContextItemSelected(wallpaper);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(application.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // While the dialog is open, no request has been made yet.
        assertNull(shadowOf(viewer).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs posted work, so a request made after the click would show up in the next assertion.
        Screens.idle();
        assertNull(shadowOf(viewer).getLastRequestedPermission());

        viewer.onContextItemSelected(wallpaper);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // Only the positive button turns into a request.
        assertArrayEquals(new String[] {STORAGE},
                shadowOf(viewer).getLastRequestedPermission().requestedPermissions);
        // The permission is still not granted, so the request alone must not continue to the
        // chooser.
        assertNull(nextStarted(viewer, Intent.ACTION_CHOOSER));
    }

    @Test
    public void grantedAnswerGoesOn() throws Exception {
        AndromoActivity grid = Screens.openGrid("160262");
        chooseWallpaperInGrid(grid);
        // The answer must carry the code the app used for its own request, so that the app routes
        // it back to the wallpaper action.
        int requestCode = shadowOf(grid).getLastRequestedPermission().requestCode;

        // The grant is made before the answer is delivered, so the app's permission check also
        // sees it.
        shadowOf(application).grantPermissions(STORAGE);
        grid.onRequestPermissionsResult(requestCode, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertChooserOffersCopy("160262", grid, "wallpaper.jpg");
    }

    @Test
    public void deniedAnswerStops() throws Exception {
        AndromoActivity viewer = Screens.openViewer("160264", PHOTO);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        int requestCode = shadowOf(viewer).getLastRequestedPermission().requestCode;

        viewer.onRequestPermissionsResult(requestCode, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});

        // A denial ends the action, with no chooser and no file.
        assertNull(nextStarted(viewer, Intent.ACTION_CHOOSER));
        assertFalse(new File(folder(), "wallpaper.jpg").exists());
    }

    @Test
    public void usesTheMediaStoreRowThatHoldsTheCopy() throws Exception {
        shadowOf(application).grantPermissions(STORAGE);
        // The cursor answers a query for exactly the copy's future path with _ID 42, so the app
        // must reuse that row.
        shadowOf(application.getContentResolver())
                .setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new RowCursor(new File(folder(), "wallpaper.jpg").getAbsolutePath(), 42));
        AndromoActivity viewer = Screens.openViewer("160266", PHOTO);

        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);

        Intent target = Screens.chooserTarget(nextStarted(viewer, Intent.ACTION_CHOOSER),
                R.string.set_as_chooser_title);
        // The target's data is the collection URI followed by the row id, for example
        // EXTERNAL_CONTENT_URI plus "/42".
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/42", target.getData().toString());
        // An existing row means no new insert.
        assertTrue(shadowOf(application.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void withoutSetAsAppTheSystemPickerOpens() throws Exception {
        shadowOf(application).grantPermissions(STORAGE);
        // Makes starting an intent that no registered activity resolves fail, as on a device, so
        // only activities added here can receive one.
        shadowOf(application).checkActivities(true);
        ComponentName picker = new ComponentName("com.example.picker", "com.example.picker.Picker");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The picker answers ACTION_SET_WALLPAPER with the default category, so the system picker
        // resolves but no "Set picture as" app does.
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(picker, filter);
        AndromoActivity grid = Screens.openGrid("160267");

        chooseWallpaperInGrid(grid);

        assertNotNull(nextStarted(grid, Intent.ACTION_SET_WALLPAPER));
        // When the picker is there, the app leaves the wallpaper to it and sets no bitmap itself.
        assertNull(shadowOf(WallpaperManager.getInstance(application)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void withoutAnyAppTheWallpaperIsSetDirectlyAndTheChangeToasted() throws Exception {
        shadowOf(application).grantPermissions(STORAGE);
        shadowOf(application).checkActivities(true);
        AndromoActivity viewer = Screens.openViewer("160257", PHOTO);

        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);

        // With activity checking and no registered activity, the app starts nothing and sets the
        // bitmap itself.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertNotNull(shadowOf(WallpaperManager.getInstance(application)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The toast waits for the system's change broadcast, not for the set call.
        assertNull(ShadowToast.getLatestToast());
        // Robolectric does not send this broadcast by itself, so the test sends it and idles to
        // deliver it.
        application.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Screens.idle();
        assertEquals(application.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperChangedElsewhereShowsNoToast() throws Exception {
        // Both screens are open, but neither started a wallpaper change, so the broadcast must not
        // lead to a toast.
        Screens.openGrid("160258");
        Screens.openViewer("160258", PHOTO);

        application.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Screens.idle();

        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anotherCopyTakesTheNextFreeName() throws Exception {
        shadowOf(application).grantPermissions(STORAGE);
        AndromoActivity viewer = Screens.openViewer("160261", PHOTO);

        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // Consumes the first chooser, so that assertChooserOffersCopy sees the one started by the
        // second click.
        nextStarted(viewer, Intent.ACTION_CHOOSER);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);

        // wallpaper.jpg is taken, so the second copy gets the next free name, wallpaper1.jpg, and
        // the first copy stays.
        assertChooserOffersCopy("160261", viewer, "wallpaper1.jpg");
        assertTrue(new File(folder(), "wallpaper.jpg").exists());
    }

    @Test
    public void restrictedDeviceViewerOffersNoWallpaper() throws Exception {
        // The viewer test shares a configuration with the other tests, so the viewer reads the
        // restriction without a class loader of its own, unlike the grid test below.
        shadowOf(WallpaperManager.getInstance(application)).setIsSetWallpaperAllowed(false);
        for (String id : Screens.GALLERY_IDS) {
            AndromoActivity viewer = Screens.openViewer(id, PHOTO);

            Menu options = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
            assertNull(id, options.findItem(R.id.set_as_wallpaper));
            assertNotNull(id, options.findItem(R.id.share));
            Menu longPress = Screens.photoLongPressMenu(viewer);
            // Only the wallpaper item (group 1) goes; share (group 3) stays.
            assertNull(id, Screens.itemOfGroup(longPress, 1));
            assertNotNull(id, Screens.itemOfGroup(longPress, 3));
        }
    }

    /**
     * The grids read the restriction into a static field when their class is initialised, and
     * Robolectric keeps one class loader for all tests of one configuration, where the other tests
     * have initialised the grids unrestricted. instrumentedPackages changes the configuration, so
     * this test gets a class loader of its own with the grid classes not yet initialised (no other
     * test may use this configuration).
     */
    @Test
    @Config(instrumentedPackages = "com.lantatro.draw.iron.flash")
    public void restrictedDeviceGridOffersNoWallpaper() throws Exception {
        // Set before the first Screens.openGrid in this class loader, so the grid classes see the
        // restriction when they are initialised.
        shadowOf(WallpaperManager.getInstance(application)).setIsSetWallpaperAllowed(false);
        for (String id : Screens.GALLERY_IDS) {
            AndromoActivity grid = Screens.openGrid(id);

            Menu longPress = Screens.longPressMenu(Screens.gridEntry(grid, PHOTO));
            assertNull(id, Screens.itemOfGroup(longPress, 1));
            assertNotNull(id, Screens.itemOfGroup(longPress, 3));
        }
    }

    private static void chooseWallpaperInGrid(AndromoActivity grid) {
        // Group 1 of the long-press menu on the entry at index PHOTO is the wallpaper item.
        MenuItem item = Screens.itemOfGroup(Screens.longPressMenu(Screens.gridEntry(grid, PHOTO)), 1);
        grid.onContextItemSelected(item);
    }

    /**
     * The screen started the "Set picture as" chooser for the MediaStore row of a copy, named
     * fileName, of the gallery's chosen photo.
     */
    private void assertChooserOffersCopy(String id, Activity screen, String fileName) throws IOException {
        File copy = new File(folder(), fileName);
        assertTrue(id, copy.exists());
        // The copy must hold exactly the bytes of the asset at index PHOTO.
        assertArrayEquals(id, Screens.readAll(application.getAssets().open(Screens.assetPath(id, PHOTO_FILE))),
                Screens.readAll(new FileInputStream(copy)));

        // Skips intents such as the permission request that the screen may have started before the
        // chooser.
        Intent chooser = nextStarted(screen, Intent.ACTION_CHOOSER);
        assertNotNull(id, chooser);
        Intent target = Screens.chooserTarget(chooser, R.string.set_as_chooser_title);
        assertEquals(id, Intent.ACTION_ATTACH_DATA, target.getAction());
        // A content URI here means the target points to a MediaStore row, not to the file path.
        assertEquals(id, "content", target.getData().getScheme());

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(application.getContentResolver()).getInsertStatements();
        // Inserts pile up across the gallery loop, so the row for this call is the last one.
        ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
        assertEquals(id, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        // The row's DATA column must hold the absolute path of the copy just checked.
        assertEquals(id, copy.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.Images.Media.DATA));
    }

    /** The next activity that the screen started for the action, passing over others such as the permission request. */
    private static Intent nextStarted(Activity screen, String action) {
        // Each getNextStartedActivity call removes one intent, so intents before the match are
        // dropped and the loop returns null once the queue is empty.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (action.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    /**
     * The subfolder of the public Pictures directory that the copies land in.
     */
    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Draw superhero Step by Step");
    }

    private static void emptyFolder() {
        // listFiles returns null when the folder does not exist yet, for example before the first
        // copy.
        File[] files = folder().listFiles();
        if (files != null) {
            for (File file : files) {
                // A file that cannot be deleted fails the test rather than changing the next
                // copy's name.
                assertTrue(file.delete());
            }
        }
    }

    /** MediaStore holding a row, with that _ID, for the file at path: it answers a query for that path. */
    private static final class RowCursor extends BaseCursor {
        /**
         * Matched against the query's selection arguments; id is the value returned for the _ID
         * column.
         */
        private final String path;
        private final int id;
        private String[] selectionArgs;

        RowCursor(String path, int id) {
            this.path = path;
            this.id = id;
        }

        @Override
        public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // Only the selection arguments are kept, because moveToFirst decides from them alone.
            this.selectionArgs = selectionArgs;
        }

        @Override
        public boolean moveToFirst() {
            // A query without arguments, or one that does not name path, sees an empty result.
            return selectionArgs != null && Arrays.asList(selectionArgs).contains(path);
        }

        @Override
        public int getColumnIndex(String columnName) {
            // _ID is the only column and sits at index 0; any other name is reported as absent
            // with -1.
            return MediaStore.Images.Media._ID.equals(columnName) ? 0 : -1;
        }

        @Override
        public int getInt(int columnIndex) {
            // Returns -1 for any column other than _ID.
            return columnIndex == 0 ? id : -1;
        }

        /**
         * Does nothing, so the app closing the cursor does not change it.
         */
        @Override
        public void close() {
        }
    }
}
