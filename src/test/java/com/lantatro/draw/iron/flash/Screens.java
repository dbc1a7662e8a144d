package com.lantatro.draw.iron.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * What the tests share: the seven galleries' screens, and the steps a person takes on them.
 */
final class Screens {
    static final String[] GALLERY_IDS = {"160257", "160258", "160261", "160262", "160264", "160266", "160267"};

    private Screens() {
    }

    static Class<? extends AndromoActivity> grid(String galleryId) throws ClassNotFoundException {
        return Class.forName("com.lantatro.draw.iron.flash.Gallery" + galleryId).asSubclass(AndromoActivity.class);
    }

    static Class<? extends AndromoActivity> viewer(String galleryId) throws ClassNotFoundException {
        return Class.forName("com.lantatro.draw.iron.flash.Gallery" + galleryId + "_Content")
                .asSubclass(AndromoActivity.class);
    }

    static String assetPath(String galleryId, String file) {
        return "Gallery" + galleryId + "/gallery_828331_685324_" + galleryId + "/" + file;
    }

    /** The grid of a gallery, shown and laid out. */
    static AndromoActivity openGrid(String galleryId) throws ClassNotFoundException {
        AndromoActivity grid = Robolectric.buildActivity(grid(galleryId)).setup().get();
        idle();
        return grid;
    }

    /** The viewer of a gallery, opened at a photo as the grid opens it. */
    static AndromoActivity openViewer(String galleryId, int index) throws ClassNotFoundException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer(galleryId))
                .putExtra("index_position", index);
        AndromoActivity viewer = Robolectric.buildActivity(viewer(galleryId), intent).setup().get();
        idle();
        return viewer;
    }

    static View gridEntry(Activity grid, int position) {
        RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The menu that a long press on the view opens. */
    static Menu longPressMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    /** The long-press menu of the photo that the viewer shows. */
    static Menu photoLongPressMenu(Activity viewer) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return longPressMenu(page.getView().findViewById(R.id.photo));
    }

    /** The long-press menu's item of a group: 1 sets the wallpaper, 3 shares. */
    static MenuItem itemOfGroup(Menu menu, int groupId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the image decoder works in the background. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The intent that a chooser offers, after checking the chooser's title. */
    static Intent chooserTarget(Intent chooser, int titleResId) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getString(titleResId),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
