/*
 * Checks how AspectRatioImageView sizes itself from a 200x100 drawable when measured with at most
 * 300 pixels each way, with and without a relativeToId ancestor and widthRatio. The measure helper
 * puts the view in a 400x400 FrameLayout whose id is android.R.id.content, so that attribute can
 * name the parent. The last test instead places the view as an Activity's content, where the named
 * id is on no ancestor.
 */
package com.mivorio.dev731714.app796868;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /** A 2:1 drawable, 200x100. */
    private static ShapeDrawable drawable()
    {
        // A ShapeDrawable has no size of its own, so the intrinsic size set here gives the view
        // its 2:1 ratio (200 / 100 = 2).
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    private static AspectRatioImageView measure(AttributeSet attrs)
    {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        // This id is what "@android:id/content" in the second test resolves to, so the view's walk
        // up its parents stops here.
        parent.setId(android.R.id.content);
        // The 400x400 layout params give the ancestor size that widthRatio takes its share of: 0.5
        // × 400 = 200.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(drawable());
        // The view must be attached before measure, or it has no parent for relativeToId to find.
        parent.addView(view);
        // Both specs are AT_MOST 300. A 2:1 drawable fits by width: 300 wide gives 150 tall.
        // Fitting by height would give 600 wide, over the limit.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void drawableRatioFitsTheGivenSpace()
    {
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fromDrawable, "widthFromDrawable|heightFromDrawable")
            .build());

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthRatioCapsTheSpaceToTheAncestor()
    {
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fromDrawable, "widthFromDrawable|heightFromDrawable")
            .addAttribute(R.attr.relativeToId, "@android:id/content")
            .addAttribute(R.attr.widthRatio, "0.5")
            .build());

        // half of the ancestor's 400 leaves 200 wide, so the 2:1 drawable is 200x100
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdNotAboveTheViewInAWindowLeavesTheSpace()
    {
        // setup() takes the activity through create, start and resume, so the view below ends up
        // in a real window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fromDrawable, "widthFromDrawable|heightFromDrawable")
            .addAttribute(R.attr.relativeToId, "@id/recycler")
            .addAttribute(R.attr.widthRatio, "0.5")
            .build());
        view.setImageDrawable(drawable());
        // The view becomes the content view before it is measured, so the parent walk runs inside
        // the window hierarchy.
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));

        // the walk ends at the window's root view: no ancestor caps the space
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
