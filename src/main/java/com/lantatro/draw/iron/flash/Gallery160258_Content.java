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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class Gallery160258_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
	private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// If the wallpaper has been pending and has successfully been set.
			if (Gallery160258_Content.this.wallpaperPending)
			{
				// Show a toast notification.
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				// wallpaperPending is set only on the direct setStream paths. Resetting it here
				// means later wallpaper changes from outside the app show no toast.
				Gallery160258_Content.this.wallpaperPending = false;
			}
		}
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Weak references keyed by page position, so pages the pager drops can still be collected.
		 * Entries are cleared rather than removed, so a lookup can return a reference whose get()
		 * is null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();


		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}


		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);

			// Runs after super.destroyItem. The map entry stays in place with a cleared reference
			// until instantiateItem replaces it.
			WeakReference<Fragment> fragRef = this.fragmentRefs.get(position);
			if (fragRef != null)
			{
				// Release the references held for the fragment.
				fragRef.clear();
			}
		}


		@Override
		public final int getCount()
		{
			// Read from the resource array on every call. getItem indexes the title and caption
			// arrays with the same position, so those arrays must be at least as long as this one.
			return Gallery160258_Content.this.getResources().getStringArray(R.array.Gallery160258_photo_files).length;
		}


		/**
		 * Creates a fragment for the specified page position.
		 */
		@Override
		public final Fragment getItem(int position)
		{
			if (Gallery160258_Content.this.getResources() == null)
			{
				return null;
			}

			String[] photoFileNames = Gallery160258_Content.this.getResources().getStringArray(R.array.Gallery160258_photo_files);
			String[] photoTitles    = Gallery160258_Content.this.getResources().getStringArray(R.array.Gallery160258_photo_titles);
			String[] photoCaptions  = Gallery160258_Content.this.getResources().getStringArray(R.array.Gallery160258_photo_captions);

			if ((photoFileNames == null) || (photoTitles == null) || (photoCaptions == null))
			{
				return null;
			}

			// This prefix must match the one in getPhotoAssetPath, which the save, wallpaper and
			// share paths use.
			String assetPath = "Gallery160258/gallery_828331_685324_160258/" + photoFileNames[position];

			return PhotoViewerFragment.newInstance(assetPath, photoTitles[position], photoCaptions[position],
					Gallery160258_Content.this.captionsVisible, imageCache);
		}


		@Override
		public final Object instantiateItem(ViewGroup container, int position)
		{
			// Maintain a reference to the instantiated fragment.
			Object obj = super.instantiateItem(container, position);
			if (obj != null)
			{
				// The cast assumes getItem only ever yields PhotoViewerFragment pages.
				PhotoViewerFragment viewerFragment = (PhotoViewerFragment)obj;

				// Replace the entry in the fragment map.
				WeakReference<Fragment> fragRef = this.fragmentRefs.get(position);
				// Drops the stale reference so only the newest fragment for this position is
				// tracked.
				if (fragRef != null)
				{
					fragRef.clear();
				}

				this.fragmentRefs.put(position, new WeakReference<Fragment>(viewerFragment));
			}

			return obj;
		}
	}

	PhotoPagerAdapter pagerAdapter;

	PhotoViewPager    pager;

	int    pendingPosition   = -1;
	private boolean restorePosition   = true;
	private boolean wallpaperEnabled  = !DeviceCapabilities.isWallpaperRestricted();
	private boolean shareEnabled      = true;
	private boolean captionsEnabled   = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	private boolean wallpaperPending  = false;
	/**
	 * This is only an initial value; onCreate and onRestoreInstanceState overwrite it from the
	 * saved "CaptionState".
	 */
	private boolean captionsVisible   = this.captionsEnabled;

	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

	private ImageCache imageCache = null;

	private int permissionRequestCode;


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Gallery160258_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}


	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}


	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Both the current page and the next one are updated, since both can be on screen
		// mid-scroll. A position + 1 past the end is ignored by the bounds check in
		// updateFragmentCaptions.
		this.updateFragmentCaptions(position, this.captionsVisible, false);
		this.updateFragmentCaptions(position + 1, this.captionsVisible, false);
	}


	/**
	 * Attempts to save a photo from the photo assets folder to the external picture gallery
	 *
	 * @param position The position of the photo to be copied
	 * @return A URI pointing to the photo file within the public pictures folder, or null if operation failed
	 */
	@SuppressWarnings("deprecation")
	private Uri copyPhotoToPictures(int position, boolean wallpaper)
	{
		// Verify file path.
		String photoPath = this.getPhotoAssetPath(position);
		if ((photoPath != "") && ((Uri.parse(photoPath)) != null))
		{
			File dir;
			String imageFileBase, imageFileExt, uriStr;
			Uri photoUri = Uri.parse(photoPath);
			Uri imageFileUri = null;

			imageFileBase = photoUri.getLastPathSegment();
			// The extension is everything from the last dot, e.g. "hero.png" gives ".png".
			imageFileExt = imageFileBase.substring(imageFileBase.lastIndexOf("."));
			if (wallpaper)
			{
				if (imageFileBase == null || "".equals(imageFileBase))
				{
					imageFileBase = "wallpaper";
					imageFileExt  = ".jpg";
				}
				else
				{
					// Wallpaper copies keep the extension but take the base name "wallpaper", e.g.
					// "hero.png" becomes "wallpaper.png", then "wallpaper1.png" once that file
					// exists.
					imageFileBase = "wallpaper";
				}
			}
			else
			{
				if (imageFileBase == null || "".equals(imageFileBase))
				{
					imageFileBase = "image";
					imageFileExt  = ".jpg";
				}
			}

			// From FROYO onward the public Pictures directory is asked for. Older releases build
			// the same location by hand under external storage.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				dir = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), File.separator + "Draw superhero Step by Step");
			}
			else
			{
				dir = new File(Environment.getExternalStorageDirectory() + File.separator +
						"Pictures" + File.separator +
						"Draw superhero Step by Step");
			}

			// First ensure the destination folder exists.
			if (!dir.exists())
			{
				dir.mkdirs();
			}

			// Build a name for the destination file.
			uriStr = dir.getAbsolutePath();
			if (uriStr != null)
			{
				uriStr = uniqueFileUri(uriStr, imageFileBase, imageFileExt);
			}

			if ((uriStr != null) && ((imageFileUri = Uri.parse(uriStr)) != null))
			{
				// Get a handle to the destination file.
				File toFile = new File (imageFileUri.getPath());
				if (toFile != null)
				{
					// After copying, the media scanner broadcast lets the MediaStore lookup in
					// applyPhotoAs find the new file.
					try
					{
						// Copy the file.
						copyAssetToFile(this.getResources().getAssets().openFd(photoPath), toFile);

						// Tell the media scanner about the new file.
						this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageFileUri));
					}
					catch (IOException ex)
					{
						// Failures delete the partial copy and are logged; the Uri computed above is
						// still returned. applyPhotoAs therefore checks imageFile.exists() before
						// inserting a MediaStore row.
						toFile.delete();
						ex.printStackTrace();
					}
				}
			}

			// Return the image Uri.
			return imageFileUri;
		}

		return null;
	}


	private static String uniqueFileUri(String dir, String baseFileName, String ext)
	{
		String fileName = baseFileName + ext;

		File file = new File (dir, fileName);
		// Takes the first free name: "image.jpg", then "image1.jpg", "image2.jpg" and so on.
		for (int i = 1; file.exists(); i++)
		{
			fileName = baseFileName + i + ext;
			file = new File (dir, fileName);
		}

		return "file://" + dir + File.separator + fileName;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// Code 2 is the request code used in setWallpaperWithPermissionCheck. A grant resumes
			// the wallpaper action for the page now showing.
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted.
					this.applyPhotoAs(this.pager.getCurrentItem());
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}


	@Override
	public final void onPageSelected(int position)
	{
		this.pager.currentPhotoView = null;
		this.updateFragmentCaptions(position, this.captionsVisible, false);
	}


	@Override
	protected int getDetailOverridesResId()
	{
		final int baseStyle = super.getDetailOverridesResId();
		// Unpinned detail styles are swapped for their pinned counterparts; any other style passes
		// through unchanged.
		if (baseStyle == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		if (baseStyle == R.style.DetailOverrides_UnpinnedNoImage)
			return R.style.DetailOverrides_PinnedNoImage;

		return baseStyle;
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
	 * Navigation helper methods
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isParentReachable(this, "material");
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


	/**
	 * Called whenever an item in a context menu is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = this.pager.getCurrentItem();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Determine which menu item was pressed.
		switch (item.getGroupId())
		{
			// Group ids 1 and 3 match the groups used in onCreateContextMenu. Group 2 is consumed
			// with no action.
			case 1:
			{
				// Set As Wallpaper.
				if (this.wallpaperEnabled)
				{
					this.setWallpaperWithPermissionCheck();
				}
			}
			return true;

			case 2:
			{
			}
			return true;

			case 3:
			{
				// Share.
				if (this.shareEnabled)
				{
					Intent shareIntent = this.createShareIntent(position);
					if (shareIntent != null)
					{
						this.startActivity(shareIntent);
					}
				}
			}
			return true;

			default:
			{
			}
			break;
		}

		return super.onContextItemSelected(item);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the activity title.
		this.setToolbarTitle(R.string.Gallery160258_activity_title);

		// Initialize the "captions visible" variable according to the previous active state of that setting.
		this.captionsVisible = (savedInstanceState != null)
				? savedInstanceState.getBoolean("CaptionState", true)
				: this.captionsEnabled;

		// Retrieve a reference to the image cache.
		this.imageCache = ImageCache.getInstance(this);

		// Setup a receiver in order to make 'wallpaper set' notifications.
		final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		this.registerReceiver(this.wallpaperReceiver, wallpaperFilter);

		// Instantiate a ViewPager and a PagerAdapter.
		this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());

		// Setup the pager reference
		this.pager = this.findViewById(R.id.pager);
		// 16dp converted to pixels for the screen density, e.g. 32 px at density 2.0.
		int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		this.pager.setPageMargin(marginPixels); // Set the separator of 16dp between pages.
		this.pager.setAdapter(this.pagerAdapter);

		this.pager.setOnPageChangeListener(this);

		if (this.restorePosition)
		{
			// Retrieve the default position that the pager should be initialized to.
			int defaultPosition = -1;
			Bundle extras = this.getIntent().getExtras();
			if (extras != null)
			{
				defaultPosition = extras.getInt("index_position", -1);
			}

			// Check the given position.
			if (defaultPosition != -1)
			{
				// Set the current position.
				this.pager.setCurrentItem(defaultPosition, false);
			}
		}
		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.CONTENT);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Setup the context menu.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (this.wallpaperEnabled)
		{
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (this.shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}


	/**
	 * Called whenever the optionsMenu for this activity is to be build.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Add the photo view options menu.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		// Select items to show/hide.
		if (menu != null)
		{
			if (!this.captionsEnabled)
			{
				menu.removeItem(R.id.captions);
			}
			if (!this.wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// Setup the share menu.
		if (this.shareEnabled)
		{
			// The share item is added in code with id R.id.share, so onOptionsItemSelected can
			// match it like an inflated item.
			MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			// Always show the share item in the action bar.
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad();
		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.CONTENT);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		this.unregisterReceiver(this.wallpaperReceiver);
	}


	/**
	 * Called whenever an item in the options menu is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.captions:
			{
				// Toggle the visibility of captions.
				this.captionsVisible = !this.captionsVisible;

				// Update the visibility of the caption of the current visible page immediately.
				int currentPosition = this.pager.getCurrentItem();
				// Only the visible page animates the change.
				this.updateFragmentCaptions(currentPosition, this.captionsVisible, true);

				// Ensure all the other pages also get updated when they are visible next.
				for (int i = 0; i < this.pagerAdapter.getCount(); i++)
				{
					Fragment fragment = this.pagerAdapter.fragmentRefs.get(i) != null
							? this.pagerAdapter.fragmentRefs.get(i).get() : null;
					PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
					if ((i != currentPosition) && (photoFragment != null))
					{
						photoFragment.setCaptionsVisible(this.captionsVisible, false);
					}
				}
			}
			return true;

			case R.id.set_as_wallpaper:
			{
				// Set the current photo as wallpaper.
				this.setWallpaperWithPermissionCheck();
			}
			return true;

			case R.id.share:
			{
				// Create and launch a chooser dialog.
				int currentPosition = this.pager.getCurrentItem();
				this.startActivity(this.createShareIntent(currentPosition));
			}
			return true;

			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Called when an activity is re-initialized after previously being shut down.
		if (savedInstanceState != null)
		{
			// Restore the 'captions visible' variable from the state before the activity teardown.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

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
			// Store the 'captions visible' variable.
			outState.putBoolean("CaptionState", this.captionsVisible);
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
		this.setContentView(R.layout.photo_main);
	}


	/**
	 * Builds the asset path of a photo.
	 *
	 * @param position The position of the photo.
	 * @return The path of the photo within the application assets, or an empty string if there is none.
	 */
	private String getPhotoAssetPath(int position)
	{
		// Check for an invalid position and return an empty string.
		final String[] fileNames = this.getResources().getStringArray(R.array.Gallery160258_photo_files);
		// Positions outside the array yield the empty string, which callers treat as "no photo".
		if ((position >= 0) && (position < fileNames.length) && !"".equals(fileNames[position]))
		{
			// Return the file path originating from the application assets folder.
			return "Gallery160258/gallery_828331_685324_160258/" + fileNames[position];
		}
		else
		{
			return "";
		}
	}


	/**
	 * Attempt to set the photo as wallpaper directly or else prompt the user to set the image as wallpaper.
	 */
	private void applyPhotoAs(int position)
	{
		if (!this.wallpaperEnabled)
		{
			return;
		}

		// Before GINGERBREAD, unless WallpaperHelper is preferred, the asset stream is set as the
		// wallpaper directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
				!WallpaperHelper.useSetAsChooser())
		{
			String imagePath = this.getPhotoAssetPath(position);
			// Set it directly
			if (imagePath != "")
			{
				try
				{
					// Set before setStream, so the wallpaper-changed broadcast finds the flag
					// already raised.
					this.wallpaperPending = true;
					InputStream wpis = this.getResources().getAssets().open(imagePath);
					try
					{
						WallpaperManager.getInstance(this).setStream(wpis);
					}
					finally
					{
						wpis.close();
					}

					Analytics.trackEvent("Photo", "Set as wallpaper", imagePath);
					Analytics.trackEvent("Photo", "Set as wallpaper");
				}
				catch (IOException ex)
				{
					// Reset on failure so a later, unrelated wallpaper change shows no toast.
					this.wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		if (this.wallpaperEnabled)
		{
			String imagePath = this.getPhotoAssetPath(position);
			if (imagePath != "")
			{
				Intent setWallpaperIntent;

				Uri imageUri = this.copyPhotoToPictures(position, this.wallpaperEnabled);
				File imageFile = new File(imageUri.getPath());
				String filePath = imageFile.getAbsolutePath();
				Cursor imageCursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media._ID },
						MediaStore.Images.Media.DATA+"=? ", new String[] { filePath }, null);

				if ((imageCursor != null) && imageCursor.moveToFirst())
				{
					int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.MediaColumns._ID));
					imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
				}
				else
				{
					if (imageFile.exists())
					{
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, filePath);
						imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					else
					{
						imageUri = null;
					}
				}
				if (imageCursor != null)
				{
					imageCursor.close();
				}

				if (imageUri != null)
				{
					setWallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					setWallpaperIntent.setDataAndType(imageUri, "image/*");
					setWallpaperIntent.putExtra("mimeType", "image/*");
					setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					// Send 'Set picture as' intent to the list of all possible activities which may handle it.
					Intent chooser = Intent.createChooser(setWallpaperIntent, this.getString(R.string.set_as_chooser_title));
					// NEW_TASK is added to the chooser before it is started.
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Analytics.trackEvent("Photo", "Set picture as", imagePath);
					Analytics.trackEvent("Photo", "Set picture as");
					try
					{
						this.startActivity(chooser);
					}
					catch (ActivityNotFoundException ex)
					{
						// Fallback order when no activity handles the chooser: WallpaperHelper if
						// available, otherwise the asset stream is set directly.
						if (WallpaperHelper.hasFallbackHandler())
						{
							WallpaperHelper.launchFallbackHandler(this);
						}
						else
						{ // Fall back to setting the wallpaper directly.
							try
							{
								if (imagePath != "")
								{
									try
									{
										this.wallpaperPending = true;
										InputStream wpis = this.getResources().getAssets().open(imagePath);
										try
										{
											WallpaperManager.getInstance(this).setStream(wpis);
										}
										finally
										{
											wpis.close();
										}

										Analytics.trackEvent("Photo", "Set as wallpaper", imagePath);
										Analytics.trackEvent("Photo", "Set as wallpaper");
									}
									catch (IOException ex2)
									{
										this.wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch(NullPointerException ex2)
							{
								// Ignored.
							}
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	private Intent createShareIntent(int position)
	{
		Intent sendIntent = null;

		if (!this.shareEnabled)
		{ // Share task disabled.
			return null;
		}

		if (this.shareEnabled)
		{ // Share task enabled.
			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("image/jpeg");

			String imagePath = this.getPhotoAssetPath(position);
			if (imagePath != "")
			{
				// Sharing goes through the app's FileAssetProvider with the asset path appended.
				// Nothing is copied to storage, so sharing needs no storage permission.
				sendIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("content://com.lantatro.draw.iron.flash.provider.FileAssetProvider/" + imagePath));
			}
			else
			{
				return null;
			}
		}

		if (sendIntent != null)
		{ // Sharing is to be done via a chooser dialog.
			return Intent.createChooser(sendIntent, getString(R.string.share_using));
		}

		return null;
	}


	private void setWallpaperWithPermissionCheck()
	{
		// Must equal the case 2 handled in onRequestPermissionsResult.
		this.permissionRequestCode = 2;
		int currentPermApiCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (currentPermApiCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user.
				DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The same listener is passed twice, but only BUTTON_POSITIVE requests the
						// permission. Any other button does nothing here.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Gallery160258_Content.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Gallery160258_Content.this.permissionRequestCode);
							}
							break;
						}
					}
				};
				String message = getString(R.string.file_save_permission_request);
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, positiveCallback)
						.setNegativeButton(android.R.string.cancel, positiveCallback)
						.create()
						.show();
			}
			else
			{
				// Request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						this.permissionRequestCode);
			}
		}
		else
		{
			// Permission has already been granted.
			this.applyPhotoAs(this.pager.getCurrentItem());
		}
	}


	private void updateFragmentCaptions(int position, boolean show, boolean animate)
	{
		// The bounds check lets callers pass neighbouring positions such as position + 1 without
		// checking them first.
		if ((position >= 0) && (position < this.pagerAdapter.getCount()))
		{
			// The adapter's instantiateItem returns the existing fragment or builds one, and
			// records it in fragmentRefs either way.
			PhotoViewerFragment photoFragment =
					(PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
			if (photoFragment != null)
			{
				photoFragment.setCaptionsVisible(show, animate);
			}
		}
	}


	@SuppressWarnings({ "ResultOfMethodCallIgnored", "TryFinallyCanBeTryWithResources" })
	private static void copyAssetToFile(AssetFileDescriptor sourceDescriptor, File targetFile) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			// Copies in 8192-byte chunks and writes only the length bytes read each time. A 20000-byte
			// asset goes as 8192, 8192, then 3616.
			byte[] buf = new byte[8192];
			is = new BufferedInputStream(sourceDescriptor.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(targetFile));

			int length;
			while ((length = is.read(buf)) != -1)
			{
				os.write(buf, 0, length);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();

			// Re-throw the exception.
			throw ex;
		}
		finally
		{
			// Errors while closing are logged and rethrown to the caller, like errors during the
			// copy.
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
			catch (IOException ex)
			{
				ex.printStackTrace();

				// Re-throw the exception.
				throw ex;
			}
		}
	}
}
