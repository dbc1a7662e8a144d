/*
 * Shows the bundled asset photos as a grid (or list) of thumbnails, opens a detail screen when one
 * is tapped, and offers a long-press menu to set a photo as wallpaper or to share it. onCreate
 * sizes square thumbnails from the display and hands them to ThumbnailAdapter, whose holders send
 * taps back to onItemClick and build the context menu whose choices come back to
 * onContextItemSelected. The wallpaper action first checks storage permission, possibly through a
 * rationale dialog and onRequestPermissionsResult. setPhotoAs then copies the asset into the
 * public Pictures folder, finds or creates a MediaStore row and offers an attach-data chooser,
 * falling back to WallpaperManager. The wallpaperPending flag is shared with WallpaperReceiver so
 * that a success toast follows only a change this activity started.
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

public class Gallery160258 extends AndromoActivity implements ItemClickListener {
    /**
     * Static, so every instance shares one helper; it is read only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Set to true in the static block below; it controls both whether the Share menu item is added
     * and whether group 3 is handled.
     */
    private static boolean canShare;
    /**
     * Computed once when the class loads, and read by both the activity and ThumbnailHolder, so
     * the menu items shown and the handlers that act on them always agree.
     */
    private static boolean canSetWallpaper = !DeviceCapabilities.isWallpaperRestricted();
    /**
     * The same instance is registered in onCreate and unregistered in onDestroy; a different
     * object would make unregisterReceiver fail.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    ThumbnailAdapter adapter;
    /**
     * -1 means not yet calculated; onCreate fills it only while it still holds -1.
     */
    int calculatedColumnCount = -1;
    /**
     * Request code handed to requestPermissions; the value 2 set for the wallpaper action matches
     * the case in onRequestPermissionsResult.
     */
    int pendingRequestCode;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    private int selectedIndex = -1;
    /**
     * Adapter position chosen from the context menu, kept so that the position is still known when
     * the permission result arrives later.
     */
    private int selectedItemId;
    /**
     * Set just before WallpaperManager.setStream and cleared on IOException or by
     * WallpaperReceiver, so the success toast appears once per change this activity made.
     */
    private boolean wallpaperPending = false;
    /**
     * Both are derived from the display size in onCreate; thumbnailSize is then passed to every
     * ThumbnailHolder.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    // 0 = list, 1 = grid
    private int layoutMode = 1;

    static {
        canShare = true;
    }

    private Uri copyImageToPictures(int id, boolean wallpaper) {
        String photoPath = getPhotoPath(id);
        File imageFile = null;
        Uri photoUri;
        if (photoPath != "") {
            photoUri = Uri.parse(photoPath);
        } else {
            return null;
        }
        if (photoUri != null) {
            String baseName = photoUri.getLastPathSegment();
            // ext keeps the dot: "cat.png" gives ".png". With wallpaper true, the name becomes
            // "wallpaper", so the target is "wallpaper.png", or "wallpaper1.png" if that file
            // already exists.
            String ext = baseName.substring(baseName.lastIndexOf("."));
            if (wallpaper) {
                if (baseName != null && !"".equals(baseName)) {
                    baseName = "wallpaper";
                } else {
                    baseName = "wallpaper";
                    ext = ".jpg";
                }
            } else {
                if (baseName == null || "".equals(baseName)) {
                    baseName = "image";
                    ext = ".jpg";
                }
            }
            final File folder;
            // getExternalStoragePublicDirectory exists from API 8; older builds assemble the same
            // Pictures path by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                folder = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), File.separator + "Draw superhero Step by Step");
            } else {
                folder = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "Pictures" + File.separator + "Draw superhero Step by Step");
            }
            // Creates the folder and any missing parents before the uniqueness check and the copy
            // write into it.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String uniquePath = folder.getAbsolutePath();
            if (uniquePath != null) {
                uniquePath = uniqueFileUri(uniquePath, baseName, ext);
            }
            if (uniquePath != null) {
                photoUri = Uri.parse(uniquePath);
                if (photoUri != null) {
                    imageFile = new File(photoUri.getPath());
                }
            } else {
                photoUri = null;
            }
            if (imageFile != null) {
                try {
                    // AssetManager.openFd throws an IOException for an asset stored compressed in
                    // the package; that lands in the catch below.
                    AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
                    copyAssetToFile(afd, imageFile);
                    // The scan gives the new file a MediaStore row, which setPhotoAs then looks up
                    // by its absolute path.
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
                    sendBroadcast(scanIntent);
                } catch (IOException e) {
                    imageFile.delete();
                    e.printStackTrace();
                }
            }
            return photoUri;
        }
        return null;
    }

    private static String uniqueFileUri(String folder, String baseName, String ext) {
        File test;
        int n = 0;
        String fileName = baseName + ext;
        test = new File(folder, fileName);
        while (test.exists()) {
            n++;
            fileName = baseName + n + ext;
            test = new File(folder, fileName);
        }
        return "file://" + folder + File.separator + fileName;
    }

    /**
     * Streams the asset into outputFile in 8 KB chunks, creating or overwriting the file.
     * IOExceptions are printed and rethrown, and both streams are closed in finally; an exception
     * thrown while closing replaces any earlier one.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File outputFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buffer = new byte[8192];
            int length = 0;
            is = new BufferedInputStream(fd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(outputFile));
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a position to its asset path under the gallery folder, or to "" when the array entry is
     * empty. The position indexes photo_files, while the thumbnails come from photo_index_files,
     * so both arrays must list the photos in the same order. An index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getPhotoPath(int index) {
        String[] baseFileNames = getResources().getStringArray(R.array.Gallery160258_photo_files);
        String requestedItem = baseFileNames[index];
        if (!"".equals(requestedItem)) {
            return "Gallery160258/gallery_828331_685324_160258/" + requestedItem;
        } else {
            return "";
        }
    }

    /**
     * Sets the photo at index as wallpaper. On Gingerbread and later, or when WallpaperHelper asks
     * for it, it copies the file out and offers a "set as" chooser. Otherwise it streams the asset
     * straight into WallpaperManager. It does nothing when canSetWallpaper is false or the path is
     * empty.
     */
    private void setPhotoAs(int index) {
        if (canSetWallpaper) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD
                    || WallpaperHelper.useSetAsChooser()) {
                if (canSetWallpaper) {
                    String photoRelativePath = getPhotoPath(index);
                    if (photoRelativePath != "") {
                        // canSetWallpaper is true on this branch, so the copy is named "wallpaper"
                        // plus the asset's extension.
                        Uri photoUri = copyImageToPictures(index, canSetWallpaper);
                        File imageFile = new File(photoUri.getPath());
                        final String absPath = imageFile.getAbsolutePath();
                        final String[] imageColumns = {MediaStore.Images.Media._ID};
                        Uri uri = null;
                        // Looks for an existing MediaStore image row whose DATA column equals the
                        // copy's absolute path, such as one added by the scan broadcast.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                imageColumns, MediaStore.Images.Media.DATA + "=? ", new String[]{absPath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else {
                            // If no row exists yet, inserts one pointing at the file, but only if
                            // the copy is actually on disk; otherwise uri stays null and the
                            // failure toast is shown.
                            if (imageFile.exists()) {
                                ContentValues cv = new ContentValues();
                                cv.put(MediaStore.Images.Media.DATA, absPath);
                                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets the app chosen from the list read and write the MediaStore URI
                            // it receives.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            {
                                Analytics.trackEvent("Photo", "Set picture as", photoRelativePath);
                                Analytics.trackEvent("Photo", "Set picture as");
                            }
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // No activity handled the chooser: WallpaperHelper's handler is
                                // tried first, then a direct WallpaperManager write from the
                                // asset.
                                if (WallpaperHelper.hasFallbackHandler()) {
                                    WallpaperHelper.launchFallbackHandler(this);
                                } else {
                                    try {
                                        if (photoRelativePath != "") {
                                            try {
                                                // Raised before setStream so that the
                                                // WALLPAPER_CHANGED broadcast the change triggers
                                                // finds it set; the catch lowers it again when the
                                                // write fails.
                                                wallpaperPending = true;
                                                InputStream photoStream = getResources().getAssets().open(photoRelativePath);
                                                WallpaperManager wpm = WallpaperManager.getInstance(this);
                                                try {
                                                    wpm.setStream(photoStream);
                                                } finally {
                                                    photoStream.close();
                                                }
                                                Analytics.trackEvent("Photo", "Set as wallpaper", photoRelativePath);
                                                Analytics.trackEvent("Photo", "Set as wallpaper");
                                            } catch (IOException e1) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e1) {
                                        // fallback failed; nothing more to try
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // Older devices with no chooser route set the wallpaper directly from the asset
                // stream, with no copy and no permission use.
                String photoRelativePath = getPhotoPath(index);
                if (photoRelativePath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream photoStream = getResources().getAssets().open(photoRelativePath);
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        try {
                            wpm.setStream(photoStream);
                        } finally {
                            photoStream.close();
                        }
                        Analytics.trackEvent("Photo", "Set as wallpaper", photoRelativePath);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        try {
            Class<?> detailActivityClass = Class.forName(
                    "com.lantatro.draw.iron.flash.Gallery160258_Content");
            Intent detailIntent = new Intent(this, detailActivityClass);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("index_position", position);
            ActivityLauncher.launch(this, detailIntent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery160258_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { // Detail or index
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static NavigationHelper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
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
        // The menu item id carries the adapter position set in onCreateContextMenu, and the group
        // id carries the action: 1 is wallpaper, 3 is share. NO_POSITION (-1) means the holder had
        // no position, so the item goes to the superclass.
        final int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case (1):
                    if (canSetWallpaper) {
                        // Both values must be stored before any permission request, because the
                        // result arrives in a later callback that reads them.
                        pendingRequestCode = 2;
                        selectedItemId = position;
                        // Writing the copy into the public Pictures folder needs external storage
                        // write access.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Explains the request first; OK requests the permission with
                            // pendingRequestCode, and Cancel leaves the action undone.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                final String message = getString(R.string.file_save_permission_request);
                                final DialogInterface.OnClickListener listener = new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        ActivityCompat.requestPermissions(Gallery160258.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                        break;
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        break;
                                                }
                                            }
                                        };
                                final AlertDialog dlg = new AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create();
                                dlg.show();
                            } else {
                                // Uses pendingRequestCode, set above, as the request code.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            }
                        } else {
                            // Permission already held, so the wallpaper flow runs at once.
                            setPhotoAs(selectedItemId);
                        }
                    }
                    return true;
                // Group 2 is never added by ThumbnailHolder; it is consumed so that it does not
                // reach the superclass.
                case (2):
                    return true;
                case (3):
                    if (canShare) {
                        Intent intent = null;
                        if (canShare) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            final String photoPath = getPhotoPath(position);
                            if (photoPath != "") {
                                intent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + photoPath));
                                intent = Intent.createChooser(intent, getString(R.string.share_using));
                            } else {
                                intent = null;
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    // The item counts as handled even when sharing is off or the path is empty.
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the whole life of the activity, so the toast can still appear after the
        // chooser or another app has been in front.
        registerReceiver(wallpaperReceiver, wallpaperFilter);
        if (calculatedColumnCount == -1) {
            calculatedColumnCount = ColumnCalculator.calculate(this);
        }
        setToolbarTitle(R.string.Gallery160258_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Worked example: on 1080×1920, min(360, 640)=360, columns=1080/360=3,
            // size=1080/3=360. On 1000×1800, size starts at 333, 1000/333=3, and 3 < 3.003 raises
            // columns to 4, giving size 1000/4=250.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            // Rounds the column count up when the width does not divide evenly, so the cells
            // shrink rather than leave a gap.
            if (columnCount < ((double) display.getWidth()) / thumbnailSize) {
                columnCount += 1;
            }
            // Recomputes the size from the final column count so the columns span the width,
            // within integer division.
            thumbnailSize = display.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
                case (0):
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case (1):
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ThumbnailAdapter(this, thumbnailSize, this);
            if (layoutMode == 1) {
                // Spacing is added only in grid mode; list mode uses no decoration.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }
        final LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad container; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, adContainer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 2:
                // results is empty when the request was interrupted; only one permission is asked
                // for, so only results[0] is checked.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(selectedItemId);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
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
        setContentView(R.layout.photo_index_main);
    }

    /**
     * One cell per entry in photo_index_files. Each cell is a square ThumbnailHolder whose image
     * is requested from the shared ImageCache.
     */
    public static final class ThumbnailAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        String[] photoFiles;
        Resources resources;
        int photoIndexFilesRes = R.array.Gallery160258_photo_index_files;
        private ImageCache imageCache = null;
        private ItemClickListener listener;
        private int thumbnailSize;

        public ThumbnailAdapter(Context context, int thumbnailSize, ItemClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexFilesRes);
            this.thumbnailSize = thumbnailSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ThumbnailHolder thumbnailHolder = ((ThumbnailHolder) holder);
            if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {
                // Uses the same folder prefix as getPhotoPath, so a thumbnail and the full photo
                // for a position come from the same asset directory.
                String thumbnailPath = "Gallery160258/gallery_828331_685324_160258/" + photoFiles[position];
                ImageLoadCallback callback = new ImageLoadCallback(thumbnailHolder.thumbnail, thumbnailPath);
                // The tag records which path this view is waiting for; it is cleared below when
                // the cache returns a drawable at once.
                thumbnailHolder.thumbnail.setTag(thumbnailPath);
                BitmapDrawable drawable = imageCache.loadBitmap(thumbnailPath, callback);
                // On null, the view is left as it is for the callback created above.
                if (drawable != null) {
                    thumbnailHolder.thumbnail.setImageDrawable(drawable);
                    thumbnailHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View entry = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            // Each holder receives the square size computed in onCreate and the activity as its
            // click listener.
            return new ThumbnailHolder(entry, thumbnailSize, listener);
        }

        /**
         * Forwards taps to the listener and builds the long-press menu, with the adapter position
         * stored as each item's id.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener listener;

            public ThumbnailHolder(View gridEntry, int thumbnailSize, ItemClickListener listener) {
                super(gridEntry);
                this.listener = listener;
                gridEntry.setOnClickListener(this);
                // A context menu is registered only when at least one of its two actions can
                // appear.
                if (canSetWallpaper || canShare) {
                    gridEntry.setOnCreateContextMenuListener(this);
                }
                thumbnail = gridEntry.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces the image into a square of the computed thumbnail size.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    // getAdapterPosition can return NO_POSITION (-1) while the adapter updates;
                    // that value is passed on unchanged.
                    final int position = ThumbnailHolder.this.getAdapterPosition();
                    listener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the item id, and group ids 1 and 3 select the action in
                // onContextItemSelected.
                final int position = ThumbnailHolder.this.getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper) {
                    contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * An inner class, so it can read and clear the activity's wallpaperPending. Wallpaper changes
     * from elsewhere arrive with the flag down and show nothing.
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
}
