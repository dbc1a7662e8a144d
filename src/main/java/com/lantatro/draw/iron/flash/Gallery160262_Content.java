/*
 * Shows the bundled photo assets in a swipeable pager, one viewer fragment per page, built from
 * three parallel resource arrays of file names, titles and captions. From the options or context
 * menu the current photo can be shared through a content URI or applied as a picture. Applying
 * first checks the storage permission, then copies the asset into a public Pictures subfolder,
 * finds or inserts its media-store row, and offers it to an attach-data chooser, with a direct
 * wallpaper stream as the last resort. One caption-visibility flag is shared by all pages, kept
 * across recreation, and pushed to live fragments when toggled. A broadcast receiver registered in
 * onCreate and unregistered in onDestroy shows a success toast only while a wallpaper set started
 * here is pending.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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

/**
 * Listens to its own pager so that scrolling and page selection keep each page's caption state in
 * step with captionsVisible.
 */
public class Gallery160262_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
  int selectedIndex = -1;
  /**
   * When true, onCreate opens the page named by the "index_position" intent extra instead of the
   * first page.
   */
  private boolean restoreIntentIndex = true;
  /**
   * Computed once per instance from DeviceCapabilities; when false the wallpaper menu entries are
   * removed and applyPhotoAs returns at once.
   */
  private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
  private boolean shareEnabled = true;
  private boolean captionsDefault = true;
  private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
  /**
   * Set just before a stream is handed to WallpaperManager and cleared on IOException or when the
   * receiver fires, so only changes started here produce the success toast.
   */
  private boolean wallpaperPending = false;
  /**
   * Read by the adapter whenever it builds a fragment, so it must hold the restored value before
   * the pager creates pages.
   */
  private boolean captionsVisible = captionsDefault;
  /**
   * Obtained in onCreate and passed to every fragment the adapter creates.
   */
  private ImageCache imageCache = null;

  private Uri copyPhotoToPictures(int index, boolean wallpaper) {
    String assetPath = getPhotoAssetPath(index);
    if ("" == assetPath) {
      return null;
    }

    Uri sourceUri = Uri.parse(assetPath);
    if (null == sourceUri) {
      return null;
    }

    String fileName = sourceUri.getLastPathSegment();
    // The extension keeps its dot, e.g. "hero.png" gives ".png".
    String fileExtension = fileName.substring(fileName.lastIndexOf("."));
    String wallpaperFileName = fileName;
    String wallpaperExtension = fileExtension;
    if (wallpaper) {
      wallpaperFileName = "wallpaper";
      if ((null != fileName) && (!"".equals(fileName))) {
        wallpaperExtension = fileName.substring(fileName.lastIndexOf("."));
      } else {
        wallpaperExtension = ".jpg";
      }
    } else if ((null == fileName) || ("".equals(fileName))) {
      wallpaperFileName = "image";
      wallpaperExtension = ".jpg";
    }

    File directory;
    // From API 8 the public Pictures directory comes from the platform call; older releases build
    // the same path by hand under the external storage root.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      directory = new File(
          Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_PICTURES), File.separator + "Draw superhero Step by Step");
    } else {
      directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
          File.separator + "Draw superhero Step by Step");
    }
    if (!directory.exists()) {
      // Creates any missing parent folders as well.
      directory.mkdirs();
    }

    String destinationPath = directory.getAbsolutePath();
    String destinationFileUrl = destinationPath;
    if (null != destinationPath) {
      destinationFileUrl =
          uniqueFileUrl(destinationPath, wallpaperFileName, wallpaperExtension);
    }
    Uri destinationUri = null;
    if (null != destinationFileUrl) {
      destinationUri = Uri.parse(destinationFileUrl);
    }
    final File destinationFile;
    if (null != destinationUri) {
      destinationFile = new File(destinationUri.getPath());
    } else {
      destinationFile = null;
    }

    if (null == destinationFile) {
      return destinationUri;
    }

    try {
      // The asset is opened as a file descriptor and streamed into the destination file.
      copyPhotoToPictures_AssetToFile(
          getResources().getAssets().openFd(assetPath), destinationFile);
      // Runs only after a successful copy, asking the media scanner to index the new file so
      // gallery apps can see it.
      sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
          destinationUri));
    } catch(IOException e) {
      // Removes the partly written file so no broken image is left behind.
      destinationFile.delete();
      e.printStackTrace();
    }

    return destinationUri;
  }

  private static String uniqueFileUrl(String path, String fileName,
                                      String fileExtension) {
    String uniqueFileName = fileName + fileExtension;
    File file = new File(path, uniqueFileName);
    int index = 0;
    while (file.exists()) {
      index++;
      uniqueFileName = fileName + index + fileExtension;
      file = new File(path, uniqueFileName);
    }
    return "file://" + path + File.separator + uniqueFileName;
  }

  /**
   * Maps the two unpinned detail styles to their pinned counterparts and leaves any other style as
   * it is.
   */
  @Override
  protected int getDetailOverridesResId() {
    int resId = super.getDetailOverridesResId();
    if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
      return R.style.DetailOverrides_PinnedNoImage;
    } else {
      return resId;
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Names of the activity classes this screen may navigate up to.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery160262_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  /**
   * The wallpaper-changed broadcast fires for any change of wallpaper, so the pending flag limits
   * the toast to changes this screen started, and clears itself after one toast.
   */
  private final class WallpaperSetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * This class creates fragments for individual photos and keeps weak references to the
   * instantiated ones.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Position to weak fragment reference; lets the caption toggle reach live off-screen pages
     * without keeping destroyed fragments alive.
     */
    Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Resources res = getResources();
      if (null == res) {
        return null;
      }

      String[] fileNames = res.getStringArray(R.array.Gallery160262_photo_files);
      String[] titles = res.getStringArray(R.array.Gallery160262_photo_titles);
      String[] captions = res.getStringArray(R.array.Gallery160262_photo_captions);
      if ((null == fileNames) || (null == titles) || (null == captions)) {
        return null;
      }

      return PhotoViewerFragment.newInstance("Gallery160262/gallery_828331_685324_160262/" +
          fileNames[position], titles[position], captions[position], captionsVisible,
          imageCache);
    }

    @Override
    public int getCount() {
      // The page count is the length of the file-name array alone.
      return getResources().getStringArray(R.array.Gallery160262_photo_files).length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);

      // Clears the reference but leaves the map entry, so later lookups get a reference whose
      // get() returns null.
      WeakReference<Fragment> prevCachedItem = fragmentCache.get(position);
      if (null != prevCachedItem) {
        prevCachedItem.clear();
      }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The superclass hands back a fragment it still holds for this position, so calls from
      // refreshPhotoFragment reuse the page rather than build a second one.
      Object object = super.instantiateItem(container, position);
      if (null != object) {
        // The cast relies on getItem producing only PhotoViewerFragment pages.
        PhotoViewerFragment fragment = (PhotoViewerFragment) object;

        WeakReference<Fragment> prevCachedItem = fragmentCache.get(position);
        if (null != prevCachedItem) {
          prevCachedItem.clear();
        }

        // Replaces the previous reference for this position with one to the current fragment.
        fragmentCache.put(position, new WeakReference<Fragment>(fragment));
      }

      return object;
    }
  }

  /**
   * Uses request code 2, which onRequestPermissionsResult matches. If write access is already
   * granted the current page is applied at once; otherwise permission is requested, first through
   * an explanatory dialog when the system says a rationale should be shown.
   */
  private void checkStoragePermission() {
    permissionRequestCode = 2;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        new AlertDialog.Builder(this)
          .setMessage(getString(R.string.file_save_permission_request))
          .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                  // Choosing OK in the rationale dialog asks the system for the permission.
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                    ActivityCompat.requestPermissions(
                        Gallery160262_Content.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                  }
                }
              })
          .setNegativeButton(android.R.string.cancel,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                    ActivityCompat.requestPermissions(
                        Gallery160262_Content.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                  }
                }
              })
          .create().show();
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionRequestCode
        );
      }
    } else {
      // Permission already held, so the current page is applied straight away.
      applyPhotoAs(pager.getCurrentItem());
    }
  }

  /**
   * Set in onCreate; every menu action and page callback reads the current page from it.
   */
  PhotoViewPager pager;
  PhotoPagerAdapter pagerAdapter;
  private int permissionRequestCode;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery160262_activity_title);

    if (null != savedInstanceState) {
      // Falls back to true when the saved bundle lacks the key.
      captionsVisible = savedInstanceState
          .getBoolean("CaptionState", true);
    } else {
      captionsVisible = captionsDefault;
    }

    imageCache = ImageCache.getInstance(this);

    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, intentFilter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    pager = findViewById(R.id.pager);
    // Converts 16dp into pixels for the gap between neighbouring pages.
    pager.setPageMargin((int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 16,
        getResources().getDisplayMetrics()));
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);

    // An extra of -1 or a missing bundle keeps the first page; otherwise the pager jumps there
    // without animation.
    if (restoreIntentIndex) {
      Bundle bundle = getIntent().getExtras();
      int selectedIndex;
      if (bundle != null) {
        selectedIndex = bundle.getInt("index_position", -1);
      } else {
        selectedIndex = -1;
      }
      if (selectedIndex != -1) {
        pager.setCurrentItem(selectedIndex, false);
      }
    }

    // The same ad load is repeated in onDelayedAdLoad.
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),
        AdConfig.CONTENT);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Group ids carry the action: 1 for wallpaper and 3 for share, which onContextItemSelected
    // switches on.
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled) {
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = pager.getCurrentItem();
    if (index != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (wallpaperEnabled) {
            // The permission check goes on to applyPhotoAs for the current page once access is
            // granted.
            checkStoragePermission();
          }
          return true;
        // Group 2 is consumed without any action.
        case 2:
          return true;
        case 3:
          if (shareEnabled) {
            Intent share = createShareIntent(index);
            if (share != null) {
              startActivity(share);
            }
          }
          return true;
      }
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Wraps an ACTION_SEND intent in a chooser, sharing the asset through a content URI built from
   * its asset path. Returns null when sharing is off or the index has no asset. The type is
   * declared as image/jpeg whatever the file extension.
   */
  private Intent createShareIntent(int index) {
    if (!shareEnabled) {
      return null;
    }

    Intent share = null;
    if (shareEnabled) {
      share = new Intent(Intent.ACTION_SEND);
      share.setType("image/jpeg");
      String assetPath = getPhotoAssetPath(index);
      if (assetPath != "") {
        share.putExtra(Intent.EXTRA_STREAM,
            Uri.parse("content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" +
                assetPath));
      } else {
        share = null;
      }
    }
    if (share != null) {
      return Intent.createChooser(
          share, getString(R.string.share_using));
    } else {
      return null;
    }
  }

  /**
   * Returns "" for an index outside the array or a blank entry; e.g. with three files, index 3
   * gives "". Otherwise returns the asset folder prefix plus the file name.
   */
  private String getPhotoAssetPath(int index) {
    String[] fileNames = getResources().getStringArray(R.array.Gallery160262_photo_files);
    if ((index < 0) || (index >= fileNames.length) || ("".equals(fileNames[index]))) {
      return "";
    } else {
      return "Gallery160262/gallery_828331_685324_160262/" +
          fileNames[index];
    }
  }

  /**
   * From API 9, or when WallpaperHelper asks for a chooser, the photo is copied to Pictures and
   * offered through an ACTION_ATTACH_DATA chooser. Otherwise the asset is streamed straight to
   * WallpaperManager.
   */
  private void applyPhotoAs(int index) {
    if (!wallpaperEnabled) {
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
      if (!wallpaperEnabled) {
        return;
      }
      String assetPath = getPhotoAssetPath(index);
      if (assetPath == "") {
        return;
      }

      // wallpaperEnabled is true here, so the copy is saved under the "wallpaper" name.
      Uri newUri = copyPhotoToPictures(index, wallpaperEnabled);

      File file = new File(newUri.getPath());
      final String filePath = file.getAbsolutePath();
      // Looks for an existing media-store row whose DATA column equals the copy's absolute path.
      Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          new String[] { MediaStore.Images.Media._ID },
          MediaStore.Images.Media.DATA + "=? ",
          new String[] { filePath }, null);
      Uri uri = null;
      // A matching row gives a content URI from its _ID, e.g. id 42 gives the images URI with
      // "/42" appended.
      if (imageCursor != null && imageCursor.moveToFirst()) {
        int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.MediaColumns._ID));
        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
      } else if (file.exists()) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filePath);
        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      }
      if (imageCursor != null) {
        imageCursor.close();
      }

      if (uri != null) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("mimeType", "image/*");
        // Lets the app picked in the chooser read and write the media-store entry.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        // Starts the chooser in a new task.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Analytics.trackEvent("Photo", "Set picture as", assetPath);
        Analytics.trackEvent("Photo", "Set picture as");
        try {
          startActivity(chooserIntent);
        } catch (ActivityNotFoundException e) {
          // If the chooser cannot be started, WallpaperHelper's own handler is tried, and failing
          // that the asset is set as wallpaper directly.
          if (WallpaperHelper.hasFallbackHandler()) {
           WallpaperHelper.launchFallbackHandler(this);
          } else {
            try {
              try {
                if (assetPath == "") {
                  return;
                }
                // Raised before setStream so a wallpaper-changed broadcast sent during the call
                // finds it set.
                wallpaperPending = true;
                InputStream newImageStream =
                    getResources().getAssets().open(assetPath);
                try {
                  WallpaperManager.getInstance(this).setStream(newImageStream);
                } finally {
                  // The asset stream is closed even when setStream throws.
                  newImageStream.close();
                }
                Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
                Analytics.trackEvent("Photo", "Set as wallpaper");
              } catch (IOException e2) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
              }
            } catch (NullPointerException e3) {
            }
          }
        }
      } else {
        // No media-store URI could be found or created, so the user is told it failed.
        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
      }
      return;
    }

    // Path for older releases with no chooser: the asset stream goes directly to WallpaperManager.
    try {
      String assetPath = getPhotoAssetPath(index);
      if (assetPath == "") {
        return;
      }
      wallpaperPending = true;
      InputStream imageStream =
          getResources().getAssets().open(assetPath);
      try {
        WallpaperManager.getInstance(this).setStream(imageStream);
      } finally {
        imageStream.close();
      }
      Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
      Analytics.trackEvent("Photo", "Set as wallpaper");
    } catch (IOException e) {
      wallpaperPending = false;
      Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null) {
      if (!captionsDefault) {
        menu.removeItem(R.id.captions);
      }
      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    if (shareEnabled) {
      MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case R.id.captions:
        // The active page is refreshed with force; every other live cached page is updated without
        // it.
        captionsVisible = !captionsVisible;
        int activeIndex = pager.getCurrentItem();
        refreshPhotoFragment(activeIndex, captionsVisible, true);
        // Walks every position, but only fragments still reachable through their weak reference
        // are touched.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          Fragment cachedFragment = null;
          WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(i);
          if (reference != null) {
            cachedFragment = reference.get();
          }
          PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
          if ((i != activeIndex) && (null != fragment)) {
            fragment.setCaptionsVisible(captionsVisible, false);
          }
        }
        return true;
      case R.id.set_as_wallpaper:
        // Goes through the same permission check as the context menu.
        checkStoragePermission();
        return true;
      case R.id.share:
        startActivity(createShareIntent(pager.getCurrentItem()));
        return true;
    }

    return super.onOptionsItemSelected(item);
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
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate so the receiver does not outlive the activity.
    unregisterReceiver(wallpaperReceiver);
  }

  /**
   * Positions outside 0..count-1 are ignored, e.g. position + 1 past the last page while scrolling.
   */
  private void refreshPhotoFragment(int position, boolean captionsVisible, boolean force) {
    if ((position >= 0) && (position < pagerAdapter.getCount())) {
      // Takes the fragment from the adapter's instantiateItem for that position.
      PhotoViewerFragment fragment = (PhotoViewerFragment)
          pagerAdapter.instantiateItem(pager, position);
      if (fragment != null) {
        fragment.setCaptionsVisible(captionsVisible, force);
      }
    }
  }

  // OnPageChangeListener.
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Refreshes the page at position and the one after it, without force.
    refreshPhotoFragment(position, captionsVisible, false);
    refreshPhotoFragment(position + 1, captionsVisible, false);
  }

  @Override
  public void onPageSelected(int position) {
    // Drops the pager's reference to the previous page's photo view before the new page is
    // refreshed.
    pager.currentPhotoView = null;
    refreshPhotoFragment(position, captionsVisible, false);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }
  // End: OnPageChangeListener.

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      // Code 2 comes from checkStoragePermission; a grant applies the current page, and a denial
      // does nothing.
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applyPhotoAs(pager.getCurrentItem());
        }
        return;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Runs after onCreate and re-reads the same saved flag, defaulting to true.
    if (null != savedInstanceState) {
      captionsVisible = savedInstanceState
          .getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (savedInstanceState != null) {
      // Saved under the key that onCreate and onRestoreInstanceState read back.
      savedInstanceState.putBoolean("CaptionState", captionsVisible);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdLoader.loadAd(this,
        findViewById(R.id.contentAdLayout),
        AdConfig.CONTENT);
  }

  /**
   * Copies the asset into the file in 8 KB chunks. Any IOException is logged and rethrown so
   * copyPhotoToPictures can delete the file, and both streams are closed in the finally block.
   */
  private static void copyPhotoToPictures_AssetToFile(AssetFileDescriptor sourceFd,
                                                      File destination) throws IOException {
    InputStream in = null;
    OutputStream out = null;

    try
    {
      in = new BufferedInputStream(sourceFd.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(destination));
      byte[] buf = new byte[8192];
      int len;
      // read returns -1 at end of stream; each chunk writes only the len bytes actually read.
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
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
        if (null != in)
        {
          in.close();
        }
        if (null != out)
        {
          out.close();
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
   * One static instance shared by all instances of this screen, used by isParentReachable.
   */
  private static NavigationHelper navigationHelper =
      new NavigationHelper();
}
