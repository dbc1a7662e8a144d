/*
 * Shows the bundled gallery photos as a grid of square thumbnails and lets the user open, share or
 * set a photo as wallpaper. Each grid position is used as an index into two string resources: one
 * lists thumbnail files and one lists full photo files, so the two arrays must stay in the same
 * order. A tap opens a detail activity with that position. A long press opens a context menu: its
 * wallpaper item may first ask for storage permission, and the pending position survives that
 * request in a field until setPhotoAs runs. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy reads the shared wallpaperPending flag to confirm a wallpaper change.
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

public class Gallery160262 extends AndromoActivity implements ItemClickListener {
    ThumbnailAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    int calculatedColumnCount = -1;

    /**
     * Computed once, when the class loads, and static so that the static nested ThumbnailHolder
     * can read it when deciding whether to offer the wallpaper menu item.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
    /**
     * Never reassigned in this class, so the share item is always offered and handled.
     */
    private static boolean shareEnabled = true;
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Adapter position saved by the wallpaper menu action so that onRequestPermissionsResult can
     * still find the chosen photo after the permission dialog returns.
     */
    private int pendingItemPosition;
    private int selectedIndex = -1;
    /**
     * Set to true just before a direct WallpaperManager call and back to false on failure or once
     * the receiver has shown its success toast. This keeps the toast from appearing for wallpaper
     * changes this activity did not start.
     */
    private boolean wallpaperPending = false;
    /**
     * Created with the activity. Registered in onCreate and unregistered in onDestroy, so it only
     * listens while this activity exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    private static String uniqueFileUri(String folder, String name, String extension) {
        String nameAndExtension = name + extension;
        File file = new File(folder, nameAndExtension);
        int index = 0;

        //Loop until we're creating a File object that doesn't exist
        while (file.exists()) {
            // The counter goes between the name and the extension, so it always starts from the
            // bare name rather than from the last candidate.
            index++;
            nameAndExtension = name + index + extension;
            file = new File(folder, nameAndExtension);
        }

        //Return the result as a String
        return "file://" + folder + File.separator + nameAndExtension;
    }

    /**
     * Streams every byte of an asset into the destination file, overwriting it if it exists. The
     * caller owns the descriptor and cleans up the destination if this throws.
     */
    private static void copyAsset(AssetFileDescriptor afd, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            //Open the input and output streams
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            //Loop until we've read all the bytes
            int read;
            // Copies in 8 KB chunks. Only the count returned by each read is written, so a short
            // last chunk never writes stale bytes.
            byte[] buffer = new byte[8192];
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // The error is logged here and rethrown, so prepareImageUri still sees the failure and
            // deletes the partial file.
            throw e;
        }
        finally {
            // Closing the buffered output stream also flushes it, so a failure while closing can
            // surface here as an IOException even after every read succeeded.
            try {
                //The streams are no longer required, so me make sure we close them
                //  whether an exception is thrown or not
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

    /**
     * Copies the asset at the given position into the public Pictures folder under a name not
     * already taken, asks the media scanner to index it and returns its file URI. Returns null
     * only when the photo path is empty. A failed copy is deleted and logged, and the URI is
     * still returned.
     */
    private Uri prepareImageUri(int itemId, boolean wallpaper) {
        String photoPath;
        photoPath = getPhotoPath(itemId);
        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                String filename = uri.getLastPathSegment();
                // Takes everything from the last dot onward, so "a.b.jpg" gives ".jpg".
                String extension = filename.substring(filename.lastIndexOf("."));
                String name;

                // A wallpaper copy keeps only the extension and is named "wallpaper", for example
                // cat.png becomes wallpaper.png. Other copies use the whole file name as the base
                // name before uniqueFileUri adds the extension.
                if (wallpaper) {
                    if (filename == null || "".equals(filename)) {
                        name = "wallpaper";
                        extension = ".jpg";
                    }
                    else {
                        name = "wallpaper";
                    }
                }
                else {
                    if (filename == null || "".equals(filename)) {
                        name = "image";
                        extension = ".jpg";
                    }
                    else {
                        name = filename;
                    }
                }

                File directory;
                // From FROYO on, the folder is placed under the system's public Pictures
                // directory. On older versions the path is built by hand under external storage.
                // Both use the same app subfolder name.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Draw superhero Step by Step");
                }
                else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Draw superhero Step by Step");
                }

                // mkdirs also creates any missing parent folders, and its result is not checked. A
                // folder that cannot be created shows up later as an IOException when the copy
                // opens its output.
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                String folderPath = directory.getAbsolutePath();
                if (folderPath != null) {
                    // Picks a name not yet taken in the folder, so an earlier copy is never
                    // overwritten. Each call therefore leaves a new file behind.
                    String path = uniqueFileUri(folderPath, name, extension);
                    Uri imageUri = null;
                    File destFile = null;
                    if (path != null) {
                        imageUri = Uri.parse(path);
                        if (imageUri != null) {
                            destFile = new File(imageUri.getPath());
                        }
                    }
                    if (destFile != null) {
                        try {
                            // openFd expects a path relative to the assets root, which is the form
                            // getPhotoPath returns.
                            AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
                            copyAsset(afd, destFile);
                            // The scan request follows a successful copy, so the media store can
                            // index the new file. setPhotoAs then looks that file up by its path.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
                        }
                        catch (IOException e) {
                            destFile.delete();
                            e.printStackTrace();
                        }
                    }
                    return imageUri;
                }
            }
        }
        return null;
    }

    /**
     * Builds the asset path of the photo at the given position.
     */
    private String getPhotoPath(int position) {
        // The position must be a valid index into this array, or the array access throws. An empty
        // entry means the slot has no photo and gives an empty result.
        String[] files = getResources().getStringArray(R.array.Gallery160262_photo_files);
        String photoFile = files[position];
        // The asset path is the fixed gallery folder prefix plus the listed file name.
        if (!"".equals(photoFile)) {
            return "Gallery160262/" + "gallery_828331_685324_160262/" + files[position];
        }
        return "";
    }

    /**
     * Sets the photo at the given position as wallpaper, directly or through a "set as" chooser.
     */
    private void setPhotoAs(int position) {
        // Nothing happens when the device restricts wallpapers.
        if (wallpaperEnabled) {
            // Two routes. From GINGERBREAD on, or whenever the helper asks for a chooser, the
            // photo is copied to Pictures and offered to other apps through a "set as" chooser.
            // Otherwise the asset is streamed straight into the WallpaperManager.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
                if (wallpaperEnabled) {
                    String photoPath;
                    photoPath = getPhotoPath(position);
                    if (photoPath != "") {
                        // wallpaperEnabled is always true inside this branch, so the copy is always
                        // named "wallpaper" plus the original extension.
                        Uri resultUri = prepareImageUri(position, wallpaperEnabled);
                        // The "set as" intent needs a media store URI, so the copied file's
                        // absolute path is used to look up or create that entry.
                        File file = new File(resultUri.getPath());
                        String imagePath = file.getAbsolutePath();
                        ContentResolver contentResolver = getContentResolver();
                        Uri imageUri;
                        // Finds any existing media store row whose DATA column equals the copy's
                        // absolute path and fetches only its _ID.
                        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{imagePath}, null);
                        // Reuses the existing row when the media scanner has already indexed the
                        // copy. Otherwise it inserts a row for the file, as long as the copy
                        // exists on disk.
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        }
                        else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, imagePath);
                            imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        else {
                            imageUri = null;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        // A null URI means the copy is missing from disk and no media row was
                        // found or inserted. In that case only the failure toast is shown.
                        if (imageUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(imageUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The read and write grants let whichever app the user picks open the
                            // shared image URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // Wrapping the intent in a chooser makes the system list every app
                            // that accepts ATTACH_DATA for images, under the localized title.
                            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK is added to the chooser intent, so the picked app starts in
                            // its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            Analytics.trackEvent("Photo", "Set picture as", photoPath);
                            Analytics.trackEvent("Photo", "Set picture as");

                            // If no app can handle the chooser, the helper's fallback handler is
                            // used when there is one. Otherwise the asset is set directly, as on
                            // the older route.
                            try {
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException e) {
                                if (WallpaperHelper.hasFallbackHandler()) {
                                    WallpaperHelper.launchFallbackHandler(this);
                                }
                                else {
                                    try {
                                        if (photoPath != "") {
                                            try {
                                                // The flag is raised before setStream so that the
                                                // broadcast for the new wallpaper finds it set. The
                                                // receiver then shows the success toast and clears
                                                // it.
                                                wallpaperPending = true;

                                                // open as stream and set as wallpaper
                                                InputStream inputStream = getResources().getAssets().open(photoPath);
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                try {
                                                    wallpaperManager.setStream(inputStream);
                                                }
                                                finally {
                                                    inputStream.close();
                                                }

                                                Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                                                Analytics.trackEvent("Photo", "Set as wallpaper");
                                            }
                                            catch (IOException e2) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException exception) {
                                    }
                                }
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else {
                // Older route: reads the photo straight from the app's assets, with no copy and no
                // media store entry.
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        wallpaperPending = true;

                        // open as stream and set as wallpaper
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        try {
                            wallpaperManager.setStream(inputStream);
                        }
                        finally {
                            inputStream.close();
                        }

                        Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    }
                    catch (IOException e) {
                        // Clearing the flag here stops a later, unrelated wallpaper change from
                        // showing the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery160262_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the check to the shared static helper, passing the literal "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
     * Inner, not static, so it can read and clear the activity's wallpaperPending flag.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Reacts only when this activity started a direct wallpaper change. Other wallpaper
            // change broadcasts are ignored.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    // our adapter for the index
    public static final class ThumbnailAdapter extends RecyclerView.Adapter {
        /**
         * Kept but unused in the shown code. onCreateViewHolder inflates from the parent's context
         * instead.
         */
        private final LayoutInflater inflater;
        private int thumbnailSize;
        private ItemClickListener clickListener;

        /** Stores the photo index file names. */
        String[] photoFiles;
        /**
         * Thumbnail list, separate from the photo_files array used for full-size photos. The
         * adapter's positions are used as indexes into both arrays.
         */
        int photoArrayId = R.array.Gallery160262_photo_index_files;

        /** Used for loading images. */
        Resources resources;

        /** Caches the loaded images. */
        private ImageCache imageCache = null;

        /**
         * Fires up the image cache.
         */
        public ThumbnailAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
            // The image cache is obtained through getInstance and the thumbnail list is read once,
            // here. Changes to the array resource take effect only when a new adapter is created.
            this.inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            this.resources = context.getResources();
            this.photoFiles = resources.getStringArray(photoArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates each grid cell without attaching it, as RecyclerView requires, and hands it
            // the shared thumbnail size and click listener.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(view, thumbnailSize, clickListener);
        }

        /**
         * Returns the length of the photo string array.
         *
         * @return Length of the photo string array.
         */
        @Override
        public final int getItemCount() {
            // The grid shows one cell per entry in the thumbnail array.
            return photoFiles.length;
        }

        /**
         * Binds the thumbnail image at a given position to its view holder.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // check to see if we have an image view
            final ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
            // Cells whose layout has no thumbnail view are left unbound.
            if (thumbnailHolder == null || thumbnailHolder.thumbnail == null) {
                return;
            }

            // create the path to the current image
            String path = "Gallery160262/" + "gallery_828331_685324_160262/" + photoFiles[position];

            // create a new callback for that image view
            final ImageLoadCallback callback = new ImageLoadCallback(thumbnailHolder.thumbnail, path);

            // store the name of the image so that we can later compare
            thumbnailHolder.thumbnail.setTag(path);

            // try to load the image drawable
            BitmapDrawable bitmapDrawable = imageCache.loadBitmap(path, callback);
            // A non-null result means the bitmap was already cached and is shown at once. The tag
            // is then cleared. When the result is null, the view keeps the path as its tag and the
            // image is left to the callback created above.
            if (bitmapDrawable != null) {

                // set the image drawable
                thumbnailHolder.thumbnail.setImageDrawable(bitmapDrawable);

                // clear the image path from the view for the callback
                thumbnailHolder.thumbnail.setTag(null);
            }
        }

        /**
         * Static nested holder. It reaches the activity only through the static enable flags and
         * the listener it is given.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            /**
             * Every cell gets a click listener. The context menu listener is added only when at
             * least one menu action is enabled.
             */
            public ThumbnailHolder(View itemView, int thumbnailSize, ItemClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {

                    // lets set the thumbnail size on the view
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder is
                    // not bound to an adapter position, and that value is passed on unchanged.
                    clickListener.onItemClick(getAdapterPosition());
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes the menu item's id. onContextItemSelected reads it
                // back as the photo index and rejects NO_POSITION.
                final int index = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (Gallery160262.wallpaperEnabled) {
                    // Group 1 is handled as the wallpaper action in onContextItemSelected.
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }

                if (Gallery160262.shareEnabled) {
                    // Group 3 is handled as the share action in onContextItemSelected.
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Request code for storage permission. onRequestPermissionsResult matches it to resume the
     * wallpaper action.
     */
    private static final int PERMISSION_REQUEST_SD_CARD_WALLPAPER = 2;
    /**
     * Copied into the dialog listener's permission request, so the dialog path and the direct path
     * use the same code.
     */
    int permissionRequestCode;
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects the grid layout with spacing. 0 and any other value select a single-column list
     * with no spacing.
     */
    private int layoutMode = 1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // do we have an item ID?
        final int itemId = item.getItemId();
        // Item ids carry adapter positions, so NO_POSITION means the holder was not bound when the
        // menu was built.
        if (itemId != RecyclerView.NO_POSITION) {

            // find out which group id fired this off from
            switch (item.getGroupId()) {
                // Wallpaper action. It needs WRITE_EXTERNAL_STORAGE because setPhotoAs may copy
                // the photo to public Pictures first.
                case 1:
                    if (wallpaperEnabled) {
                        // Both values are stored before any request, because the result comes back
                        // asynchronously in onRequestPermissionsResult.
                        this.permissionRequestCode = PERMISSION_REQUEST_SD_CARD_WALLPAPER;
                        pendingItemPosition = itemId;
                        // When the permission is already granted, the photo is set at once.
                        // Otherwise the request is made, and setPhotoAs runs later if it is
                        // granted.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // When the system says a rationale is due, an explanation dialog is
                            // shown first. Only its OK button goes on to request the permission.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Cancel uses the same listener, but its button
                                                // value matches no case, so declining the dialog
                                                // does nothing.
                                                ActivityCompat.requestPermissions(Gallery160262.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        Gallery160262.this.permissionRequestCode);
                                        }
                                    }
                                };

                                // Uses the support-library AlertDialog, with one listener shared
                                // by both buttons.
                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                            }
                            else {
                                // No rationale is needed, so the system permission dialog is
                                // requested directly.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_REQUEST_SD_CARD_WALLPAPER);
                            }
                        }
                        else {
                            // Uses the stored position that was just saved from this menu item's
                            // id.
                            setPhotoAs(pendingItemPosition);
                        }
                    }
                    break;

                // Group 2 is consumed and does nothing. The holder here never adds items to it.
                case 2:
                    break;
                case 3: // Share Context Menu Handling
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (shareEnabled) {

                            // create the share intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            // The MIME type is always image/jpeg, whatever the photo file's
                            // extension.
                            shareIntent.setType("image/jpeg");
                            final String photoPath = getPhotoPath(itemId);
                            if (photoPath != "") {
                                // Points the share target at a content URI on the app's own asset
                                // provider authority, with the asset path appended. For example,
                                // photo file x.jpg gives
                                // ".../FileAssetProvider/Gallery160262/gallery_828331_685324_160262/x.jpg".
                                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + photoPath));

                                // create the chooser and start it off
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                            else {
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        // The item counts as handled even when the photo path is empty and no
                        // chooser is started.
                        return true;
                    }
                    break;

                default:
                    // Any other group is left to the base activity.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        // defer to the super implementation
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Run the standard boiler plate
        super.onCreate(savedInstanceState);

        // register the wallpaper changed broadcast receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Listens for wallpaper changes for the activity's whole life. onDestroy unregisters it.
        registerReceiver(wallpaperReceiver, filter);

        // check the calculated column count and update if neeeded
        if (this.calculatedColumnCount == -1) {
            // Computed only while the field still holds its initial -1.
            this.calculatedColumnCount = ColumnCalculator.calculate(this);
        }

        // check to see if the grid view is available
        this.setToolbarTitle(R.string.Gallery160262_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        if (this.recyclerView != null) {

            // create a layout manager
            final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            // The largest allowed thumbnail is a third of the shorter screen side.
            final int maxThumbnailPx = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / maxThumbnailPx;
            // Rounding the column count up keeps each thumbnail no wider than maxThumbnailPx. For a
            // 1920x1080 screen, maxThumbnailPx is min(640, 360) = 360 and 1920 / 360 is 5.33, so the grid
            // gets 6 columns of 320 pixels.
            if (columnCount < (double) display.getWidth() / maxThumbnailPx) {
                columnCount += 1;
            }
            // With the column count rounded up, width / columnCount never exceeds maxThumbnailPx.
            this.thumbnailSize = display.getWidth() / columnCount;

            // Cells never change the list's own size, so RecyclerView can skip remeasuring the
            // list when items change.
            recyclerView.setHasFixedSize(true);

            switch (this.layoutMode) {
                case 0:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    // Uses the rounded-up column count, so the square thumbnails of thumbnailSize
                    // fill the width.
                    this.layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(this.layoutManager);
            this.adapter = new ThumbnailAdapter(this, this.thumbnailSize, this);
            if (this.layoutMode == 1) {
                // Spacing is added only in grid mode. The list layout gets no decoration.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4f));
            }
            recyclerView.setAdapter(this.adapter);
        }

        // load the content ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Loads the content ad into the layout looked up from the content view set for this
        // activity. onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // check to see if there is a content ad LinearLayout
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Unregistering after super.onDestroy pairs with the registration in onCreate. Without it
        // the receiver would stay registered after the activity is gone.
        super.onDestroy();

        // unregister the wallpaper receiver
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {

        try {

            // try to route to the activity
            Class destClass = Class.forName("com.lantatro.draw.iron.flash.Gallery160262_Content");
            // The detail activity is found by name at runtime. If the class is missing, the
            // exception is caught and the tap does nothing.
            Intent intent = new Intent(this, destClass);
            // CLEAR_TOP asks the system to reuse an existing detail activity in the task and to
            // close the activities above it, so repeated taps do not stack detail screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen reads the tapped position from this extra. That position may be
            // NO_POSITION when the holder was unbound.
            intent.putExtra("index_position", position);
            // The launch is handed to ActivityLauncher, which receives this activity and the
            // prepared intent.
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SD_CARD_WALLPAPER: {
                // Only one permission is requested, so the first result decides. If it is denied,
                // or the array is empty because the request was cancelled, nothing happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(pendingItemPosition);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
