/*
 * Checks that each of the three ways to share a gallery photo starts a chooser whose inner intent
 * is an ACTION_SEND of a JPEG content URI under the provider's authority. The three ways are the
 * grid's long-press menu, the viewer's toolbar menu and the viewer's long-press menu. It also
 * checks that the provider itself returns the asset's bytes, type and metadata, and refuses a path
 * with no asset behind it. The menu tests loop over every gallery id in Screens and pass the
 * started intent to assertSharesPhoto, which builds the expected URI with the same
 * Screens.assetPath used to read assets.
 */
package com.lantatro.draw.iron.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Every expected URI is built from this string, and the provider test resolves the manifest
     * entry by it, so it must match the manifest's authority.
     */
    private static final String AUTHORITY = "com.lantatro.draw.iron.flash.provider.FileAssetProvider";

    @Test
    public void gridLongPressSharesThePressedPhoto() throws Exception {
        for (String id : Screens.GALLERY_IDS) {
            AndromoActivity grid = Screens.openGrid(id);
            // Entry index 1 is the second photo, hence photo2.jpg below; group 3 of the long-press
            // menu is the item these tests take as share.
            MenuItem share = Screens.itemOfGroup(Screens.longPressMenu(Screens.gridEntry(grid, 1)), 3);

            grid.onContextItemSelected(share);

            assertSharesPhoto(id, "photo2.jpg", shadowOf(grid).getNextStartedActivity());
        }
    }

    @Test
    public void viewerMenuSharesTheShownPhoto() throws Exception {
        for (String id : Screens.GALLERY_IDS) {
            // Index 2 opens the viewer on the third photo, hence photo3.jpg.
            AndromoActivity viewer = Screens.openViewer(id, 2);

            assertTrue(id, shadowOf(viewer).clickMenuItem(R.id.share));

            assertSharesPhoto(id, "photo3.jpg", shadowOf(viewer).getNextStartedActivity());
        }
    }

    @Test
    public void viewerLongPressSharesTheShownPhoto() throws Exception {
        for (String id : Screens.GALLERY_IDS) {
            AndromoActivity viewer = Screens.openViewer(id, 1);
            MenuItem share = Screens.itemOfGroup(Screens.photoLongPressMenu(viewer), 3);
            // A viewer without a share item fails here, with the gallery id as the message.
            assertNotNull(id, share);

            viewer.onContextItemSelected(share);

            assertSharesPhoto(id, "photo2.jpg", shadowOf(viewer).getNextStartedActivity());
        }
    }

    @Test
    public void providerServesThePhotoToOtherApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving by authority proves the manifest registers FileAssetProvider and exports it,
        // so apps that receive the share can read the URI.
        ProviderInfo info = app.getPackageManager().resolveContentProvider(AUTHORITY, 0);
        assertEquals(FileAssetProvider.class.getName(), info.name);
        assertTrue(info.exported);
        String path = Screens.assetPath("160261", "photo2.jpg");
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + path);
        // The expected bytes come straight from the assets, so each read through the resolver
        // below must return exactly these.
        byte[] photo = Screens.readAll(app.getAssets().open(path));
        ContentResolver resolver = app.getContentResolver();

        AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
        assertArrayEquals(photo, Screens.readAll(fd.createInputStream()));
        assertArrayEquals(photo, Screens.readAll(resolver.openInputStream(uri)));
        assertEquals("image/jpeg", resolver.getType(uri));
        // Receiving apps read the display name and size through OpenableColumns, so the single row
        // must carry both, plus the MIME type.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("photo2.jpg", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        assertEquals(photo.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
        cursor.close();
    }

    @Test
    public void providerRefusesAUriThatNamesNoAsset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The path is built the same way as a real one, so the only reason to refuse it is that
        // photo9.jpg is not an asset.
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + Screens.assetPath("160261", "photo9.jpg"));

        try {
            app.getContentResolver().openInputStream(uri);
            fail("opened " + uri);
        } catch (FileNotFoundException e) {
            // The message must be unable_to_open_file formatted with the whole URI.
            assertEquals(app.getString(R.string.unable_to_open_file, uri), e.getMessage());
        }
    }

    /**
     * A null chooser means the action started no activity; chooserTarget unwraps the inner intent
     * titled share_using, and each message names the gallery that failed.
     */
    private static void assertSharesPhoto(String galleryId, String file, Intent chooser) {
        assertNotNull(galleryId, chooser);
        Intent send = Screens.chooserTarget(chooser, R.string.share_using);
        assertEquals(galleryId, Intent.ACTION_SEND, send.getAction());
        assertEquals(galleryId, "image/jpeg", send.getType());
        assertEquals(galleryId, Uri.parse("content://" + AUTHORITY + "/" + Screens.assetPath(galleryId, file)),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
