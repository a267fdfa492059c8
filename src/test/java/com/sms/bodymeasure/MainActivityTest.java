/*
 * Checks MainActivity's pick-and-open flow under Robolectric. The choose button must start an
 * image picker, a cancelled result must start nothing, and an OK result must start PhotoActivity
 * carrying the picked Uri. The activity's shadow records the activities it starts in order, and
 * receiveResult feeds onActivityResult as the picker would.
 */
package com.sms.bodymeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void choosingAPhotoOpensItAndCancellingOpensNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.choose_button).performClick();
        // getNextStartedActivity takes the intent off the recorded list, so the later null check
        // sees only what the cancelled result started.
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Passing the picker's own intent lets the shadow match the result to REQUEST_PHOTO.
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());

        // Any content Uri will do here: MainActivity only hands it through to PhotoActivity.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent open = shadow.getNextStartedActivity();
        assertEquals(new ComponentName(activity, PhotoActivity.class), open.getComponent());
        assertEquals(photo, open.getData());
    }
}
