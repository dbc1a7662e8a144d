/*
 * Builds one pager page from its arguments: the title and caption texts, a captions block whose
 * visibility is kept in the arguments, and a photo loaded through ImageCache. The photo's tag
 * holds the asset path it waits for, so a late decode only lands if the view still wants it.
 * setCaptionsVisible writes the arguments first, so a page whose view is destroyed and made again
 * comes back with the latest choice.
 */
package com.lantatro.draw.iron.flash;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a viewer: the photo, its title and its caption. A long press on the photo opens the
 * activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ASSET_PATH = "asset_path";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTIONS_VISIBLE = "captions_visible";
    private static final long FADE_MILLIS = 300;

    /**
     * Passed in newInstance rather than in the arguments, so it is null on a page the fragment
     * manager rebuilt.
     */
    private ImageCache imageCache;
    private View captions;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
            boolean captionsVisible, ImageCache imageCache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ASSET_PATH, assetPath);
        arguments.putString(TITLE, title);
        arguments.putString(CAPTION, caption);
        arguments.putBoolean(CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(arguments);
        fragment.imageCache = imageCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        View view = inflater.inflate(R.layout.photo_page, container, false);
        ((TextView) view.findViewById(R.id.photo_title)).setText(arguments.getString(TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(arguments.getString(CAPTION));
        captions = view.findViewById(R.id.photo_captions);
        captions.setVisibility(arguments.getBoolean(CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);

        ImageView photo = view.findViewById(R.id.photo);
        registerForContextMenu(photo);
        if (imageCache == null) {
            // A page that the fragment manager recreated was not handed a cache
            imageCache = ImageCache.getInstance(getActivity());
        }
        String path = arguments.getString(ASSET_PATH);
        // Set before loading so that the callback, which compares against this tag, accepts the
        // result.
        photo.setTag(path);
        BitmapDrawable held = imageCache.loadBitmap(path, new ImageLoadCallback(photo, path));
        // A held photo comes back at once and no callback fires, so the tag is cleared here just
        // as the callback would clear it.
        if (held != null) {
            photo.setImageDrawable(held);
            photo.setTag(null);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that setCaptionsVisible on a page without a view only records the choice.
        captions = null;
    }

    /**
     * Shows or hides the title and caption, fading them when animate is set. A page without its
     * views yet takes the choice when it makes them.
     */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        getArguments().putBoolean(CAPTIONS_VISIBLE, visible);
        if (captions == null) {
            return;
        }
        if (animate) {
            // Fades from transparent to opaque when showing and the reverse when hiding, over 300
            // ms.
            AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(FADE_MILLIS);
            captions.startAnimation(fade);
        }
        captions.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
