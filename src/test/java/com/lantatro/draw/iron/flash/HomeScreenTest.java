/*
 * Checks that the home list holds seven galleries and that tapping the second starts
 * Gallery160258, titled Lesson 2.
 */
package com.lantatro.draw.iron.flash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void startsAndOpensAGallery() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(7, list.getAdapter().getCount());
        // Labels come from the activities' manifest labels, so index 1 reads Lesson 2.
        assertEquals("Lesson 2", list.getAdapter().getItem(1).toString());

        list.performItemClick(list.getChildAt(1), 1, 1);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Gallery160258.class.getName(), started.getComponent().getClassName());
        // The gallery is built from the very intent that home started, as the system would build
        // it.
        Gallery160258 gallery = Robolectric.buildActivity(Gallery160258.class, started).setup().get();
        // Its action bar title matches the home list's label.
        assertEquals("Lesson 2", gallery.getSupportActionBar().getTitle().toString());
    }
}
