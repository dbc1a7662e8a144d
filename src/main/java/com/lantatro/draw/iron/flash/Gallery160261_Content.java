/*
 * Shows the gallery's bundled asset photos one per page in a swipeable pager, each with a title
 * and caption, and lets the user share the current photo or set it as wallpaper. PhotoPagerAdapter
 * builds a PhotoViewerFragment per page from three parallel string arrays and keeps weak
 * references to live fragments, so the single captionsVisible field can be pushed to them on
 * scroll, page selection and the caption toggle. Setting a wallpaper always passes through
 * ensureStoragePermission, and from there, possibly after onRequestPermissionsResult, reaches
 * applyPhotoAs. applyPhotoAs either streams the asset to WallpaperManager or exports it to the
 * Pictures folder and launches a "set as" chooser. The wallpaperPending flag and the receiver
 * registered in onCreate and unregistered in onDestroy turn an expected wallpaper change into a
 * success toast.
 */
package com.lantatro.draw.iron.flash;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that displays a photo, along with its title and caption.
 * Users can navigate between photos using swiping gestures.
 */
public class Gallery160261_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Key for pager index sent via intent
     */
    private static final String INDEX_POSITION = "index_position";

    /**
     * Key for saving state of the caption visibility setting
     */
    private static final String STATE_CAPTIONS_VISIBLE = "CaptionState";

    /**
     * Helper for the parent reachability check
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * ViewPager used for left / right swipe navigation between photos
     */
    PhotoViewPager photoPager;

    /**
     * Pager adapter used for left / right swipe navigation between photos
     */
    PhotoPagerAdapter pagerAdapter;

    int pendingPosition = -1;

    /**
     * Permission request code for external storage write requests
     */
    private int permissionRequestCode;

    /**
     * Flag to enable reading the initial pager index from the intent
     */
    private boolean useIntentIndex = true;

    /**
     * Flag to enable or disable 'Set as' feature
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();

    /**
     * Flag to enable / disable 'Share' feature
     */
    private boolean shareEnabled = true;

    /**
     * Flag to enable / disable the image caption support feature
     */
    private boolean captionsDefault = true;

    /**
     * Listener for wallpaper change
     * Used to show a toast when wallpaper has been successfully set.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Variable used by the WallpaperChangeReceiver to check if wallpaper change is expected
     */
    private boolean wallpaperPending = false;

    /**
     * Image caption visibility
     */
    private boolean captionsVisible = captionsDefault;

    /**
     * Image caching utility
     */
    private ImageCache imageCache = null;

    /**
     * The page count is the length of the file array, and fragments are created on demand by
     * getItem. FragmentStatePagerAdapter may destroy off-screen fragments and recreate them later,
     * so pageFragments maps each position to a weak reference. This lets the activity reach
     * whichever page fragments are still alive without keeping them in memory itself.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Map to store weak references to created fragments
         */
        Map<Integer, WeakReference<Fragment>> pageFragments;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            pageFragments = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public int getCount() {
            // The array is read again on each call. The titles and captions arrays must be at
            // least this long, because getItem indexes all three by the same position.
            return getResources().getStringArray(R.array.Gallery160261_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();

            if (resources == null) {
                return null;
            }

            // The three arrays are parallel: entry n of each describes page n.
            String[] fileNames = resources.getStringArray(R.array.Gallery160261_photo_files);
            String[] titles = resources.getStringArray(R.array.Gallery160261_photo_titles);
            String[] captions = resources.getStringArray(R.array.Gallery160261_photo_captions);

            if ((fileNames == null) || (titles == null) || (captions == null)) {
                return null;
            }

            // The asset prefix is the same one getPhotoAssetPath adds. The current captionsVisible
            // value is passed at creation, so a page built after a caption toggle starts in the
            // new state without needing an update.
            return PhotoViewerFragment.newInstance(
                "Gallery160261/gallery_828331_685324_160261/" + fileNames[position],
                titles[position], captions[position], captionsVisible, imageCache
            );
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the referent is cleared; the map entry stays, so a later lookup for this
            // position yields a reference whose get() returns null until instantiateItem stores a
            // new one.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakRef = pageFragments.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already held for this position or builds one
            // through getItem. Because of this, updateFragmentCaptions can call instantiateItem
            // simply to fetch a page's fragment. The cast assumes every page is a
            // PhotoViewerFragment.
            Object fragObj = super.instantiateItem(container, position);

            if (fragObj != null) {
                PhotoViewerFragment createdFragment = (PhotoViewerFragment)fragObj;
                WeakReference<Fragment> weakRef = pageFragments.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }
                // Any older reference for the position was cleared above, so the map holds at most
                // one live entry per page.
                pageFragments.put(position, new WeakReference<Fragment>(createdFragment));
            }

            return fragObj;
        }
    }

    /**
     * Method that handles context menu selections
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Group ids 1 (wallpaper) and 3 (share) are the groups onCreateContextMenu adds. Handled
        // groups return true to consume the selection; unknown groups go to the superclass.
        int selectedItem = photoPager.getCurrentItem();
        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 3:
                    if (shareEnabled) {
                        // createShareIntent returns null when sharing is disabled or the page has
                        // no asset path, and this guard keeps null from reaching startActivity.
                        Intent shareIntent = createShareIntent(selectedItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 1:
                    if (wallpaperEnabled) {
                        // The wallpaper action does not start directly. It goes through the
                        // permission check, because exporting the photo writes to shared external
                        // storage.
                        ensureStoragePermission();
                    }
                    break;
                case 2:
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
    }

    /**
     * Method called when fragment is paging
     * We override this to update fragment captions
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        /* Update captions for current page and next */
        updateFragmentCaptions(position, captionsVisible, false);
        // position + 1 is the page being dragged into view from the right. When on the last page,
        // for example count 5 and position 4, the value 5 is rejected by the range check in
        // updateFragmentCaptions.
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    /**
     * Method called when the scroll state changes; nothing to do here
     */
    @Override
    public void onPageScrollStateChanged(int state) { }

    /**
     * Method called when a page is selected; updates the captions of that page
     */
    @Override
    public void onPageSelected(int position) {
        this.photoPager.currentPhotoView = null;
        // Updating without animation keeps a newly selected page in sync with the current setting
        // even if it was built before the last toggle.
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery160261_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {

        // Unpinned detail styles are swapped for their pinned counterparts, and any other style is
        // returned unchanged.
        int baseOverridesResId = super.getDetailOverridesResId();

        if (baseOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }

        if (baseOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }

        return baseOverridesResId;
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
        return navigationHelper.isParentReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery160261_activity_title);

        // A fresh start uses captionsDefault, while a recreated activity restores the saved value;
        // if the key is missing from the bundle, it falls back to true.
        captionsVisible = (savedInstanceState != null ) ? savedInstanceState.getBoolean(STATE_CAPTIONS_VISIBLE, true) : captionsDefault;
        imageCache = ImageCache.getInstance(this);

        // In case wallpaper changes, start listening for the event:
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        // This registration is paired with unregisterReceiver in onDestroy.
        // WallpaperChangeReceiver reads wallpaperPending from this activity instance.
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = findViewById(R.id.pager);
        // 16 dp is converted to pixels for the current screen density; at density 2.0 the gap
        // between pages is 32 px.
        photoPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        // The adapter is set before setCurrentItem so the index from the intent can be resolved.
        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            Bundle intentBundle = getIntent().getExtras();
            int pagerIndex = -1;
            if (intentBundle != null) {
                // -1 marks an absent index. A value present in the intent makes the pager jump
                // straight to that page, with smooth scrolling disabled, before the first frame.
                pagerIndex = intentBundle.getInt(INDEX_POSITION, -1);
            }
            if (pagerIndex != -1) {
                photoPager.setCurrentItem(pagerIndex, false);
            }
        }

        // The same ad slot is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.CONTENT);

    }

    /**
     * Method that creates the context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        /* Register photo wallpaper functionality as context menu option
           if device is capable (if wallpaperEnabled == true) */
        if (wallpaperEnabled) {
            // The group id is what onContextItemSelected switches on. Both entries use item id 0,
            // so the group alone tells them apart.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /* Remove disabled features from the options menu and add the share action */
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Items for disabled features are removed from the inflated menu. Share is then added
            // in code under R.id.share, so onOptionsItemSelected handles it alongside the inflated
            // items.
            if (captionsDefault == false) {
                menu.removeItem(R.id.captions);
            }
            if (wallpaperEnabled == false) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem shareItem = null;
            shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                // The share action is forced into the toolbar with an icon instead of the overflow
                // menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This undoes the registerReceiver call in onCreate, so broadcasts stop reaching a
        // destroyed activity.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Method that handles menu item selection to toggle captions
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index;
        int selectedItem = photoPager.getCurrentItem();
        PhotoViewerFragment selectedFragment;

        switch (item.getItemId()) {
            case R.id.captions:
                // The current page is updated with animation, other live pages without it.
                // Pages created later pick up the new value in getItem.
                captionsVisible = !captionsVisible;
                updateFragmentCaptions(selectedItem, captionsVisible, true);
                // Each position is visited, but only fragments still reachable through their weak
                // reference are updated; a missing or cleared reference gives null and is skipped.
                // The selected page is skipped because it was already updated with animation, and
                // pages not yet created read the new value in getItem.
                for (index = 0; index < pagerAdapter.getCount(); index++) {
                    Fragment pageFragment = null;
                    WeakReference<Fragment> weakRef = pagerAdapter.pageFragments.get(index);
                    if (weakRef != null) {
                        pageFragment = weakRef.get();
                    }
                    selectedFragment = (PhotoViewerFragment)pageFragment;
                    if ((index != selectedItem) && (selectedFragment != null)) {
                        selectedFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.share:
                // Sharing uses the current item at the time the option is tapped.
                startActivity(createShareIntent(photoPager.getCurrentItem()));
                return true;
            case R.id.set_as_wallpaper:
                // This follows the same permission-first route as the context menu entry.
                ensureStoragePermission();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // The code 2 matches permissionRequestCode set in ensureStoragePermission. An
                // empty grantResults array, which Android returns when the request is interrupted,
                // is treated as a denial. The photo used is the one current when the result
                // arrives.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyPhotoAs(photoPager.getCurrentItem());
                }
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The same key is read in onCreate; it is applied here again before the superclass
            // restores the view hierarchy.
            captionsVisible = savedInstanceState.getBoolean(STATE_CAPTIONS_VISIBLE, true);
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
            // Saving this value lets a rotation or process restart keep the user's caption toggle.
            savedInstanceState.putBoolean(STATE_CAPTIONS_VISIBLE, captionsVisible);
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
     * Export photo from APK assets to the public Pictures directory
     */
    private Uri exportPhoto(int selectedItem, boolean asWallpaper) {
        String photoPath = getPhotoAssetPath(selectedItem);
        if (photoPath == "") {
            return null;
        } else {
            /* Parse returned file path into URI object */
            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {

                String filename;
                String fileSuffix;
                int fileSuffixPosition;
                File outputFile = null;
                String outputFilePath = null;
                Uri outputFileUri = null;
                File imagesFolder;

                filename = photoUri.getLastPathSegment();
                // The suffix starts at the last dot, so "hero.jpg" gives ".jpg" and "a.b.png"
                // gives ".png".
                fileSuffixPosition = filename.lastIndexOf(".");
                fileSuffix = filename.substring(fileSuffixPosition);
                // A wallpaper export always uses the base name "wallpaper" and keeps the original
                // suffix. A plain export keeps the original name, and "image.jpg" is used only
                // when the name is empty.
                if (asWallpaper) {
                    if ((filename == null) || ("".equals(filename))) {
                        filename = "wallpaper";
                        fileSuffix = ".jpg";
                    } else {
                        filename = "wallpaper";
                    }
                } else {
                    if ((filename == null) || ("".equals(filename))) {
                        filename = "image";
                        fileSuffix = ".jpg";
                    }
                }

                // Before API level 8 the public Pictures directory has no accessor, so the same
                // location is assembled by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    imagesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Draw superhero Step by Step");
                } else {
                    imagesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Draw superhero Step by Step");
                }

                /* Create the directory (if needed) */
                if (!imagesFolder.exists()) {
                    imagesFolder.mkdirs();
                }

                outputFilePath = imagesFolder.getAbsolutePath();

                if (outputFilePath != null) {
                    outputFilePath = buildUniqueFileUri(outputFilePath, filename, fileSuffix);
                    if (outputFilePath != null) {
                        /* Get file reference, for manipulation below */
                        outputFileUri = Uri.parse(outputFilePath);
                        if (outputFileUri != null) {
                            outputFile = new File(outputFileUri.getPath());
                        }
                    }
                }

                if (outputFile != null) {
                    AssetFileDescriptor photoAssetFileDescriptor = null;
                    try {
                        // The copy streams the asset's file descriptor into the output file. Any
                        // IOException from opening or copying deletes the partial file and falls
                        // through.
                        photoAssetFileDescriptor = getResources().getAssets().openFd(photoPath);
                        copyStream(photoAssetFileDescriptor, outputFile);
                        /* Tell the media scanner about the file, so that it is immediately available to the user */
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri);
                        // Broadcasting the file's Uri asks the media scanner to index it, so
                        // gallery apps and the MediaStore lookup in applyPhotoAs can see it.
                        sendBroadcast(mediaScanIntent);
                        return outputFileUri;
                    } catch (IOException e) {
                        outputFile.delete();
                        e.printStackTrace();
                    }
                }
                // After a failed copy, the Uri of the deleted file is still returned. applyPhotoAs
                // then finds no MediaStore row and no file, and shows the failure toast.
                return outputFileUri;

            } else {
                return null;
            }
        }
    }

    /**
     * Generate a valid (unused) filename for the provided base candidate and folder
     */
    private static String buildUniqueFileUri(String directoryPath, String filenameCandidate, String fileExtension) {
        String outputFilename = "";
        File candidateFile;
        int counter = 0;

        // The bare name is tried first. Then a counter is appended before the extension until a
        // free name is found: "wallpaper.jpg", then "wallpaper1.jpg", then "wallpaper2.jpg".
        outputFilename = filenameCandidate + fileExtension;
        candidateFile = new File(directoryPath, outputFilename);

        while (candidateFile.exists()) {
            counter ++;
            outputFilename = filenameCandidate + counter + fileExtension;
            candidateFile = new File(directoryPath, outputFilename);
        }

        return "file://" + directoryPath + File.separator + outputFilename;

    }

    /**
     * Ensure user has granted WRITE_EXTERNAL_STORAGE permission before proceeding with SetAs operation
     */
    private void ensureStoragePermission() {

        // This code is passed to requestPermissions and matched in onRequestPermissionsResult.
        permissionRequestCode = 2;

        int permActivityCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If permission is already granted, the wallpaper flow runs at once. If Android suggests a
        // rationale, a dialog explains the request before asking; otherwise the system request is
        // made directly. In both asking cases, the flow resumes in onRequestPermissionsResult.
        if (permActivityCheck == PackageManager.PERMISSION_GRANTED) {
            applyPhotoAs(photoPager.getCurrentItem());
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permChoiceDialogQuestion = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener permChoiceListener;
                permChoiceListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button triggers the system request; cancel just closes
                        // the dialog, and nothing further happens.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Gallery160261_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode
                                );
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                return;
                        }
                    }
                };
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setMessage(permChoiceDialogQuestion)
                    .setPositiveButton(android.R.string.ok, permChoiceListener)
                    .setNegativeButton(android.R.string.cancel, permChoiceListener)
                    .create()
                    .show();
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode
                );
            }
        }

    }

    /**
     * Modify captions visibility for relevant fragments in viewpager so updates are in sync
     */
    private void updateFragmentCaptions(int position, boolean captionsVisible, boolean animate) {
        // Positions outside 0..count-1 are ignored, which lets callers pass neighbours such as
        // position + 1 without checking. instantiateItem returns the existing fragment or builds
        // one through getItem.
        if ((position >= 0) && position < pagerAdapter.getCount()) {
            PhotoViewerFragment selectedFragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(photoPager, position);
            if (selectedFragment != null) {
                selectedFragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    /**
     * Copies an asset to a file. Closes both streams when done.
     */
    private static void copyStream(AssetFileDescriptor inputAssetFd, File outputFile) throws IOException {
        // The last read may fill less than the 8192-byte buffer, so only the length bytes read
        // are written.
        byte[] buf = new byte[8192];
        BufferedInputStream inputStreamBuf = null;
        BufferedOutputStream outputStreamBuf = null;
        try {
            // The input comes from the asset's file descriptor stream and is copied in 8192-byte
            // chunks until read returns -1.
            inputStreamBuf = new BufferedInputStream(inputAssetFd.createInputStream());
            outputStreamBuf = new BufferedOutputStream(new FileOutputStream(outputFile));
            int length;
            while ((length = inputStreamBuf.read(buf)) != -1) {
                outputStreamBuf.write(buf, 0, length);
            }
        } catch (IOException e) {
            // The exception is logged and rethrown, so exportPhoto can delete the partially
            // written file.
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed in finally, whether the copy succeeded or failed. The input
            // is closed before the output.
            try {
                if (inputStreamBuf != null) {
                    inputStreamBuf.close();
                }
                if (outputStreamBuf != null) {
                    outputStreamBuf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Create an Intent to share the image via other apps
     */
    private Intent createShareIntent(int selectedItem) {
        // Returns a chooser wrapping an ACTION_SEND intent, or null when sharing is disabled or
        // the page has no asset path. The MIME type is image/jpeg for every photo.
        if (shareEnabled) {
            Intent shareIntent = null;
            Intent shareChooserIntent = null;
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String photoPath = getPhotoAssetPath(selectedItem);
                if (photoPath == "") {
                    shareIntent = null;
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + photoPath));
                }
            }
            if (shareIntent != null) {
                shareChooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                return shareChooserIntent;
            }
        }
        return null;
    }

    /**
     * Get photo path from String resource array
     */
    private String getPhotoAssetPath(int photoPosition) {
        // Returns "" for a position outside the array or an empty entry, and callers test for ""
        // before using the path. For example, position 5 in a five-entry array gives "".
        String[] strFiles = getResources().getStringArray(R.array.Gallery160261_photo_files);
        if (photoPosition < 0 || photoPosition >= strFiles.length || "".equals(strFiles[photoPosition])) {
            return "";
        } else {
            return "Gallery160261/gallery_828331_685324_160261/" + strFiles[photoPosition];
        }
    }

    /**
     * Apply photo from app as wallpaper
     */
    private void applyPhotoAs(int selectedItem) {

        Uri photoUri;
        Intent wallpaperChooser;
        File exportedImage;
        InputStream inputStream;
        String filePath;

        /* Check if user has disabled wallpaper functionality
           This should never happen, as the relevant menu item will not be available! */
        if (!wallpaperEnabled) {
            return;
        }

        /* Below API level 9, unless the chooser is preferred, set the
           wallpaper directly from the asset */
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.useSetAsChooser()) {
            filePath = getPhotoAssetPath(selectedItem);
            if (filePath == "") {
                return;
            }
            try {
                // The flag is set before setStream because the resulting wallpaper-changed
                // broadcast triggers the success toast in WallpaperChangeReceiver. A failure
                // resets the flag so a later, unrelated change shows no toast.
                wallpaperPending = true;
                inputStream = getResources().getAssets().open(filePath);
                try {
                    WallpaperManager.getInstance(this).setStream(inputStream);
                } finally {
                    inputStream.close();
                }

                Analytics.trackEvent("Photo", "Set as wallpaper", filePath);
                Analytics.trackEvent("Photo", "Set as wallpaper");
            } catch (IOException e) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (!wallpaperEnabled) {
            return;
        }

        filePath = getPhotoAssetPath(selectedItem);
        if (filePath == "") {
            return;
        }
        // wallpaperEnabled is true at this point, so the export is named "wallpaper" plus the
        // asset's suffix.
        photoUri = exportPhoto(selectedItem, wallpaperEnabled);
        /* Get image path */
        exportedImage = new File(photoUri.getPath());
        String exportedPath = exportedImage.getAbsolutePath();
        /* Get image URI and trigger default "set image as" intent */
        /* Build and trigger intent to set as wallpaper, contact image, etc. */
        ContentResolver mediaContent = getContentResolver();
        // The MediaStore is searched for the exported file's path. A match gives a content Uri,
        // for example ID 42 yields EXTERNAL_CONTENT_URI + "/42". If there is no match but the file
        // exists, a new row is inserted. If neither, the Uri is null, and the failure toast below
        // is shown.
        Cursor mediaCursor = mediaContent.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { exportedPath }, null);
        if (mediaCursor != null && mediaCursor.moveToFirst()) {
            int id = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.MediaColumns._ID));
            photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (exportedImage.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, exportedPath);
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            photoUri = null;
        }
        if (mediaCursor != null) {
            mediaCursor.close();
        }

        if (photoUri != null) {
            // ACTION_ATTACH_DATA offers the image to any app that can use it, such as a wallpaper
            // picker or contact photo. The grant flags let the chosen app access the content Uri,
            // and NEW_TASK starts the chooser in its own task.
            Intent addAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            addAsIntent.setDataAndType(photoUri, "image/*");
            addAsIntent.putExtra("mimeType", "image/*");
            addAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            addAsIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            wallpaperChooser = Intent.createChooser(addAsIntent, getString(R.string.set_as_chooser_title));
            wallpaperChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Analytics.trackEvent("Photo", "Set picture as", filePath);
            Analytics.trackEvent("Photo", "Set picture as");

            try {
                // ActivityNotFoundException means no app accepts the intent. In that case a
                // WallpaperHelper fallback handler is used if one exists, otherwise the asset is
                // streamed directly as in the pre-API-9 branch.
                startActivity(wallpaperChooser);
            } catch (ActivityNotFoundException e) {
                /* No activity can handle the "set as" intent: use the fallback
                   handler if there is one, otherwise set the wallpaper directly */
                if (WallpaperHelper.hasFallbackHandler()) {
                    WallpaperHelper.launchFallbackHandler(this);
                } else {
                    try {
                        if (filePath == "") {
                            return;
                        }
                        try {
                            // As in the direct branch, the flag is raised before setStream and
                            // cleared on failure, so the receiver toasts only for this change.
                            wallpaperPending = true;
                            inputStream = getResources().getAssets().open(filePath);
                            try {
                                WallpaperManager.getInstance(this).setStream(inputStream);
                            } finally {
                                inputStream.close();
                            }

                            Analytics.trackEvent("Photo", "Set as wallpaper", filePath);
                            Analytics.trackEvent("Photo", "Set as wallpaper");
                        } catch (IOException e2) {
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                        return;
                    } catch (NullPointerException npe) {
                        /* Bail out and avoid a crash */
                        return;
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Listener for wallpaper change
     * Used to show a toast when wallpaper has been successfully set.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A toast is shown only when this activity started the change; wallpaper changes made
            // by other apps arrive while the flag is false and are ignored. Clearing the flag
            // limits each request to one toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

}
