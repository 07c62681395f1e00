/*
 * Starts the app's screens under Robolectric and checks that the launcher intent targets the first
 * class in R.array.activity_000_classes. Html41965 is expected to show "Guide" and a navigation
 * drawer with six rows. Clicking a row either starts another screen or only closes the drawer.
 * Back closes an open drawer before it finishes the activity. settle moves the main looper's clock
 * forward and draws the window, so the drawer's slide runs to its end before its state is checked.
 */
package com.selbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void launcherShowsItsPageAndTheDrawerOpensTheScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] screens = app.getResources().getStringArray(R.array.activity_000_classes);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(screens[0], launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, and idle() then runs the
        // work they posted.
        Activity activity = Robolectric.buildActivity(Html41965.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Guide", activity.getTitle().toString());

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.drawer_list);
        String[] labels = {"Radio", "Radio Two", "Radio Three", "Guide", "Archive", "About"};
        assertEquals(labels.length, list.getAdapter().getItemCount());
        for (int i = 0; i < labels.length; i++) {
            TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(android.R.id.text1);
            assertEquals(labels[i], row.getText().toString());
        }
        // Row 5 ("About") is expected to start Html20044.
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals(Html20044.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The current screen's row only closes the drawer.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // getNextStartedActivity removes the intent it returns, so null here means row 3 started
        // nothing new.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The action bar toggle opens the drawer; Back closes it before leaving the screen.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // android.R.id.home is the id the action bar toggle uses, and true means the activity
        // handled it.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        settle(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // With the drawer closed, the second Back reaches the activity and finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Runs the drawer's slide: the drag helper moves it on each drawn frame. */
    private static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, and createBitmap rejects a width or
        // height of zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty frames of 50 ms give the slide one second of looper time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
    }
}
