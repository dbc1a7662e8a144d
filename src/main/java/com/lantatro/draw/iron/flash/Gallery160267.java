/*
 * Shows a grid of square thumbnails for photos packaged as assets and listed in string-array
 * resources. Tapping a thumbnail opens a content screen, and a long press offers set-as-wallpaper
 * and share. The context menu stores the photo position as the menu item id and the action as the
 * group id, and onContextItemSelected reads both back. The wallpaper action first makes sure
 * write-storage permission is granted, keeping the position in pendingPosition so the permission
 * result can resume the work. setPhotoAs then either streams the asset straight into
 * WallpaperManager or exports it to the public Pictures folder and offers an attach-data chooser
 * for its MediaStore content URI.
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

public class Gallery160267 extends AndromoActivity implements ItemClickListener {

	ThumbnailAdapter adapter;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;

	/**
	 * Filled once in onCreate by ColumnCalculator, with -1 meaning not yet computed; the grid
	 * itself is sized from columnCount.
	 */
	int calculatedColumnCount = -1;

	private int selectedPosition = -1;

	/**
	 * Set to 2 just before storage permission is requested, which is the case
	 * onRequestPermissionsResult handles.
	 */
	int permissionRequestCode;
	/**
	 * Photo index kept across the asynchronous permission request so the result callback can
	 * continue setPhotoAs with it.
	 */
	private int pendingPosition;
	private static boolean shareEnabled = true;
	/**
	 * Static and computed once when the class loads, so the static nested ThumbnailHolder can read
	 * it when deciding which menu entries to offer.
	 */
	private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
	/**
	 * Set true right before this screen writes the wallpaper directly, and cleared on failure or
	 * once the change broadcast arrives, so only that write produces the success toast.
	 */
	private boolean wallpaperPending = false;

	/** Checks whether the parent activity can be reached. */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
	 * exists.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	/** Notifies the user when a wallpaper is set. */
	private final class WallpaperReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive( Context context, Intent intent ) {

			// Notify when a wallpaper is changed
			if ( wallpaperPending == true ) {

				Toast.makeText( context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG ).show();
				// Cleared after the toast so one write yields one message even if more change
				// broadcasts follow.
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Binds each entry of the thumbnail index array to a square image cell, loading the bitmaps
	 * through the shared ImageCache.
	 */
	public static final class ThumbnailAdapter extends RecyclerView.Adapter {

		public final static class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

			ImageView thumbnail = null;
			private ItemClickListener listener;

			public ThumbnailHolder( View view, int itemSize, ItemClickListener listener ) {
				super( view );

				this.listener = listener;
				view.setOnClickListener( this );

				// The menu listener is attached only when at least one action will be listed, so a
				// long press never opens a menu holding nothing but its header.
				if ( wallpaperEnabled == true || shareEnabled == true ) {

					view.setOnCreateContextMenuListener( this );
				}

				thumbnail = view.findViewById( R.id.thumbnail );

				if ( thumbnail != null ) {

					// Forces every cell to itemSize by itemSize pixels, the size the activity
					// derived from the display width and column count.
					thumbnail.setLayoutParams( new LinearLayout.LayoutParams( itemSize, itemSize ) );
				}
			}

			@Override
			public final void onClick( View v ) {

				if ( listener != null ) {

					// getAdapterPosition gives RecyclerView.NO_POSITION while a holder is being
					// rebound or removed, and that value is passed on unchanged.
					listener.onItemClick( getAdapterPosition() ); // Pass in the photo gallery index position
				}
			}

			@Override
			public final void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
				final int position = getAdapterPosition();

				// Dynamically create custom menu
				menu.setHeaderTitle( R.string.photo_context_menu_title );

				if ( wallpaperEnabled == true ) {

					// The item id carries the photo position and the group id the action: 1 for
					// wallpaper, 3 for share, which onContextItemSelected switches on.
					menu.add( 1, position, 0, R.string.photo_context_menu_wallpaper );
				}

				if ( shareEnabled == true ) {

					menu.add( 3, position, 0, R.string.photo_context_menu_share );
				}
			}
		}

		private int itemSize;
		private final LayoutInflater inflater;
		private ItemClickListener listener;
		int photoIndexFilesId = R.array.Gallery160267_photo_index_files;
		Resources resources;
		String[] photoFiles;

		private ImageCache imageCache = null;

		public ThumbnailAdapter( Context context, int itemSize, ItemClickListener listener ) {

			inflater = LayoutInflater.from( context );
			imageCache = ImageCache.getInstance( context );
			resources = context.getResources();
			// Read once here; getItemCount reports this array's length, so the grid never changes
			// size while the adapter lives.
			photoFiles = resources.getStringArray( photoIndexFilesId );
			this.itemSize = itemSize;
			this.listener = listener;
		}

		@Override
		public final int getItemCount() {

			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int position ) {

			ThumbnailHolder holder = ( ThumbnailHolder ) viewHolder;

			if ( holder != null && holder.thumbnail != null ) {

				String thumbnailFile = photoFiles[position];
				// Uses the same asset folder prefix as photoPath, but applied to the thumbnail
				// array rather than the full-size photo array.
				thumbnailFile = "Gallery160267" + "/gallery_828331_685324_160267/" + thumbnailFile;


				ImageLoadCallback imageCallback = new ImageLoadCallback( holder.thumbnail, thumbnailFile );

				// The tag records which path this view is waiting for; when the cache already
				// holds the drawable, it is shown at once and the tag is cleared.
				holder.thumbnail.setTag( thumbnailFile );

				BitmapDrawable imageDrawable = imageCache.loadBitmap( thumbnailFile, imageCallback );

				if ( imageDrawable != null ) {

					holder.thumbnail.setImageDrawable( imageDrawable );
					holder.thumbnail.setTag( null );
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup, int viewType ) {

			// Inflated without attaching, with the parent given only so the entry's layout
			// parameters resolve.
			View view = LayoutInflater.from( viewGroup.getContext() ).inflate( R.layout.index_grid_entry, viewGroup, false );

			return new ThumbnailHolder( view , itemSize, listener);
		}
	}

	/**
	 * 1 selects a grid with spacing decoration; 0 or any other value gives a plain vertical list.
	 */
	int layoutType = 1;

	private int columnCount = 0;
	private int itemSize = 0;

	/** Exports a photo to external storage.
	 *
	 * @param position The position in the photo index.
	 * @return A Uri for the exported photo.
	 * */
	private Uri exportPhoto( int position, boolean isWallpaper ) {

		// photoPath returns an empty string for a blank index entry, and that case falls through
		// to the null return at the end.
		String assetPath = photoPath( position );

		if ( assetPath != "" ) {

			Uri assetUri = Uri.parse( assetPath );

			if ( assetUri != null ) {

				String fileName = assetUri.getLastPathSegment();
				// The extension is taken from the last dot, including the dot, for example
				// "hero.png" gives ".png".
				String fileExtension = fileName.substring( fileName.lastIndexOf( "." ) );
				String photoName = fileName;

				if ( isWallpaper == true ) {

					if ( fileName != null && ( fileName.equals( "" ) == false ) ) {

						// Wallpaper exports keep the extension but always use the base name
						// "wallpaper", so repeated exports become wallpaper.png, wallpaper1.png
						// and so on through uniqueFileUri.
						photoName = "wallpaper";
					}
					else {

						photoName = "wallpaper";
						fileExtension = ".jpg"; // Default extension
					}
				}
				else if ( fileName == null || fileName.equals( "" ) ) {

					photoName = "image";
					fileExtension = ".jpg"; // Default extension
				}


				File saveDir;
				// From API 8 the public Pictures directory is used; older systems build the same
				// location by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					saveDir = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), java.io.File.separator + "Draw superhero Step by Step");
				} else {
					saveDir = new File(Environment.getExternalStorageDirectory() +
							java.io.File.separator + "Pictures" + java.io.File.separator + "Draw superhero Step by Step");
				}

				// Created when absent so the uniqueness check and the copy target an existing
				// folder.
				if ( !saveDir.exists() ) {

					// Create folder if it doesn't exist
					saveDir.mkdirs();
				}

				String basePath = saveDir.getAbsolutePath();
				String newFileUri = null;
				if ( basePath != null ) {
					newFileUri = uniqueFileUri( basePath, photoName, fileExtension );
				}

				Uri exportedPhotoUri = null;
				File exportedFile = null;
				if (newFileUri != null) {
					exportedPhotoUri = Uri.parse(newFileUri);

					if (exportedPhotoUri != null) {
						exportedFile = new File(exportedPhotoUri.getPath());
					}
				}
				if ( exportedFile != null ) {

					try {

						// Copy file from Assets
						AssetFileDescriptor photoAsset = getResources().getAssets().openFd( assetPath );
						copyAsset( photoAsset, exportedFile );

						// Make image visible in the Gallery of Android
						sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportedPhotoUri ) );

						return exportedPhotoUri;

					}
					catch ( IOException e ) {

						// A partly written copy is removed so later exports don't see it when
						// picking a unique name.
						exportedFile.delete();
						e.printStackTrace();
					}
				}

				// Also reached after a failed copy, so the caller gets the URI of a deleted file;
				// setPhotoAs then finds neither a row nor a file and shows its failure toast.
				return exportedPhotoUri;
			}
		}

		// Reached when the index entry for this position is blank.
		return null;
	}

	/** Generates a unique value for filePath.
	 *
	 * @param filePath The initial file path.
	 * @param baseName The base filename to use, used as the "A" in the following naming pattern: A2.extension
	 * @param extension The extension to use, including "." (i.e ".png")
	 * @return A unique URI String for filePath. */
	private static String uniqueFileUri( String filePath, String baseName, String extension ) {
		// Tries the bare name first, then appends 1, 2, … until no file exists, for example
		// "wallpaper.jpg", then "wallpaper1.jpg", then "wallpaper2.jpg".
		String name = baseName + extension;
		File file = new File(filePath, name );

		int counter = 0;

		while (file.exists()) {
			counter++;

			name = baseName + Integer.toString(counter) + extension;
			file = new File(filePath, name );
		}

		return "file://" + filePath + File.separator + name;
	}

	/** Copies a file from AssetManager to destination.
	 *
	 * @param assetFile The photo AssetFileDescriptor.
	 * @param destination A File referring to the copy destination.
	 *
	 * @throws IOException @see AssetManager#open(String) */
	private static void copyAsset( AssetFileDescriptor assetFile, File destination ) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {

			// Copies in 8 KB chunks until read returns -1 at the end of the asset.
			final byte[] buffer = new byte[8192]; // 8kb buffer
			inputStream = new BufferedInputStream( assetFile.createInputStream()  );
			outputStream = new BufferedOutputStream( new FileOutputStream( destination ) );

			int n = 0;

			// Input stream has a negative value for End of Stream
			while (  ( n = inputStream.read( buffer ) ) != -1  ) {

				outputStream.write( buffer, 0, n );
			}
		}
		catch ( IOException e ) {

			e.printStackTrace();
			// Rethrown so exportPhoto can delete the partial destination file.
			throw e;
		}
		finally {

			try {
				if ( inputStream != null ) {

					inputStream.close();

					if ( outputStream != null ) {

						// Closing the buffered output stream also flushes its last buffered bytes
						// to the file.
						outputStream.close();
					}
				}
			}
			catch ( IOException e ) {

				e.printStackTrace();
				throw e;
			}
		}
	}

	private String photoPath( int index ) {

		// Reads the full-size photo array, which is separate from the adapter's thumbnail array;
		// index must lie within it.
		final String[] photoPathsArray = getResources().getStringArray( R.array.Gallery160267_photo_files );

		String photoPath = photoPathsArray[index];

		if ( !"".equals( photoPath ) ) {

			photoPath = "Gallery160267" + "/gallery_828331_685324_160267/" + photoPathsArray[index];

			return photoPath;
		}

		// An empty string signals no photo for this index, which every caller checks before using
		// the path.
		return ""; // No content for string
	}

	private void setPhotoAs( int position ) {

		if ( wallpaperEnabled == false ) { return; }

		// Before API 9, unless WallpaperHelper asks for the chooser, the asset is written straight
		// to WallpaperManager; every other case exports it and offers a chooser.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && WallpaperHelper.useSetAsChooser() == false ) {

			if ( wallpaperEnabled == true ) {

				final String assetPath = photoPath( position );

				if ( assetPath != "" ) {

					try {

						// Raised before setStream so the change broadcast caused by this write
						// shows the success toast.
						wallpaperPending = true;
						InputStream wallpaperAsset = getResources().getAssets().open( assetPath );
						WallpaperManager wallpaperManager = WallpaperManager.getInstance( this );
						try {
							wallpaperManager.setStream( wallpaperAsset );
						}
						finally {
							// The asset stream is closed even when setStream throws.
							wallpaperAsset.close();
						}

						// Logged twice, once with the asset path and once without, so events can
						// be grouped per photo or counted overall.
						Analytics.trackEvent( "Photo", "Set as wallpaper", assetPath );
						Analytics.trackEvent( "Photo", "Set as wallpaper" );
					}
					catch ( IOException e ) {

						wallpaperPending = false;
						Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
					}
				}
			}
		}
		else {

			if (wallpaperEnabled == true)
			{

				final String assetPath = photoPath(position);

				if (assetPath != "")
				{
					// wallpaperEnabled is always true on this path, so the export is named
					// "wallpaper".
					Uri savedPhotoUri = exportPhoto(position, wallpaperEnabled); // This is a file:// path

					final File wallpaperFile = new File(savedPhotoUri.getPath());
					String imagePath = wallpaperFile.getAbsolutePath();

					// Check & convert to content:// path to avoid Storage Access Framework eg. on Nexus 5
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Images.Media._ID},
							MediaStore.Images.Media.DATA + "=? ",
							new String[]{ imagePath }, null);

					if (cursor != null && cursor.moveToFirst())
					{
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						savedPhotoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					}
					else if (wallpaperFile.exists())
					{
						// If the scanner has not indexed the file yet, a row is inserted for it,
						// and the insert's URI is used instead.
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, imagePath);
						savedPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					else
					{
						// With neither a row nor a file on disk there is nothing to offer, which
						// leads to the failure toast below.
						savedPhotoUri = null;
					}
					if (cursor != null)
					{
						cursor.close();
					}

					if (savedPhotoUri != null)
					{

						// ACTION_ATTACH_DATA lets the user pick any app that accepts an image, and
						// the grant flags let that app open the content URI.
						final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(savedPhotoUri, "image/*");

						intent.putExtra("mimeType", "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						Analytics.trackEvent("Photo", "Set picture as", assetPath);
						Analytics.trackEvent("Photo", "Set picture as");

						try
						{
							// When no app can take the chooser, a WallpaperHelper fallback is
							// launched if one exists; otherwise the asset is written directly as
							// in the pre-API 9 branch.
							startActivity(chooserIntent);
						} catch (ActivityNotFoundException e)
						{
							if (WallpaperHelper.hasFallbackHandler())
							{
								WallpaperHelper.launchFallbackHandler(this);
								return;
							}

							// Fall back to the legacy set-wallpaper code
							try
							{
								if (assetPath != "")
								{

									try
									{

										wallpaperPending = true;
										InputStream wallpaperAsset = getResources().getAssets().open(assetPath);
										WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
										try
										{
											wallpaperManager.setStream(wallpaperAsset);
										} finally
										{
											wallpaperAsset.close();
										}

										Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
										Analytics.trackEvent("Photo", "Set as wallpaper");
									} catch (IOException e2)
									{

										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch (NullPointerException e2)
							{

							}
						}
					}
					else
					{
						// Reached when neither a MediaStore row nor the exported file could be
						// found.
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}

				}

			}
		}
	}

	/**
	 * Request code 2 resumes the wallpaper action for pendingPosition only when permission was
	 * granted; a denial or a cancelled request (empty results) does nothing; other codes go to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {

		// Check which permission request this is
		switch ( requestCode )
		{
			// Storage permission required for share/wallpaper
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					// Permission was granted, continue setting wallpaper
					setPhotoAs( pendingPosition );
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {

		// The item id is the photo position set when the holder built the menu.
		final int position = item.getItemId();

		// Items without a photo position belong to menus not built by this screen.
		if ( position == RecyclerView.NO_POSITION ) {

			return super.onContextItemSelected( item );
		}

		// Get menu item type
		int groupId = item.getGroupId();
		Intent sharePhotoIntent = null;

		// Perform operation based on type
		switch ( groupId ) {

			// Wallpaper: with permission already granted it proceeds at once; otherwise it shows a
			// rationale dialog or requests permission directly, and onRequestPermissionsResult
			// continues later.
			case 1: {
				if ( wallpaperEnabled == false ) {
					break;
				}

				// Check for permission to write to external storage
				permissionRequestCode = 2;
				pendingPosition = position;

				if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {

					if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

						String permissionRationale = getString( R.string.file_save_permission_request );

						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

							@Override
							public final void onClick( DialogInterface dialog, int which ) {

								// Only the positive button requests permission; cancel leaves
								// pendingPosition unused until the next attempt.
								switch ( which ) {

									case DialogInterface.BUTTON_POSITIVE: {

										ActivityCompat.requestPermissions( Gallery160267.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode );
									}
								}
							}
						};

						// Use an explanation dialog for users who have previously denied this permission request
						android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder( this )
								.setMessage( permissionRationale )
								.setPositiveButton( android.R.string.ok, clickListener )
								.setNegativeButton( android.R.string.cancel, clickListener )
								.create();

						alertDialog.show();
						break;
					}

					// No explanation needed, request the permission.
					ActivityCompat.requestPermissions( this,
							new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							permissionRequestCode );
					break;
				}

				// Permission already available, setPhotoAs
				setPhotoAs( pendingPosition );
				break;
			}

			// Group 2 is never added by ThumbnailHolder; such an item is still reported as
			// handled.
			case 2: {
				break;
			}

			case 3: {

				if ( shareEnabled == false ) {
					break;
				}

				if ( shareEnabled == true ) {

					// Unlike the wallpaper action, sharing neither exports a file nor asks for
					// storage permission; the receiving app gets a content URI whose path is the
					// asset path.
					sharePhotoIntent = new Intent( Intent.ACTION_SEND );
					sharePhotoIntent.setType( "image/jpeg" );

					String assetPath = photoPath( position );

					if ( assetPath != "" ) {

						sharePhotoIntent.putExtra( Intent.EXTRA_STREAM, Uri.parse(
								"content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + assetPath ) );

						sharePhotoIntent = Intent.createChooser( sharePhotoIntent,
								getString( R.string.share_using ) );
					}
					else {

						sharePhotoIntent = null;
					}
				}

				if ( sharePhotoIntent != null ) {

					startActivity( sharePhotoIntent );
				}
				break;
			}

			default: {

				return super.onContextItemSelected( item );
			}
		}

		// Every handled group, including one whose action was turned off, reports the selection as
		// consumed.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		return super.onCreateOptionsMenu( menu );
	}

    @Override
    public final void onItemClick( int position ) {

        // Look the content activity class up by name
        Class cls = null;

        try {

            // The content activity is looked up by name and started with the tapped position in
            // "index_position"; if the class is absent, the tap is ignored.
            cls = Class.forName( "com.lantatro.draw.iron.flash.Gallery160267_Content" );
            Intent intent = new Intent( Gallery160267.this,  cls );
            // CLEAR_TOP reuses an existing content screen in the task rather than stacking another
            // one.
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.putExtra( "index_position", position );

            ActivityLauncher.launch( Gallery160267.this, intent );
        }
        catch ( ClassNotFoundException e ) {

            // Do nothing if class not found
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString( R.string.Gallery160267_activity_title );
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

		// Names of the activities this screen may treat as its parent, read from resources.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isParentReachable() {

		// parentChecker is static, so every instance shares one helper.
		return parentChecker.isParentReachable( this, "material" );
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
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		// Register as a listener for wallpaper changes
		IntentFilter wallpaperFilter = new IntentFilter( Intent.ACTION_WALLPAPER_CHANGED );
		// Registered before the grid is built, so a wallpaper write started from this screen is
		// always heard until onDestroy.
		registerReceiver( wallpaperReceiver, wallpaperFilter );

		if ( calculatedColumnCount == -1 ) {

			calculatedColumnCount = ColumnCalculator.calculate( this );
		}

		setToolbarTitle( R.string.Gallery160267_activity_title);

		recyclerView = findViewById( R.id.recycler );

		// Views on the grid layout are queried when they are created / scrolled, and not stored in the activity
		if ( recyclerView != null ) {

			// Determine best size for the grid square, and how many columns
			final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// A third of the shorter screen side sets the starting cell size; for example
			// 1080x1920 gives min(360, 640) = 360.
			itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);

			columnCount = display.getWidth() / itemSize;

			// Rounds the column count up when the width is not an exact multiple; for example a
			// 1000-wide display with cell 333 gives 3, then 4 because 1000/333.0 ≈ 3.003.
			if ( columnCount < ( double ) display.getWidth() / itemSize ) {

				columnCount++;
			}

			// Recomputed so the columns fill the width exactly; in the example above, 1000/4 gives
			// cells of 250, while 1080 wide stays at 3 columns of 360.
			itemSize = (int) (display.getWidth() / ( double ) columnCount);

			recyclerView.setHasFixedSize( true );

			switch ( layoutType ) {

				case 0: {

					layoutManager = new LinearLayoutManager(this);
					break;
				}
				case 1: {
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				}
				default: {

					layoutManager = new LinearLayoutManager(this);
				}
			}

			recyclerView.setLayoutManager( layoutManager );
			// The activity is passed as the listener, so every cell tap arrives at onItemClick.
			adapter = new ThumbnailAdapter(this, itemSize, this);

			if ( layoutType == 1 ) {
				// The spacing decoration is added only to the grid, not to the list layouts.
				recyclerView.addItemDecoration(new GridSpacingDecoration( this, 4.0F));
			}

			recyclerView.setAdapter( adapter );
		}

		// Load the ad into the content layout
		AdLoader.loadAd( this, findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd( this, findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Unregister as a listener for wallpaper changes
		unregisterReceiver( wallpaperReceiver );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause() {

		super.onPause();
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

		// The layout provides the recycler and contentAdLayout views that onCreate and
		// onDelayedAdLoad look up by id.
		setContentView( R.layout.photo_index_main );
	}
}
