/*
 * Shows a scrollable grid of photo thumbnails read from bundled assets. Tapping a photo opens a
 * detail screen, and a long press offers a context menu to set the photo as wallpaper or share it.
 * onCreate sizes the thumbnails from the display and builds a PhotoAdapter, which loads images
 * through an image cache and reports clicks back to the activity as its ItemClickListener. The
 * wallpaper path first checks write-storage permission, keeping the chosen position in
 * pendingItemPosition across the asynchronous request. It then copies the asset to a public
 * pictures folder, registers the copy with the media store and offers a "set as" chooser, setting
 * the wallpaper directly when no app handles that. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast only while wallpaperPending is set.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Activity for the photo grid; it also acts as the adapter's click listener, since onCreate passes
 * this to the PhotoAdapter.
 */
public class Gallery160264 extends AndromoActivity implements ItemClickListener {

    /* static fields */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();
    /**
     * Static so the static nested view holder can read it; when false, no share entry is added to
     * the context menu and the share case does nothing.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once, when the class loads; when false, the view holder adds no wallpaper menu
     * entry and setPhotoAs returns immediately.
     */
    private static boolean wallpaperEnabled = (!DeviceCapabilities.isWallpaperRestricted());
    /**
     * -1 marks "not yet computed", so onCreate calls ColumnCalculator only the first time.
     */
    int calculatedColumnCount = -1;
    /* data fields - wallpaper */
    private int pendingIndex = -1;
    /**
     * Set just before a direct WallpaperManager call and cleared by the receiver or on failure, so
     * the success toast appears only for wallpaper changes started here.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; the same instance must be used for
     * both calls.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /* views */
    protected RecyclerView recyclerView;
    /**
     * Chosen in onCreate from layoutMode: grid with columnCount columns for 1, linear otherwise.
     */
    protected RecyclerView.LayoutManager layoutManager;
    /* adapters */
    PhotoAdapter photoAdapter;

    /* layout and column computation */
    private int itemSize = 0;
    /**
     * Number of grid columns, derived in onCreate from the display width together with itemSize.
     */
    private int columnCount = 0;
    /* layout constants - use layoutMode to pick a LayoutManager; 1 is grid (default), 0 is linear */
    private int layoutMode = 1;
    /* permission handling */
    int permissionRequestCode;
    /**
     * Adapter position of the photo chosen for wallpaper, kept so onRequestPermissionsResult can
     * finish the action after the permission dialog.
     */
    private int pendingItemPosition;

