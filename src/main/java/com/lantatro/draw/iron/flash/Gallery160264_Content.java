/*
 * Shows a swipeable pager of photos whose asset file names, titles and captions come from three
 * parallel string-array resources, one PhotoViewerFragment per page built by the inner adapter.
 * The adapter keeps weak references to live fragments by position, so page callbacks and the
 * captions menu toggle can push the shared captionsVisible flag into them through
 * updateFragmentState. Setting a wallpaper runs ensureStoragePermission, then setPhotoAs.
 * setPhotoAs either streams the asset straight into WallpaperManager, or copies it to the Pictures
 * folder, finds or inserts its MediaStore row and opens a "set as" chooser. wallpaperPending is
 * raised before each direct write and cleared by the receiver for ACTION_WALLPAPER_CHANGED, which
 * shows the success toast. Sharing sends a content URI that points at the asset path.
 */
package com.lantatro.draw.iron.flash;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lantatro.draw.iron.flash.ads.AdConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * onCreate registers the activity as its own pager's page-change listener, so the three callbacks
 * below keep caption state in step while the user swipes.
 */
public class Gallery160264_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Built in onCreate; its fragments map is read by the captions toggle in
     * onOptionsItemSelected.
     */
    Gallery160264_Content.PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    /**
     * Static, so one helper is shared by every instance of this activity; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigation = new AndromoActivity.NavigationHelper();
    int initialIndex = -1;
    /**
     * When true, onCreate moves the pager to the "index_position" intent extra.
     */
    private boolean restoreIndexFromIntent = true;
    /**
     * Evaluated once, when the activity object is constructed; it gates the context menu entry,
     * the options menu item and all of setPhotoAs.
     */
    private boolean wallpaperAllowed = !DeviceCapabilities.isWallpaperRestricted();
    private boolean shareAllowed = true;
    // Whether captions are visible when the activity starts
    private boolean captionsDefault = true;
    /**
     * Registered in onCreate and unregistered in onDestroy; those two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new Gallery160264_Content.WallpaperSetReceiver();
    /**
     * Raised just before a direct WallpaperManager write and lowered on IOException or by the
     * receiver, so the success toast only follows wallpaper changes this activity started.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts at the default; onCreate and onRestoreInstanceState overwrite it from the saved
     * "CaptionState" value.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Obtained in onCreate and handed to every fragment the adapter creates.
     */
    private ImageCache imageCache = null;
    /**
     * Set to 2 in ensureStoragePermission; onRequestPermissionsResult matches the literal 2, so
     * the two values must stay equal.
     */
    private int permissionRequestCode;

    /**
     * Copies the asset photo at index photoIndex into the app's folder under the public Pictures directory
     * and returns its file URI. It returns null only when the index has no photo. On an
     * IOException the copy is deleted and the destination URI is still returned.
     */
    private Uri savePhotoToGallery(int photoIndex, boolean setAsWallpaper) {
        String photoPath = getPhotoPath(photoIndex);
        File file = null;

        if (photoPath != "") {
            Uri resourceURI = Uri.parse(photoPath);
            if(resourceURI != null) {
                String lastPathSegment = resourceURI.getLastPathSegment();
                // The extension keeps its dot, so "a.png" gives ".png".
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                // In wallpaper mode the base name is always replaced by "wallpaper" and the
                // original extension is kept. Repeated saves then become wallpaper.png,
                // wallpaper1.png and so on through uniqueFileUri.
                if(setAsWallpaper) {
                    if(lastPathSegment == null || "".equals(lastPathSegment)) {
                        lastPathSegment = "wallpaper";
                        extension = ".jpg";
                    } else {
                        lastPathSegment = "wallpaper";
                    }
                } else {
                    if(lastPathSegment == null || "".equals(lastPathSegment)) {
                        lastPathSegment = "image";
                        extension = ".jpg";
                    }
                }
                File directory;
                // API 8 and later ask the platform for the public Pictures directory; older builds
                // assemble the same path by hand under external storage.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    directory  = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Draw superhero Step by Step");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures"
                            + File.separator + "Draw superhero Step by Step");
                }
                // If the directory can't be created, opening the output file throws, and the
                // IOException branch below handles it.
                if(!directory.exists()) {
                    directory.mkdirs();
                }
                String destinationFileUriStr = directory.getAbsolutePath();
                if (destinationFileUriStr != null) {
                    destinationFileUriStr = uniqueFileUri(destinationFileUriStr, lastPathSegment, extension);
                }
                Uri destinationFileUri = null;
                if (destinationFileUriStr != null) {
                    destinationFileUri = Uri.parse(destinationFileUriStr);
                    if (destinationFileUri != null) {
                        file = new File(destinationFileUri.getPath());
                    }
                }
                if (file != null) {
                    try {
                        // AssetManager.openFd throws IOException for an asset stored compressed,
                        // which also lands in the catch below.
                        AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(photoPath);
                        copyStream(assetFileDescriptor, file);
                        // Tell the media scanner about the new file so that it is
                        // immediately available to the user.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationFileUri);
                        sendBroadcast(scanIntent);
                        return destinationFileUri;
                    }
                    catch(IOException e) {
                        // Removes the partly written copy so a broken file isn't left in the
                        // Pictures folder.
                        file.delete();
                        e.printStackTrace();
                    }
                }
                return destinationFileUri;
            }
        }
        return null;
    }

    // Returns a file URI whose name doesn't exist yet in the directory, numbering it from 1 if needed
    private static String uniqueFileUri(String parent, String name, String extension) {
        String fileName = name + extension;
        File file = new File(parent, fileName);
        // Example: with name "wallpaper" and extension ".jpg", if wallpaper.jpg exists it tries
        // wallpaper1.jpg, then wallpaper2.jpg, and stops at the first name not on disk.
        for (int i = 1; file.exists(); i++) {
            fileName = name + i + extension;
            file = new File(parent, fileName);
        }
        return "file://" + parent + File.separator + fileName;
    }

    /**
     * Copies the asset through an 8 KB buffer until read returns -1. An IOException from reading,
     * writing or closing is printed and rethrown, so savePhotoToGallery deletes the partial file.
     */
    private static void copyStream(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    /**
     * Wraps an image/jpeg ACTION_SEND in a chooser. Its stream is a content URI made of the
     * provider authority followed by the asset path from getPhotoPath. It returns null when
     * sharing is off or the index has no photo.
     */
    private Intent createShareIntent(int photoIndex) {
        if (shareAllowed) {
            Intent intent = null;
            Intent intent2 = null;
            if (shareAllowed) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String appResourcePath = getPhotoPath(photoIndex);
                if (appResourcePath != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + appResourcePath));
                    intent2 = intent;
                } else {
                    intent2 = null;
                }
            }
            if (intent2 != null) {
                return Intent.createChooser(intent2, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Builds the asset path from the fixed folder prefix and the array entry; for entry "a.jpg" it
     * gives "Gallery160264/gallery_828331_685324_160264/a.jpg". An out-of-range index or an empty
     * entry gives "", which every caller treats as "no photo".
     */
    private String getPhotoPath(int photoIndex) {
        String appResourcePath;
        String[] itemsFromArray = getResources().getStringArray(R.array.Gallery160264_photo_files);
        if (photoIndex >= 0 && photoIndex < itemsFromArray.length && !"".equals(itemsFromArray[photoIndex])) {
            appResourcePath = "Gallery160264" + "/" + "gallery_828331_685324_160264" + "/" + itemsFromArray[photoIndex];
        }
        else {
            appResourcePath = "";
        }
        return appResourcePath;
    }

    /**
     * If WRITE_EXTERNAL_STORAGE is already granted it calls setPhotoAs on the current page at
     * once. Otherwise it requests the permission, first showing a rationale dialog when the
     * platform asks for one, and the flow continues in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show rationale
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button requests the permission; Cancel simply dismisses the
                        // dialog and nothing further happens.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery160264_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .create().show();
            }
            // Let android handle the standard dialog
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionRequestCode);
            }
        }
        // All permissions are fine.
        else {
            setPhotoAs(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which comes back when the request is interrupted, or a denial
        // does nothing. A grant acts on whatever page is current when the result arrives.
        switch (requestCode) {
            case 2: {
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(pager.getCurrentItem());
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Does nothing when wallpaper is disallowed. Otherwise it takes the direct WallpaperManager
     * route on old devices, or the copy-then-"set as" route with its own fallbacks.
     */
    private void setPhotoAs(int photoIndex) {
        if (wallpaperAllowed) {
            // Older devices without "set as" support get the wallpaper set directly
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD
                    && !WallpaperHelper.useSetAsChooser()) {
                // A photoPath of "" skips the write but still returns, so the chooser route below
                // is never tried on these devices.
                String photoPath = getPhotoPath(photoIndex);
                if (photoPath != "") {
                    try {
                        // Raised before setStream so that the ACTION_WALLPAPER_CHANGED broadcast
                        // triggered by the write shows the success toast.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        }
                        finally {
                            inputStream.close();
                        }
                        // Two events are logged, one with the asset path and one without, so
                        // totals and per-photo counts are both recorded.
                        Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    }
                    catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (wallpaperAllowed) {
                String path = getPhotoPath(photoIndex);
                if (path != "") {
                    // wallpaperAllowed is true at this point, so the copy is always saved under
                    // the "wallpaper" base name.
                    Uri resource = savePhotoToGallery(photoIndex, wallpaperAllowed);
                    File fileResource = new File(resource.getPath());
                    String mediaPath = fileResource.getAbsolutePath();
                    String[] projection = { MediaStore.Images.Media._ID };

                    // Match on the file path
                    String selection = MediaStore.Images.Media.DATA + "=? ";
                    String[] selectionArgs = new String[] { mediaPath };

                    // Looks up an existing MediaStore row by file path. The scanner broadcast sent
                    // while saving is asynchronous, so the row may not exist yet; the else branch
                    // then inserts one for the file.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                    Uri result = null;

                    if (cursor != null && cursor.moveToFirst()) {
                        // Produces the row's content URI, e.g. id 42 gives EXTERNAL_CONTENT_URI
                        // followed by "/42".
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (fileResource.exists()) {
                        ContentValues contentValue = new ContentValues();
                        contentValue.put(MediaStore.Images.Media.DATA, mediaPath);
                        result = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValue);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (result != null) {
                        // ACTION_ATTACH_DATA is the platform "set as" action. The grant flags let
                        // the chosen app open the MediaStore URI.
                        Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        setAsIntent.setDataAndType(result, "image/*");
                        setAsIntent.putExtra("mimeType", "image/*");
                        setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Analytics.trackEvent("Photo", "Set picture as", path);
                        Analytics.trackEvent("Photo", "Set picture as");
                        try {
                            startActivity(chooserIntent);
                            return;
                        }
                        catch (ActivityNotFoundException e) {
                            // Nothing handles "set as": fall back
                            if (WallpaperHelper.hasFallbackHandler()) {
                                WallpaperHelper.launchFallbackHandler(this);
                                return;
                            }
                            try {
                                if (path != "") {
                                    try {
                                        // Same direct write as the older-device branch, used when
                                        // no app handles the "set as" chooser and no fallback
                                        // handler exists.
                                        wallpaperPending = true;
                                        InputStream inputStream = getResources().getAssets().open(path);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                        }
                                        finally {
                                            inputStream.close();
                                        }
                                        Analytics.trackEvent("Photo", "Set as wallpaper", path);
                                        Analytics.trackEvent("Photo", "Set as wallpaper");
                                    }
                                    catch (IOException e2) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException e3) {
                            }
                        }
                    }
                    else {
                        // Reached when the MediaStore URI could be neither found nor inserted, for
                        // example when the copied file doesn't exist.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Applies the caption setting to page position and the one after it. updateFragmentState ignores
     * an index past the end, so the last page is covered.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentState(position, captionsVisible, false);
        updateFragmentState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.currentPhotoView = null;
        // Applies the current caption setting to the newly selected page without animation.
        updateFragmentState(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery160264_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        // Maps each unpinned detail style to its pinned counterpart, e.g. UnpinnedNoImage becomes
        // PinnedNoImage. Any other style is returned unchanged.
        return (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) ? R.style.DetailOverrides_PinnedWithBackgroundImage : (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return navigation.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = pager.getCurrentItem();
        if (currentItem != -1) {
            // The group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is
            // share. Group 2 is consumed with no action, and any other group goes to the
            // superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperAllowed) {

                        ensureStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareAllowed) {
                        Intent shareIntent = createShareIntent(currentItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery160264_activity_title);
        // With no saved state the default applies; with saved state a missing "CaptionState" key
        // reads as true.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        imageCache = ImageCache.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Listens for ACTION_WALLPAPER_CHANGED so the receiver can confirm writes that raised
        // wallpaperPending.
        registerReceiver(wallpaperReceiver, filter);
        adapter = new Gallery160264_Content.PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages, e.g. 32 px at density 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        if (restoreIndexFromIntent) {
            Bundle extras = getIntent().getExtras();
            int position = -1;
            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }
            // -1 means no extra was supplied, so the pager stays on page 0. Otherwise it jumps
            // without a scroll animation.
            if (position != -1) {
                pager.setCurrentItem(position, false);
            }
        }
        // Load the ad at the layout with ID contentAdLayout
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAllowed) {
            // The group ids here are the ones onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        MenuItem item = null;
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The captions toggle is offered only when captions start visible by default.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        // Share menu item
        if (shareAllowed) {
            // Share is added in code rather than from the menu resource, and is always shown as a
            // toolbar action with the share icon.
            item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reload the ad at layout with id contentAdLayout
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                // Flips the flag, animates the change on the current page, then updates every
                // other live fragment without animation. Fragments whose weak reference was
                // cleared or collected are skipped.
                captionsVisible = !captionsVisible;
                int currentItem = pager.getCurrentItem();
                updateFragmentState(currentItem, captionsVisible, true);
                // The map is keyed by position, so the int loop index is autoboxed to look up each
                // page.
                for (int i = 0; i < adapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = adapter.fragments.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;
            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key and default as onCreate, so both restore paths agree.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved under "CaptionState", the key read back in onCreate and
            // onRestoreInstanceState.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Ignores indices outside 0 to count-1. instantiateItem returns the fragment already held for
     * that position or creates one through getItem, and also refreshes the adapter's
     * weak-reference map.
     */
    private void updateFragmentState(int fragmentIndex, boolean showCaptions, boolean animate) {
        if (fragmentIndex >= 0 && fragmentIndex < adapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, fragmentIndex);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, animate);
            }
        }
    }

    // Pager Adapter
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps page position to a weak reference to its fragment, so this map never keeps a
         * destroyed page's fragment alive.
         */
        Map<Integer, WeakReference<Fragment>> fragments;

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragments = new HashMap<>();
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
            super.destroyItem(viewGroup, position, object);
            // Clears the reference but leaves the map entry, so later lookups for this position
            // find a null referent until the page is instantiated again.
            WeakReference<Fragment> reference = this.fragments.get(Integer.valueOf(position));
            if (reference != null) {
                reference.clear();
            }

        }

        @Override
        public final int getCount() {
            // Re-reads the resource array on each call; the count equals the number of entries in
            // the files array.
            return Gallery160264_Content.this.getResources().getStringArray(R.array.Gallery160264_photo_files).length;
        }

        @Override
        public final Fragment getItem(int index) {
            Fragment fragment = null;
            Resources resources = Gallery160264_Content.this.getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery160264_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery160264_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery160264_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // The titles and captions arrays are indexed in parallel with files, so they
                    // must have at least as many entries. The path prefix must match the one in
                    // getPhotoPath.
                    fragment = PhotoViewerFragment.newInstance("Gallery160264" + "/" + "gallery_828331_685324_160264" + "/" + files[index], titles[index], captions[index], captionsVisible, imageCache);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int index) {
            Object object = super.instantiateItem(viewGroup, index);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                // Any previous reference for this position is cleared before being replaced, so
                // the map holds one reference per position.
                WeakReference<Fragment> weakReference = this.fragments.get(Integer.valueOf(index));
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragments.put(Integer.valueOf(index), new WeakReference<Fragment>(fragment));
            }
            return object;
        }
    }

    /**
     * An inner class, so it reads and resets the enclosing activity's wallpaperPending flag.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Reacts only to wallpaper changes this activity started. Changes made elsewhere
            // arrive with the flag down and are ignored.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
