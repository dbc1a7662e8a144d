/*
 * Robolectric tests that walk each gallery's grid and viewer: thumbnails load and are spaced, a
 * tap opens the viewer at the tapped index, and pages show their title, caption and cached photo.
 * The captions toggle is checked across recreation. A last test drives ImageCache directly with
 * tagged ImageViews to check that held photos come back at once and that a stale callback leaves a
 * rebound view alone. Screens supplies the class lookups, asset paths and looper idling that the
 * tests rely on.
 */
package com.lantatro.draw.iron.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void eachGridShowsItsThumbnailsSpacedAndLetsGoOfThemOnLeaving() throws Exception {
        for (String id : Screens.GALLERY_IDS) {
            ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(Screens.grid(id)).setup();
            RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
            // Each gallery's grid lists three photos.
            assertEquals(id, 3, recycler.getAdapter().getItemCount());
            assertTrue(id, recycler.getItemDecorationAt(0) instanceof GridSpacingDecoration);

            final ImageView thumbnail = (ImageView) Screens.gridEntry(controller.get(), 2).findViewById(R.id.thumbnail);
            // Decoding runs on a background thread, so the looper is pumped until the callback
            // sets the drawable.
            Screens.idleUntil(() -> thumbnail.getDrawable() != null);
            // thumb3.jpg is 120 pixels square, photo3.jpg is 360 by 480
            assertEquals(id, 120, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
            // A null tag shows that the callback accepted the photo for this view.
            assertNull(id, thumbnail.getTag());

            controller.pause().stop().destroy();
            // The grid is expected to drop its adapter once destroyed, letting go of the
            // thumbnails.
            assertNull(id, recycler.getAdapter());
        }
    }

    @Test
    public void tappingAThumbnailOpensTheViewerAtThatPhoto() throws Exception {
        for (String id : Screens.GALLERY_IDS) {
            AndromoActivity grid = Screens.openGrid(id);
            Screens.gridEntry(grid, 2).performClick();

            Intent started = shadowOf(grid).getNextStartedActivity();
            assertEquals(id, Screens.viewer(id).getName(), started.getComponent().getClassName());
            // The viewer learns which photo to open from the index_position extra.
            assertEquals(id, 2, started.getIntExtra("index_position", -1));
        }
    }

    @Test
    public void theViewerShowsEachPhotoWithItsTitleAndCaptionAndSwipes() throws Exception {
        for (String id : Screens.GALLERY_IDS) {
            AndromoActivity viewer = Screens.openViewer(id, 1);
            PhotoViewPager pager = (PhotoViewPager) viewer.findViewById(R.id.pager);
            // The pager opens at the extra's index, 1 here, the second photo.
            assertEquals(id, 1, pager.getCurrentItem());
            assertPage(id, pager, 1);

            pager.setCurrentItem(2);
            Screens.idle();
            assertPage(id, pager, 2);
        }
    }

    private static void assertPage(String id, PhotoViewPager pager, int index) throws Exception {
        // Titles read Step 1, Step 2 and so on, and every gallery is checked against
        // Gallery160257's caption array.
        View page = page(pager, index).getView();
        String[] captions = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.Gallery160257_photo_captions);
        assertEquals(id, "Step " + (index + 1), ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals(id, captions[index], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
        final ImageView photo = (ImageView) page.findViewById(R.id.photo);
        Screens.idleUntil(() -> photo.getDrawable() != null);
        // Asking the cache again must return the very drawable the page shows, proving the page
        // used the cached copy. The null callback is never reached because the photo is already
        // held.
        assertSame(id, ImageCache.getInstance(pager.getContext())
                .loadBitmap(Screens.assetPath(id, "photo" + (index + 1) + ".jpg"), null), photo.getDrawable());
    }

    private static Fragment page(PhotoViewPager pager, int index) {
        PagerAdapter adapter = pager.getAdapter();
        return (Fragment) adapter.instantiateItem(pager, index);
    }

    @Test
    public void captionsHideOnEveryHeldPageAndStayHiddenWhenRecreated() throws Exception {
        for (String id : Screens.GALLERY_IDS) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Screens.viewer(id)).putExtra("index_position", 1);
            ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(Screens.viewer(id), intent).setup();
            Screens.idle();
            // The captions item hides the captions on every page the pager holds, not just the
            // current one.
            shadowOf(controller.get()).clickMenuItem(R.id.captions);
            PhotoViewPager pager = (PhotoViewPager) controller.get().findViewById(R.id.pager);
            assertEquals(id, View.GONE, captions(pager, 1));
            // Page 0 is offscreen but held next to page 1, so it must be hidden too.
            assertEquals(id, View.GONE, captions(pager, 0));

            // Recreation rebuilds the pages, and the hidden state must carry across it.
            controller.recreate();
            Screens.idle();
            pager = (PhotoViewPager) controller.get().findViewById(R.id.pager);
            assertEquals(id, View.GONE, captions(pager, 1));
            pager.setCurrentItem(2);
            Screens.idle();
            // Page 2, first shown only after recreation, must also start hidden.
            assertEquals(id, View.GONE, captions(pager, 2));

            shadowOf(controller.get()).clickMenuItem(R.id.captions);
            assertEquals(id, View.VISIBLE, captions(pager, 2));
        }
    }

    private static int captions(PhotoViewPager pager, int index) {
        return page(pager, index).getView().findViewById(R.id.photo_captions).getVisibility();
    }

    @Test
    public void theCacheReturnsAHeldPhotoAtOnceAndLeavesAReboundViewAlone() throws Exception {
        ImageCache cache = ImageCache.getInstance(RuntimeEnvironment.getApplication());
        String first = Screens.assetPath("160257", "photo1.jpg");
        String second = Screens.assetPath("160257", "photo2.jpg");
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setTag(second);
        // Each test gets a fresh application, so the cache starts empty and the first request
        // returns null.
        assertNull(cache.loadBitmap(second, new ImageLoadCallback(view, second)));
        // The tag clears once the callback has applied photo2.
        Screens.idleUntil(() -> view.getTag() == null);

        // The view waits for the first photo, then is bound again to the held second one
        view.setTag(first);
        assertNull(cache.loadBitmap(first, new ImageLoadCallback(view, first)));
        view.setTag(second);
        // photo2 is already held, so it comes back at once.
        BitmapDrawable held = cache.loadBitmap(second, new ImageLoadCallback(view, second));
        assertNotNull(held);
        view.setImageDrawable(held);
        view.setTag(null);
        // A later request for the first photo is handed over after the view's own
        final ImageView witness = new ImageView(RuntimeEnvironment.getApplication());
        witness.setTag(first);
        cache.loadBitmap(first, new ImageLoadCallback(witness, first));
        // The decoder is a single thread, so the view's request for photo1 finishes first. Once
        // the witness's tag clears, that earlier callback has run and was skipped, because the
        // view's tag no longer matched.
        Screens.idleUntil(() -> witness.getTag() == null);

        // The view still shows photo2, not the late photo1.
        assertSame(held, view.getDrawable());
        // The later decode of photo1 replaced the earlier one in the cache, so the witness's copy
        // is the one held.
        assertSame(witness.getDrawable(), cache.loadBitmap(first, null));
    }
}
