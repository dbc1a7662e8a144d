/*
 * Shows a screen-sized grid of photo thumbnails taken from one asset folder. Tapping a photo opens
 * a detail screen at that position, and a long press offers menu items to share the photo or set
 * it as wallpaper. The nested adapter's holders report taps and menu choices by adapter position.
 * The wallpaper item first gets storage write permission, then setPhotoAs either writes the
 * wallpaper directly on old devices or copies the asset to public Pictures and opens a set-as
 * chooser. Sharing sends a content URI that FileAssetProvider maps back to the asset, and a
 * receiver kept from onCreate to onDestroy shows a toast after a wallpaper change made here.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery160257 extends AndromoActivity implements ItemClickListener {
    /**
     * Static, so that the adapter's static holder class can read it; it gates both the Share menu
     * item and its handling.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once, when the class loads. When it is false, neither the wallpaper menu item nor
     * setPhotoAs does anything.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    ThumbnailAdapter adapter;
    protected RecyclerView recyclerView;
    int calculatedColumnCount = -1;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Request code passed with the permission request; onRequestPermissionsResult acts only on
     * code 2.
     */
    int permissionRequestCode;
    /**
     * Holds the long-pressed position across the asynchronous permission request, so the result
     * callback can finish setting the wallpaper.
     */
    private int selectedItemId;
    private int pendingIndex = -1;
    /**
     * Set just before the wallpaper is written directly, and cleared on failure or once the change
     * broadcast has shown its toast. Only changes made here therefore produce the message.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Edge length in pixels of each square thumbnail, computed in onCreate.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a spaced grid; 0 and any other value give a vertical list.
     */
    private int layoutMode = 1;

    /**
     * Handles the system wallpaper-changed broadcast registered in onCreate.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private Uri exportPhoto(int itemId, boolean asWallpaper) {
        Uri exportedPhotoUri = null;
        String photoPath = photoPath(itemId);
        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                String filenameBase = uri.getLastPathSegment();
                // The extension includes the dot and starts at the last dot of the segment, so
                // cat.png gives .png.
                String filenameExt = filenameBase.substring(filenameBase
                        .lastIndexOf("."));
                if (asWallpaper) {
                    if (filenameBase != null && !"".equals(filenameBase)) {
                        filenameBase = "wallpaper";
                    } else {
                        filenameBase = "wallpaper";
                        filenameExt = ".jpg";
                    }
                } else if (filenameBase == null || "".equals(filenameBase)) {
                    filenameBase = "image";
                    filenameExt = ".jpg";
                }

                File saveDirectory;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // Try to save pictures to the public "Pictures" folder.
                    saveDirectory =
                            new File(
                                    Environment
                                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                    File.separator
                                            + "Draw superhero Step by Step");
                } else {
                    saveDirectory =
                            new File(Environment
                                    .getExternalStorageDirectory()
                                    + File.separator
                                    + "Pictures"
                                    + File.separator
                                    + "Draw superhero Step by Step");
                }

                // mkdirs also creates missing parent folders. Its result is not checked, and a
                // folder that could not be made leads to an IOException when the copy opens its
                // target.
                if (!saveDirectory.exists()) {
                    saveDirectory.mkdirs();
                }
                String uniqueUri = null;
                final String saveDirectoryPath = saveDirectory
                        .getAbsolutePath();
                if (saveDirectoryPath != null) {
                    uniqueUri = uniqueFileUri(saveDirectoryPath,
                            filenameBase, filenameExt);
                }
                if (uniqueUri != null) {
                    exportedPhotoUri = Uri.parse(uniqueUri);
                }

                File exportedPhotoFile = null;
                if (exportedPhotoUri != null) {
                    exportedPhotoFile = new File(exportedPhotoUri.getPath());
                }

                final Resources res = getResources();
                if (exportedPhotoFile != null) {
                    try {
                        // Opens the bundled asset by its asset path so it can be streamed into the
                        // new file.
                        AssetFileDescriptor afd = res.getAssets().openFd(
                                photoPath);
                        copyStream(afd, exportedPhotoFile);
                        // Asks the media scanner to index the new file so that it shows up in the
                        // media store.
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                exportedPhotoUri));
                    } catch (IOException e) {
                        // A partly written file is removed when the copy fails.
                        exportedPhotoFile.delete();
                        e.printStackTrace();
                    }
                }
            }
        }
        return exportedPhotoUri;
    }

    private static String uniqueFileUri(String saveDirectoryPath,
            String basename, String ext) {
        String fileName = basename + ext;
        int counter = 0;
        File file = new File(saveDirectoryPath, fileName);
        while (file.exists()) {
            counter++;
            fileName = basename + counter + ext;
            file = new File(saveDirectoryPath, fileName);
        }
        return "file://" + saveDirectoryPath + File.separator + fileName;
    }

    /**
     * Streams the asset into targetFile in 8 KB chunks, overwriting any existing content. Both
     * streams are closed in finally, and IO errors are printed and rethrown.
     */
    private static void copyStream(AssetFileDescriptor afd, File targetFile)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            int readLen;
            while ((readLen = in.read(buf)) != -1) {
                out.write(buf, 0, readLen);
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

    private String photoPath(int itemId) {
        // Return the asset path of the photo, or an empty string
        String photoPath = "";
        Resources res = getResources();
        // itemId must be a valid index into photo_files, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        String[] photoFilesArray = res
                .getStringArray(R.array.Gallery160257_photo_files);
        if (!"".equals(photoFilesArray[itemId])) {
            // Uses the same folder prefix as the adapter's thumbnails. Both lists are indexed by
            // adapter position, so their orders must match.
            photoPath = "Gallery160257/gallery_828331_685324_160257/" + photoFilesArray[itemId];
        }
        return photoPath;
    }

    /**
     * Does nothing unless wallpaperEnabled is true. Below API 9, and only when
     * WallpaperHelper.useSetAsChooser() is false, it writes the wallpaper directly. Otherwise it
     * exports the photo and offers an attach-data chooser.
     */
    private void setPhotoAs(int itemId) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                    && !WallpaperHelper.useSetAsChooser()) {
                String photoPath = photoPath(itemId);
                if (photoPath != "") {
                    try {
                        // Set before setStream, so the wallpaper-changed broadcast that follows
                        // finds the flag and shows the success toast.
                        wallpaperPending = true;
                        InputStream ims = getResources().getAssets()
                                .open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(ims);
                        } finally {
                            ims.close();
                        }
                        // Two events are sent, one labelled with the asset path and one without a
                        // label.
                        Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperEnabled) {
                String photoPath = photoPath(itemId);
                if (photoPath != "") {
                    // wallpaperEnabled is always true inside this branch, so the export is always named
                    // as a wallpaper.
                    Uri exportedPhotoUri = exportPhoto(itemId, wallpaperEnabled);
                    Uri destinationUri = null;
                    // Needs a non-null export result; the absolute file path is the key for the
                    // media-store lookup below.
                    File file = new File(exportedPhotoUri.getPath());
                    String filePath = file.getAbsolutePath();

                    // Look up the exported file in the media store, or insert it
                    ContentResolver cr = getContentResolver();
                    // Looks for an existing media-store row whose DATA column equals the exported
                    // file path.
                    Cursor cursor = cr.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.Media._ID },
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[] { filePath }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.Images.Media._ID));
                        // Builds a content URI for that row; for example, id 42 gives
                        // EXTERNAL_CONTENT_URI followed by /42.
                        destinationUri = Uri
                                .withAppendedPath(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        String.valueOf(id));
                    } else if (file.exists()) {
                        // No row exists yet but the file does, so a row holding only its path is
                        // inserted and the returned content URI is used.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        destinationUri = cr.insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                values);
                    }
                    // Closed on every branch once the URI has been taken from it.
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (destinationUri != null) {
                        // ATTACH_DATA with the media-store URI lets the user pick an app that uses
                        // the picture, for example as wallpaper. Read and write grants travel with
                        // the URI.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(destinationUri, "image/*");
                        // The MIME type is also put in a mimeType extra, alongside the intent's
                        // own type.
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent,
                                getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Analytics.trackEvent("Photo", "Set picture as", photoPath);
                        Analytics.trackEvent("Photo", "Set picture as");
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException e) {
                            // No app can take the chooser. WallpaperHelper's fallback is used if
                            // there is one; otherwise the wallpaper is set straight from the
                            // asset, as on old devices.
                            if (WallpaperHelper.hasFallbackHandler()) {
                                WallpaperHelper.launchFallbackHandler(this);
                            } else {
                                try {
                                    if (photoPath != "") {
                                        try {
                                            wallpaperPending = true;
                                            InputStream ims = getResources()
                                                    .getAssets().open(photoPath);
                                            try {
                                                WallpaperManager.getInstance(this)
                                                        .setStream(ims);
                                            } finally {
                                                ims.close();
                                            }
                                            Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                                            Analytics.trackEvent("Photo", "Set as wallpaper");
                                        } catch (IOException e2) {
                                            wallpaperPending = false;
                                            Toast.makeText(
                                                    this,
                                                    R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e2) {
                                }
                            }
                        }
                    } else {
                        // Reached when neither the lookup nor the insert produced a media-store
                        // URI.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register wallpaper update event listener
        final IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, or the
        // receiver leaks or unregistering throws.
        registerReceiver(wallpaperReceiver, intentFilter);

        // -1 means the column count has not been set yet, so it is computed only once.
        if (calculatedColumnCount == -1) {
            calculatedColumnCount = ColumnCalculator.calculate(this);
        }

        super.setToolbarTitle(R.string.Gallery160257_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // The layout may lack R.id.recycler. In that case no list is set up, but the ad still
        // loads.
        if (recyclerView != null) {
            final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Initial thumbnail size: a third of the smaller screen dimension
            thumbnailSize = Math.min((display.getWidth() / 3), (display.getHeight() / 3));
            // Approximation of fitting columns and thumbnail size
            columnCount = display.getWidth() / thumbnailSize;
            // Rounds the column count up when the thumbnail size does not divide the width evenly.
            // For example, width 1000 and height 1700 give min(333, 566) = 333, then 1000/333 = 3
            // columns; 3 < 3.003, so there are 4 columns and the final size is 1000/4 = 250.
            if (columnCount < ((double) display.getWidth() / (double) thumbnailSize)) {
                columnCount++;
            }
            // Final thumbnail size
            thumbnailSize = display.getWidth() / columnCount;

            // Changes to the adapter do not change the list's own size, so RecyclerView can skip
            // relaying out its parent.
            recyclerView.setHasFixedSize(true);

            // default sits before case 0, so any unknown mode falls through to the linear layout.
            switch (layoutMode) {
                default:
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // The activity is passed as the ItemClickListener, so taps come back to onItemClick.
            adapter = new ThumbnailAdapter(this, thumbnailSize, this);

            if (layoutMode == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        // Runs whether or not a list was found.
        AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * A static nested class, so it reads the outer class's static share and wallpaper flags. It does
     * not hold an activity reference.
     */
    public static final class ThumbnailAdapter extends RecyclerView.Adapter {

        /**
         * Binds one grid cell. A tap reports the adapter position to the listener, and a long
         * press builds a context menu whose item ids carry that position.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener listener = null;

            public ThumbnailHolder(View view, int dimension, ItemClickListener listener) {
                super(view);
                this.listener = listener;
                view.setOnClickListener(this);
                // With both actions disabled there is nothing to offer, so no context menu is
                // attached.
                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                thumbnail = view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces a square thumbnail of dimension by dimension pixels. The LayoutParams
                    // type assumes a LinearLayout parent in the entry layout.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(
                            dimension, dimension));
                }
            }

            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    // The position can be RecyclerView.NO_POSITION (-1) while the item is being
                    // removed; it is passed on unchanged.
                    final int index = getAdapterPosition();
                    listener.onItemClick(index);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the menu item id and is read back by onContextItemSelected.
                // Group 1 means wallpaper and group 3 means share.
                int photoId = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, photoId, 0,
                            R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, photoId, 0,
                            R.string.photo_context_menu_share);
                }
            }
        }

        private ImageCache imageCache = null;
        private final LayoutInflater inflater;
        /**
         * Lists the thumbnail file names to show; its length sets the item count.
         */
        int photoArrayId = R.array.Gallery160257_photo_index_files;
        String photoFiles[];
        Resources res;
        private int thumbnailSize;
        private ItemClickListener listener;

        /**
         * Loads the name list once. The inflater field is set here, but onCreateViewHolder
         * inflates from the parent's context.
         */
        public ThumbnailAdapter(Context context, int dimension, ItemClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            res = context.getResources();
            photoFiles = res.getStringArray(photoArrayId);
            thumbnailSize = dimension;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder viewHolder = (ThumbnailHolder) holder;
            if (viewHolder != null && viewHolder.thumbnail != null) {
                String photoFilename = photoFiles[position];
                // Thumbnails share their asset folder with the full photos; the name comes from
                // the index list, not from photo_files.
                String filePath = "Gallery160257/gallery_828331_685324_160257/" + photoFilename;

                ImageLoadCallback callback = new ImageLoadCallback(
                        viewHolder.thumbnail, filePath);
                // The tag marks which path this view is waiting for. It is cleared when the cache
                // returns a bitmap at once, and otherwise left in place for the callback.
                viewHolder.thumbnail.setTag(filePath);
                final BitmapDrawable bitmap = imageCache.loadBitmap(
                        filePath, callback);
                if (bitmap != null) {
                    viewHolder.thumbnail.setImageDrawable(bitmap);
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            // Every cell gets the same square size computed by the activity.
            return new ThumbnailHolder(view, thumbnailSize, listener);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Opens the detail activity, looked up by class name, at the tapped index. CLEAR_TOP
        // brings back an instance already in the task and drops the activities above it. If the
        // class is not found, the tap does nothing.
        try {
            Class<?> contentClass = Class
                    .forName("com.lantatro.draw.iron.flash.Gallery160257_Content");
            Intent intent = new Intent(this, contentClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again into the same layout when the base class triggers a delayed load.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery160257_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the string material.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        // This override and those below it only call through to the base class.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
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
        // super runs first, then the receiver registered in onCreate is removed.
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position set in onCreateContextMenu, and the group id selects
        // the action.
        int photoId = item.getItemId();
        int groupId = item.getGroupId();

        // A NO_POSITION id means the item has left the adapter, so the base class handles it.
        if (photoId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        } else {
            switch (groupId) {
                case 1: // Set as wallpaper
                    if (wallpaperEnabled) {
                        // Code 2 and the saved position are read back in
                        // onRequestPermissionsResult.
                        permissionRequestCode = 2;
                        selectedItemId = photoId;
                        // Writing into public Pictures needs WRITE_EXTERNAL_STORAGE before
                        // exportPhoto runs.
                        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        if (ContextCompat.checkSelfPermission(
                                this, permission) != PackageManager.PERMISSION_GRANTED) {
                            // After an earlier denial an explanation is shown first. Only its OK
                            // button sends the request; Cancel leaves the permission as it is.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this, permission)) {
                                final String message = getString(R.string.file_save_permission_request);
                                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery160257.this, new String[]{permission}, permissionRequestCode);
                                                break;
                                        }
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create()
                                        .show();
                            } else {
                                ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
                            }
                        } else {
                            // Permission is already granted, so the wallpaper is set right away.
                            setPhotoAs(selectedItemId);
                        }
                    }
                    // The menu choice counts as handled even when wallpaper is disabled.
                    return true;
                case 2:
                    // Group 2 is consumed without any action.
                    return true;
                case 3: // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (shareEnabled) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String photoPath = photoPath(photoId);
                            if (photoPath != "") {
                                // The asset path follows the provider authority. FileAssetProvider
                                // strips the leading slash from the URI path and opens that asset.
                                shareIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + photoPath));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                // A blank photo entry leaves nothing to share, so no chooser is
                                // started.
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2, the wallpaper request, is handled here. An empty grantResults, as happens
        // when the request is interrupted, counts as not granted.
        switch (requestCode) {
            case 2: {
                // Continue only if the permission was granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the position saved before the request was sent.
                    setPhotoAs(selectedItemId);
                }
                break;
            }
            default: {
                // Any other request code is passed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
