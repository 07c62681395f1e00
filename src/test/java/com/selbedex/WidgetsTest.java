/*
 * Unit tests for three view helpers. One checks the decode format Glide takes from the module
 * declared in the manifest. One checks that ScrimInsetsFrameLayout paints its foreground over the
 * insets it consumes. One checks the per-row offsets of SelectiveDividerItemDecoration and that it
 * rejects an unknown orientation. Each view is built directly, measured and laid out at a fixed
 * size, and then its pixels or offsets are read.
 */
package com.selbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideTakesTheDecodeFormatOfTheManifestModule() throws Exception {
        Glide glide = Glide.get(app);
        // getDecodeFormat is not public, so reflection opens it.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimIsPaintedOverTheInsetsWhichAreConsumed() {
        // The inset foreground is opaque red, equal to Color.RED.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(app, attrs);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);

        // Only a 10-px top inset is given, and the return value true means the layout consumed it.
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 0)));

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // y = 5 lies inside the top 10-px band and is red; y = 50 lies below it and is not.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
    }

    @Test
    public void dividerOffsetsForFirstMiddleAndLastRows() {
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(app, null, LinearLayoutManager.VERTICAL);
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // Measuring and laying out attaches the rows, so getChildAt finds all four.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 400);

        // The expected offsets come from the same dimension resource, so the test holds at any
        // density.
        int padding = app.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Row 0 gets no offset, row 1 a top offset, row 2 none and row 3, the last, a bottom
        // offset.
        int[][] expected = {{0, 0}, {padding, 0}, {0, 0}, {0, padding}};
        for (int position = 0; position < 4; position++) {
            Rect out = new Rect();
            // No RecyclerView.State is passed, so the offsets depend only on the view and the
            // list.
            decoration.getItemOffsets(out, list.getChildAt(position), list, null);
            assertEquals("top of row " + position, expected[position][0], out.top);
            assertEquals("bottom of row " + position, expected[position][1], out.bottom);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void dividerRefusesABadOrientation() {
        // 7 is neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1).
        new SelectiveDividerItemDecoration(app, null, 7);
    }
}
