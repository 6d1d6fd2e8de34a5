/*
 * Drives servicemain under Robolectric against a real HTTP server that ServiceDesk runs
 * in-process, so the app's calls go over loopback. Before each test a fresh server is started from
 * servicedesk.txt and the login settings are written. After each test the server is stopped, so
 * requests seeded in one test never reach another. The helpers type into views, move focus, seed
 * or read data by calling the server directly, and wait for asynchronous results by alternately
 * sleeping and running the main looper.
 */
package com.evvenix.Servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServiceDesk;

@RunWith(RobolectricTestRunner.class)
public class servicemainTest {

    /**
     * Set by open(), or directly in the last test, and read by every view helper. It is null until
     * then.
     */
    private servicemain activity;
    /**
     * A new server for each test, on a port the system picks; both the api_url setting and call()
     * read that port back.
     */
    private HttpServer desk;
    private SharedPreferences settings;

    @Before
    public void logIn() throws IOException {
        // Port 0 lets the system choose a free port, so repeated runs never collide on a fixed
        // one.
        desk = ServiceDesk.start(0, Paths.get("stubs/servicedesk.txt"));
        // what the app's login writes, and the stand-in's address
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the values are in place before open() creates the
        // activity that reads them.
        settings.edit().putString("xtag", "!desk").putString("uid", "7")
                .putString("shopName", "Main Street Repairs").putString("shopId", "1")
                .putString("api_url", "http://127.0.0.1:" + desk.getAddress().getPort() + "/api/").commit();
    }

    @After
    public void stopDesk() {
        // A zero delay stops the server at once. The next test's server starts over with fresh
        // in-memory data.
        desk.stop(0);
    }

    private void open() {
        // setup() takes the activity through creation to resume, which is when it reads the
        // settings and starts its first background calls.
        activity = Robolectric.buildActivity(servicemain.class).setup().get();
    }

