/*
 * Shows a swipeable gallery of bundled asset photos, one fragment per page, with captions the user
 * can toggle, and lets the user share the current photo or set it as wallpaper. The pager adapter
 * builds each fragment from three parallel string arrays and keeps a weak reference per position,
 * so a caption toggle can reach pages that already exist. Setting a picture first passes a
 * storage-permission check, then copies the asset into the public Pictures folder, finds or adds
 * its media-store row and offers it to other apps through a chooser. When no app answers, the
 * asset is written straight to the wallpaper. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, shows a success toast only while a direct wallpaper write is pending.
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

public class Gallery160266_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared by every instance of this activity; used only to decide whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Set in checkStoragePermission and passed to requestPermissions; onRequestPermissionsResult
     * matches the result against the same value, 2.
     */
    private int storagePermissionRequestCode;


    int pendingStartIndex = -1;
    private boolean useIntentStartIndex = true;
    /**
     * Computed once when the activity object is built; gates the context-menu entry, the
     * options-menu item and every branch of setPhotoAs.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean captionsEnabledByDefault = true;
    /**
     * Shows a toast once a pending wallpaper change has completed.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Whether a wallpaper change is pending, so that a toast can be
     * displayed when it completes.
     */
    private boolean wallpaperChangePending = false;
    /**
     * Overwritten in onCreate and onRestoreInstanceState, then handed to each new fragment through
     * getItem, so pages created later start in the current caption state.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    /**
     * Obtained in onCreate and passed to every fragment, so pages can draw from one cache.
     */
    private ImageCache imageCache = null;




    /**
     * Copies the asset at the index into a folder under public Pictures, using a name not yet
     * taken, and returns its file Uri. It returns null when the index has no asset path. For
     * example, an asset ending in cat.png exported for wallpaper becomes wallpaper.png, or
     * wallpaper1.png if that name exists.
     */
    private Uri exportPhotoToPictures(int photoIndex, boolean forWallpaper) {
    	String photoFileName = getPhotoAssetPath(photoIndex);
        if (photoFileName == "") return null; else {
        Uri photoUri = Uri.parse(photoFileName);
        if (photoUri != null) {
            File photoFile = null;
            String name = photoUri.getLastPathSegment();
            // The extension keeps its dot and starts at the last dot, so "a.b.jpg" gives ".jpg".
            String ext = name.substring(name.lastIndexOf("."));
            String assetName = name;
            // For wallpaper the base name is always replaced by "wallpaper" while the asset's
            // extension is kept, so repeated exports give wallpaper.jpg, wallpaper1.jpg and so on
            // instead of overwriting.
            if (forWallpaper) {
            	if (name == null || "".equals(name)) {
            		name = "wallpaper";
            		ext = ".jpg";
            		assetName = "wallpaper";
            	} else {
            		name = "wallpaper";
            		assetName = "wallpaper";
            	}
            } else {
        		if (name == null || "".equals(name)) {
        			name = "image";
            		ext = ".jpg";
            		assetName = "image";
            	}
            }

            File storageLocation = null;
            // On API 8 and above the platform's public Pictures directory is used; older devices
            // get the same layout built by hand under the external storage root.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                storageLocation = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Draw superhero Step by Step");
            } else {
                storageLocation = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Draw superhero Step by Step");
            }
            // Creates the whole folder tree on the first export.
            if (!storageLocation.exists()) {
                storageLocation.mkdirs();
            }
            String fileUri = storageLocation.getAbsolutePath();

            // pick a file name that is not taken yet
            if (fileUri != null) {
                fileUri = uniqueFileUri(fileUri, assetName, ext);
            }
            Uri uri = null;
            if (fileUri != null) {
                uri = Uri.parse(fileUri);
                if (uri != null) {
                    photoFile = new File(uri.getPath());
                }
            }


            if (photoFile != null) {
                // copy file, updating media database afterwards (so that
                // the file appears in content provider)
                try {
                    // openFd needs the asset to be stored uncompressed in the package; otherwise
                    // it throws an IOException, which lands in the catch below.
                    copyAssetToFile(getResources().getAssets().openFd(photoFileName), photoFile);
                    // Asks the media scanner to index the new file; setPhotoAs then looks the file
                    // up in the media store by its path.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                } catch (IOException e) {
                    // The partly written file is removed, but the Uri is still returned, so a
                    // caller cannot assume the file exists.
                    photoFile.delete();
                    e.printStackTrace();
                }
            }
            return uri;
        }

        return null;}
    }

    /**
     * Return a unique Uri for a file with given base name (without
     * extension) and extension.
     */
    private static String uniqueFileUri(String baseDir, String baseName, String ext) {
        // Tries baseName+ext first, then appends 1, 2, ... until no file exists. For example, with
        // image.jpg and image1.jpg present the result is image2.jpg.
        String fileName = baseName + ext;
        File f = new File(baseDir, fileName);
        int idx = 0;
        while (f.exists()) {
            idx++;
            fileName = baseName + idx + ext;
            f = new File(baseDir, fileName);
        }
        // The result is a file-scheme string, not a Uri, joining the folder and the chosen name
        // with the platform separator.
        return "file://" + baseDir + File.separator + fileName;
    }


    /**
     * Entry point of the set-as flow from both menus. If permission is already granted it calls
     * setPhotoAs on the current page at once. Otherwise it asks for permission, with or without a
     * rationale dialog, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        // This code must match case 2 in onRequestPermissionsResult.
        this.storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationale = getString(R.string.file_save_permission_request);
                // One listener serves both buttons; only the positive button requests the
                // permission, and cancel just closes the dialog so nothing further happens.
                DialogInterface.OnClickListener buttonOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // user tapped OK
                                ActivityCompat.requestPermissions(Gallery160266_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Gallery160266_Content.this.storagePermissionRequestCode);
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, buttonOnClickListener)
                        .setNegativeButton(android.R.string.cancel, buttonOnClickListener);

                builder.create().show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        this.storagePermissionRequestCode);
            }
        } else {
            // Permission already held, so no request round trip is needed.
            setPhotoAs(pager.getCurrentItem());
        }
    }


    /**
     * Set caption state for specified fragment.
     *
     * @param position  Index of fragment
     * @param visible   Whether to make caption visible
     * @param immediate Whether to perform changes immediately or with animation
     */
    private void setFragmentCaptionState(int position, boolean visible, boolean immediate) {
        // The bounds check matters because onPageScrolled also passes position + 1, which equals
        // getCount() on the last page.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // instantiateItem returns the existing fragment or creates one, and the adapter's
            // override also records it in the weak-reference map.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(visible, immediate);
            }
        }
    }

    /**
     * Streams the asset into dest in 8 KB chunks, closes both streams in the finally block, and
     * rethrows any IOException after logging it. Deleting a partly written dest is left to the
     * caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dest) throws IOException {
        byte[] buf = new byte[8192];
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));
            // read returns -1 at the end of the stream; only len bytes are written because the
            // last chunk is usually shorter than the buffer.
            for (int len; (len = in.read(buf)) != -1; ) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Wraps an ACTION_SEND for the asset at the index in a chooser. It returns null when sharing
     * is off or the index has no asset path.
     */
    private Intent createShareIntent(int index) {
        Intent shareIntent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The MIME type is fixed to JPEG whatever the asset's extension is.
                intent.setType("image/jpeg");
                String photoFileName = getPhotoAssetPath(index);
                if (photoFileName != "") {
                    // The asset path is appended to the provider's content URI, so the receiving
                    // app reads the image through that provider rather than from a file.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + photoFileName));
                    shareIntent = intent;
                }
            }
        }

        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        } else {
            return null;
        }
    }

    /**
     * Maps a page index to its asset path inside the gallery folder. It returns "" for an index
     * out of range or a blank array entry: index 0 with entry "a.jpg" gives the folder plus
     * "/a.jpg", while index -1 gives "".
     */
    private String getPhotoAssetPath(int photoIndex) {
        String photoFileName = "";
        // The array is read from resources again on every call; nothing is cached.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery160266_photo_files);
        if (photoIndex >= 0 && photoIndex < photoFiles.length) {
            String photoFile = photoFiles[photoIndex];
            if (!"".equals(photoFile)) {
                photoFileName = "Gallery160266/gallery_828331_685324_160266" + "/" + photoFile;
            }
        }
        return photoFileName;
    }
	


	
    /**
     * On API 9 and above, or when WallpaperHelper asks for the chooser, it exports the asset,
     * resolves a media-store content Uri and offers it through an ACTION_ATTACH_DATA chooser,
     * writing the asset directly only if no activity can be started. On older devices without the
     * chooser it writes the asset straight to WallpaperManager.
     */
    private void setPhotoAs(int photoIndex) {
        if (wallpaperEnabled) {
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {

            if (wallpaperEnabled) {
            String photoFileName = getPhotoAssetPath(photoIndex);
            if (photoFileName != "") {
                Uri photoUri = exportPhotoToPictures(photoIndex, wallpaperEnabled);
                File f = new File(photoUri.getPath());
                String absPath = f.getAbsolutePath();
                Uri uri = null;

                // Looks for an existing media-store row whose DATA column equals the exported
                // file's absolute path.
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{absPath}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (f.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, absPath);
                    uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (uri != null) {
                	
                	   // ACTION_ATTACH_DATA is the standard "set picture as" action; the mimeType
                	   // extra and the grant flags let the chosen app read the content Uri.
                	   Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                       wallpaperIntent.setDataAndType(uri, "image/*");
                       wallpaperIntent.putExtra("mimeType", "image/*");
                       wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                       
                       Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(
                    		   R.string.set_as_chooser_title));
                       // The chooser is started in a new task.
                       chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                       // Two events are logged: one labelled with the asset path, and one without
                       // a label for an overall count.
                       Analytics.trackEvent(getActivityTypeForAnalytics(), "Set picture as", photoFileName);
                       Analytics.trackEvent(getActivityTypeForAnalytics(), "Set picture as");
                       
                       try {
                           startActivity(chooserIntent);
                       } catch (ActivityNotFoundException ex) {
                    	   // Used only when the chooser itself cannot be started: the helper's
                    	   // fallback handler if there is one, otherwise a direct wallpaper write.
                    	   if (WallpaperHelper.hasFallbackHandler()) {
                    		   WallpaperHelper.launchFallbackHandler(this);
                    	   } else {
                    		   try {
                    		       if (photoFileName != "") {
                    		           try {
                    		               // Set before the write, so the ACTION_WALLPAPER_CHANGED
                    		               // broadcast triggers the success toast; it is reset
                    		               // below when the write fails.
                    		               wallpaperChangePending = true;
                    		               InputStream is = null;
                    		               is = getResources().getAssets().open(photoFileName);

                    		               WallpaperManager wm = WallpaperManager.getInstance(this);
                    		               try {
                    		                   wm.setStream(is);
                    		               } finally {
                    		                   // The asset stream is closed even when setStream
                    		                   // throws.
                    		                   is.close();
                    		               }

                    		               Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", photoFileName);
                    		               Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper");

                    		           } catch (IOException ioe) {
                    		               wallpaperChangePending = false;
                    		               Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    		           }
                    		       }
                    		   } catch (NullPointerException npe) {
                    		       // the fallback is skipped silently
                    		   }
                    	   }
                       }
                   } else {
                       // Neither the query nor the insert gave a content Uri, so the user is told
                       // the wallpaper could not be set.
                       Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                   }
               }
           }

        } else {
        	   // On older devices without the chooser the asset bytes go straight to the
        	   // wallpaper, with the same pending flag and analytics as the fallback above.
        	   if (wallpaperEnabled) {
                   String photoFileName = getPhotoAssetPath(photoIndex);
                   if (photoFileName != "") {
                       try {
                           wallpaperChangePending = true;
                           	InputStream is = null;
                           	is = getResources().getAssets().open(photoFileName);

                           	WallpaperManager wm = WallpaperManager.getInstance(this);
                           	try {
                           	    wm.setStream(is);
                           	} finally {
                           	    is.close();
                           	}

                           	Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", photoFileName);
                           	Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper");

               		       	} catch (IOException ioe) {
               		          wallpaperChangePending = false;
               		           Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
               		         }
               		       }
        	   
        	   }
        }
        }
    }

    /**
     * Broadcast receiver observing for wallpaper changes.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Toasts only for changes this activity started, then clears the flag, so later
            // wallpaper changes made elsewhere show nothing.
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }

    // page scrolled: update captions of the current and the next page
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While scrolling, both the current and the next page can be on screen, so both are synced
        // without animation.
        setFragmentCaptionState(position, captionsVisible, false);
        setFragmentCaptionState(position + 1, captionsVisible, false);
    }

    // scroll state changes need no handling
    @Override
    public void onPageScrollStateChanged(int scrollState) {
    }

    // page selected
    @Override
    public void onPageSelected(int position) {
        pager.currentPhotoView = null;

        // The newly selected page is synced without animation in case it was created before the
        // last toggle.
        setFragmentCaptionState(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery160266_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts and returns any other style
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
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

    /**
     * Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2
     * is consumed without action, and any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    break;
                case 2:
                    // nothing to do for this group
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Caption state is restored before the adapter is created, so the first fragments built by
     * getItem get the right value. The wallpaper receiver is registered here and released in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery160266_activity_title);

        // restore caption state
        if (savedInstanceState != null) {
            // True is the default when the bundle has no saved value.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabledByDefault;
        }


        imageCache = ImageCache.getInstance(this);

        IntentFilter wallpaperChangeIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with unregisterReceiver in onDestroy, or the receiver outlives the
        // activity.
        registerReceiver(wallpaperReceiver, wallpaperChangeIntentFilter);

        // create pager adapter
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // setup view pager
        pager = findViewById(R.id.pager);

        // 16 dp is converted to pixels for the gap between pages; at density 2.0 that is 32 px.
        pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        pager.setAdapter(pagerAdapter);
        // This activity receives page events and uses them to keep caption state in sync.
        pager.setOnPageChangeListener(this);

        // get start index if it is provided
        if (useIntentStartIndex) {
            // The start page comes from the "index_position" extra, where -1 means it is absent;
            // false jumps to the page without a scroll animation.
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // show ads if available
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    /**
     * The group ids used here, 1 for wallpaper and 3 for share, are what onContextItemSelected
     * switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes inflated items that are switched off, then adds the share item as an always-visible
     * action with an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate options menu
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // remove menu items that don't apply
        if (menu != null) {
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // add menu items that don't exist
        if (shareEnabled) {
            MenuItem itemShare = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                itemShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Repeats the ad load when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // show ads if available
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the receiver registered in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Toggling captions animates the current page and updates every other live fragment at once
     * through the adapter's weak map. Pages created later get the new value through getItem.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int position = pager.getCurrentItem();
                setFragmentCaptionState(position, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment frag = null;
                    // The map is keyed by position; an entry may be missing or hold a cleared
                    // reference, and both cases are skipped.
                    WeakReference<Fragment> weakReference = pagerAdapter.fragments.get(i);
                    if (weakReference != null) {
                        frag = weakReference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) frag;
                    if (i != position && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;



            case R.id.share:
                startActivity(createShareIntent(pager.getCurrentItem()));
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array, as when the request is cancelled, does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setPhotoAs(pager.getCurrentItem());
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // restore state BEFORE super.onRestoreInstanceState()
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save caption state in instance state bundle
        if (outState != null) {
            // The same key is read back in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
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
     * Builds one photo fragment per asset and keeps a weak reference per position, so the activity
     * can reach live fragments without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup view, int position, Object object) {
            // The map entry stays but its reference is cleared, and the caption loop treats that
            // the same as a missing fragment.
            super.destroyItem(view, position, object);
            // cleanup
            WeakReference<Fragment> weakReference = fragments.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file array; the title and caption arrays indexed
            // in getItem must be at least as long.
            Resources resources = getResources();
            String[] photoFiles = resources.getStringArray(R.array.Gallery160266_photo_files);
            return photoFiles.length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFileNames = resources.getStringArray(R.array.Gallery160266_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery160266_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery160266_photo_captions);
                if (photoFileNames != null && photoTitles != null && photoCaptions != null) {
                    // Builds the same asset path as getPhotoAssetPath and passes the current
                    // caption state and the shared cache.
                    return PhotoViewerFragment.newInstance(
                            "Gallery160266" + "/" + "gallery_828331_685324_160266" + "/" + photoFileNames[position],
                            photoTitles[position],
                            photoCaptions[position],
                            captionsVisible,
                            imageCache);
                }
            }

            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup view, int position) {
            Object object = super.instantiateItem(view, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                // cleanup if previous fragment exists
                WeakReference<Fragment> weakReference = fragments.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                // Each call replaces the entry, so the map always points at the latest fragment
                // for that position.
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }
    }
}
