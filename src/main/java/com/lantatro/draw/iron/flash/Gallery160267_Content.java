/*
 * Shows a swipeable gallery of photos bundled in the app's assets. Each page is a
 * PhotoViewerFragment built from the parallel file, title and caption string arrays. The pager
 * adapter keeps weak references by position so the activity can push the shared captionsVisible
 * flag into live pages when captions are toggled or pages scroll. Setting a wallpaper first checks
 * storage permission, then setPhotoAs either streams the asset into WallpaperManager or exports it
 * to public Pictures, registers it with MediaStore and offers an ACTION_ATTACH_DATA chooser.
 * Sharing sends a content URI under the app's asset provider, and a receiver registered in
 * onCreate and unregistered in onDestroy shows a success toast after a wallpaper change this
 * activity started.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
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
import android.view.MenuInflater;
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

public class
	Gallery160267_Content
	extends AndromoActivity
	implements ViewPager.OnPageChangeListener
{
	/**
	 * Shared by every instance of the activity and used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide fragments, references to which are cached.
	 */
	public final class PhotoPagerAdapter
		extends FragmentStatePagerAdapter
	{
		/**
		 * Maps each position to the fragment last instantiated there. Entries are cleared, not
		 * removed, when a page is destroyed, so a present key can still yield null from get(). The
		 * captions toggle walks this map to reach live pages without keeping them from being
		 * collected.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

		public PhotoPagerAdapter(final FragmentManager fm)
		{
			super(fm);
		}


		@Override
		public final void destroyItem(final ViewGroup container, final int position, final Object object)
		{
			// Clearing the reference stops a destroyed page from receiving caption updates; the
			// key itself stays in the map.
			super.destroyItem(container, position, object);

			final WeakReference<Fragment> weakRef = fragments.get(position);

			if (weakRef != null)
			{
				weakRef.clear();
			}
		}


		@Override
		public final int getCount()
		{
			// The page count is the length of the file array alone, while getItem indexes titles
			// and captions with the same position, so those arrays must be at least as long.
			return getResources().getStringArray(R.array.Gallery160267_photo_files).length;
		}


		@Override
		public final Fragment getItem(final int position)
		{
			final Resources resources = getResources();

			if (resources != null)
			{
				final String[] files    = resources.getStringArray(R.array.Gallery160267_photo_files);
				final String[] titles   = resources.getStringArray(R.array.Gallery160267_photo_titles);
				final String[] captions = resources.getStringArray(R.array.Gallery160267_photo_captions);

				if ( (files != null) && (titles != null) && (captions != null) )
				{
					// The folder prefix matches photoPath. Passing the current captionsVisible
					// means a page created after a toggle starts in the toggled state.
					return PhotoViewerFragment.newInstance("Gallery160267/gallery_828331_685324_160267/" + files[position],
																			 titles[position],
																			 captions[position],
																			 captionsVisible,
																			 imageCache);
				}
			}

			// Reached only when the resources or one of the three arrays is null.
			return null;
		}


		/**
		 * Override this method to keep references to fragments
		 *
		 * @param container
		 * 		: container of fragments
		 * @param position
		 * 		: position of current activated fragment.
		 */
		@Override
		public final Object instantiateItem(final ViewGroup container, final int position)
		{
			// The base class returns the fragment the FragmentManager already holds for this
			// position, or creates one through getItem; the cast below expects every page to be a
			// PhotoViewerFragment.
			final Object object = super.instantiateItem(container, position);

			if (object != null)
			{
				final PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) object;
				final WeakReference<Fragment> weakRef         = fragments.get(position);

				if (weakRef != null)
				{
					weakRef.clear();
				}

				// Replaces the previous reference so the map always points at the newest instance
				// for this position.
				fragments.put(position, new WeakReference<>(photoViewerFragment) );
			}

			return object;
		}
	}

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager    viewPager;
	private final BroadcastReceiver wallpaperReceiver  = new Gallery160267_Content.WallpaperReceiver();
	private final static int   STORAGE_PERMISSION_WALLPAPER_REQUEST   = 2;
	/**
	 * Set just before a direct WallpaperManager.setStream call and reset by the receiver or on
	 * IOException, so wallpaper changes from other sources show no toast.
	 */
	private       boolean      wallpaperPending        = false;
	/**
	 * On a fresh start this takes the value of captionsAvailable; after recreation it comes back
	 * from the "CaptionState" key.
	 */
	private       boolean      captionsVisible         = true;
	int          startIndex              = -1;
	/**
	 * When true, onCreate opens the pager at the intent's "index_position" extra.
	 */
	private       boolean      useIntentIndex          = true;
	/**
	 * False on devices DeviceCapabilities reports as restricted; it removes the wallpaper menu
	 * entries and makes setPhotoAs do nothing.
	 */
	private       boolean      wallpaperEnabled        = !DeviceCapabilities.isWallpaperRestricted();
	private       boolean      shareEnabled            = true;
	private       boolean      captionsAvailable       = true;
	/**
	 * Obtained in onCreate and handed to every fragment getItem creates.
	 */
	private       ImageCache   imageCache              = null;

	private final class WallpaperReceiver
		extends BroadcastReceiver
	{
		@Override
		public final void onReceive(final Context context, final Intent intent)
		{
			// Only a change started by this activity shows the toast, and the flag is reset so one
			// change gives one toast.
			if (wallpaperPending)
			{
				final Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully,
																					 Toast.LENGTH_LONG);
				toast.show();
				wallpaperPending = false;
			}
		}
	}


	private Uri exportPhoto(final int position,
													final boolean isWallpaper)
	{
		File exportDir     = null;
		Uri exportUri      = null;
		final String path  = photoPath(position);
		final Resources rs = this.getResources();

		if (path != "")
		{
			final Uri assetUri   = Uri.parse(path);
			String assetFilename;
			String assetExtension;

			if (null != assetUri)
			{
				assetFilename  = assetUri.getLastPathSegment();
				// The extension keeps its leading dot: "cat.png" gives ".png".
				assetExtension = assetFilename.substring(assetFilename.lastIndexOf("."));

				if (isWallpaper)
				{
					if ( (assetFilename != null) && (!"".equals(assetFilename)) )
					{
						assetFilename  = "wallpaper";
					}
					else
					{
						assetFilename  = "wallpaper";
						assetExtension = ".jpg";
					}
				}
				else
				{
					if ( (assetFilename == null) || ("".equals(assetFilename)) )
					{
						assetFilename  = "image";
						assetExtension = ".jpg";
					}
				}

				// getExternalStoragePublicDirectory exists from API 8; older builds compose the
				// same Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					exportDir = new File(
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Draw superhero Step by Step");
				}
				else
				{
					exportDir =
							new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
											 File.separator + "Draw superhero Step by Step");
				}

				if (!exportDir.exists())
				{
					exportDir.mkdirs();
				}

				String exportDirPath = exportDir.getAbsolutePath();

				if (exportDirPath != null)
				{
					exportDirPath = uniqueFileUri(exportDirPath, assetFilename, assetExtension);
				}

				exportUri = exportDirPath != null ? Uri.parse(exportDirPath) : null;

				// From here on exportDir holds the target file, or null if there is none.
				if (exportUri != null)
				{
					exportDir = new File(exportUri.getPath());
				}
				else
				{
					exportDir = null;
				}

				if (null != exportDir)
				{
					try
					{
						final AssetFileDescriptor descriptor = rs.getAssets().openFd(path);
						copyAsset(descriptor, exportDir);
						// The scan runs asynchronously, so setPhotoAs cannot rely on it having
						// finished and looks up or inserts the MediaStore row itself.
						this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportUri));
					}
					catch (IOException e)
					{
						exportDir.delete();
						e.printStackTrace();
					}
				}
			}
		}

		return exportUri;
	}


	private static String uniqueFileUri(final String location,
																			 final String fileName,
																			 final String fileExtension)
	{
		File file               = new File(location, fileName + fileExtension);
		String finalFilename    = fileName + fileExtension;

		for (int index = 1; file.exists(); index ++)
		{
			finalFilename = fileName + index + fileExtension;
			file          = new File(location, finalFilename);
		}

		return "file://" + location + File.separator + finalFilename;
	}


	/**
	 * Copies an asset to the given file, closing both streams afterwards.
	 */
	private static void copyAsset(final AssetFileDescriptor descriptor,
																final File destination) throws IOException
	{
		InputStream in   = null;
		OutputStream out = null;

		try
		{
			// Copies in 8 KB chunks; read returns -1 only at end of stream, and a short read
			// writes just the bytes read.
			final byte[] buffer = new byte[8192];
			in  = new BufferedInputStream(descriptor.createInputStream());
			// FileOutputStream creates the destination or truncates an existing one.
			out = new BufferedOutputStream(new FileOutputStream(destination));

			int read;

			while ( (read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Rethrown so exportPhoto can delete the partial file.
			throw e;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}

				if (out != null)
				{
					// Closing the buffered output stream flushes its last chunk to disk.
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
	 * When WRITE_EXTERNAL_STORAGE is already granted, this calls setPhotoAs for the current page
	 * at once. Otherwise it requests the permission, and onRequestPermissionsResult continues with
	 * setPhotoAs if it is granted. When the platform wants a rationale, a dialog comes first; only
	 * OK sends the request and Cancel drops the action.
	 */
	private void setAsWallpaperWithPermission()
	{
		// Stored in a field because the dialog listener sends the request later;
		// onRequestPermissionsResult matches the same value, 2.
		storagePermissionRequest = STORAGE_PERMISSION_WALLPAPER_REQUEST;

		final String[] PERMISSIONS_STORAGE =
				{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
		final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				final String permissionRationale = this.getString(R.string.file_save_permission_request);

				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case android.content.DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(
										Gallery160267_Content.this,
										PERMISSIONS_STORAGE,
										storagePermissionRequest);
								break;
							}
							case android.content.DialogInterface.BUTTON_NEGATIVE:
							{
								break;
							}
						}
					}
				};

				final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(permissionRationale)
																								.setPositiveButton(android.R.string.ok, clickListener)
																								.setNegativeButton(android.R.string.cancel, clickListener);
				builder.create().show();
			}
			else
			{
				// Permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, STORAGE_PERMISSION_WALLPAPER_REQUEST);
			}
		}
		else
		{
			setPhotoAs(viewPager.getCurrentItem());
		}
	}


	private int storagePermissionRequest;


	/**
	 * Updates the caption state of the fragment at position.
	 *
	 * @param position
	 * 		: position of the fragment in the pager adapter.
	 * @param visible
	 * 		: whether captions are shown.
	 * @param animate
	 * 		: true when the change comes from the captions menu item.
	 */
	private void updateFragment(final int position,
															final boolean visible,
															final boolean animate)
	{
		// onPageScrolled passes position + 1, which equals getCount on the last page and is
		// skipped by this bound.
		if ( (position >= 0) && (position < pagerAdapter.getCount()) )
		{
			// Going through instantiateItem returns the live fragment when one exists, but can
			// also create a page not yet shown.
			final PhotoViewerFragment photoFragment =
					(PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);

			if (photoFragment != null)
			{
				photoFragment.setCaptionsVisible(visible, animate);
			}
		}
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery160267_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}


	@Override
	protected int getDetailOverridesResId()
	{
		// Unpinned detail styles are mapped to their pinned counterparts; any other style passes
		// through unchanged.
		final int detailOverridesResId = super.getDetailOverridesResId();

		// Photo pages always use the pinned variant of the detail style.
		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}

		return detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ?
					 R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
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


	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable(this, "material");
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


	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int currentItem = viewPager.getCurrentItem();

		if (currentItem != -1)
		{
			// The group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is
			// share. Group 2 is consumed without any action.
			switch (item.getGroupId())
			{
				case 1:
				{
					if (wallpaperEnabled)
					{
						setAsWallpaperWithPermission();
					}

					break;
				}

				case 2:
				{
					break;
				}

				case 3:
				{
					if (shareEnabled)
					{
						final Intent shareIntent = createShareIntent(currentItem);

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}

					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}


	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery160267_activity_title);

		// The saved "CaptionState" wins over captionsAvailable, defaulting to true if the key is
		// absent.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) :
											captionsAvailable;
		imageCache = ImageCache.getInstance(this);

		// Add wallpaper receiver.
		final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		this.registerReceiver(wallpaperReceiver, wallpaperFilter);

		pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
		viewPager    = this.findViewById(R.id.pager);

		// 16 dp is converted to pixels and truncated; at density 2.0 that gives 32 px between
		// pages.
		final int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this
		.getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMarginPx);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		if (useIntentIndex)
		{
			final Bundle extra = this.getIntent().getExtras();
			int indexPosition  = -1;

			if (extra != null)
			{
				// -1 means the extra is absent, so the pager stays on page 0; false jumps without
				// a scroll animation.
				indexPosition = extra.getInt("index_position", -1);
			}

			if (indexPosition != -1)
			{
				viewPager.setCurrentItem(indexPosition, false);
			}
		}

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}


	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled)
		{
			// These group ids must match the switch in onContextItemSelected.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		// After inflating, the captions item is removed when captions are unavailable and the
		// wallpaper item when wallpaper is restricted.
		if (menu != null)
		{
			if (!captionsAvailable)
			{
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled)
		{
			// Added in code with R.id.share so onOptionsItemSelected handles it, and always shown
			// in the toolbar.
			final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Undoes the registration made in onCreate; registering twice or skipping this would leak
		// the receiver.
		this.unregisterReceiver(wallpaperReceiver);
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			// The visible page is updated with animate true. Other live pages are updated
			// silently. Pages created later pick up captionsVisible through getItem().
			case R.id.captions:
				// Toggle captions
				captionsVisible = !captionsVisible;

				final int currentPosition = viewPager.getCurrentItem();
				// Update current screen photo.
				updateFragment(currentPosition, captionsVisible, true);

				// Update new state for all fragments.
				for (int index = 0; index < pagerAdapter.getCount(); index ++)
				{
					final WeakReference<Fragment> weak = pagerAdapter.fragments.get(index);
					Fragment rawFragment               = null;

					if (weak != null)
					{
						rawFragment = weak.get();
					}
					final PhotoViewerFragment fragment = (PhotoViewerFragment) rawFragment;

					// No need to update the current visible fragment again.
					if (index != currentPosition)
					{
						if (fragment != null)
						{
							fragment.setCaptionsVisible(captionsVisible, false);
						}
					}
				}

				return true;

			case R.id.set_as_wallpaper:
			{
				setAsWallpaperWithPermission();

				return true;
			}

			case R.id.share:
			{
				final Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
				startActivity(shareIntent);

				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	// Page scrolled: keep the caption state of the visible pages in sync.
	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
	{
		// Called for every scroll frame; it updates the page at position and the page to its right
		// coming into view, without animation.
		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
	}


	// Page scroll state changed: nothing to do.
	@Override
	public final void onPageScrollStateChanged(final int state)
	{
	}


	// Page selected.
	@Override
	public final void onPageSelected(final int position)
	{
		viewPager.currentPhotoView = null;
		updateFragment(position, captionsVisible, false);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
	}


	@Override
	public void onRequestPermissionsResult(final int requestCode,
																				 final String permissions[],
																				 final int[] grantResults)
	{
		switch (requestCode)
		{
			case STORAGE_PERMISSION_WALLPAPER_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Continues the wallpaper action for whatever page is visible when the grant
					// arrives.
					setPhotoAs(viewPager.getCurrentItem());
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	@Override
	public void onSaveInstanceState(final Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (bundle != null)
		{
			// The "CaptionState" key must match the reads in onCreate and onRestoreInstanceState.
			bundle.putBoolean("CaptionState", captionsVisible);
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


	/**
	 * Sets the content view of this activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}


	/**
	 * Returns a chooser around an ACTION_SEND of type image/jpeg. Its stream is a content URI made
	 * of the provider authority followed by the asset path, ending in
	 * /Gallery160267/gallery_828331_685324_160267/ and the file name. It returns null when sharing
	 * is off or the position has no file.
	 */
	private Intent createShareIntent(final int position)
	{
		Intent shareIntent = null;

		if (shareEnabled)
		{
			if (shareEnabled)
			{
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");

				final String path = photoPath(position);

				if (path != "")
				{
					final Uri customImageUri = Uri.parse("content://com.lantatro.draw.iron.flash.provider" +
																									 ".FileAssetProvider/" +
																								 path);
					shareIntent.putExtra(Intent.EXTRA_STREAM, customImageUri);
				}
				else
				{
					shareIntent = null;
				}
			}

			if (shareIntent != null)
			{
				shareIntent = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
			}
		}

		return shareIntent;
	}


	/**
	 * Returns "" for a position outside the array or an empty entry, which callers treat as no
	 * photo. Otherwise it returns the same folder-prefixed asset path getItem uses; with three
	 * files, position 5 gives "".
	 */
	private String photoPath(final int position)
	{
		final String[] files = getResources().getStringArray(R.array.Gallery160267_photo_files);
		String photoPath    = "";

		if ( (position >= 0) && (position < files.length) && !"".equals(files[position]) )
		{
			/*
		 * Include gallery file dir in the path.
		 */
			photoPath = "Gallery160267/gallery_828331_685324_160267/" + files[position];
		}

		return photoPath;
	}


	/**
	 * Takes one of two routes and does nothing when wallpaper is disabled. Before Gingerbread,
	 * unless WallpaperHelper asks for the chooser, the asset is streamed straight into
	 * WallpaperManager. Otherwise the photo is exported, resolved to a MediaStore URI and offered
	 * to other apps through ACTION_ATTACH_DATA.
	 */
	private void setPhotoAs(final int position)
	{
		if (wallpaperEnabled)
		{
			/*
			 * Before Gingerbread the wallpaper is set directly, unless the helper asks for the chooser.
			 */
			if ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.useSetAsChooser() )
			{
				final String path = photoPath(position);

				if (path != "")
				{
					try
					{
						// Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast shows the
						// success toast; it is cleared again if opening or setting fails.
						wallpaperPending      = true;
						final InputStream is  = this.getResources().getAssets().open(path);
						final WallpaperManager manager = WallpaperManager.getInstance(this);
						try
						{
							manager.setStream(is);
						}
						finally
						{
							// Closes the asset stream even when setStream throws.
							is.close();
						}
						Analytics.trackEvent("Photo", "Set as wallpaper", path);
						Analytics.trackEvent("Photo", "Set as wallpaper");
					}
					catch (IOException e)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				if (wallpaperEnabled)
				{
					final String path = photoPath(position);

					if (path != "")
					{
						/*
					 * Export the photo to disk.
					 */
						final Uri imageUri = exportPhoto(position, wallpaperEnabled);

						final File imageFile        = new File(imageUri.getPath());
						final String filePath       = imageFile.getAbsolutePath();
						final ContentResolver resolver = this.getContentResolver();

						// Looks up the MediaStore row whose DATA column equals the exported file's
						// absolute path, giving a content URI other apps can open.
						final Cursor fileCursor = resolver.query(MediaStore.Images.Media
																												 .EXTERNAL_CONTENT_URI, new String[]{
								MediaStore.MediaColumns
										._ID }, MediaStore.MediaColumns.DATA + "=? ", new String[]{
								filePath }, null);
						Uri requestUri = null;

						if ( (fileCursor != null) && (fileCursor.moveToFirst() ) )
						{
							final int columnIndex = fileCursor.getColumnIndex(BaseColumns._ID);
							final int imageId     = fileCursor.getInt(columnIndex);

							// An image id of 42 yields EXTERNAL_CONTENT_URI followed by /42.
							requestUri =
									Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String
															  .valueOf(imageId) );
						}
						else
						{
							// With no row yet, for example before the scanner has indexed the
							// file, a row is inserted with the file path and its new URI is used.
							if (imageFile.exists())
							{
								final ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, filePath);
								requestUri =
										resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (fileCursor != null)
						{
							fileCursor.close();
						}

						if (null != requestUri)
						{
							Intent intent      = new Intent(Intent.ACTION_ATTACH_DATA);
							final String type = "image/*";
							intent.setDataAndType(requestUri, type);
							intent.putExtra("mimeType", type);
							// Lets the receiving app read and write the image behind the content
							// URI.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent
							.FLAG_GRANT_WRITE_URI_PERMISSION);

							intent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
							// The chooser runs in a new task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							Analytics.trackEvent("Photo", "Set picture as", path);
							Analytics.trackEvent("Photo", "Set picture as");

							try
							{
								startActivity(intent);
							}
							catch (final ActivityNotFoundException activityNotFoundException)
							{
								// When no app handles ATTACH_DATA, WallpaperHelper's fallback is
								// launched if it has one; otherwise the asset is set directly, as
								// in the pre-Gingerbread route.
								if (WallpaperHelper.hasFallbackHandler())
								{
									WallpaperHelper.launchFallbackHandler(this);
								}
								else
								{
									/*
							 * Fall back to setting the wallpaper directly.
							 */
									try
									{
										if (path != "")
										{
											try
											{
												wallpaperPending       = true;
												final InputStream stream =
														this.getResources().getAssets().open(path);
												final WallpaperManager manager = WallpaperManager
													.getInstance(this);
												try
												{
													manager.setStream(stream);
												}
												finally
												{
													stream.close();
												}
												Analytics.trackEvent("Photo", "Set as wallpaper", path);
												Analytics.trackEvent("Photo", "Set as wallpaper");
											}
											catch (IOException e)
											{
												wallpaperPending = false;
												Toast.makeText(this,
																	 R.string.failed_to_set_wallpaper,
																	 Toast.LENGTH_LONG).show();
											}
										}
									}
									catch (final NullPointerException exception)
									{
									}
								}
							}
						}
						else
						{
							// Shown when neither the lookup nor the insert produced a URI.
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
}