    /** Runs the main looper until the app's background calls have brought {@code done} about. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, about five seconds of real waiting. The sleep gives the HTTP threads
        // time, and idleFor then runs whatever they posted to the main looper, such as callbacks
        // that update views.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The condition is checked once more, so one met only during the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Calls the stand-in directly, as another desk of the shop would. */
    private String call(String path) throws IOException {
        URL url = new URL("http://127.0.0.1:" + desk.getAddress().getPort() + "/api/" + path);
        // Goes straight to the server with a GET, bypassing the app, so a test can seed data or
        // inspect it.
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void seed(String mobile, String xtag, String name, String status) throws IOException {
        // The segments after the name are fixed: an empty email, Flat+4 (decoded to Flat 4),
        // purpose Screen, request codes callme and ok, shop 1 and send_sms false, so seeding never
        // spends SMS credit. The arguments are sent unencoded and must not contain a slash. Within
        // shop 1 the server numbers requests 1, 2 and so on in seeding order.
        call("insert-sr-data-url/" + mobile + "/" + xtag + "/" + name + "//Flat+4/Acme/Screen/Cracked/callme/checked/Status/Bob/9000000000/bob@x.com/ok/false/1/false/" + status);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * The index counts every child of the table, header rows included.
     */
    private TableRow row(int table, int index) {
        return (TableRow) ((TableLayout) view(table)).getChildAt(index);
    }

    private String cell(TableRow row, int index) {
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    private int rows(int table) {
        return ((TableLayout) view(table)).getChildCount();
    }

    /** Refreshes the queue of {@code requests} and taps the request at {@code index}, as staff do. */
    private void openFromQueue(int requests, int index) throws InterruptedException {
        view(R.id.refresh_queue_list).performClick();
        // The queue table holds two rows before the requests and two per request. So 2 requests
        // give 6 rows, and request index 1 is child 4.
        await(() -> rows(R.id.tableLayout) == 2 + 2 * requests);
        row(R.id.tableLayout, 2 + 2 * index).performClick();
        // Done once the request number reads index + 1. That matches because the server numbers a
        // shop's requests from 1 in the order they were created.
        await(() -> text(R.id.unique_id).equals(String.valueOf(index + 1)));
    }

    /** Empties the callers' table and refreshes it, as staff do, then waits for the callers. */
    private void refreshCallers() throws InterruptedException {
        ((TableLayout) view(R.id.tableLayout1)).removeAllViews();
        // Cleared first, so only rows from this refresh can meet the wait below, not the four
        // already shown.
        view(R.id.refresh_caller).performClick();
        await(() -> rows(R.id.tableLayout1) == 4);
    }

    /** Runs {@code step} with the server out of reach, then waits until the calls it made have ended. */
    private void unreachable(Runnable step) throws InterruptedException {
        String server = activity.apiUrl;
        // Port 1 on loopback is expected to refuse connections, so every call made inside step
        // fails. The real address is put back straight after.
        activity.apiUrl = "http://127.0.0.1:1/api/";
        step.run();
        activity.apiUrl = server;
        // Used as an end marker: the test goes on only once this later call has come back.
        refreshCallers();
    }

    /** Moves focus onto the mobile field and away again, as staff leaving the field do. */
    private void lookUp(String mobile) {
        type(R.id.mobile, mobile);
        // Typing alone fires no focus change. Taking focus and handing it to purpose is what makes
        // the app look the number up.
        view(R.id.mobile).requestFocus();
        view(R.id.purpose).requestFocus();
    }

    @Test
    public void opensWithTheUserAndShop() {
        open();
        // The user label shows the xtag setting, not uid.
        assertEquals("!desk", text(R.id.username));
        assertEquals("Main Street Repairs", text(R.id.sellerName));
    }

    @Test
    public void resetClearsTheForm() {
        open();
        int[] fields = {R.id.mobile, R.id.xtag, R.id.name, R.id.email, R.id.address, R.id.from, R.id.purpose,
                R.id.remarks, R.id.assign, R.id.customervoice, R.id.assignmobile, R.id.assignemail, R.id.notify, R.id.seekApproval};
        // Every listed view must be an EditText for type() to cast it, and each must read empty
        // after reset.
        for (int id : fields) type(id, "x");
        view(R.id.reset).performClick();
        for (int id : fields) assertEquals("", text(id));
    }

    @Test
    public void sectionButtonsShowAndHideTheirSections() {
        open();
        int[][] pairs = {{R.id.hide_scrollView2, R.id.scrollView2}, {R.id.hide_scrollView3, R.id.scrollView3}, {R.id.hide_scrollView4, R.id.scrollView4}};
        for (int[] pair : pairs) {
            Button button = view(pair[0]);
            // The button's text swaps between two glyphs as its section is shown and hidden, and
            // each click toggles both.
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
        open();
        Spinner status = view(R.id.status_spinner);
        status.setSelection(2);
        // Spinner selection callbacks are posted to the main looper, so the looper is idled before
        // the comment field is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.closercomment).getVisibility());
        status.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.closercomment).getVisibility());
    }

    @Test
    public void twoBackPressesExit() {
        open();
        activity.onBackPressed();
        // The first press only shows a warning, and the second finishes the activity.
        assertEquals("Press again to close Service Manager", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutBroadcastClosesTheScreen() {
        open();
        activity.sendBroadcast(new Intent("com.package.ACTION_LOGOUT"));
        // The broadcast is delivered through the main looper, hence the idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bottomNavigationStartsEachScreen() {
        open();
        BottomNavigationView navigation = view(R.id.navigation);
        int[] items = {R.id.navigation_home, R.id.navigation_profile, R.id.navigation_visitors};
        Class<?>[] screens = {ShopListActivity.class, ProfileActivity.class, Service_History.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            // getNextStartedActivity removes the intent it returns, so each round reads the screen
            // its own item started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void takePhotoStartsTheCameraAndShowsTheThumbnail() {
        open();
        view(R.id.takePhoto).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A cancelled result must leave the thumbnail empty even when it carries a bitmap. Only
        // RESULT_OK shows it, as the very same Bitmap object.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, new Intent().putExtra("data", photo));
        assertNull(((ImageView) view(R.id.thumb_button_1)).getDrawable());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertSame(photo, ((BitmapDrawable) ((ImageView) view(R.id.thumb_button_1)).getDrawable()).getBitmap());
    }

    @Test
    public void opensWithSmsBalanceAndCallersAndATapLoadsACaller() throws Exception {
        open();
        // 120/500 is the shop's remaining and total SMS from the data file. Both the balance and
        // the callers table come from calls made at open.
        await(() -> text(R.id.sms_count_value).equals("120/500") && rows(R.id.tableLayout1) == 4);
        assertEquals("9876543210", cell(row(R.id.tableLayout1, 0), 0));
        assertEquals("Asha Rao", cell(row(R.id.tableLayout1, 0), 1));
        assertEquals("New Customer", cell(row(R.id.tableLayout1, 2), 1));
        row(R.id.tableLayout1, 0).performClick();
        // Mobile and tag are filled at once from the tapped row. Name and address need a further
        // call, hence the await.
        assertEquals("9876543210", text(R.id.mobile));
        assertEquals("!asha", text(R.id.xtag));
        await(() -> text(R.id.name).equals("Asha Rao"));
        assertTrue(text(R.id.address).contains("MG Road"));
    }

    @Test
    public void mobileWithATagFillsTheFormAndTheQueue() throws Exception {
        // Three requests for the looked-up mobile and one for another, so the queue filtered by
        // mobile counts 3 and its table holds 2 + 2 * 3 = 8 rows.
        seed("9876543210", "!asha", "Asha", "open");
        seed("9876543210", "!asha", "Asha", "inProgress");
        seed("9876543210", "!asha", "Asha", "closed");
        seed("9123456780", "!ravi", "Ravi", "open");
        open();
        lookUp("9876543210");
        await(() -> text(R.id.email).equals("asha@example.com") && text(R.id.currVisNum).equals("3"));
        assertEquals("!asha", text(R.id.xtag));
        assertEquals("Asha Rao", text(R.id.name));
        assertEquals("12 MG Road 2nd Cross  Near Park Indiranagar Bengaluru 560038 Karnataka India", text(R.id.address));
        assertEquals(8, rows(R.id.tableLayout));
        assertEquals("Mobile", cell(row(R.id.tableLayout, 0), 1));
        // The statuses were seeded as open, inProgress and closed, in that order, and must show
        // red, blue and green.
        int[] colours = {R.color.red, R.color.blue, R.color.green};
        for (int i = 0; i < 3; i++) {
            TextView status = (TextView) row(R.id.tableLayout, 2 + 2 * i).getChildAt(3);
            assertEquals(activity.getResources().getColor(colours[i]), status.getCurrentTextColor());
        }
        assertEquals("inProgress", cell(row(R.id.tableLayout, 4), 3));

        // Emptied first, so that fields still empty after the unreachable lookup show it filled
        // nothing.
        type(R.id.xtag, "");
        type(R.id.name, "");
        unreachable(() -> lookUp("9123456780"));
        assertEquals("", text(R.id.xtag));
        assertEquals("", text(R.id.name));
    }

    @Test
    public void tagWithoutAddressNewCustomerAndShortNumber() throws Exception {
        open();
        lookUp("9123456780");
        // The server gives this answer when the mobile has tags but none with an address. The tag
        // field is then left editable and focused.
        await(() -> "*!Tag without Address*".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(view(R.id.xtag).isEnabled());
        assertTrue(view(R.id.xtag).hasFocus());

        // A mobile with no tag at all is a new customer: the tag field is emptied and disabled,
        // and focus moves to name.
        lookUp("5555555555");
        await(() -> !view(R.id.xtag).isEnabled());
        assertTrue(view(R.id.name).hasFocus());
        assertEquals("", text(R.id.xtag));

        // A number with fewer than ten digits is refused with a toast.
        lookUp("12345");
        await(() -> "Please Enter 10 digit mobile number".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshButtonsReloadTheirTables() throws Exception {
        open();
        // The first load is awaited so that the refresh below cannot be mistaken for it.
        await(() -> rows(R.id.tableLayout1) == 4);
        refreshCallers();

        // Seeded after open, so only the refresh can bring it in: one request gives 2 + 2 = 4
        // rows.
        seed("9876543210", "!asha", "Asha", "open");
        view(R.id.refresh_queue_list).performClick();
        await(() -> rows(R.id.tableLayout) == 4);
        assertEquals("9876543210", cell(row(R.id.tableLayout, 2), 1));
    }

    @Test
    public void saveForANewCustomerMakesATemporaryTagAndKeepsTheRequest() throws Exception {
        open();
        await(() -> text(R.id.sms_count_value).equals("120/500"));
        type(R.id.mobile, "9988776655");
        type(R.id.name, "Meera Iyer");
        type(R.id.address, "Flat 4, Lake Road");
        type(R.id.purpose, "Screen repair");
        type(R.id.notify, "sms");
        // With sendsms checked the server takes one SMS off the balance, from 120 to 119. That
        // drop is also the sign that the save has finished.
        type(R.id.seekApproval, "approved");
        ((CheckBox) view(R.id.sendsms)).setChecked(true);
        view(R.id.save).performClick();
        await(() -> text(R.id.sms_count_value).equals("119/500"));

        lookUp("9988776655");
        await(() -> text(R.id.name).equals("Meera Iyer") && text(R.id.currVisNum).equals("1"));
        // A new customer gets a tag built from the mobile: !T followed by the number's letters and
        // digits.
        assertEquals("!T9988776655", text(R.id.xtag));
        assertEquals("9988776655", cell(row(R.id.tableLayout, 2), 1));
        // The request then opens from the queue with the codes that were typed.
        openFromQueue(1, 0);
        assertEquals("sms", text(R.id.notify));
        assertEquals("approved", text(R.id.seekApproval));
    }

    @Test
    public void refusedTagShowsTheServersMessage() throws Exception {
        open();
        type(R.id.mobile, "9988776655");
        // A mobile with no name: the server refuses to make a tag, and its message is shown in a
        // dialog.
        view(R.id.save).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Name is Required to create a !Tag", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void saveRefusesBadInput() throws Exception {
        open();
        view(R.id.save).performClick();
        // Checked without waiting, so the empty mobile is refused before any network call.
        assertEquals("Service Mobile is Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        type(R.id.mobile, "9876543210");
        type(R.id.xtag, "!asha");
        type(R.id.name, "Asha<Rao>");
        view(R.id.save).performClick();
        assertEquals("Special Characters not Allowed", ShadowToast.getTextOfLatestToast());
        view(R.id.refresh_queue_list).performClick();
        // The refresh doubles as a wait. The direct call, with an empty mobile segment, then
        // confirms that shop 1 holds no request.
        await(() -> text(R.id.currVisNum).equals("0"));
        assertTrue(call("get-srqueue-list//1").contains("\"count\":\"0\""));
        // A refused save leaves the form as it was typed.
        assertEquals("Asha<Rao>", text(R.id.name));

        type(R.id.name, "Asha Rao");
        unreachable(() -> view(R.id.save).performClick());
        // A failed save also keeps the form, unlike a successful one, which empties it.
        assertEquals("Asha Rao", text(R.id.name));
    }

    @Test
    public void queueRowOpensItsRequest() throws Exception {
        seed("9876543210", "!asha", "Asha", "inProgress");
        seed("9876543210", "!asha", "Asha", "closed");
        open();
        // Request 2 was seeded closed: status position 2, closer comment shown and save hidden.
        openFromQueue(2, 1);
        assertEquals(2, ((Spinner) view(R.id.status_spinner)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, view(R.id.closercomment).getVisibility());
        assertEquals(View.GONE, view(R.id.save).getVisibility());

        openFromQueue(2, 0);
        assertEquals("9876543210", text(R.id.mobile));
        assertEquals("Asha", text(R.id.name));
        // These values come from seed()'s fixed segments: purpose Screen and request codes callme
        // and ok.
        assertEquals("Screen", text(R.id.purpose));
        assertEquals("callme", text(R.id.notify));
        assertEquals("ok", text(R.id.seekApproval));
        // inProgress shows as position 1 and keeps save visible.
        assertEquals(1, ((Spinner) view(R.id.status_spinner)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, view(R.id.save).getVisibility());
    }

    @Test
    public void unknownRequestIsNotFound() throws Exception {
        // These are the keys Service_History writes on a tap. Visitor 99 matches no auto_id, since
        // nothing was seeded.
        settings.edit().putString("send_type", "edit_history").putString("visitor_id", "99")
                .putString("shop_id", "1").putString("x_tag", "!asha").commit();
        open();
        await(() -> "Service Details Not Found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void saveOnAnOpenedRequestUpdatesIt() throws Exception {
        seed("9876543210", "!asha", "Asha", "open");
        open();
        openFromQueue(1, 0);

        ((Spinner) view(R.id.status_spinner)).setSelection(2);
        type(R.id.closercomment, "Screen replaced");
        type(R.id.name, "Asha Rao");
        type(R.id.notify, "sms");
        type(R.id.seekApproval, "approved");
        view(R.id.save).performClick();
        // A successful update empties the form, so an empty mobile marks its end.
        await(() -> text(R.id.mobile).isEmpty());

        // Reopening the request reads back what the update stored.
        openFromQueue(1, 0);
        assertEquals("Asha Rao", text(R.id.name));
        assertEquals("Screen replaced", text(R.id.closercomment));
        assertEquals("sms", text(R.id.notify));
        assertEquals("approved", text(R.id.seekApproval));
        assertEquals(2, ((Spinner) view(R.id.status_spinner)).getSelectedItemPosition());
    }

    @Test
    public void pickingAServiceHistoryRowOpensItInServicemain() throws Exception {
        seed("9876543210", "!asha", "Asha", "open");
        seed("9123456780", "!ravi", "Ravi", "closed");
        Service_History history = Robolectric.buildActivity(Service_History.class).setup().get();
        TableLayout table = history.findViewById(R.id.historyTable);
        // Two requests and no header row give two rows.
        await(() -> table.getChildCount() == 2);
        TableRow picked = (TableRow) table.getChildAt(1);
        // For the second seed in a fresh server with one shop, both auto_id and request number are
        // 2. So unique_id 2 below proves that the picked row's request opened.
        assertEquals("2", cell(picked, 0));
        assertEquals("9123456780", cell(picked, 1));
        assertEquals("closed", cell(picked, 2));

        picked.performClick();
        Intent started = shadowOf(history).getNextStartedActivity();
        assertEquals(servicemain.class.getName(), started.getComponent().getClassName());
        // servicemain is built from the started intent and finds the request through the settings
        // the tap wrote.
        activity = Robolectric.buildActivity(servicemain.class, started).setup().get();
        await(() -> text(R.id.unique_id).equals("2"));
        assertEquals("!ravi", text(R.id.xtag));
        assertEquals("9123456780", text(R.id.mobile));
        assertEquals("Ravi", text(R.id.name));
    }
}
