/*
 * Shows a swipeable photo gallery built from images bundled as app assets, with captions, sharing
 * and set-as-wallpaper actions. A pager adapter creates one viewer fragment per entry of the photo
 * file string array and passes it the matching title and caption, the shared caption flag and the
 * shared image cache. The activity listens to page changes so the visible and incoming pages match
 * the current caption state. Sharing hands out a content URI for the asset. Setting a wallpaper
 * first checks the external storage write permission, then either streams the asset straight to
 * the wallpaper manager or copies it to the public Pictures folder, registers it with the media
 * store and offers a "set as" chooser. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, confirms direct wallpaper writes, and caption visibility survives
 * recreation through the saved instance state.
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
import android.content.res.AssetManager;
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
import android.support.v4.content.ContextCompat;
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery160257_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{

    /**
     * Receives wallpaper-changed broadcasts and reports success only while wallpaperPending is
     * set, so changes made with no request pending show nothing. It clears the flag, so one
     * request yields at most one toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        private WallpaperChangeReceiver() {}

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Page count and per-page data come from three parallel string arrays (files, titles,
     * captions), re-read on each call. The title and caption arrays need at least as many entries
     * as the file array, or getItem indexes past their end. Weak references to live fragments let
     * the options menu reach them without keeping destroyed pages in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        // weak references to the instantiated fragments, by position
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            // The base class removes the fragment first. The map entry is then left in place with
            // its reference cleared, so a lookup for this position yields an empty reference
            // rather than null until instantiateItem replaces it.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null)
            {
                fragmentRef.clear();
            }
        }

        @Override
        public final int getCount()
        {
            // The number of pages equals the number of file names; titles and captions are read at
            // the same positions.
            return getResources().getStringArray(R.array.Gallery160257_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position)
        {
            // The base adapter calls this when it needs a new fragment for a position. It returns
            // null if resources are unavailable.
            Fragment fragment = null;

            Resources resources = getResources();

            if (resources != null)
            {
                String[] fileNames = resources.getStringArray(R.array.Gallery160257_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery160257_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery160257_photo_captions);

                // The asset path is the gallery folder prefix plus the file name, the same prefix
                // getPhotoAssetPath uses, so the page shown and the asset shared or set as
                // wallpaper are the same file. New fragments take the current captionsVisible, so
                // pages created after a toggle already match it.
                if (fileNames != null && titles != null && captions != null)
                {
                    // asset relative path
                    String assetPath = "Gallery160257/gallery_828331_685324_160257/" + fileNames[position];

                    // create fragment instance
                    fragment = PhotoViewerFragment.newInstance(assetPath, titles[position], captions[position], captionsVisible, imageCache);

                }
            }

            return fragment;

        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            // The base class returns the fragment it already holds for this position, or one made
            // by getItem. The cast assumes every page is a PhotoViewerFragment.
            PhotoViewerFragment fragment = (PhotoViewerFragment) super.instantiateItem(container, position);

            if (fragment != null)
            {
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null)
                {
                    // The previous reference is cleared before it is replaced, so any code still
                    // holding it sees null instead of an outdated fragment.
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return fragment;

        }
    }

    /**
     * Static, so one helper is shared by every instance of this activity; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    Gallery160257_Content.PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int startIndex = -1;
    /**
     * When true, onCreate opens the page given by the launching intent's "index_position" extra.
     */
    private boolean useIntentIndex = true;
    /**
     * Wallpaper actions are offered only when the device is not wallpaper-restricted. The value is
     * fixed when the activity object is constructed.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Set to 2 before any permission request. onRequestPermissionsResult matches the literal 2, so
     * the two values must stay equal.
     */
    private int storageRequestCode;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
    /**
     * Set true just before a direct WallpaperManager write and reset if that write fails; the
     * receiver reads it and clears it.
     */
    private boolean wallpaperPending = false;

    /**
     * Starts from captionsEnabled and is replaced in onCreate by the saved "CaptionState" value
     * when there is one.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Assigned in onCreate before the adapter is created, so every fragment receives the shared
     * instance.
     */
    private ImageCache imageCache = null;

    private Uri exportPhotoToStorage(int photoIndex, boolean wallpaper)
    {

        String path = getPhotoAssetPath(photoIndex);

        Uri photoUri = null;
        File photoFile = null;

        // getPhotoAssetPath returns the literal "" for an invalid index; this branch handles that
        // case.
        if (path != "")
        {
            photoUri = Uri.parse(path);
        }
        else
        {
            return null;
        }

        if (photoUri == null)
        {
            return null;
        }

        // get file name and extension
        String fileName = photoUri.getLastPathSegment();
        // ext keeps the leading dot, e.g. "cat.jpg" gives ".jpg", so uniqueFileUri can append it
        // straight after a numeric suffix.
        String ext = fileName.substring(fileName.lastIndexOf("."));

        if (wallpaper)
        {
            if (fileName == null || "".equals(fileName))
            {
                fileName = "wallpaper";
                ext = ".jpg";
            }
            else
            {
                fileName = "wallpaper";
            }
        }
        else
        {
            if (fileName == null || "".equals(fileName))
            {
                fileName = "image";
                ext = ".jpg";
            }
        }

        // Get the output directory
        File saveDirectory;
        // From API 8 the platform's public Pictures directory is used. Older versions build the
        // same location by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        { // SDK = 8
            saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Draw superhero Step by Step");
        }
        else
        {
            saveDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Draw superhero Step by Step");
        }

        // make sure it exists
        if (!saveDirectory.exists())
        {
            saveDirectory.mkdirs();
        }

        String outputDir = saveDirectory.getAbsolutePath();

        String dest = null;

        if (outputDir != null)
        {
            dest = uniqueFileUri(outputDir, fileName, ext);
        }

        if (dest != null)
        {
            photoUri = Uri.parse(dest);
            if (photoUri != null)
            {
                photoFile = new File(photoUri.getPath());
            }
        }

        if (photoFile != null)
        {
            try
            {
                AssetManager am = getResources().getAssets();

                // openFd works only for assets stored uncompressed in the package; otherwise it
                // throws an IOException, which the catch below handles.
                AssetFileDescriptor afd = am.openFd(path);
                copyAssetToFile(afd, photoFile);

                // notify the media scanner
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));

                return photoUri;

            }
            catch (IOException e)
            {
                photoFile.delete();
                e.printStackTrace();

                return photoUri;

            }

        }

        return null;
    }

    private static String uniqueFileUri(String path, String fileName, String extension)
    {
        int n = 0;
        File file = new File(path, fileName + extension);
        while (file.exists())
        {
            n++;
            file = new File(path, fileName + n + extension);
        }

        return "file://" + path + File.separator + file.getName();
    }

    /**
     * Both the context menu and the options menu start a wallpaper action here. With the
     * permission already granted, the current page is set at once. Otherwise the permission is
     * requested, after a rationale dialog when the platform asks for one, and
     * onRequestPermissionsResult finishes the work.
     */
    private void checkStoragePermission()
    {
        storageRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {// We don't have permission to set as wallpaper

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                String text = getString(R.string.file_save_permission_request);

                // Show an explanation to the user
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes
                                // Prompt the user once explanation has been shown
                                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the same request code as the direct request, so both paths
                                // end in case 2 of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Gallery160257_Content.this, perms, storageRequestCode);
                                break;

                            // Cancelling drops the action: no request is made and the wallpaper is
                            // not set.
                            case DialogInterface.BUTTON_NEGATIVE:

                                // No
                                break;
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            }
            else
            {

                // No explanation needed, we can request the permission.
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, perms, storageRequestCode);
            }

        }
        else
        {
            // Acts on the page showing now, not on the page that was current when the menu opened.
            setPhotoAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Set whether the specified fragment should display captions and to animate
     *
     * @param index
     *            position index of the fragment to configure
     * @param show
     *            true/false to show/hide captions in this fragment
     * @param animate
     *            toggle
     */
    private void updateFragmentState(int index, boolean show, boolean animate)
    {

        // The bounds check stops the position+1 that onPageScrolled passes on the last page from
        // reaching the adapter. instantiateItem returns the fragment the adapter already holds for
        // that index, or has getItem create one.
        if (index >= 0 && index < pagerAdapter.getCount())
        {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (photoViewerFragment != null)
            {
                photoViewerFragment.setCaptionsVisible(show, animate);
            }
        }

    }

    /**
     * Required by the listener interface; scroll state changes need no work here.
     */
    @Override
    public final void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels)
    {
        // While a swipe is in progress, both the page being left and the next one are updated
        // without animation, so the incoming page already shows the current caption state. For
        // example, dragging from page 3 toward 4 updates positions 3 and 4.
        updateFragmentState(position, captionsVisible, false);
        updateFragmentState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position)
    {
        // The pager's reference to the previous page's view is dropped before the newly selected
        // page is refreshed.
        this.pager.currentPhotoView = null;

        updateFragmentState(position, captionsVisible, false);
    }

    /**
     * Streams the asset into the file in 8 KB chunks. Each write uses only the count just read, so
     * a short final chunk does not carry stale buffer bytes. The finally block closes input then
     * output. Closing the buffered output flushes it, so a late write failure still reaches the
     * caller as an IOException, which exportPhotoToStorage handles by deleting the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File outputFile) throws IOException
    {

        InputStream is = null;
        OutputStream os = null;

        try
        {
            byte[] buffer = new byte[8192];

            is = new BufferedInputStream(afd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(outputFile));

            int readCount;
            while ((readCount = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, readCount);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent whose stream is the asset served through the app's asset
     * content provider, then wraps it in a chooser. It returns null when sharing is disabled or
     * the index has no photo. The MIME type is always image/jpeg, whatever the file extension.
     */
    private Intent createShareIntent(int photoIndex)
    {
        Intent shareIntent = null;

        if (shareEnabled)
        {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");

            if (shareEnabled)
            {
                String path = getPhotoAssetPath(photoIndex);

                if (path != "")
                {
                    // Expose the asset to other applications through the app's asset provider
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + path));
                }
                else
                {
                    shareIntent = null;
                }
            }
        }

        if (shareIntent != null)
        {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery160257_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId()
    {
        int baseResId = super.getDetailOverridesResId();
        // The pinned variant replaces the unpinned style for both the background-image and
        // no-image cases; any other style is returned unchanged.
        if (baseResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
        {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (baseResId == R.style.DetailOverrides_UnpinnedNoImage)
        {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return baseResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Returns "" rather than null when the index is out of range or the array entry is empty.
     * Callers test for that value; for example, index 5 with five files gives "".
     */
    private String getPhotoAssetPath(int photoIndex)
    {
        String[] photos = getResources().getStringArray(R.array.Gallery160257_photo_files);

        // validate photo payload
        if (photoIndex < 0 || photoIndex >= photos.length || "".equals(photos[photoIndex]))
        {
            return "";
        }

        return "Gallery160257/gallery_828331_685324_160257/" + photos[photoIndex];
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent can be reached is decided by the shared static helper.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        int selectedIndex = pager.getCurrentItem();

        if (selectedIndex != -1)
        {
            // Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is
            // consumed without any action, and any other group goes to the base class.
            switch (item.getGroupId())
            {

                case 1:

                    if (wallpaperEnabled)
                    {
                        checkStoragePermission();
                    }

                    return true;

                case 2:

                    return true;

                case 3:

                    // Share item is selected
                    if (shareEnabled)
                    {
                        Intent shareIntent = createShareIntent(selectedIndex);
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    return true;

            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery160257_activity_title);

        // The saved value takes priority over the default; a bundle without the key counts as
        // visible.
        captionsVisible = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled);

        // The cache is obtained before the adapter exists, so every fragment receives the same
        // non-null instance.
        imageCache = ImageCache.getInstance(this);

        // register for wallpaper change broadcasts
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // This registration is paired with the unregister in onDestroy. Broadcasts are received as
        // long as the activity exists, even while it is in the background.
        registerReceiver(wallpaperChangedReceiver, filter);

        pagerAdapter = new Gallery160257_Content.PhotoPagerAdapter(getSupportFragmentManager());

        pager = this.findViewById(R.id.pager);

        // get the dimensions in pixels out of a specification in DIP.
        // Based on the metrics of the current device, Android will do the necessary adjustment for you
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // 16 dp gap between pages, converted for the screen density; at density 2.0 this is 32 px.
        pager.setPageMargin(px);

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (useIntentIndex)
        {
            int indexPosition = -1;
            Bundle extras = this.getIntent().getExtras();

            if (extras != null)
            {
                // The extra chooses the start page. When it is absent or -1 the pager stays on the
                // first page, and ViewPager clamps values outside the page range.
                indexPosition = extras.getInt("index_position", -1);
            }

            if (indexPosition != -1)
            {
                this.pager.setCurrentItem(indexPosition, false);
            }
        }

        // The ad goes into the layout's ad container; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled)
        {
            // Group ids 1 and 3 are what onContextItemSelected switches on; the item id is always
            // 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled)
        {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null)
        {
            // Items from the menu resource are removed, not hidden, when their feature is
            // disabled.
            if (!captionsEnabled)
            {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled)
            {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled)
        {
            // Added in code under R.id.share so the share case of onOptionsItemSelected catches
            // it, and always shown in the action bar with the share icon.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Must run exactly once per registration made in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.set_as_wallpaper:
                // Wallpaper item is selected
                checkStoragePermission();
                return true;

            case R.id.captions:
                // Toggle footer captions
                captionsVisible = !captionsVisible;

                // update the active fragment, with animation
                int position = pager.getCurrentItem();
                // Only the current page animates the toggle. The loop then updates every other
                // fragment the adapter still holds, without animation. Pages created later pick up
                // the new value through getItem.
                updateFragmentState(position, captionsVisible, true);

                // set the captions on the other fragments the adapter still holds, without animation
                for (int i = 0; i < pagerAdapter.getCount(); i++)
                {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null)
                    {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != position && photoViewerFragment != null)
                    {
                        photoViewerFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }

                return true;

            case R.id.share:
                // Share item is selected
                position = pager.getCurrentItem();
                startActivity(createShareIntent(position));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Matches storageRequestCode. A denied or cancelled request does nothing more.
            case 2:
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    // permission was granted, set the current photo as wallpaper
                    setPhotoAsWallpaper(pager.getCurrentItem());

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Runs after onCreate and reads the same bundle key, so it reapplies the value
            // onCreate already used.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            // Both onCreate and onRestoreInstanceState read this key, so all three places must use
            // the same name.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain R.id.pager and R.id.contentAdLayout, both looked up in onCreate.
        setContentView(R.layout.photo_main);
    }

    /**
     * Takes one of two routes. Before API 9, unless the helper asks for a chooser, it streams the
     * asset directly to WallpaperManager and relies on the broadcast receiver for the success
     * toast. Otherwise it exports a copy, finds or inserts its media-store row and launches an
     * ACTION_ATTACH_DATA chooser. When no activity can handle the chooser, it falls back to the
     * helper's handler or to a direct write.
     */
    private void setPhotoAsWallpaper(int photoIndex)
    {
        if (wallpaperEnabled)
        {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser())
            {
                String path = getPhotoAssetPath(photoIndex);
                if (path != "")
                {

                    try
                    {
                        // The flag is set before the write so a broadcast arriving during
                        // setStream is still reported.
                        wallpaperPending = true;

                        InputStream is = getResources().getAssets().open(path);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        try
                        {
                            wm.setStream(is);
                        }
                        finally
                        {
                            // Closed in finally so the asset stream is released even when
                            // setStream throws.
                            is.close();
                        }

                        // Two events are logged, one carrying the asset path and one without it.
                        Analytics.trackEvent("Photo", "Set as wallpaper", path);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    }
                    catch (IOException e)
                    {
                        // Wallpaper set failed
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {

                if (wallpaperEnabled)
                {
                    String path = getPhotoAssetPath(photoIndex);

                    if (path != "")
                    {

                        Uri imageUri = null;
                        Uri photoUri = exportPhotoToStorage(photoIndex, wallpaperEnabled);
                        File photoFile = new File(photoUri.getPath());

                        String photoPath = photoFile.getAbsolutePath();
                        // Looks up an existing media row by the file's absolute path in the DATA
                        // column. A match with id 42, for example, becomes the
                        // EXTERNAL_CONTENT_URI with "42" appended.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{photoPath}, null);
                        if (cursor != null && cursor.moveToFirst())
                        {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                        }
                        else if (photoFile.exists())
                        {
                            // With no existing row, one is inserted that points at the exported
                            // file, so the chooser still receives a content URI.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, photoPath);
                            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // The cursor is closed whichever branch ran.
                        if (cursor != null)
                        {
                            cursor.close();
                        }

                        if (imageUri != null)
                        {

                            // show chooser for image to set as
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(imageUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets the activity chosen by the user read and write the media-store
                            // image through this URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            Analytics.trackEvent("Photo", "Set picture as", path);
                            Analytics.trackEvent("Photo", "Set picture as");
                            try
                            {

                                startActivity(intent);

                            }
                            catch (ActivityNotFoundException ex)
                            {
                                // ActivityNotFoundException means nothing could handle the
                                // chooser; the helper's own handler is preferred when one exists.
                                if (WallpaperHelper.hasFallbackHandler())
                                {
                                    WallpaperHelper.launchFallbackHandler(this);
                                }
                                else
                                {// no chooser available, try normal wallpaper setting
                                    try
                                    {
                                        if (path != "")
                                        {

                                            try
                                            {
                                                // Same direct write as the pre-API 9 route,
                                                // including the pending flag that the receiver
                                                // clears.
                                                wallpaperPending = true;

                                                InputStream is = getResources().getAssets().open(path);
                                                WallpaperManager wm = WallpaperManager.getInstance(this);
                                                try
                                                {
                                                    wm.setStream(is);
                                                }
                                                finally
                                                {
                                                    is.close();
                                                }

                                                Analytics.trackEvent("Photo", "Set as wallpaper", path);
                                                Analytics.trackEvent("Photo", "Set as wallpaper");
                                            }
                                            catch (IOException e)
                                            {
                                                // Wallpaper set failed
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException e)
                                    {
                                        // ignored
                                    }
                                }
                            }
                        }
                        else
                        {
                            // With no media-store URI there is nothing to hand to the chooser, so
                            // the failure is reported at once.
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }

                    }

                }

            }
        }

    }

}
