/*
 * Shows a grid of photo thumbnails read from the app's assets, opens a detail screen when one is
 * tapped, and offers a long-press menu to set a photo as wallpaper or share it. onCreate sizes
 * square columns from the display and builds a PhotoAdapter whose view holders send taps to
 * onItemClick and build the context menu. A wallpaper choice passes a storage-permission check
 * first, then goes to applyPhoto. applyPhoto copies the asset into a Pictures folder with
 * exportPhoto, finds or adds its media-store row, and opens an "attach data" chooser, falling back
 * to WallpaperManager. The wallpaperPending flag links applyPhoto to the WallpaperReceiver
 * registered in onCreate, which shows a success toast when the system reports a wallpaper change.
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
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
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

public class Gallery160261 extends AndromoActivity implements ItemClickListener {
  /**
   * Computed once when the class loads. It gates the wallpaper menu entry, the context-menu
   * registration and applyPhoto.
   */
  private static boolean canSetWallpaper = !DeviceCapabilities.isWallpaperRestricted();
  /**
   * Starts true. It gates the share menu entry and the share branch of onContextItemSelected.
   */
  private static boolean canShare = true;
  private static NavigationHelper navigationHelper = new NavigationHelper();

  /**
   * Built in onCreate, and only when the layout has a recycler view.
   */
  PhotoAdapter photoAdapter;
  protected RecyclerView recyclerView;
  protected RecyclerView.LayoutManager layoutManager;

  /**
   * Set to 2 before a storage-permission request, so that case 2 of onRequestPermissionsResult
   * resumes the wallpaper action.
   */
  int pendingRequestCode;
  /**
   * -1 means no column count has been calculated yet; onCreate fills it in once.
   */
  int calculatedColumnCount = -1;

  /**
   * Thumbnail edge in pixels, recalculated in onCreate and handed to the adapter so every cell is
   * a columnWidth-by-columnWidth square.
   */
  private int columnWidth = 0;
  private int columnCount = 0;
  /**
   * 1 selects a grid with columnCount columns; 0 or any other value selects a single-column list.
   */
  private int layoutMode = 1;

  /**
   * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

  private int selectedIndex = -1; // not set
  /**
   * Keeps the long-pressed adapter position while the permission dialog is open, so the result
   * callback knows which photo to apply.
   */
  private int selectedPosition;

  /**
   * Raised just before WallpaperManager.setStream and lowered by the receiver or on failure. Only
   * a change made while it is raised produces the success toast.
   */
  private boolean wallpaperPending = false;


  /**
   * Copies the asset into a Pictures subfolder and returns its file URI. Returns null when the
   * photo path is empty. If the copy throws, the URI is still returned but the file is deleted,
   * so callers check that the file exists.
   */
  private Uri exportPhoto (int selectedIndex, boolean isWallpaper) {
    File outputFile = null;
    Uri outputUri = null;
    String inputFilename = getPhotoPath(selectedIndex);

    // When the photo's entry in the resource array is empty, no copy is made and outputUri stays
    // null.
    if (inputFilename != "") {
      Uri inputUri = Uri.parse(inputFilename);
      if (inputUri != null) {
        String fileName= inputUri.getLastPathSegment();
        // The extension keeps its leading dot, so "cat.png" gives ".png".
        String ext = fileName.substring(fileName.lastIndexOf("."));

        // Different names for different types
        if (isWallpaper) {
           // A wallpaper export keeps the source extension but takes the base name "wallpaper":
           // "cat.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is taken.
           if (fileName != null && !"".equals(fileName)) {
             fileName = "wallpaper";
           } else {
             fileName = "wallpaper";
             ext = ".jpg";
          }
        } else {
          if (fileName != null && !"".equals(fileName)) {
            // image name is already our fileName
          } else {
            fileName = "image";
            ext = ".jpg";
          }
        }

        // Directory
        File dir;
        // API 8 and above ask the platform for the public Pictures folder; older builds assemble
        // the same location from the storage root.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
          dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
              File.separator + "Draw superhero Step by Step");
        } else {
          dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
              + File.separator + "Draw superhero Step by Step");
        }
        // On the first export this creates the folder and any missing parents.
        if (!dir.exists())
          dir.mkdirs();

        String outputPath = dir.getAbsolutePath();

        // Pick an unused file name
        if (outputPath != null) {
          outputPath = uniqueFileUri(outputPath, fileName, ext);
        }
        if (outputPath != null) {
          outputUri = Uri.parse(outputPath);
          if (outputUri != null) {
            outputFile = new File(outputUri.getPath());
          }
        }

        // Copy the file
        if (outputFile != null) {
          try {
            AssetFileDescriptor assetFileDescriptor;
            // openFd throws an IOException for assets stored compressed in the package; that lands
            // in the catch below.
            assetFileDescriptor = getResources().getAssets().openFd(inputFilename);
            copyAssetToFile(assetFileDescriptor, outputFile);


            // Asks the media scanner to index the new file so that gallery apps and the media
            // store can see it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri);
            sendBroadcast(intent);

          } catch (IOException e) {
            // Removes any partly written copy. outputUri is still returned, so applyPhoto falls
            // back to checking file.exists().
            outputFile.delete();
            e.printStackTrace();
          }
        }
      }
    }
    return outputUri;
  }


  private static String uniqueFileUri (String filePath, String fileName, String ext) {
    File file;

    // Existing file
    String uniqueName = fileName + ext;
    file = new File(filePath, uniqueName);

    int count = 0;
    while (file.exists()) {
      count++;
      uniqueName = fileName + count + ext;
      file = new File(filePath, uniqueName);
    }

    // Unique file
    return "file://" + filePath + File.separator + uniqueName;
  }

  /**
   * Streams the asset into the file and closes both streams in the finally block. The last
   * IOException seen is rethrown after cleanup, so a failure while closing replaces an earlier
   * copy failure.
   */
  private static void copyAssetToFile (AssetFileDescriptor assetFileDescriptor, File outputFile) throws IOException {
    IOException exception = null;
    BufferedInputStream inputStream = null;
    BufferedOutputStream outputStream = null;
    try {
      byte[] buffer = new byte[8192];
      inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
      outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
      int length;
      // read returns -1 at the end of the stream. Only the bytes actually read, up to 8192 per
      // pass, are written.
      while ((length = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, length);
      }
    } catch (IOException e) {
      exception = e;
      e.printStackTrace();
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
        if (outputStream != null) {
          outputStream.close();
        }
      } catch (IOException e) {
        exception = e;
        e.printStackTrace();
      }
    }
    if (exception != null) {
      throw exception;
    }
  }


  /**
   * Turns a list position into an asset path by prefixing the gallery asset folder to the matching
   * photo_files entry; an empty entry yields "". The adapter reads thumbnails from
   * photo_index_files with the same position, so both arrays must list photos in the same order.
   */
  private String getPhotoPath (int index) {
    String path = "";
    String[] resourcePaths = getResources().getStringArray(R.array.Gallery160261_photo_files);
    if (!"".equals(resourcePaths[index])) {
      path = "Gallery160261/gallery_828331_685324_160261/" + resourcePaths[index];
    }
    return path;
  }


  /**
   * Sets the photo at the given position as wallpaper. It either hands an exported copy to a
   * system "set as" chooser, or writes the asset straight to WallpaperManager when the chooser
   * route is not taken or has no handler.
   */
  private void applyPhoto (int selectedIndex) {
    if (!canSetWallpaper) {return;}

    // Wallpaper service
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {

      if (!canSetWallpaper) {return;}

      String source = getPhotoPath(selectedIndex);
      if (source != "") {
        // canSetWallpaper is true here, so the export is always named "wallpaper" plus a counter.
        Uri uri = exportPhoto(selectedIndex, canSetWallpaper);
        File file = new File(uri.getPath());

        String filePath = file.getAbsolutePath();
        ContentResolver cr = getContentResolver();
        // Looks up the exported file in the media store by its DATA path. If the scanner has not
        // indexed it yet, the branch below adds a row so that a content URI exists for the
        // chooser.
        Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID }, Media.DATA + "=? ", new String[] {
            filePath }, null);

        Uri contentUri = null;
        if (cursor != null && cursor.moveToFirst()) {
          int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
          contentUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
          ContentValues values = new ContentValues();
          values.put(Media.DATA, filePath);
          contentUri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
          cursor.close();
        }

        // A null URI means neither the query nor the insert produced an entry, so the user sees
        // the failure toast.
        if (contentUri != null) {
          Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
          intent.setDataAndType(contentUri, "image/*");
          intent.putExtra("mimeType", "image/*");
          // The grant flags let whichever app is picked open the content URI.
          intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
          chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          // Two events are logged: one labelled with the asset path, one without a label.
          Analytics.trackEvent("Photo", "Set picture as", source);
          Analytics.trackEvent("Photo", "Set picture as");
          try {
            startActivity(chooser);
          } catch (ActivityNotFoundException e) {
            // Reached when no activity can handle the chooser. A helper-supplied handler is
            // preferred over writing the wallpaper directly.
            if (WallpaperHelper.hasFallbackHandler()) {
              WallpaperHelper.launchFallbackHandler(this);
            } else {
              // Fallback: legacy wallpaper
              try {
                if (source != "") {
                  // Raised before setStream so the WALLPAPER_CHANGED broadcast it triggers finds
                  // the flag and shows success. It is lowered again on IOException so a later
                  // unrelated change shows no toast.
                  wallpaperPending = true;
                  InputStream photoStream = getResources().getAssets().open(source);
                  try {
                    WallpaperManager.getInstance(this).setStream(photoStream);
                  } finally {
                    photoStream.close();
                  }
                  Analytics.trackEvent("Photo", "Set as wallpaper", source);
                  Analytics.trackEvent("Photo", "Set as wallpaper");
                }
              } catch (IOException ioException) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
              } catch (NullPointerException npe) {
              }
            }
          }
        } else {
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }

    // Legacy wallpaper
    } else {
      // Direct route. The asset stream goes straight to WallpaperManager with no exported copy and
      // no media-store entry.
      try {
        // Fallback: legacy wallpaper
        String source = getPhotoPath(selectedIndex);
        if (source != "") {
          wallpaperPending = true;
          InputStream photoStream = getResources().getAssets().open(source);
          try {
            WallpaperManager.getInstance(this).setStream(photoStream);
          } finally {
            photoStream.close();
          }
          Analytics.trackEvent("Photo", "Set as wallpaper", source);
          Analytics.trackEvent("Photo", "Set as wallpaper");
        }
      } catch (IOException e) {
        wallpaperPending = false;
        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Supplies one square thumbnail cell per entry in the photo index array, loading bitmaps through
   * the shared ImageCache.
   */
  public static final class PhotoAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private ImageCache imageCache = null;

    int photoArrayId = R.array.Gallery160261_photo_index_files;
    Resources resources;
    String[] photoFiles;
    private ItemClickListener clickListener;
    private int columnWidth;


    public PhotoAdapter (Context context, int columnWidth, ItemClickListener itemClickListener) {
      inflater = LayoutInflater.from(context);
      imageCache = ImageCache.getInstance(context);
      resources = context.getResources();
      // Read once at construction; getItemCount reports its length, so the item count is fixed for
      // the adapter's lifetime.
      photoFiles = resources.getStringArray(photoArrayId);
      this.columnWidth = columnWidth;
      clickListener = itemClickListener;
    }

    @Override
    public int getItemCount () {
      return photoFiles.length;
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
      PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

      if (photoHolder != null) {
        if (photoHolder.thumbnail != null) {
          String thumbnailPath = "Gallery160261/gallery_828331_685324_160261/" + photoFiles[position];
          ImageLoadCallback imageLoadCallback = new ImageLoadCallback(photoHolder.thumbnail, thumbnailPath);
          // The tag holds the expected path while a load is pending. When loadBitmap returns a
          // cached drawable at once, the image is set here and the tag is cleared.
          photoHolder.thumbnail.setTag(thumbnailPath);
          BitmapDrawable photo = imageCache.loadBitmap(thumbnailPath, imageLoadCallback);
          if (photo != null) {
            photoHolder.thumbnail.setImageDrawable(photo);
            photoHolder.thumbnail.setTag(null);
          }
        }
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
      // Inflated against the parent for correct layout params but not attached, because
      // RecyclerView attaches item views itself.
      View photoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
      return new PhotoViewHolder(photoView, columnWidth, clickListener);
    }

    /**
     * Holds one grid cell. It routes taps to the activity's ItemClickListener and builds the
     * long-press menu for that cell.
     */
    public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
      ImageView thumbnail = null;
      private ItemClickListener clickListener = null;

      public PhotoViewHolder (View itemView, int columnWidth, ItemClickListener clickListener) {
        super(itemView);

        this.clickListener = clickListener;

        // Listen to click events
        itemView.setOnClickListener(this);

        // Set up the context menu, if available on the device
        if (canSetWallpaper || canShare) {
          itemView.setOnCreateContextMenuListener(this);
        }

        // Layout parameters
        thumbnail = itemView.findViewById(R.id.thumbnail);
        if (thumbnail != null) {
          // Forces the thumbnail into a columnWidth-by-columnWidth square regardless of the
          // image's own proportions.
          thumbnail.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, columnWidth));
        }
      }

      @Override
      public void onClick (View v) {
        if (clickListener != null) {
          // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout change is
          // pending; the value is passed on unchanged.
          int itemPosition = getAdapterPosition();
          clickListener.onItemClick(itemPosition);
        }
      }

      @Override
      public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each entry's item id carries the adapter position, and its group id picks the action (1
        // wallpaper, 3 share); onContextItemSelected reads both back.
        int itemPosition = getAdapterPosition();
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
          menu.add(1, itemPosition, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
          menu.add(3, itemPosition, 0, R.string.photo_context_menu_share);
        }
      }
    }
  }

  /**
   * Looks up the detail activity by class name and starts it with the tapped position under
   * "index_position". If that class is missing the tap does nothing. CLEAR_TOP closes activities
   * above an existing instance of the target in the task.
   */
  @Override
  public final void onItemClick(int index) {
    Class<?> clazz;
    try {
      clazz = Class.forName("com.lantatro.draw.iron.flash.Gallery160261_Content");
      Intent intent = new Intent(this, clazz);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("index_position", index);
      ActivityLauncher.launch(this, intent);
    } catch (ClassNotFoundException exception) {
    }
  }


  /**
   * Shows a success toast only while wallpaperPending is raised, then lowers it, so wallpaper
   * changes made elsewhere stay silent.
   */
  private final class WallpaperReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      if (Gallery160261.this.wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        Gallery160261.this.wallpaperPending = false;
      }
    }
  }


  @Override
  protected String getActivityTitleForAnalytics () {
    return getString(R.string.Gallery160261_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics () {
    return "Photo Index";
  }

  @Override
  protected boolean getHandleCustomWindowColor () {return false;}

  @Override
  public String[] getParentClassNamesArray () {
    // Names the activities treated as this screen's parents, read from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity () {return false;}

  @Override
  protected boolean isParentReachable () {
    // Parent reachability is decided by the shared NavigationHelper for the "material" style.
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled () {
    return true;
  }

  @Override
  public void onBackPressed () {
    super.onBackPressed();
  }

  /**
   * Dispatches long-press actions using the position stored in the item id. A NO_POSITION id, or
   * an unknown group through the default case, falls through to the superclass; handled groups
   * return true so no other menu handler runs.
   */
  @Override
  public boolean onContextItemSelected (MenuItem item) {
    int selectedIndex = item.getItemId();
    if (selectedIndex != RecyclerView.NO_POSITION) {
      switch (item.getGroupId()) {

        case 1:

          // Wallpaper
          if (canSetWallpaper) {

            // Check for permissions
            pendingRequestCode = 2;
            selectedPosition = selectedIndex;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
              // shouldShowRequestPermissionRationale is true after an earlier denial. In that case
              // a dialog explains first, and only its OK button re-requests; Cancel does nothing.
              if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
              } else {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                  public void onClick (DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Gallery160261.this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                    }
                  }
                };

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setMessage(explanation).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
              }
            } else {
              // Permission is already held, so the wallpaper is applied immediately without a
              // callback.
              applyPhoto(selectedPosition);
            }
          }
          break;

        case 2:
          break;

        case 3:
          // Share the photo
          if (canShare) {
            Intent shareIntent = null;
            if (canShare) {
              Intent sendIntent = new Intent(Intent.ACTION_SEND);
              // The MIME type is fixed at image/jpeg whatever the asset's extension.
              sendIntent.setType("image/jpeg");
              String source = getPhotoPath(selectedIndex);
              if (source != "") {
                // Shares through the app's asset content provider: the authority followed by the
                // same asset path that getPhotoPath builds.
                Uri uri = Uri.parse("content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + source);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
              }
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }

      // Do not look for other context menus
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Listens for wallpaper changes for the whole life of the activity, paired with the unregister
    // in onDestroy.
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, intentFilter);

    // Layouts
    if (calculatedColumnCount == -1) {calculatedColumnCount = ColumnCalculator.calculate(this);}

    // Navigation
    setToolbarTitle(R.string.Gallery160261_activity_title);

    // Main view
    recyclerView = findViewById(R.id.recycler);
    if (recyclerView != null) {
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      // Starts from a third of the shorter screen side, rounds the column count up, then splits
      // the width evenly. For 1000x1800: min(333, 600) = 333, 1000/333 = 3, and 3 < 3.003 so the
      // count becomes 4, giving a width of 1000/4 = 250. For 1080x1920 the count stays 3 at a
      // width of 360.
      columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
      columnCount = display.getWidth() / columnWidth;
      if (columnCount < ((double) display.getWidth()) / columnWidth)
        columnCount += 1;
      columnWidth = display.getWidth() / columnCount;

      recyclerView.setHasFixedSize(true);

      switch (layoutMode) {
        case 0:
          layoutManager = new LinearLayoutManager(this);
          break;
        case 1:
          layoutManager = new GridLayoutManager(this, columnCount);
          break;
        default:
          layoutManager = new LinearLayoutManager(this);
      }
      recyclerView.setLayoutManager(layoutManager);
      photoAdapter = new PhotoAdapter(this, columnWidth, this);
      if (layoutMode == 1) {
        // Spacing is added only in grid mode, with a spacing value of 4.0.
        recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
      }
      recyclerView.setAdapter(photoAdapter);
    }

    // Banner
    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    // Fills the banner container; onDelayedAdLoad repeats the same call.
    AdLoader.loadAd(this, contentAdLayout);
  }

  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout);
  }

  @Override
  public void onDestroy () {
    super.onDestroy();
    // Unregistering after super.onDestroy keeps it balanced with the registration in onCreate.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause () {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {

      // Export picture
      case 2:
        // grantResults is empty when the request was interrupted, so the length check prevents an
        // index error; a denial simply ends with no action.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applyPhoto(selectedPosition);
        }
        return;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResume () {
    super.onResume();
  }

  @Override
  protected void onStart () {
    super.onStart();
  }

  @Override
  protected void onStop () {
    super.onStop();
  }

  @Override
  protected void setContentView () {
    // Sets the grid screen's layout, which onCreate relies on for the recycler and banner views.
    setContentView(R.layout.photo_index_main);
  }

}
