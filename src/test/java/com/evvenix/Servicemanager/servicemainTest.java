package com.evvenix.Servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class servicemainTest {

    private servicemain activity;

    @Before
    public void logIn() {
        // what the app's login writes
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDetails", 0).edit()
                .putString("xtag", "!desk").putString("uid", "7")
                .putString("shopName", "Main Street Repairs").putString("shopId", "1").commit();
        activity = Robolectric.buildActivity(servicemain.class).setup().get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void opensWithTheUserAndShop() {
        assertEquals("!desk", text(R.id.username));
        assertEquals("Main Street Repairs", text(R.id.sellerName));
    }

    @Test
    public void resetClearsTheForm() {
        int[] fields = {R.id.mobile, R.id.xtag, R.id.name, R.id.email, R.id.address, R.id.from, R.id.purpose,
                R.id.remarks, R.id.assign, R.id.customervoice, R.id.assignmobile, R.id.assignemail, R.id.notify, R.id.seekApproval};
        for (int id : fields) ((EditText) view(id)).setText("x");
        view(R.id.reset).performClick();
        for (int id : fields) assertEquals("", text(id));
    }

    @Test
    public void sectionButtonsShowAndHideTheirSections() {
        int[][] pairs = {{R.id.hide_scrollView2, R.id.scrollView2}, {R.id.hide_scrollView3, R.id.scrollView3}, {R.id.hide_scrollView4, R.id.scrollView4}};
        for (int[] pair : pairs) {
            Button button = view(pair[0]);
            assertEquals("\uf067", button.getText().toString());
            button.performClick();
            assertEquals(View.VISIBLE, view(pair[1]).getVisibility());
            assertEquals("\uf068", button.getText().toString());
            button.performClick();
            assertEquals(View.GONE, view(pair[1]).getVisibility());
            assertEquals("\uf067", button.getText().toString());
        }
    }

    @Test
    public void closerCommentShowsOnlyForClosed() {
        Spinner status = view(R.id.status_spinner);
        status.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.closercomment).getVisibility());
        status.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.closercomment).getVisibility());
    }

    @Test
    public void twoBackPressesExit() {
        activity.onBackPressed();
        assertEquals("Press again to close Service Manager", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutBroadcastClosesTheScreen() {
        activity.sendBroadcast(new Intent("com.package.ACTION_LOGOUT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bottomNavigationStartsEachScreen() {
        BottomNavigationView navigation = view(R.id.navigation);
        int[] items = {R.id.navigation_home, R.id.navigation_profile, R.id.navigation_visitors};
        Class<?>[] screens = {ShopListActivity.class, ProfileActivity.class, Service_History.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void takePhotoStartsTheCameraAndShowsTheThumbnail() {
        view(R.id.takePhoto).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertSame(photo, ((BitmapDrawable) ((ImageView) view(R.id.thumb_button_1)).getDrawable()).getBitmap());
    }
}
