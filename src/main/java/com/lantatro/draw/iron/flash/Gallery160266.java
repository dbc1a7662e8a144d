/*
 * Shows a grid of photo thumbnails read from the app's assets, opens a detail screen on tap, and
 * offers a long-press menu to set a photo as wallpaper or share it. Thumbnails come from one
 * string array and the full-size paths come from another, both looked up by the same adapter
 * position. For wallpaper, the flow goes from a storage-permission check to setPhotoAs. setPhotoAs
 * copies the asset to public storage, finds or creates its media-store row, and offers it through
 * a chooser, falling back to WallpaperManager. The wallpaperPending flag links the wallpaper call
 * to the broadcast receiver, and pendingPosition carries the chosen photo across the asynchronous
 * permission request.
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
 * Acts as the item-click listener for its own adapter, so thumbnail taps come back to onItemClick.
 * The wallpaper receiver is registered in onCreate and unregistered in onDestroy, so the two calls
 * must stay paired.
 */
public class Gallery160266 extends AndromoActivity implements ItemClickListener {

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    ThumbnailAdapter adapter;
    /**
     * A value of -1 means not yet computed; onCreate fills it from ColumnCalculator only once per
     * instance.
     */
    int calculatedColumnCount = -1;
    private int unusedIndex = -1;
    /**
     * Set to true just before this activity writes a wallpaper, and cleared on failure or when the
     * change broadcast arrives. This way the success toast appears only for changes this screen
     * started.
     */
    private boolean wallpaperPending = false;

    /* Register a BroadcastReceiver to detect when a system wallpaper is changed */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Both values are derived from the display size in onCreate; this one is the edge length of
     * the square thumbnails in pixels.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /* 0: list layout, 1: grid layout */
    private int layoutType = 1;

    /**
     * Static, so the restriction check runs once when the class loads and then applies to every
     * instance and to the view holders.
     */
    private static boolean canSetWallpaper = !DeviceCapabilities.isWallpaperRestricted();
    private static boolean canShare = true;