    /**
     * An inner, non-static class so it can read and clear the outer activity's wallpaperPending
     * flag.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Wallpaper changes made elsewhere arrive with the flag false and produce no toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private static String uniqueFileUri(String parent, String name, String extension) {
        int counter = 0;
        String fileName = name + extension;
        File file = new File(parent, fileName);
        while (file.exists()) {
            counter++;
            fileName = name + counter + extension;
            file = new File(parent, fileName);
        }
        return "file://" + parent + File.separator + fileName;
    }

    /**
     * Copies the asset's bytes into outputFile through an 8 KB buffer. IOExceptions are printed
     * and rethrown, so the caller can delete a partly written file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File outputFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            int read;
            // read returns -1 at end of stream; only the bytes actually read are written, so a
            // short last chunk of, say, 3000 bytes writes exactly 3000.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output stream also flushes its remaining bytes to the file; an
            // error while closing is rethrown like a copy error.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a grid position to an asset path inside the gallery folder using the photo_files string
     * array. An empty array entry yields "", which callers treat as "no photo".
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery160264_photo_files);
        if (!"".equals(photoFiles[position])) {
            return "Gallery160264/gallery_828331_685324_160264/" + photoFiles[position];
        }
        return "";
    }

    /**
     * Copies the photo at position into a public Pictures subfolder and returns the copy's file
     * Uri, or null when there is no asset path. For a wallpaper the copy is named "wallpaper" and
     * keeps the asset's extension. Example: an asset ending in cat.png becomes wallpaper.png, or
     * wallpaper1.png if that name is taken. If the copy fails, the partial file is deleted but the
     * Uri is still returned.
     */
    private Uri copyPhotoToGallery(int position, boolean forWallpaper) {
        final String photoAsset = getPhotoAssetPath(position);
        File outputFile = null;
        if (photoAsset != "") {
            Uri uri = Uri.parse(photoAsset);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // The extension is taken from the last dot onward, so "cat.png" gives ".png".
                String extension = fileName.substring(fileName.lastIndexOf("."));
                if (forWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }

                File directory;
                // From FROYO on, the platform's public pictures directory is used; older versions
                // build the same Pictures path under external storage by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        File.separator + "Draw superhero Step by Step");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                        + File.separator + "Draw superhero Step by Step");
                }
                // mkdirs also creates any missing parent directories.
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                String fileUri = directory.getAbsolutePath();
                if (fileUri != null) {
                    fileUri = uniqueFileUri(fileUri, fileName, extension);
                }
                Uri resultUri;
                if (fileUri != null) {
                    resultUri = Uri.parse(fileUri);
                    if (resultUri != null) {
                        outputFile = new File(resultUri.getPath());
                    }
                } else {
                    resultUri = null;
                }

                if (outputFile != null) {
                    try {
                        AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(photoAsset);
                        copyAssetToFile(assetFileDescriptor, outputFile);
                        // The media scanner broadcast makes the new copy visible to gallery apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));
                        return resultUri;
                    } catch (IOException e) {
                        // Removes a partly written copy; callers still receive the Uri, and
                        // setPhotoAs later checks whether the file exists.
                        outputFile.delete();
                        e.printStackTrace();
                        return resultUri;
                    }
                }

                return resultUri;
            }
        }
        return null;
    }

    /**
     * Sets the photo at position as wallpaper by one of two routes. On GINGERBREAD and later, or
     * when WallpaperHelper asks for it, the photo is copied out, resolved to a media store Uri and
     * offered to other apps through a "set as" chooser. Otherwise, or when no app can handle the
     * chooser, the asset stream is handed straight to WallpaperManager.
     */
    private void setPhotoAs(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        String photoAsset;
        // Selects the chooser route; the else branch streams the asset to WallpaperManager without
        // any copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
            if (wallpaperEnabled) {
                photoAsset = getPhotoAssetPath(position);
                if (photoAsset != "") {
                    // wallpaperEnabled is true at this point, so the copy is always named
                    // "wallpaper".
                    Uri resultUri = copyPhotoToGallery(position, wallpaperEnabled);
                    File outputFile = new File(resultUri.getPath());

                    // find the saved copy in the media store, or register it there
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{outputFile.getAbsolutePath()}, null);
                    // A matching row gives a content Uri ending in its id (e.g.
                    // .../images/media/42). If there is no row but the file exists, a new row is
                    // inserted. If neither holds, the Uri becomes null and the failure toast is
                    // shown below.
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        long mediaId = cursor.getInt(index);
                        resultUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
                    } else if (outputFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, outputFile.getAbsolutePath());
                        resultUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        resultUri = null;
                    }
                    // The cursor is closed on every path once its id has been read.
                    if (cursor != null) {
                        cursor.close();
                    }

                    // use this intent if resultUri contains an image
                    if (resultUri != null) {
                        // ACTION_ATTACH_DATA is the platform "set as" action; the grant flags let
                        // the chosen app open the media store Uri.
                        Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        setAsIntent.setDataAndType(resultUri, "image/*");
                        setAsIntent.putExtra("mimeType", "image/*");
                        setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooserIntent = Intent.createChooser(setAsIntent,
                            getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the chooser start as its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Two events are logged: one carrying the asset path and one without it.
                        Analytics.trackEvent("Photo", "Set picture as", photoAsset);
                        Analytics.trackEvent("Photo", "Set picture as");

                        try {
                            startActivity(chooserIntent);
                        }
                        // no activity handles the set-as request: fall back to setting the wallpaper directly
                        catch (ActivityNotFoundException ex) {
                            // When startActivity finds no handler, a helper-provided handler is
                            // preferred over setting the wallpaper directly.
                            if (WallpaperHelper.hasFallbackHandler()) {
                                WallpaperHelper.launchFallbackHandler(this);
                            } else {
                                try {
                                    if (photoAsset != "") {
                                        try {
                                            // Set before setStream so that a wallpaper-changed
                                            // broadcast, whenever it arrives, finds the flag
                                            // already set.
                                            wallpaperPending = true;
                                            InputStream photoStream = getResources().getAssets().open(photoAsset);
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            try {
                                                wallpaperManager.setStream(photoStream);
                                            } finally {
                                                // The asset stream is closed even when setStream
                                                // throws.
                                                photoStream.close();
                                            }
                                            Analytics.trackEvent("Photo", "Set as wallpaper", photoAsset);
                                            Analytics.trackEvent("Photo", "Set as wallpaper");
                                        } catch (IOException e) {
                                            // Cleared on failure so a later, unrelated wallpaper
                                            // change does not show the success toast.
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                    // ignored
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // older platforms: set the wallpaper directly
            try {
                // Direct route: the asset is streamed to WallpaperManager without copying it to
                // storage.
                photoAsset = getPhotoAssetPath(position);
                if (photoAsset != "") {
                    wallpaperPending = true;
                    InputStream photoStream = getResources().getAssets().open(photoAsset);
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    try {
                        wallpaperManager.setStream(photoStream);
                    } finally {
                        photoStream.close();
                    }
                    Analytics.trackEvent("Photo", "Set as wallpaper", photoAsset);
                    Analytics.trackEvent("Photo", "Set as wallpaper");
                }
            } catch (IOException e) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The adapter drives RecyclerView behavior. It inflates item views, loads
     * thumbnails through the image cache and passes item clicks to the listener.
     */
    static public final class PhotoAdapter extends RecyclerView.Adapter {

        /* internal fields - image cache */
        private ImageCache imageCache = null;

        /* internal references */
        private final LayoutInflater inflater;
        /**
         * Kept so the photo list can be read once in the constructor.
         */
        Resources resources;

        /* internal fields - layout and sizing */
        private int thumbnailSize; // dimension in pixels of a small, square thumbnail

        /* internal fields - content properties and caches */
        int arrayResId = R.array.Gallery160264_photo_index_files;
        /**
         * Read from the photo_index_files array; getItemCount uses its length. The positions it
         * reports are looked up by getPhotoAssetPath in the photo_files array, so both arrays are
         * indexed by the same position.
         */
        String[] photoFiles;

        /* internal fields - event handling */
        private ItemClickListener itemClickListener;

        /**
         * The view holder for one thumbnail; it handles clicks and the context menu.
         */
        static public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

            /**
             * Null when the inflated layout has no view with the thumbnail id; binding then skips
             * the holder.
             */
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            /**
             * Every item gets a click listener, but a context menu listener only when wallpaper or
             * share is enabled; the thumbnail is forced to a square of thumbnailSize by
             * thumbnailSize pixels.
             */
            public PhotoViewHolder(View view, int thumbnailSize, ItemClickListener listener) {
                super(view);
                this.clickListener = listener;
                view.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                thumbnail = view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition can return NO_POSITION while the list is changing; the
                    // value is passed on unchanged.
                    int adapterPosition = getAdapterPosition();
                    clickListener.onItemClick(adapterPosition);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position is stored as the menu item id and the action as its group
                // id (1 wallpaper, 3 share); onContextItemSelected reads both back.
                int adapterPosition = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, adapterPosition, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, adapterPosition, 0, R.string.photo_context_menu_share);
                }
            }
        }

        /**
         * Constructs a new adapter over the photo index file list.
         */
        public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener itemClickListener) {
            inflater = LayoutInflater.from(context);
            // The shared cache instance serves and remembers the decoded thumbnails.
            imageCache = ImageCache.getInstance(context);

            this.resources = context.getResources();
            // The file list is read once per adapter, so getItemCount and binding do not touch
            // resources again.
            this.photoFiles = resources.getStringArray(this.arrayResId);
            this.thumbnailSize = thumbnailSize;
            PhotoAdapter.this.itemClickListener = itemClickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        /* Bind the thumbnail at this position to the view. */
        @Override
        final public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            PhotoViewHolder holder = (PhotoViewHolder) vh;
            if (holder != null && holder.thumbnail != null) {
                // Same folder prefix as getPhotoAssetPath, combined with the index list's file
                // name.
                String photoAsset = "Gallery160264/gallery_828331_685324_160264/" + photoFiles[position];
                ImageLoadCallback callback = new ImageLoadCallback(holder.thumbnail, photoAsset);
                // The tag records which asset this view is waiting for; it is cleared when the
                // cache returns a bitmap right away.
                holder.thumbnail.setTag(photoAsset);
                BitmapDrawable bitmap = imageCache.loadBitmap(photoAsset, callback);
                if (bitmap != null) {
                    holder.thumbnail.setImageDrawable(bitmap);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        /* Create a view holder for one grid entry. */
        @Override
        final public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, thumbnailSize, itemClickListener);
        }
    }

    @Override
    public final void onItemClick(int position) {
        try {
            Class<?> detailClass = Class.forName("com.lantatro.draw.iron.flash.Gallery160264_Content");
            Intent detailIntent = new Intent(this, detailClass);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("index_position", position);
            ActivityLauncher.launch(this, detailIntent);
        } catch (ClassNotFoundException cnfe) { // unable to launch activity
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Gallery160264_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Photo Index");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names the base activity uses to decide which screens count as parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static helper for the "material" style.
        return parentHelper.isParentReachable(this, "material");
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
        // The item id holds the adapter position set when the menu was built; NO_POSITION falls
        // through to the superclass.
        int itemPosition = item.getItemId();
        if (itemPosition != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // wallpaper
                    if (wallpaperEnabled) {
                        // Request code 2 matches the case handled in onRequestPermissionsResult.
                        permissionRequestCode = 2; // write
                        pendingItemPosition = itemPosition;
                        int permissionCheck = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // Without permission the request is made and the switch is left at once;
                        // the wallpaper is then set from onRequestPermissionsResult. With
                        // permission already granted, setPhotoAs runs directly below.
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // When a rationale should be shown, the dialog explains the need
                            // first; only its positive button starts the request, and Cancel
                            // leaves the action undone.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String msg = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery160264.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                                break;
                                        }
                                    }
                                };
                                new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).create().show();
                            } else {
                                ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                            break;
                        }

                        setPhotoAs(pendingItemPosition);
                    }
                    break;
                // No menu entry is ever added with group 2; selecting one is simply consumed.
                case 2:
                    break;
                case 3: // share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (shareEnabled) {
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            // The type is image/jpeg whatever the asset's extension.
                            sendIntent.setType("image/jpeg");

                            String photoAsset = getPhotoAssetPath(itemPosition);
                            if (photoAsset != "") {
                                // The asset path is exposed through the app's file asset provider
                                // as a content Uri, so receiving apps read the photo without a
                                // copy being written.
                                photoAsset = "content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + photoAsset;
                                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoAsset));
                                sendIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                            } else {
                                sendIntent = null;
                            }
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                default:
                    // Groups this activity does not handle go to the superclass.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        {// wallpaper support
            // Paired with the unregisterReceiver call in onDestroy.
            IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
            registerReceiver(wallpaperReceiver, wallpaperIntentFilter);
        }
        if (calculatedColumnCount == -1) {
            calculatedColumnCount = ColumnCalculator.calculate(this);
        }

        setToolbarTitle(R.string.Gallery160264_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        if (this.recyclerView != null) {
            // Display size in pixels drives both the column count and the thumbnail size.
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // thumbnail size starts at a third of the smaller screen dimension,
            // then shrinks so that whole columns fill the width
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Example: a 1080x1920 display gives itemSize min(360, 640) = 360 and 1080/360 = 3
            // exactly, so 3 columns of 360. A 1000x1800 display gives 333, 1000/333 = 3 with a
            // remainder, so 4 columns; itemSize then becomes 1000/4 = 250.
            columnCount = display.getWidth() / itemSize;
            if (columnCount < ((double) display.getWidth()) / ((double) itemSize)) {
                columnCount++;
            }
            // Integer division can leave a few pixels of width unused.
            itemSize = display.getWidth() / columnCount;
            // Allowed because the adapter's item count stays the same for the life of the screen.
            this.recyclerView.setHasFixedSize(true);

            /* now determine the LayoutManager and set it */
            switch (layoutMode) { // 0 for linear 1 for grid (default)
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // The adapter receives the final itemSize as its square thumbnail size.
            photoAdapter = new PhotoAdapter(this, itemSize, this);
            /* use a grid item decorator if using grid layout */
            if (layoutMode == 1) {
                // Spacing is added only to the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }

            recyclerView.setAdapter(photoAdapter);
        }

        // Ads load into the contentAdLayout container once the grid is set up.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate.
        unregisterReceiver(wallpaperReceiver); // wallpaper support
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches permissionRequestCode set from the wallpaper menu item.
            case 2: // wallpaper
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Finishes the wallpaper action saved before the permission dialog; a denial
                    // does nothing.
                    setPhotoAs(pendingItemPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        // Inflates the screen that holds the recycler and contentAdLayout views looked up in
        // onCreate.
        setContentView(R.layout.photo_index_main);
    }
}
