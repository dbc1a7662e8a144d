/*
 * Robolectric tests for what every screen shares through the base activity: the toolbar serving as
 * the action bar with the right title, Up from a grid to home, the detail style on viewers,
 * Analytics events, two ad requests per screen, and Glide's decode format. Analytics and ad-loader
 * activity is checked through the log lines that ShadowLog captures under their tags.
 */
package com.lantatro.draw.iron.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyScreenShowsItsToolbarWithItsTitle() throws Exception {
        assertEquals("Draw superhero Step by Step", title(Robolectric.setupActivity(MainActivity.class)));
        for (String id : Screens.GALLERY_IDS) {
            // Each gallery's title string is found by its name, Gallery<id>_activity_title, since
            // the ids differ per gallery.
            String galleryTitle = context.getString(context.getResources()
                    .getIdentifier("Gallery" + id + "_activity_title", "string", context.getPackageName()));
            assertEquals(id, galleryTitle, title(Screens.openGrid(id)));
            assertEquals(id, galleryTitle, title(Screens.openViewer(id, 0)));
        }
    }

    private static String title(AndromoActivity screen) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Equal titles show that the toolbar really became the support action bar.
        assertEquals(toolbar.getTitle(), screen.getSupportActionBar().getTitle());
        return toolbar.getTitle().toString();
    }

    @Test
    public void upOnAGridReturnsHomeAndHomeHasNoUp() throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Home's class is not among the listed gallery classes, so it gets no Up.
        assertFalse(showsUp(home));
        for (String id : Screens.GALLERY_IDS) {
            AndromoActivity grid = Screens.openGrid(id);
            assertTrue(id, showsUp(grid));
            shadowOf(grid).clickMenuItem(android.R.id.home);
            Intent started = shadowOf(grid).getNextStartedActivity();
            assertEquals(id, MainActivity.class.getName(), started.getComponent().getClassName());
            // Up also finishes the grid, after starting MainActivity with CLEAR_TOP.
            assertTrue(id, grid.isFinishing());
        }
    }

    private static boolean showsUp(AndromoActivity screen) {
        // Up shows when DISPLAY_HOME_AS_UP is set in the action bar's display options.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void viewersWearThePinnedDetailStyle() throws Exception {
        for (String id : Screens.GALLERY_IDS) {
            // Viewers' detail style is expected to colour the toolbar detail_pinned_no_image,
            // while grids keep primary.
            assertEquals(id, ContextCompat.getColor(context, R.color.detail_pinned_no_image),
                    toolbarColor(Screens.openViewer(id, 0)));
            assertEquals(id, ContextCompat.getColor(context, R.color.primary), toolbarColor(Screens.openGrid(id)));
        }
    }

    private static int toolbarColor(AndromoActivity screen) {
        return ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    @Test
    public void analyticsHearsEachScreenAndThePhotoActions() throws Exception {
        Screens.openGrid("160264");
        Screens.openViewer("160264", 2);
        // Storage permission is granted only for the last viewer, whose wallpaper item is then
        // clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AndromoActivity viewer = Screens.openViewer("160264", 2);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);

        List<String> events = messages("Analytics");
        // Events are logged as type and title joined by " | ", and gallery 160264's title is
        // Lesson 5.
        assertTrue(events.toString(), events.contains("Photo Index | Lesson 5"));
        assertTrue(events.toString(), events.contains("Photo | Lesson 5"));
        assertTrue(events.toString(), events.contains("Photo | Set picture as"));
        // The wallpaper action logs twice, once bare and once with the asset path of the third
        // photo, index 2.
        assertTrue(events.toString(), events.contains("Photo | Set picture as | " + Screens.assetPath("160264", "photo3.jpg")));
    }

    @Test
    public void eachScreenAsksForItsAdOnCreateAndAgainOnceShown() throws Exception {
        for (String id : Screens.GALLERY_IDS) {
            for (Class<? extends AndromoActivity> screen : new Class[] {Screens.grid(id), Screens.viewer(id)}) {
                // Logs are cleared per screen so that the counts cover only that screen's
                // requests.
                ShadowLog.reset();
                ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen).create();
                Screens.idle();
                // Creating the screen alone gives one request.
                assertEquals(screen.getName(), 1, adRequests(screen));
                controller.start().resume().visible();
                Screens.idle();
                // Showing the screen lets the task that the base onCreate posted on the decor view
                // run, and it asks for the ad a second time.
                assertEquals(screen.getName(), 2, adRequests(screen));
            }
        }
    }

    private static int adRequests(Class<?> screen) {
        int requests = 0;
        for (String message : messages("AdLoader")) {
            // A request is recognised by the activity's simple name followed by " in
            // contentAdLayout".
            if (message.contains(screen.getSimpleName() + " in contentAdLayout")) {
                requests++;
            }
        }
        return requests;
    }

    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void glideFindsTheModuleAndDecodesWithArgb8888() {
        Glide glide = Glide.get(context);
        // decodeFormat is private, so it is read by reflection, and ARGB_8888 shows that the app's
        // Glide module was found.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