    /**
     * A single helper shared by all instances, used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    /**
     * Reacts to the system wallpaper-changed broadcast. The toast appears only if wallpaperPending
     * is set, and the flag is then cleared so a later change by another app stays silent.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private Uri exportPhotoToStorage(int position, boolean setAsWallpaper) {
        // Copies the photo asset to the public pictures folder and returns the file URI of the copy
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                String filename = "wallpaper";
                String extension = ".jpg";
                // Use original photo's filename
                filename = photoUri.getLastPathSegment();
                // The extension includes the dot, taken from the last "." in the asset's file
                // name.
                extension = filename.substring(filename.lastIndexOf("."));
                if (setAsWallpaper) {
                    if ((filename == null) || "".equals(filename)) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                    else {
                        filename = "wallpaper";
                    }
                }
                else {
                    if ((filename == null) || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }
                File targetDirectory;
                // API level 8 and up provides the public pictures directory; older systems build
                // the same Pictures subfolder under the external storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Draw superhero Step by Step");
                }
                else {
                    targetDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Draw superhero Step by Step");
                }
                // Creates the whole folder chain on the first export; later exports reuse it.
                if (!targetDirectory.exists()) {
                    targetDirectory.mkdirs();
                }
                String targetPath = targetDirectory.getAbsolutePath();
                if (targetPath != null) {
                    // Picks a free name, so earlier copies are never overwritten.
                    String targetFileUri = uniqueFileUri(targetPath, filename, extension);
                    Uri targetUri = (targetFileUri != null) ? Uri.parse(targetFileUri) : null;
                    File targetFile = (targetUri != null) ? new File(targetUri.getPath()) : null;
                    AssetFileDescriptor assetFd = null;
                    if (targetFile != null) {
                        try {
                            // AssetManager.openFd works only for assets stored uncompressed in the
                            // package; a compressed asset throws an IOException here, which
                            // deletes the target file.
                            assetFd = getResources().getAssets().openFd(photoPath);
                            copyAssetToFile(assetFd, targetFile);
                            // Asks the media scanner to index the new file so gallery apps and the
                            // media store can see it.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
                        }
                        catch (IOException e) {
                            targetFile.delete();
                            e.printStackTrace();
                        }
                        return targetUri;
                    }
                }
            }
        }
        return null;
    }

    private static String uniqueFileUri(String path, String filename, String extension) {
        String base = filename;
        File dir = new File(path);
        String tryName = base + extension;
        File tryFile = new File(dir, tryName);
        for (int i = 1; tryFile.exists(); i++) {
            tryName = base + i + extension;
            tryFile = new File(dir, tryName);
        }
        return "file://" + path + File.separator + tryName;
    }

    /**
     * Streams the asset into the target file in 8 KB chunks. Read and write errors, and errors
     * while closing, are logged and rethrown, so the caller can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File target) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            final byte[] buffer = new byte[8192];
            int count;
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(target));
            // read returns -1 at the end of the asset; each chunk writes only the count bytes
            // actually read.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private String getPhotoPath(int position) {
        String photoPath = "";
        String[] photoArray = getResources().getStringArray(R.array.Gallery160266_photo_files);
        String photoFile = photoArray[position];
        if (!"".equals(photoFile)) {
            String galleryDirectory = "Gallery160266";
            String baseDirectory = "gallery_828331_685324_160266";
            photoPath = galleryDirectory + "/" + baseDirectory + "/" +  photoFile;
            return photoPath;
        }
        return photoPath;
    }

    /**
     * Three paths are possible. Nothing happens if wallpapers are restricted. On API 9 and up, or
     * when the helper asks for a chooser, the method exports a copy and offers it through a "set
     * as" chooser. Otherwise the asset is streamed straight into WallpaperManager.
     */
    private void setPhotoAs(int position) {
        if (!canSetWallpaper) {
            return;
        }
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.useSetAsChooser()) {
            if (canSetWallpaper) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    // canSetWallpaper is true here, so the copy is always saved under the
                    // "wallpaper" base name.
                    Uri photoUri = exportPhotoToStorage(position, canSetWallpaper);
                    File newPhotoFile = new File(photoUri.getPath());
                    String photoFilePath = newPhotoFile.getAbsolutePath();
                    Uri contentUri = null;
                    // Looks up the media-store row whose DATA column equals the copy's absolute
                    // path, to get a content URI that other apps can open.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                            new String[]{photoFilePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int idColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                        int imageId = cursor.getInt(idColumnIndex);
                        contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else {
                        // The scan broadcast is asynchronous, so the row may not exist yet;
                        // inserting it directly gives a content URI right away. Nothing is
                        // inserted if the copy failed and the file is missing.
                        if (newPhotoFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, photoFilePath);
                            contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                    // The cursor is closed on both branches, after its ID has been read.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (contentUri != null) {
                        String mimeType = "image/*";
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(contentUri, mimeType);
                        intent.putExtra("mimeType", mimeType);
                        // Lets the app chosen to handle the request read and write the media-store
                        // entry.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        String title = getString(R.string.set_as_chooser_title);
                        Intent chooserIntent = Intent.createChooser(intent, title);
                        // Needed because the chooser is started as its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Two events are logged: one labelled with the asset path, and one without
                        // a label.
                        Analytics.trackEvent("Photo", "Set picture as", photoPath);
                        Analytics.trackEvent("Photo", "Set picture as");
                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            /* Set Wallpaper from Assets */
                            if (WallpaperHelper.hasFallbackHandler()) {
                                WallpaperHelper.launchFallbackHandler(this);
                            } else {
                                try {
                                    if (photoPath != "") {
                                        InputStream istr = null;
                                        try {
                                            // Set before setStream, because the wallpaper-changed
                                            // broadcast can arrive as soon as the write completes;
                                            // it is reset if opening or writing fails.
                                            wallpaperPending = true;
                                            istr = getResources().getAssets().open(photoPath);
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            try {
                                                wallpaperManager.setStream(istr);
                                            } finally {
                                                istr.close();
                                            }
                                            Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                                            Analytics.trackEvent("Photo", "Set as wallpaper");
                                        } catch (IOException e1) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ex) {
                                }
                            }
                        }
                    } else {
                        // No content URI could be found or created, for example because the copy
                        // does not exist.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return;
        }
        // Used below API 9 when no chooser is wanted; the asset goes to the wallpaper without
        // being exported first.
        final String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            InputStream istr = null;
            try {
                wallpaperPending = true;
                istr = getResources().getAssets().open(photoPath);
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                try {
                    wallpaperManager.setStream(istr);
                } finally {
                    istr.close();
                }
                Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                Analytics.trackEvent("Photo", "Set as wallpaper");
            } catch (IOException e) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
            return;
        }
    }

    /**
     * Opens the detail activity, found by class name at runtime, and passes the tapped position as
     * "index_position". CLEAR_TOP reuses an existing instance already in the back stack. If the
     * class cannot be loaded, the tap does nothing.
     */
    @Override
    public final void onItemClick(int index) {
        try {
            Class<?> galleryClass = Class.forName("com.lantatro.draw.iron.flash.Gallery160266_Content");
            final Intent intent = new Intent(this, galleryClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery160266_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed label that analytics uses to group this screen type.
        return "Photo Index";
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
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean isReachable = false;
        // Decided by the shared navigation helper, based on this activity and the "material"
        // argument.
        isReachable = parentHelper.isParentReachable(this, "material");
        return isReachable;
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
     * The item ID carries the adapter position that onCreateContextMenu stored, and the group ID
     * picks the action: 1 for wallpaper, 3 for share, 2 for nothing. For example, long-pressing
     * the sixth thumbnail adds group 1 with ID 5, so pendingPosition becomes 5.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu for long-clicked thumbnail
        int menuItemIndex = item.getItemId();
        // RecyclerView.NO_POSITION is -1, which is stored when the holder had no adapter position
        // at long-press time.
        if (menuItemIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (canSetWallpaper) {
                    // Request code 2 is matched by the case in onRequestPermissionsResult, which
                    // then resumes with pendingPosition.
                    permissionRequestCode = 2;
                    pendingPosition = menuItemIndex;
                    int permissionCheckWriteExternal = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheckWriteExternal != PackageManager.PERMISSION_GRANTED) {
                        // The rationale is shown when the user has denied the permission before.
                        // Only the OK button then requests it; Cancel just closes the dialog.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String rationale = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener dialogHandler = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Gallery160266.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                            break;
                                    }
                                }
                            };
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                                    .setMessage(rationale)
                                    .setPositiveButton(android.R.string.ok, dialogHandler)
                                    .setNegativeButton(android.R.string.cancel, dialogHandler);
                            builder.create().show();
                            return true;
                        }
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                        return true;
                    }
                    // The permission is already granted, so the method continues directly without
                    // a callback.
                    setPhotoAs(pendingPosition);
                }
                return true;
            case 2:
                return true;
            case 3:
                if (canShare) {
                    Intent shareIntent = null;
                    if (canShare) {
                        Intent baseIntent = new Intent(Intent.ACTION_SEND);
                        baseIntent.setType("image/jpeg");
                        String photoPath = getPhotoPath(menuItemIndex);
                        if (photoPath != "") {
                            // Sharing refers to the asset through a content URI: the provider
                            // authority followed by the asset path, with no file written to
                            // storage.
                            baseIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + photoPath));
                            String title = getString(R.string.share_using);
                            shareIntent = Intent.createChooser(baseIntent, title);
                        }
                    }
                    // No chooser is started when the photo's path is blank.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /*
     * Creation, initialization and setup
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Register Broadcast receiver to receive wallpaper change messages */
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any other setup, and unregistered in onDestroy.
        registerReceiver(wallpaperReceiver, intentFilter);

        if (calculatedColumnCount == -1) {
            calculatedColumnCount = ColumnCalculator.calculate(this);
        }
        setToolbarTitle(R.string.Gallery160266_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            /* Thumbnail size starts at a third of the shorter screen side */
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            // The integer division rounds down; comparing it with the exact quotient detects a
            // remainder and adds the extra partial column.
            if (columnCount < ((double)display.getWidth()) / ((double)thumbnailSize)) {
                columnCount += 1;
            }
            /* Adjust the thumbnail size to fill the final pixels in the screen width */
            thumbnailSize = display.getWidth() / columnCount;
            // Allowed because every item has the same fixed thumbnail size.
            recyclerView.setHasFixedSize(true);
            // layoutType is 1 in this class, so the grid is used; any unknown value falls back to
            // a list.
            switch (layoutType) {
                case 0: /* LinearLayoutManager */
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1: /* GridLayoutManager */
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            /* Specify the adapter */
            adapter = new ThumbnailAdapter(this, thumbnailSize, this);

            if (layoutType == 1) {
                // Spacing is added only for the grid layout, not for the list.
                GridSpacingDecoration decoration = new GridSpacingDecoration(this, 4.0F);
                recyclerView.addItemDecoration(decoration);
            }
            recyclerView.setAdapter(adapter);
        }

        // Both this call and onDelayedAdLoad fill the same container.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * These fields keep the request code and the long-pressed position across the asynchronous
     * permission dialog, so the result callback can finish the same request.
     */
    int permissionRequestCode;
    private int pendingPosition;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Only a grant of the first requested permission continues; a denial or an empty
                // result drops the request silently.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(pendingPosition);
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

    /*
     *  Going away and shutting down
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout may contain a recycler with ID recycler and a container with ID
        // contentAdLayout; onCreate tolerates a missing recycler.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Static, so it keeps no reference to the activity beyond the listener it is given. The item
     * count and thumbnail file names come from the photo_index_files array, and images are loaded
     * through the shared ImageCache.
     */
    public static final class ThumbnailAdapter extends RecyclerView.Adapter {

        String[] photoFiles;
        Resources resources;
        private int thumbnailSize;
        private ImageCache imageCache = null;
        private final LayoutInflater inflater;
        int photoFilesRes = R.array.Gallery160266_photo_index_files;
        private ItemClickListener listener;

        public ThumbnailAdapter(Context context, int thumbnailSize, ItemClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoFilesRes);
            this.thumbnailSize = thumbnailSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) holder;

            if (viewHolder != null) {
                if (viewHolder.thumbnail != null) {
                    String thumbnailPath = "Gallery160266/gallery_828331_685324_160266/" +
                        photoFiles[position];
                    ImageLoadCallback imageLoadCallback = new ImageLoadCallback(viewHolder.thumbnail, thumbnailPath);
                    /* Tag the view with the path being loaded */
                    viewHolder.thumbnail.setTag(thumbnailPath);
                    BitmapDrawable thumbnailBitmapDrawable = imageCache.loadBitmap(thumbnailPath, imageLoadCallback);
                    if (thumbnailBitmapDrawable != null) {
                        viewHolder.thumbnail.setImageDrawable(thumbnailBitmapDrawable);
                        /* Image was available right away, so clear the tag */
                        viewHolder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot must be false because RecyclerView attaches the item view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(v, thumbnailSize, listener);
        }

        /**
         * The long-press menu is registered only if at least one action is enabled, so with both
         * disabled no menu appears. The thumbnail size is fixed at construction through
         * LinearLayout parameters.
         */
        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener listener;

            public ThumbnailViewHolder(View itemView, final int thumbnailSize, ItemClickListener listener) {
                super(itemView);
                this.listener = listener;
                itemView.setOnClickListener(this);
                if (canSetWallpaper || canShare) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                /* Size the thumbnail at runtime */
                if (thumbnail != null) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
                    thumbnail.setLayoutParams(layoutParams);
                }
            }

            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    // Can be NO_POSITION (-1) if the item is being removed; the value is passed on
                    // unchanged.
                    int position = getAdapterPosition();
                    listener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The position is stored as the menu item ID. The group IDs 1 and 3 must match the
                // cases in onContextItemSelected.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
