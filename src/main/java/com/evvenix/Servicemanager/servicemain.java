/*
 * Drives one Android screen for recording and updating service requests. The screen holds a form
 * of customer and assignment fields, a live queue table, a caller-notification table and an SMS
 * balance. Every server exchange is an AsyncTask inner class: it builds a GET URL from apiUrl plus
 * path segments in onPreExecute, reads the whole response body in doInBackground, and parses the
 * JSON and updates views in onPostExecute on the main thread. Focus changes chain the lookups:
 * leaving the mobile field fetches the !Tag and the queue, leaving the !Tag field fetches the
 * address, and Save runs ValidateVisitorDetails, which may first create a !Tag through
 * CreateNewXtag and then run again. All tasks share the activity's view fields and the session
 * values that onCreate loads from the UserDetails preferences.
 */
package com.evvenix.Servicemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.AbstractCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form views, the session values read from preferences and scratch strings filled on the
 * save path. apiUrl and loggedInShopId must be set in onCreate before any task's onPreExecute
 * runs, because every endpoint is apiUrl plus a path and most end with the shop id.
 */
public class servicemain extends AppCompatActivity {

    /**
     * Each of these fields keeps the most recently started task of its type, and starting a new
     * one simply replaces the reference. GetXtagDetails, GetAddrDetails, GetQueueDetails,
     * CreateNewXtag, ValidateVisitorDetails and EditSRDetails set their own field back to null
     * when they finish. SmsCount and CallerNotification never clear theirs.
     */
    private GetXtagDetails getxtag = null;
    private GetAddrDetails getaddr= null;
    private GetQueueDetails getqueuedetails= null;
    private CreateNewXtag create_new_xtag = null;
    private EditSRDetails editdetails=null;
    String loggedInType= null;
    private ValidateVisitorDetails validatedetails= null;
    private SmsCount get_sms_count = null;
    private CallerNotification caller_notification=null;
    /**
     * Its selected item (open, inProgress or closed, as the listeners compare it) decides whether
     * closercomment shows. EditSRDetails selects positions 0, 1 and 2 for those three states, so
     * the spinner entries must stay in that order.
     */
    Spinner status_spinner;
    /**
     * Session values loaded from the UserDetails preferences in onCreate. Each defaults to an
     * empty string when its key is absent, so an unset shopId leaves the shop segment of every URL
     * empty, for example get-sms-count/ with nothing after the slash.
     */
    String loggedInUserXtag = null;
    String loggedInUserId = null;
    String loggedInShop = null;
    String loggedInShopId = null;
    /**
     * Used only when the preferences hold no api_url. Every endpoint path is appended to it
     * directly with no separator, so the value must end with a slash.
     */
    static final String DEFAULT_API_URL = "https://www.servicedesk.example/api/";
    /**
     * Base of every request URL built in the tasks' onPreExecute. It is set once in onCreate and
     * read again on every request.
     */
    String apiUrl = null;
    EditText closercomment,xtag,mobile,from,name,email,address,purpose,remarks,assign,unique_id,statuschecking,customervoice,assignmobile,assignemail,notify,seekApproval,toMeet,hostMobile,flatDept ;
    /**
     * Scratch copies of the form text taken by the Save click. ValidateVisitorDetails declares its
     * own fields with the same names and rereads the views, so these outer copies do not feed the
     * request it sends. insert_type is the mode string handed to the validator, and next_seq_no
     * holds the queue count from the last GetQueueDetails result.
     */
    String statuscheck,TempFrom,insert_type,TempXtag,next_seq_no,TempSeekApproval,TempNotify,TempStatus,TempAssignemail,TempAssignmobile,TempEmail,Tempassign,TempName,TempMobile,TempAddress,TempPurpose,TempRemarks,TempCustomeroice,Tempcheckbox;
    Button save,reset,refresh_caller;
    /**
     * Their checked states go into the save URL as the literal words true or false. sendsms is
     * sent only on the insert path, and assigncheck on both paths.
     */
    private CheckBox assigncheck,sendsms;
    TextView visStat2,visStat,visStat3;
    String  ServerURL = "https://www.servicedesk.example/androidVR/insertVisitor.php";
    /**
     * Percent-encoded copies of the form fields that ValidateVisitorDetails fills just before
     * composing the save URL. srxtag is the exception and keeps the raw !Tag text.
     */
    String  srxtag,srname,srfrom,sraddr,srpurpose,srremarks,srcloser,srassign,srvoice;
    /**
     * Set by the first back press and cleared by a Handler callback 2000 ms later. See
     * onBackPressed.
     */
    boolean doubleBackToExitPressedOnce = false;

    private final static String TAG = "servicemain";
    /**
     * Last raw response body of each request type, reset to null at the start of each
     * doInBackground. QUEUE_JSON_STRING is shared by GetQueueDetails and CallerNotification. Each
     * task hands its string to onPostExecute as the return value, and AsyncTask.execute runs tasks
     * one at a time on its serial executor, so the two users do not interleave inside
     * doInBackground.
     */
    private static String JSON_STRING;
    private static String ADD_JSON_STRING;
    private static String QUEUE_JSON_STRING;
    private static String NEW_XTAG_JSON_STRING;
    private static String sr_JSON_STRING;
    private static String SELECTED_VISTOR_DETAILS_JSON_STRING;
    private static String SMS_COUNT_JSON_STRING;

    /**
     * Holds the most recently created message dialog so that a click listener on scrollView2 can
     * dismiss it. A later dialog replaces this reference, and from then on only the newer one can
     * be dismissed that way.
     */
    AlertDialog alertDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired, since
     * unregistering a receiver that was never registered throws an IllegalArgumentException.
     */
    private BroadcastReceiver logoutReceiver;

    private TextView mTextMessage;



    /**
     * Each bottom navigation item starts another activity on top of this one. This screen and
     * whatever is typed in its form stay in the back stack underneath.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                {
                    Intent shopListActivity = new Intent(servicemain.this,ShopListActivity.class);
                    startActivity(shopListActivity);
                    break;
                }

                case R.id.navigation_profile:
                {
                    Intent profileActivity = new Intent(servicemain.this,ProfileActivity.class);
                    startActivity(profileActivity);
                    break;
                }

                case R.id.navigation_visitors:
                {
                    Intent Service_History = new Intent(servicemain.this,Service_History.class);
                    startActivity(Service_History);
                    break;
                }

                default:
                    break;
            }
            // Returning false tells BottomNavigationView not to mark the tapped item as selected,
            // so the highlighted item never changes from this screen.
            return false;
        }

    };
    /**
     * Binds the form views, wires every listener, loads the session from preferences, and then
     * starts the initial SMS-count and caller-notification requests. In edit mode it also loads
     * one stored request into the form.
     */
    @Override
    protected void onCreate(Bundle      savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servicemain);
        // Icon font applied to the three section toggle buttons, whose labels are set to glyph
        // code points from this font instead of plain text.
        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/fontawesome-webfont.ttf" );

        unique_id=findViewById(R.id.unique_id);
        mobile =  findViewById(R.id.mobile);
        xtag =  findViewById(R.id.xtag);
        name =  findViewById(R.id.name);
        email =  findViewById(R.id.email);
        address =  findViewById(R.id.address);
        from =  findViewById(R.id.from);
        purpose =  findViewById(R.id.purpose);
        notify=findViewById(R.id.notify);
        seekApproval=findViewById(R.id.seekApproval);
        statuschecking =  findViewById(R.id.statuschecking);
        remarks =  findViewById(R.id.remarks);
        customervoice =  findViewById(R.id.customervoice);
        assign =  findViewById(R.id.assign);
        assignmobile =  findViewById(R.id.assignmobile);
        assignemail =  findViewById(R.id.assignemail);
        assigncheck   = findViewById(R.id.assigncheck);
        sendsms   = findViewById(R.id.sendsms);

        status_spinner =findViewById(R.id.status_spinner);
        closercomment =  findViewById(R.id.closercomment);

        save=findViewById(R.id.save);

        // Captures the spinner's selection before any listener exists. The item-selected listener
        // registered further down keeps closercomment in step after this point.
        statuscheck = String.valueOf(status_spinner.getSelectedItem());
        Log.e(TAG, "URL:" + loggedInShopId);

        // At start-up the comment box is hidden when the initial selection reads closed. For any
        // other initial value its visibility is whatever the layout declares.
        if(statuscheck.equals("closed")) {
            Log.e(TAG, "URL:" + statuscheck);
            closercomment.setVisibility(View.GONE);

        }

        reset = findViewById(R.id.reset);
        // Clears the text fields in place without touching the spinner, the checkboxes, the
        // captured photo or either table. closercomment keeps its text, and a !Tag field disabled
        // by an earlier lookup stays disabled.
        reset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 if(purpose!=null)
                    purpose.setText("");
                 if(mobile!=null)
                    mobile.setText("");

                if(xtag!=null)
                    xtag.setText("");

                if(name!=null)
                    name.setText("");

                if(email!=null)
                    email.setText("");

                if(address!=null)
                    address.setText("");

                if(from!=null)
                    from.setText("");

                if(purpose!=null)
                    purpose.setText("");

                if(remarks!=null)
                    remarks.setText("");

                if(assign!=null)
                    assign.setText("");

                if(assign!=null)
                    assign.setText("");

                if(unique_id!=null)
                    unique_id.setText("");

                if(unique_id!=null)
                    unique_id.setText("");

                if(statuschecking!=null)
                    statuschecking.setText("");

                if(statuschecking!=null)
                    statuschecking.setText("");

                if(customervoice!=null)
                    customervoice.setText("");

                if(customervoice!=null)
                    customervoice.setText("");

                if(assignmobile!=null)
                    assignmobile.setText("");

                if(assignmobile!=null)
                    assignmobile.setText("");

                if(assignemail!=null)
                    assignemail.setText("");

                if(assignemail!=null)
                    assignemail.setText("");


                if(notify!=null)
                    notify.setText("");

                if(notify!=null)
                    notify.setText("");


                if(seekApproval!=null)
                    seekApproval.setText("");

                if(seekApproval!=null)
                    seekApproval.setText("");
            }
        });

        // Save always starts in insert mode. Whether the request is inserted or updated is decided
        // later inside ValidateVisitorDetails by whether unique_id holds a value.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insert_type="insert";

                // The validator constructed below rereads every view in its own constructor, so
                // these outer copies do not change what it sends.
                TempMobile = mobile.getText().toString();
                TempXtag = xtag.getText().toString();
                TempName = name.getText().toString();
                TempEmail = email.getText().toString();
                TempAddress = address.getText().toString();
                TempFrom = from.getText().toString();
                TempPurpose = purpose.getText().toString();
                TempNotify = notify.getText().toString();
                TempSeekApproval = seekApproval.getText().toString();
                TempRemarks = remarks.getText().toString();
                TempCustomeroice = customervoice.getText().toString();
                TempStatus = status_spinner.getPrompt().toString();
                Tempassign = assign.getText().toString();
                TempAssignmobile = assignmobile.getText().toString();
                TempAssignemail = assignemail.getText().toString();

                // Passes the mobile number and !Tag as typed. The validator then shows an error,
                // creates a new !Tag first, or sends the request, in that order of checks.
                validatedetails = new ValidateVisitorDetails(TempMobile,TempXtag,insert_type);
                validatedetails.execute((String) null);

            }

        });

        mTextMessage = findViewById(R.id.message);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // UserDetails supplies the session: !Tag, user id, shop name, shop id and an optional
        // api_url that falls back to DEFAULT_API_URL. Every getString default here is an empty
        // string, so a missing key yields an empty value rather than null.
        final SharedPreferences settings = getSharedPreferences("UserDetails", MODE_PRIVATE);
        loggedInUserXtag = settings.getString("xtag", "").toString();
        loggedInUserId = settings.getString("uid", "").toString();
        loggedInShop = settings.getString("shopName", "").toString();
        loggedInShopId = settings.getString("shopId", "").toString();
        apiUrl = settings.getString("api_url", DEFAULT_API_URL);
        settings.getString("auto_id", "").toString();
        // These four keys describe a request to reopen. They only take effect when send_type
        // equals edit_history, which is checked further down.
        final String x_tag=settings.getString("x_tag","").toString();
        final String shopidfromhistory = settings.getString("shop_id", "").toString();
        final String visitorId=settings.getString("visitor_id","").toString();
        final String SendType=settings.getString("send_type","").toString();

        // Register for the particular broadcast based on ACTION string
        IntentFilter filter = new IntentFilter();
        // Any component that broadcasts this action closes this screen through finish(). The
        // receiver is kept in logoutReceiver so onDestroy can unregister the same instance.
        filter.addAction("com.package.ACTION_LOGOUT");
        registerReceiver(logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("onReceive","Logout in progress");

                finish();
            }
        }, filter);

        // Re-fetches the caller notification table on demand. The same request also runs once at
        // the end of onCreate.
        final Button refresh_caller_notify = findViewById(R.id.refresh_caller);
        refresh_caller_notify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                caller_notification = new CallerNotification();
                caller_notification.execute((String) null);

            }
        });

        // Reloads the queue table using whatever is currently in the mobile field plus the shop
        // id. An empty field leaves an empty path segment, for example get-srqueue-list// followed
        // by the shop id.
        final Button refresh_queue_list_data = findViewById(R.id.refresh_queue_list);
        refresh_queue_list_data.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getqueuedetails = new GetQueueDetails(mobile.getText().toString(),loggedInShopId);
                getqueuedetails.execute((String) null);

            }
        });

        // Each of these buttons toggles one collapsible section (scrollView2, scrollView3,
        // scrollView4) and swaps its own label between two icon-font glyphs. All three start with
        // the same glyph.
        Button hide_scrollView2=findViewById(R.id.hide_scrollView2);
        Button hide_scrollView3=findViewById(R.id.hide_scrollView3);

        Button hide_scrollView4=findViewById(R.id.hide_scrollView4);

        hide_scrollView2.setTypeface(font);
        hide_scrollView3.setTypeface(font);
        hide_scrollView4.setTypeface(font);

        hide_scrollView2.setText("\uf067");
        hide_scrollView3.setText("\uf067");
        hide_scrollView4.setText("\uf067");

        // btnCapture launches the device camera. The returned thumbnail is shown in imgCapture by
        // onActivityResult, which matches the result on Image_Capture_Code.
        btnCapture = findViewById(R.id.takePhoto);
        imgCapture = findViewById(R.id.thumb_button_1);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without EXTRA_OUTPUT the camera app returns only a small Bitmap in the result
                // extras under the key data, which is what onActivityResult reads.
                Intent cInt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                startActivityForResult(cInt, Image_Capture_Code);

            }
        });


        // Edit mode shows the stored !Tag at once and moves focus to remarks. EditSRDetails then
        // fetches the full request by visitor_id and shop_id and overwrites the form when it
        // returns.
        if(SendType.equals("edit_history")){
            xtag.setText(x_tag);
            remarks.requestFocus();
            editdetails = new EditSRDetails(visitorId,shopidfromhistory);
            editdetails.execute((String) null);
        }

        // Both requests start as soon as the views are bound and the session is loaded. Their
        // results fill sms_count_value and tableLayout1 later, whenever the server answers.
        get_sms_count = new SmsCount();
        get_sms_count.execute((String) null);


        caller_notification = new CallerNotification();
        caller_notification.execute((String) null);

        // Header labels show the session's !Tag and shop name as loaded from preferences, which
        // can be empty strings.
        TextView userXtag = findViewById(R.id.username);
        Log.d(TAG, "onCreate: !tag"+loggedInUserXtag);
        userXtag.setText(loggedInUserXtag);

        TextView userShop = findViewById(R.id.sellerName);
        Log.d(TAG, "onCreate: shopName"+loggedInShop);
        userShop.setText(loggedInShop);

        // Losing focus on the mobile field starts two lookups with the same number: the !Tag
        // lookup, which also checks the 10-digit length, and the queue list for that number.
        // Gaining focus does nothing.
        mobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    getxtag = new GetXtagDetails(mobile.getText().toString(),loggedInShopId);
                    getxtag.execute((String) null);
                    getqueuedetails = new GetQueueDetails(mobile.getText().toString(),loggedInShopId);
                    getqueuedetails.execute((String) null);
                }
            }
        });

        // Leaving the !Tag field fetches the address for that !Tag and mobile. GetAddrDetails then
        // overwrites name, email and address and clears purpose, remarks, from and the assignment
        // fields, so tabbing out of !Tag after typing request details discards them.
        xtag.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    getaddr = new GetAddrDetails(xtag.getText().toString() , mobile.getText().toString(), loggedInShopId);
                    getaddr.execute((String) null);
                }
            }
        });

        // Only closed shows the closer comment; open and inProgress hide it, and any other item
        // leaves it as it is. The listener also runs when EditSRDetails changes the selection with
        // setSelection, so loading a stored request updates the box through here too.
        status_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Looks up the same spinner as status_spinner, so the selection read in the callback
            // is always the current one.
            Spinner visitor_spinner = findViewById(R.id.status_spinner);

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Closer comment is shown only for closed requests
                String visitor_request_status = visitor_spinner.getSelectedItem().toString();
                if (visitor_request_status.equals("closed")) {
                    closercomment.setVisibility(View.VISIBLE);
                }

                if (visitor_request_status.equals("inProgress")) {
                    closercomment.setVisibility(View.GONE);

                }


                if (visitor_request_status.equals("open")) {
                    closercomment.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Toggles scrollView2 between GONE and VISIBLE and looks the view up on every click. Any
        // state other than GONE, including INVISIBLE, counts as shown and is hidden.
        hide_scrollView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               final ScrollView scrollView2=findViewById(R.id.scrollView2);
                Log.e(TAG,"vbsible:"+scrollView2.getVisibility());
                if(scrollView2.getVisibility() ==View.GONE) {
                    //show
                    scrollView2.setVisibility(View.VISIBLE);
                    hide_scrollView2.setText("\uf068");
                }
                else {
                    //hide
                    scrollView2.setVisibility(View.GONE);
                    ScrollView scrollView4=findViewById(R.id.scrollView4);
                    hide_scrollView2.setText("\uf067");
                }
            }
        });
        // Same toggle for scrollView3, with the label switching between the same two glyphs.
        hide_scrollView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ScrollView scrollView3=findViewById(R.id.scrollView3);
                Log.e(TAG,"vbsible:"+scrollView3.getVisibility());
                if(scrollView3.getVisibility() ==View.GONE) {
                    //show
                    scrollView3.setVisibility(View.VISIBLE);
                    hide_scrollView3.setText("\uf068");
                }
                else {
                    //hide
                    scrollView3.setVisibility(View.GONE);
                    ScrollView scrollView4=findViewById(R.id.scrollView4);
                    hide_scrollView3.setText("\uf067");
                }
            }
        });

        // Same toggle for scrollView4. All three sections are independent, so any combination can
        // be open at once.
        hide_scrollView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ScrollView scrollView4=findViewById(R.id.scrollView4);
                Log.e(TAG,"vbsible:"+scrollView4.getVisibility());
                if(scrollView4.getVisibility() ==View.GONE) {
                    //show
                    scrollView4.setVisibility(View.VISIBLE);
                    hide_scrollView4.setText("\uf068");
                }
                else {
                    //hide
                    scrollView4.setVisibility(View.GONE);
                    hide_scrollView4.setText("\uf067");
                }
            }
        });

    }

    /**
     * Releases the logout receiver registered in onCreate. Skipping this would leak the receiver,
     * which Android reports when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    /**
     * Requires two presses within two seconds to leave. A press at 0 s sets the flag and shows the
     * toast, and a second press at 1.5 s sees the flag and calls super, closing the screen. A
     * press at 2.5 s instead finds the flag already cleared by the delayed Runnable and shows the
     * toast again.
     */
    @Override
    public void onBackPressed() {


        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Press again to close Service Manager", Toast.LENGTH_SHORT).show();

        // The Handler is created on the main thread, so the reset runs there as well and never
        // races the flag check in onBackPressed.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Request code that onActivityResult uses to recognise the camera result. Results for any
     * other code are ignored.
     */
    private static final int Image_Capture_Code = 1;
    private Button btnCapture;
    private ImageView imgCapture;

    /**
     * Shows the thumbnail only when the request code matches and the capture was confirmed. A
     * cancelled capture comes back with a different result code and leaves the image unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Image_Capture_Code && resultCode == RESULT_OK) {
            imgCapture.setImageBitmap((Bitmap) data.getExtras().get("data"));
        }
    }


    /**
     * Looks up a customer's !Tag by mobile number and shop id. doInBackground only fetches and
     * logs, and onPostExecute decides how the !Tag field behaves and may chain into
     * GetAddrDetails.
     */
    public class GetXtagDetails extends AsyncTask<String,String,String> {

        String get_xtag_url;

        private final String cMobile;
        private final String cShopId;


        /**
         * The mobile value goes into the URL exactly as typed, without encoding.
         */
        GetXtagDetails(String mobile,String shop_id) {
            cMobile = mobile;
            cShopId = shop_id;
        }

        /**
         * Builds the URL on the main thread, for example apiUrl + get-sruser-details/0123456789/15
         * for that mobile and shop id 15. It also clears unique_id and statuschecking, so the next
         * save after a fresh lookup is treated as a new request rather than an update of the
         * request last loaded.
         */
        @Override
        protected void onPreExecute() {


            get_xtag_url = apiUrl + "get-sruser-details/" + cMobile+"/"+cShopId;

            Log.e(TAG, "URL:" + get_xtag_url);
            unique_id.setText("");
            statuschecking.setText("");



        }

        /**
         * Reads the full body line by line, joining lines with a newline and trimming the ends, so
         * a response spread over several lines still parses as one JSON text. Any failure is
         * logged and leaves JSON_STRING null, which is returned unchanged.
         */
        @Override
        protected String doInBackground(String... strings) {


            JSON_STRING = null;
            try {
                    URL url = new URL(get_xtag_url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    InputStream inputStream = urlConnection.getInputStream();
                    InputStreamReader isReader = new InputStreamReader(inputStream);

                    BufferedReader bufferedReader = new BufferedReader(isReader);
                    StringBuilder stringBuilder = new StringBuilder();

                    String jsonResponse;
                    while ((jsonResponse = bufferedReader.readLine()) != null) {
                        stringBuilder.append(jsonResponse + "\n");
                    }

                    bufferedReader.close();
                    inputStream.close();
                    urlConnection.disconnect();
                    JSON_STRING = stringBuilder.toString().trim();


                } catch (MalformedURLException e) {
                    Log.e(TAG, "MalformedURLException: " + e.getMessage());
                } catch (ProtocolException e2) {
                    Log.e(TAG, "ProtocolException: " + e2.getMessage());
                } catch (IOException e3) {
                    Log.e(TAG, "IOException: " + e3.getMessage());
                } catch (Exception e4) {
                    Log.e(TAG, "InterruptedException: " + e4.getMessage());
                }



                // This parse only logs the success flag, and its objects are discarded;
                // onPostExecute parses the text again. A body without success or data throws a
                // JSONException here, which is only logged.
                if (JSON_STRING != null) {
                    try {

                        JSONObject mJsonObject = new JSONObject(JSON_STRING);
                        String responseStatus = mJsonObject.getString("success");
                        JSONObject mJsonObjectProperty = mJsonObject.getJSONObject("data");
                        if (responseStatus.compareTo("true") == 0) {
                            Log.e(TAG, "Response status: " + responseStatus);
                        } else {
                            Log.e(TAG, "Response status: " + responseStatus);
                        }
                    } catch (NullPointerException n) {
                        Log.e(TAG, "NullPointerException: " + n.getMessage());
                    } catch (JSONException e5) {
                        Log.e(TAG, "Json parsing error: " + e5.getMessage());
                    }

                } else {
                    Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
                }

                return JSON_STRING;
            }
        @Override
        protected void onPostExecute(String data) {

            // Cleared first so the reference is released whatever the branches below do.
            getxtag = null;


            // Acts only when the field holds exactly 10 characters. With 9 characters the 10-digit
            // toast appears, and with 11 neither branch matches and nothing happens. A null or
            // unparsable response in the 10-character case is caught below and only logged.
            if(mobile.length()==10)
            {

                try
                {

                    JSONObject mJsonObject = new JSONObject(data);
                    JSONObject custData = mJsonObject.getJSONObject("data");


                    Log.e(TAG, "Cust Data: " + custData);

                    // Two spellings of the available marker are accepted, and both enable and
                    // focus the !Tag field. When value2 is 1 the server's value1 is written into
                    // the field, and the address lookup is posted 100 ms later, so it starts after
                    // this callback has returned with the new text in place.
                    if(custData.getString("value").equals("!Tag Available")||custData.getString("value").equals("** !Tag Available **"))
                    {
                        xtag.requestFocus();
                        xtag.setEnabled(true);

                        if(custData.getString("value2").equals("1"))
                        {
                            xtag.setText(custData.getString("value1"));

                            //**get address****


                            Handler handler = new Handler();

                            handler.postDelayed(new Runnable() {
                                public void run() {

                                    getaddr = new GetAddrDetails(xtag.getText().toString() , mobile.getText().toString(), loggedInShopId);
                                    getaddr.execute((String) null);

                                }
                            }, 100);

                        }

                        Toast.makeText(servicemain.this,"!Tag Available",Toast.LENGTH_LONG).show();
                    }
                    else if(custData.getString("value").equals("*!Tag without Address*"))
                    {
                        // A !Tag with no stored address enables the field for entry, but no
                        // address lookup starts from here.
                        xtag.requestFocus();xtag.setEnabled(true);
                        Toast.makeText(servicemain.this,"*!Tag without Address*",Toast.LENGTH_LONG).show();

                    }
                    else
                    {
                        // Any other value means no !Tag for this number, so the field is emptied
                        // and disabled and focus moves to name. An empty !Tag later makes
                        // ValidateVisitorDetails create one through CreateNewXtag.
                        name.requestFocus();
                        xtag.setText("");xtag.setEnabled(false);
                    }

                } catch(NullPointerException e) {
                    Log.e(TAG, "NullPointerException: " + e.getMessage());
                } catch (JSONException e) {
                    Log.e(TAG, "JSON parsing error: " + e.getMessage());
                }

            }else if(mobile.length()<10)
            {
                 Toast.makeText(servicemain.this,"Please Enter 10 digit mobile number",Toast.LENGTH_LONG).show();
            }




        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Fetches the stored name, email and address parts for a !Tag and mobile. It then replaces
     * those fields and clears the request-specific fields, leaving the form ready for a new
     * request from that customer.
     */
    public class GetAddrDetails extends AsyncTask<String,String,String> {

        String get_addr_url;
        private final String cMobile;
        private final String cShopId;
        private String cxtag;

        /**
         * The !Tag is percent-encoded for the path, so a b becomes a+b. The literal text null is
         * treated as no !Tag, while mobile and shop id are used unencoded.
         */
        public GetAddrDetails(String xtag,String mobile,String shop_id) {
            cMobile=mobile;
            try
            {
                if(xtag.equals("null")) {cxtag="";}
                else {
                    cxtag = URLEncoder.encode(xtag, "UTF-8");
                }
            }catch (UnsupportedEncodingException e){e.printStackTrace();}
            cShopId=shop_id;

        }
        @Override
        protected void onPreExecute() {

            // With an empty !Tag the URL carries an empty segment, as in
            // get-addr-details//mobile/shop, and the visible !Tag field is cleared to match.
            get_addr_url = apiUrl + "get-addr-details/" + cxtag+"/"+cMobile+"/"+cShopId;
            Log.e(TAG, "URL:" + get_addr_url);

            if(cxtag.equals(""))
                xtag.setText("");
        }

        @Override
        protected String doInBackground(String... strings) {


            // Same fetch pattern as the other tasks, except that the raw body is logged in full
            // before parsing. A failure leaves ADD_JSON_STRING null.
            ADD_JSON_STRING = null;
            try {
                URL url = new URL(get_addr_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader isReader = new InputStreamReader(inputStream);

                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }

                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                ADD_JSON_STRING = stringBuilder.toString().trim();


                Log.e(TAG, "Response from address url: " + ADD_JSON_STRING);

            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e2) {
                Log.e(TAG, "ProtocolException: " + e2.getMessage());
            } catch (IOException e3) {
                Log.e(TAG, "IOException: " + e3.getMessage());
            } catch (Exception e4) {
                Log.e(TAG, "InterruptedException: " + e4.getMessage());
            }


            // This parse only logs, and the add_details object read here is discarded. A body
            // missing success or add_details is logged as a JSON error.
            if (ADD_JSON_STRING != null) {
                try {

                    JSONObject mJsonObject = new JSONObject(ADD_JSON_STRING);
                    String responseStatus = mJsonObject.getString("success");

                    JSONObject mJsonObjectProperty = mJsonObject.getJSONObject("add_details");


                    if (responseStatus.compareTo("true") == 0) {
                        Log.e(TAG, "Response status: " + responseStatus);

                    } else {
                        Log.e(TAG, "Response status: " + responseStatus);
                    }
                } catch (NullPointerException n) {
                    Log.e(TAG, "NullPointerException: " + n.getMessage());
                } catch (JSONException e5) {
                    Log.e(TAG, "Json parsing error: " + e5.getMessage());
                }

            } else {
                Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
            }

            return ADD_JSON_STRING;
        }
        @Override
        protected void onPostExecute(String adddata) {

            // Released before parsing, so a failed parse still frees the reference.
            getaddr = null;

            // A missing key makes getString throw, which lands in the JSONException handler and
            // leaves the remaining fields untouched. A JSON null comes back from getString as the
            // text null, so each value is checked for that word as well as for empty.
            try {
                JSONObject mJsonObject = new JSONObject(adddata);
                JSONObject addrData = mJsonObject.getJSONObject("add_details");

                Log.e(TAG,"Addr Data: "+addrData);

                // A blank name clears the field and restores its Name hint, and the same is done
                // for email.
                if(addrData.getString("username") == null||addrData.getString("username").equals("null")||addrData.getString("username").isEmpty()) {
                    name.setText("");
                    name.setHint("Name");
                }else
                    name.setText(addrData.getString("username"));


                if(addrData.getString("email") == null||addrData.getString("email").equals("null")||addrData.getString("email").isEmpty()) {
                    email.setText("");
                    email.setHint("Email");
                }else
                    email.setText(addrData.getString("email"));

                // Each of the ten address parts falls back to an empty string when absent, and
                // every absent part also sets the Address hint.
                String door_no = "";
                if(addrData.getString("door_no") == null||addrData.getString("door_no").equals("null")||addrData.getString("door_no").isEmpty())
                    door_no="";
                else door_no = addrData.getString("door_no");

                String addr = "";
                if(addrData.getString("addr") == null||addrData.getString("addr").equals("null")||addrData.getString("addr").isEmpty())
                    address.setHint("Address");
                else
                    addr = addrData.getString("addr");

                String addr1 = "";
                if(addrData.getString("addr1") == null||addrData.getString("addr1").equals("null")||addrData.getString("addr1").isEmpty())
                    address.setHint("Address");
                else addr1 = addrData.getString("addr1");

                String addr2 = "";
                if(addrData.getString("addr2") == null||addrData.getString("addr2").equals("null")||addrData.getString("addr2").isEmpty())
                    address.setHint("Address");
                else addr2 = addrData.getString("addr2");

                String landmark = "";
                if(addrData.getString("landmark") == null||addrData.getString("landmark").equals("null")||addrData.getString("landmark").isEmpty())
                    address.setHint("Address");
                else landmark = addrData.getString("landmark");

                String locality = "";
                if(addrData.getString("locality") == null||addrData.getString("locality").equals("null")||addrData.getString("locality").isEmpty())
                    address.setHint("Address");
                else locality = addrData.getString("locality");

                String city = "";
                if(addrData.getString("city") == null||addrData.getString("city").equals("null")||addrData.getString("city").isEmpty())
                    address.setHint("Address");
                else city = addrData.getString("city");

                String pin = "";
                if(addrData.getString("pin") == null||addrData.getString("pin").equals("null")||addrData.getString("pin").isEmpty())
                    address.setHint("Address");
                else pin = addrData.getString("pin");

                String state = "";
                if(addrData.getString("state") == null||addrData.getString("state").equals("null")||addrData.getString("state").isEmpty())
                    address.setHint("Address");
                else state = addrData.getString("state");

                String country = "";
                if(addrData.getString("country") == null||addrData.getString("country").equals("null")||addrData.getString("country").isEmpty())
                    address.setHint("Address");
                else country = addrData.getString("country");



                // Parts are joined with single spaces and blank parts are kept, so gaps remain.
                // With door_no 12, addr Main Road and every other part blank, the field reads 12
                // Main Road followed by eight spaces.
                address.setText(door_no+" "+addr+" "+addr1+" "+addr2+" "+landmark+" "+locality+" "+city+" "+pin+" "+state+" "+country);

                // Clears the request fields listed here and shows Save again, which EditSRDetails
                // hides for closed requests.
                purpose.setText("");
                remarks.setText("");
                assign.setText("");
                statuschecking.setText("");
                customervoice.setText("");
                assignmobile.setText("");
                assignemail.setText("");
                notify.setText("");
                seekApproval.setText("");
                from.setText("");
                save.setVisibility(View.VISIBLE);

            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException: " + e.getMessage());
            } catch (JSONException e) {
                Log.e(TAG, "JSON parsing error: " + e.getMessage());
            }
        }

        @Override
        protected void onCancelled() {

            getaddr = null;
        }
    }

    /**
     * Fetches the shop's request queue for a mobile number and rebuilds tableLayout with a header
     * row plus one clickable row per entry. Tapping a row loads that request into the form through
     * EditSRDetails. Its own onClick does nothing.
     */
    public class GetQueueDetails extends AsyncTask<String,String,String> implements View.OnClickListener {

        String get_queue_list_url;
        private  AbstractCursor cursor;
        private final String cMobile;
        private final String cShopId;


        GetQueueDetails(String mobile,String shop_id) {
            cShopId = shop_id;
            cMobile = mobile;
        }


        @Override
        protected void onPreExecute() {

            // Path is get-srqueue-list/ then mobile then shop id, both unencoded.
            get_queue_list_url = apiUrl + "get-srqueue-list/" + cMobile +"/"+cShopId;
            Log.e(TAG, "URL:" + get_queue_list_url);


        }

        /**
         * Same fetch pattern as the other tasks, logging the raw body; the success check below
         * only logs.
         */
        @Override
        protected String doInBackground(String... strings) {


            QUEUE_JSON_STRING = null;
            try {
                URL url = new URL(get_queue_list_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader isReader = new InputStreamReader(inputStream);

                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }

                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                QUEUE_JSON_STRING = stringBuilder.toString().trim();


                Log.e(TAG, "Response from url: " + QUEUE_JSON_STRING);

            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e2) {
                Log.e(TAG, "ProtocolException: " + e2.getMessage());
            } catch (IOException e3) {
                Log.e(TAG, "IOException: " + e3.getMessage());
            } catch (Exception e4) {
                Log.e(TAG, "InterruptedException: " + e4.getMessage());
            }


            if (QUEUE_JSON_STRING != null) {
                try {

                    JSONObject mJsonObject = new JSONObject(QUEUE_JSON_STRING);
                    String responseStatus = mJsonObject.getString("success");

                    if (responseStatus.compareTo("true") == 0) {
                        Log.e(TAG, "Response status: " + responseStatus);

                    } else {
                        Log.e(TAG, "Response status: " + responseStatus);
                    }
                } catch (NullPointerException n) {
                    Log.e(TAG, "NullPointerException: " + n.getMessage());
                } catch (JSONException e5) {
                    Log.e(TAG, "Json parsing error: " + e5.getMessage());
                }

            } else {
                Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
            }

            return QUEUE_JSON_STRING;
        }

        @SuppressLint("ResourceType")
        @Override
        protected void onPostExecute(String data) {

            getqueuedetails = null;

            try {


                // Reads data.queue_data and writes its length into currVisNum before the status
                // check, so the count updates even when status is not 200.
                JSONObject mJsonObject = new JSONObject(data);

                JSONObject mJsonObjectProperty = mJsonObject.getJSONObject("data");
                JSONArray jArray = mJsonObjectProperty.getJSONArray("queue_data");
                int total_queue=jArray.length();


                TextView totVisitor = findViewById(R.id.currVisNum);
                CheckBox visitor_sms_alert_status = findViewById(R.id.manageQueue);
                EditText get_seq_no;
                boolean manage_queue_status = visitor_sms_alert_status.isChecked();
                totVisitor.setText(total_queue+"");



                Log.e(TAG, "Queue Data List : "+mJsonObjectProperty.getJSONArray("queue_data"));
                Log.e(TAG, "Queue Data Status: "+mJsonObjectProperty.getString("status"));



                // Only status 200 rebuilds the table. Any other value leaves the previous rows on
                // screen.
                if (mJsonObjectProperty.getString("status").equals("200")) {

                    if(manage_queue_status)
                    {
                        get_seq_no = findViewById(R.id.notifySeqNo);
                        String check_seq_no = get_seq_no.getText().toString();

                    }

                    TableLayout ll = findViewById(R.id.tableLayout);
                    // removeAllViewsInLayout drops the old rows without requesting a layout pass
                    // itself; the addView calls that follow request one.
                    ll.removeAllViewsInLayout();

                    int flag = 1;

                    // An empty queue sets next_seq_no to 0. Otherwise every row sets it to
                    // data.count, so it ends as that single value.
                    if (total_queue==0)
                    {
                        next_seq_no = "0";
                    }


                    // The first pass (i == -1) builds the header row
                    for (int i = -1; i < total_queue; i++) {
                        // Index -1 is used only for the header, so entries are read from 0 to
                        // total_queue - 1. Three entries run i = -1, 0, 1, 2 and produce the
                        // header and three rows. A fresh TableRow is created on every pass, the
                        // header included.
                        TableRow tr_head = new TableRow(getApplicationContext());

                        int back_color = ResourcesCompat.getColor(getResources(), R.color.colorAccentLight, null);
                        int text_color = ResourcesCompat.getColor(getResources(), R.color.lightblack, null);
                        int even_row_color = ResourcesCompat.getColor(getResources(), R.color.colorLight, null);



                        tr_head.setBackgroundColor(back_color);
                        tr_head.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT));

                        // flag is 1 only on the first pass, so the header branch runs once. It
                        // sets fixed pixel widths of 80, 150, 180, 100, 50 and 30 for six columns,
                        // while data rows add only four cells, leaving the last two header columns
                        // blank.
                        if (flag == 1) {

                            TextView label1 = new TextView(getApplicationContext());
                            label1.setText("No");
                            label1.setGravity(Gravity.CENTER);
                            label1.setTextColor(text_color);
                            label1.setWidth(80);
                            label1.setPadding(10, 10, 10, 10);
                            tr_head.addView(label1);

                            TextView label2 = new TextView(getApplicationContext());
                            label2.setText("Mobile");
                            label2.setGravity(Gravity.CENTER);
                            label2.setTextColor(text_color);
                            label2.setWidth(150);
                            label2.setPadding(10, 10, 10, 10);
                            tr_head.addView(label2);

                            TextView label3 = new TextView(getApplicationContext());
                            label3.setText("In Time");
                            label3.setGravity(Gravity.CENTER);
                            label3.setTextColor(text_color);
                            label3.setWidth(180);
                            label3.setPadding(10, 10, 10, 10);
                            tr_head.addView(label3);

                            TextView label4 = new TextView(getApplicationContext());
                            label4.setText("Status");
                            label4.setGravity(Gravity.CENTER);
                            label4.setTextColor(text_color);
                            label4.setWidth(100);
                            label4.setPadding(10, 10, 10, 10);
                            tr_head.addView(label4);

                            TextView label5 = new TextView(getApplicationContext());
                            label5.setText("");
                            label5.setTextColor(text_color);
                            label5.setWidth(50);
                            label5.setPadding(10, 10, 10, 10);
                            tr_head.addView(label5);

                            TextView label6 = new TextView(getApplicationContext());
                            label6.setText("");
                            label6.setTextColor(text_color);
                            label6.setWidth(30);
                            label6.setPadding(10, 10, 10, 10);
                            tr_head.addView(label6);

                            ll.addView(tr_head);
                            // A 2-pixel full-width View under the header serves as a divider; data
                            // rows get a 1-pixel one.
                            View vline = new View(getApplicationContext());
                            vline.setLayoutParams(new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,2
                            ));
                            ll.addView(vline);
                            flag = 0;
                        } else {
                            // visitor_id takes auto_id and is final because the row's click
                            // listener captures it. shop_id comes from the entry, not from
                            // loggedInShopId. The local xtag shadows the activity's xtag field
                            // inside this branch.
                            JSONObject mJsonObjectProperty1 = jArray.getJSONObject(i);
                            String visitor_name = mJsonObjectProperty1.getString("user_name");
                            String shop_id = mJsonObjectProperty1.getString("shop_id");

                            String mobile_no = mJsonObjectProperty1.getString("mobile_no");
                            String seq_no = mJsonObjectProperty1.getString("service_request_id");
                            String in_time =mJsonObjectProperty1.getString("created_date");
                            String status =  mJsonObjectProperty1.getString("status");
                            final String visitor_id= mJsonObjectProperty1.getString("auto_id");
                            String vstatus = mJsonObjectProperty1.getString("auto_id");
                            String xtag = mJsonObjectProperty1.getString("xtag");




                            Log.e(TAG, "check: " + mJsonObjectProperty1.getString("mobile_no"));

                            int tick_color = ResourcesCompat.getColor(getResources(), R.color.green, null);
                            int red_color = ResourcesCompat.getColor(getResources(), R.color.red, null);
                            int blue_color = ResourcesCompat.getColor(getResources(), R.color.blue, null);





                            Typeface font = Typeface.createFromAsset( getAssets(), "fonts/fontawesome-webfont.ttf" );

                            TextView host_respose_status_icon = new TextView(getApplicationContext());
                            host_respose_status_icon.setTypeface(font);


                            // Rows alternate background: odd i is white and even i uses
                            // colorLight, while the header keeps colorAccentLight. Entries 0 and 2
                            // get colorLight and entry 1 is white.
                            if (i % 2 != 0)
                                tr_head.setBackgroundColor(Color.WHITE);
                            else
                                tr_head.setBackgroundColor(even_row_color);

                            TextView serial_no = new TextView(getApplicationContext());
                            TextView cust_mobile = new TextView(getApplicationContext());
                            TextView cust_intime=new TextView(getApplicationContext());
                            ImageView print_icon = new ImageView(getApplicationContext());
                            Drawable res= getResources().getDrawable(getResources().getIdentifier("drawable/ic_print", null, getPackageName()));
                            print_icon.setImageDrawable(res);
                            TextView cust_status=new TextView(getApplicationContext());


                            // created_date is read as yyyy-MM-dd HH:mm:ss and shown as hour,
                            // minutes and AM/PM, so a time part of 14:05:00 displays as 2:05 PM in
                            // an English locale.
                            Date date = null;
                            try {
                                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(in_time);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            String newinTime = new SimpleDateFormat("h:mm a").format(date);


                            // Each cell starts green and is recoloured red for open or blue for
                            // inProgress. Any other status, such as closed, stays green, and the
                            // lightblack colour set first is always overwritten.
                            serial_no.setText(seq_no);
                            serial_no.setTextColor(text_color);
                            serial_no.setPadding(10, 10, 10, 10);
                            serial_no.setTextColor(tick_color);
                            if (status.equals("open"))
                                serial_no.setTextColor(red_color);
                            if (status.equals("inProgress"))
                                serial_no.setTextColor(blue_color);

                            cust_mobile.setText(mobile_no);
                            cust_mobile.setTextColor(text_color);
                            cust_mobile.setPadding(10, 10, 10, 10);
                            cust_mobile.setTextColor(tick_color);
                            if (status.equals("open"))
                                cust_mobile.setTextColor(red_color);
                            if (status.equals("inProgress"))
                                cust_mobile.setTextColor(blue_color);

                            cust_intime.setText(newinTime);
                            cust_intime.setTextColor(text_color);
                            cust_intime.setPadding(10, 10, 10, 10);
                            cust_intime.setTextColor(tick_color);
                            if (status.equals("open"))
                                cust_intime.setTextColor(red_color);
                            if (status.equals("inProgress"))
                                cust_intime.setTextColor(blue_color);

                            cust_status.setText(status);
                            cust_status.setTextColor(text_color);
                            cust_status.setPadding(10, 10, 10, 10);
                            cust_status.setTextColor(tick_color);

                            if (status.equals("open"))
                                cust_status.setTextColor(red_color);
                            if (status.equals("inProgress"))
                                cust_status.setTextColor(blue_color);

                            host_respose_status_icon.setTextColor(tick_color);
                            host_respose_status_icon.setPadding(10, 10, 10, 10);






                            // Cells are added as number, mobile, time and status, matching the
                            // first four header columns.
                            tr_head.addView(serial_no);
                            tr_head.addView(cust_mobile);
                            tr_head.addView(cust_intime);
                            tr_head.addView(cust_status);
                            ll.addView(tr_head);

                            View vline1 = new View(getApplicationContext());
                            vline1.setLayoutParams(new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT, 1
                            ));
                            ll.addView(vline1);
                            next_seq_no=mJsonObjectProperty.getString("count");
                            // Tapping a row loads that request through EditSRDetails. That fills
                            // unique_id, which switches the next save to update mode.
                            tr_head.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    editdetails = new EditSRDetails(visitor_id,shop_id);
                                    editdetails.execute((String) null);
                                }
                            });
                        }

                    }

                }
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException: " + e.getMessage());
            } catch (JSONException je) {
                Log.e(TAG, "JSON parsing error: " + je.getMessage());
            }
        }

        @Override
        protected void onCancelled() {

            getqueuedetails = null;
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Asks the server to create a !Tag for the customer in the form. On success it starts
     * ValidateVisitorDetails again, so the interrupted save continues with the new !Tag.
     */
    public class CreateNewXtag extends AsyncTask<String,String,String> implements View.OnClickListener {

        String create_new_xtag_for_user_url;

        private final String xtagshopId,xtagType;

        CreateNewXtag(String shop_id,String type) {
            xtagshopId = shop_id;
            xtagType = type;
        }

        @Override
        protected void onPreExecute() {

            // Name and address are percent-encoded, so Main St, 4 becomes Main+St%2C+4, while
            // mobile and email go into the path unencoded.
            String user_mobile = mobile.getText().toString();

            String user_name=null;
            try {
                user_name = URLEncoder.encode(name.getText().toString(), "UTF-8");
            }catch (UnsupportedEncodingException e){e.printStackTrace();}

            String user_address=null;
            try {
                user_address = URLEncoder.encode(address.getText().toString(), "UTF-8");
            }catch (UnsupportedEncodingException e){e.printStackTrace();}
            String user_email=email.getText().toString();
            String create_xtag_code=unique_id.getText().toString();

            // Path order is shop id, address, email, name and then mobile; the server reads the
            // segments by position.
            create_new_xtag_for_user_url = apiUrl + "sr-create-new-xtag/"+xtagshopId+"/"+user_address+"/"+user_email+"/"+user_name+"/"+user_mobile;

            Log.e(TAG, "URL:" + create_new_xtag_for_user_url);

        }

        /**
         * Same fetch pattern as the other tasks. The success check below only logs, and the
         * response is parsed again in onPostExecute.
         */
        @Override
        protected String doInBackground(String... strings) {


            NEW_XTAG_JSON_STRING = null;
            try {
                URL url = new URL(create_new_xtag_for_user_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader isReader = new InputStreamReader(inputStream);

                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }

                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                NEW_XTAG_JSON_STRING = stringBuilder.toString().trim();


                Log.e(TAG, "Response from url: " + NEW_XTAG_JSON_STRING);

            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e2) {
                Log.e(TAG, "ProtocolException: " + e2.getMessage());
            } catch (IOException e3) {
                Log.e(TAG, "IOException: " + e3.getMessage());
            } catch (Exception e4) {
                Log.e(TAG, "InterruptedException: " + e4.getMessage());
            }


            if (NEW_XTAG_JSON_STRING != null) {
                try {

                    JSONObject mJsonObject = new JSONObject(NEW_XTAG_JSON_STRING);
                    String responseStatus = mJsonObject.getString("success");

                    JSONObject mJsonObjectProperty1 = mJsonObject.getJSONObject("data");


                    if (responseStatus.compareTo("true") == 0) {
                        Log.e(TAG, "Response status: " + responseStatus);

                    } else {
                        Log.e(TAG, "Response status: " + responseStatus);
                    }
                } catch (NullPointerException n) {
                    Log.e(TAG, "NullPointerException: " + n.getMessage());
                } catch (JSONException e5) {
                    Log.e(TAG, "Json parsing error: " + e5.getMessage());
                }

            } else {
                Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
            }

            return NEW_XTAG_JSON_STRING;
        }
        /**
         * Status 200 fills and locks the !Tag field, moves focus to from and runs a new
         * ValidateVisitorDetails in insert mode. Because the field now holds the !Tag, that
         * validator passes the empty-!Tag check and goes on to send. Status 220 starts the same
         * validator without filling the field. Any other status clears the field and shows the
         * server's message in a dialog.
         */
        @Override
        protected void onPostExecute(String data) {

            create_new_xtag = null;
            try {
                JSONObject mJsonObject = new JSONObject(data);
                JSONObject newxtagData = mJsonObject.getJSONObject("data");

                String responsestatus = newxtagData.getString("status");
                Log.e(TAG, "Response Status: "+responsestatus);
                Log.e(TAG, "New Xtag: "+newxtagData);
                if(responsestatus.equals("200")){
                    from.requestFocus();
                    xtag.setEnabled(false);
                    try {
                        xtag.setText(newxtagData.getString("xtag"));
                    } catch (NullPointerException e2) {
                    }
                    Toast.makeText(servicemain.this,"Temporary !Tag"+newxtagData.getString("xtag") + "has been Created. Please Click 'Save/Update' Button to Add in Queue",Toast.LENGTH_SHORT).show();
                    insert_type = "insert";
                    validatedetails = new ValidateVisitorDetails(mobile.getText().toString(),newxtagData.getString("xtag"),insert_type);
                    validatedetails.execute((String) null);
                }else if(responsestatus.equals("220")){

                    Toast.makeText(servicemain.this,"Temporary !Tag"+newxtagData.getString("xtag") + "check",Toast.LENGTH_SHORT).show();
                    insert_type = "insert";
                    validatedetails = new ValidateVisitorDetails(mobile.getText().toString(),newxtagData.getString("xtag"),insert_type);
                    validatedetails.execute((String) null);}
                else {
                    xtag.setText("");
                    alertDialog = new AlertDialog.Builder(servicemain.this).create();
                    alertDialog.setMessage(newxtagData.getString("message"));

                    // The dialog is dismissed by a click on scrollView2, the same approach
                    // ValidateVisitorDetails uses for its missing-mobile message. The listener
                    // stays attached after dismissal.
                    ScrollView group=findViewById(R.id.scrollView2);
                    group.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException: " + e.getMessage());
            } catch (JSONException je) {
                Log.e(TAG, "JSON parsing error: " + je.getMessage());
            }catch(Exception e)
            {
                Toast.makeText(servicemain.this,"Ooops... Something Went Wrong,Please Try Again",Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Checks the form, then inserts or updates the request in one GET whose path carries every
     * field. The constructor snapshots the views, onPreExecute runs the checks and either builds
     * the URL or cancels, doInBackground sends it, and onPostExecute clears the form once any
     * response arrives.
     */
    public class ValidateVisitorDetails extends AsyncTask<String,String,String> implements View.OnClickListener{

        /**
         * These fields shadow the activity's fields of the same names, so inside this class
         * TempXtag, TempAddress and the rest refer to the snapshot taken in the constructor.
         */
        String insert_sr_data_url,TempMobile,TempAddress,TempXtag,TempName,TempFrom, TempPurpose, TempEmail, TempRemarks, TempStatus,update_service_deatils,statuscheck, TempCustomeroice,Tempassign,TempAssignmobile,TempAssignemail,TempSeekApproval,TempNotify;
        private final String givenXtag, vxTag, mobileNo,insertType;

        /**
         * mobile_no feeds the URL and the missing-mobile check, and x_tag is kept in givenXtag.
         * The empty-!Tag check uses vxTag, which is read from the view.
         */
        ValidateVisitorDetails(String mobile_no,String x_tag,String insert_type) {
            try
            {
                TempXtag= URLEncoder.encode(xtag.getText().toString(), "UTF-8");
            }catch (UnsupportedEncodingException e){e.printStackTrace();}
            try
            {
                TempAddress = URLEncoder.encode(address.getText().toString(), "UTF-8");
            }catch (UnsupportedEncodingException e){e.printStackTrace();}

            // These assignments replace the encoded !Tag and address from just above with the raw
            // text, so the pattern checks see exactly what was typed.
            TempXtag = xtag.getText().toString();
            TempName = name.getText().toString();
            TempEmail = email.getText().toString();
            TempAddress = address.getText().toString();
            TempFrom = from.getText().toString();
            TempPurpose = purpose.getText().toString();
            TempNotify = notify.getText().toString();
            TempSeekApproval = seekApproval.getText().toString();
            TempRemarks = remarks.getText().toString();
            TempCustomeroice = customervoice.getText().toString();
            TempStatus = status_spinner.getPrompt().toString();
            Tempassign = assign.getText().toString();
            TempAssignmobile = assignmobile.getText().toString();
            TempAssignemail = assignemail.getText().toString();
            statuscheck = String.valueOf(status_spinner.getSelectedItem());


            mobileNo=mobile_no;
            vxTag=xtag.getText().toString();
            givenXtag=x_tag;
            insertType = insert_type;

        }

        @Override
        protected void onPreExecute() {

            // Checks run in a fixed order and stop at the first failure: mobile, then !Tag, then
            // each text field against its allowed characters. Only the final branch assigns
            // insert_sr_data_url.
            if(mobileNo.equals("") ||mobileNo.equals(null)) {
                mobile.requestFocus();
                alertDialog = new AlertDialog.Builder(servicemain.this).create();
                alertDialog.setMessage("Service Mobile is Required");

                ScrollView group=findViewById(R.id.scrollView2);
                group.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();

            }else  if (vxTag.equals("") || vxTag.equals(null)) {
                // An empty !Tag does not fail the save. CreateNewXtag is started, and its result
                // starts a fresh ValidateVisitorDetails, while this instance is cancelled below
                // because it built no URL.
                xtag.requestFocus();
                create_new_xtag = new CreateNewXtag(loggedInShopId,insertType);
                create_new_xtag.execute((String) null);
                }

            else if(!TempAddress.matches("[a-z-A-Z0-9.,_# ]*"))
            {

                // The address may contain letters, digits, spaces and . , _ #. 12, Main St.
                // passes, but Flat 3/B fails on the slash, shows this toast and returns focus to
                // the address field.
                Toast.makeText(servicemain.this, "Special Characters not Allowed", Toast.LENGTH_SHORT).show();
                address.requestFocus();
            }
            else if(!TempFrom.matches("[a-z-A-Z0-9.,_ ]*"))
            {

                // From, name and purpose use the same set without #, so a value such as Dept #2 is
                // rejected for those fields.
                Toast.makeText(servicemain.this, "Special Characters not Allowed", Toast.LENGTH_SHORT).show();
                from.requestFocus();
            }
            else if(!TempName.matches("[a-z-A-Z0-9.,_ ]*"))
            {

                // A failed name check moves focus to name, and nothing is sent.
                Toast.makeText(servicemain.this, "Special Characters not Allowed", Toast.LENGTH_SHORT).show();
                name.requestFocus();
            }
            else if(!TempPurpose.matches("[a-z-A-Z0-9.,_ ]*"))
            {

                // A failed purpose check moves focus to purpose, and nothing is sent.
                Toast.makeText(servicemain.this, "Special Characters not Allowed", Toast.LENGTH_SHORT).show();
                purpose.requestFocus();
            }
            else if(!TempEmail.matches("[a-z-A-Z0-9.,_@ ]*"))
            {

                Toast.makeText(servicemain.this, "Only @ and . allowed", Toast.LENGTH_SHORT).show();
                email.requestFocus();
            }
            else if(!TempXtag.matches("[a-z-A-Z0-9.,_!]*"))
            {

                // The !Tag set admits ! but not spaces, so !ab12 passes and !ab 12 fails.
                Toast.makeText(servicemain.this, "Special Characters and space not Allowed", Toast.LENGTH_SHORT).show();
                xtag.requestFocus();
            }
            else if(!TempRemarks.matches("[a-z-A-Z0-9.,_! ]*"))
            {

                // Remarks and customer voice also admit ! together with spaces.
                Toast.makeText(servicemain.this, "Special Characters not Allowed", Toast.LENGTH_SHORT).show();
                remarks.requestFocus();
            }
            else if(!TempCustomeroice.matches("[a-z-A-Z0-9.,_! ]*"))
            {

                // A failed customer voice check moves focus to that field, and nothing is sent.
                Toast.makeText(servicemain.this, "Special Characters not Allowed", Toast.LENGTH_SHORT).show();
                customervoice.requestFocus();
            }

            else {

                // Each free-text field is encoded so it stays a single path segment; a literal
                // slash would otherwise split it into extra segments. A/C repair becomes
                // A%2FC+repair.
                srxtag=xtag.getText().toString();

                try
                {
                    srname= URLEncoder.encode(name.getText().toString(), "UTF-8");
                }catch (UnsupportedEncodingException e){e.printStackTrace();}

                try
                {
                    srfrom= URLEncoder.encode(from.getText().toString(), "UTF-8");
                }catch (UnsupportedEncodingException e){e.printStackTrace();}

                try
                {
                    srremarks= URLEncoder.encode(remarks.getText().toString(), "UTF-8");
                }catch (UnsupportedEncodingException e){e.printStackTrace();}

                try
                {
                    srvoice= URLEncoder.encode(customervoice.getText().toString(), "UTF-8");
                }catch (UnsupportedEncodingException e){e.printStackTrace();}

                try
                {
                    srcloser= URLEncoder.encode(closercomment.getText().toString(), "UTF-8");
                }catch (UnsupportedEncodingException e){e.printStackTrace();}


                try
                {
                    srassign = URLEncoder.encode(assign.getText().toString(), "UTF-8");
                }catch (UnsupportedEncodingException e){e.printStackTrace();}

                srxtag=xtag.getText().toString();

                try
                {
                    srpurpose= URLEncoder.encode(purpose.getText().toString(), "UTF-8");
                }catch (UnsupportedEncodingException e){e.printStackTrace();}

                try
                {
                    sraddr = URLEncoder.encode(address.getText().toString(), "UTF-8");
                }catch (UnsupportedEncodingException e){e.printStackTrace();}
                Log.e(TAG,"unique_id:"+unique_id.getText().toString());

                // An empty unique id means a new request; otherwise the existing one is updated
                if(unique_id.getText().toString().equals("") ) {

                    // Insert path order: mobile, !Tag, name, email, address, from, purpose,
                    // customer voice, notify, remarks, the spinner prompt, assignee name, mobile
                    // and email, seekApproval, the assign flag, shop id, the send-SMS flag and the
                    // selected status. Email, notify, seekApproval and the assignee contact fields
                    // go in unencoded, and both flags appear as true or false.
                    insert_sr_data_url = apiUrl + "insert-sr-data-url/" + mobileNo + "/" + srxtag + "/" + srname + "/" + TempEmail + "/" + sraddr + "/" + srfrom + "/" + srpurpose + "/" + srvoice + "/" + TempNotify + "/" + srremarks + "/" + status_spinner.getPrompt().toString() + "/" + srassign + "/" + assignmobile.getText().toString() + "/" + assignemail.getText().toString() + "/" + seekApproval.getText().toString() + "/" + assigncheck.isChecked() + "/" + loggedInShopId + "/" + sendsms.isChecked() + "/" + statuscheck ;

                    Log.e(TAG, "URL:" + insert_sr_data_url);
                    Toast.makeText(servicemain.this, "Insert Service Details...", Toast.LENGTH_SHORT).show();

                    // The SMS count is refreshed as soon as the URL is built, before the save is
                    // sent, and again in onPostExecute.
                    get_sms_count = new SmsCount();
                    get_sms_count.execute((String) null);

                }else {


                    // Update path keeps the leading fields but reads email from the view now. It
                    // adds unique_id after the assignee email, leaves out the send-SMS flag, and
                    // appends the encoded closer comment after the selected status.
                    insert_sr_data_url = apiUrl + "update-service-manager-details/" + mobileNo + "/" + srxtag + "/" + srname + "/" + email.getText().toString() + "/" + sraddr + "/" + srfrom + "/" + srpurpose + "/" + srvoice + "/" + TempNotify + "/" + srremarks + "/" + status_spinner.getPrompt().toString() + "/" + srassign + "/" + assignmobile.getText().toString() + "/" + assignemail.getText().toString() + "/" + unique_id.getText().toString() + "/" + seekApproval.getText().toString() + "/" + assigncheck.isChecked() + "/" + loggedInShopId + "/" + statuscheck + "/" + srcloser ;

                    Log.e(TAG, "URL:" + insert_sr_data_url);
                    Toast.makeText(servicemain.this, "update Service Details...", Toast.LENGTH_SHORT).show();

                    get_sms_count = new SmsCount();
                    get_sms_count.execute((String) null);


                }


            }
            // insert_sr_data_url stays null whenever a check failed or a new !Tag was requested.
            // Cancelling here makes AsyncTask skip doInBackground and call onCancelled instead of
            // onPostExecute, which clears validatedetails without touching the form.
            if(insert_sr_data_url == null)
                cancel(true);
        }

        /**
         * Sends the save as a plain GET and keeps the whole body. A network failure leaves the
         * result null.
         */
        @Override
        protected String doInBackground(String... strings) {

            sr_JSON_STRING = null;
            try {
                URL url = new URL(insert_sr_data_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader isReader = new InputStreamReader(inputStream);

                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }

                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();

                sr_JSON_STRING = stringBuilder.toString().trim();


                Log.e(TAG, "Response from url: " + sr_JSON_STRING);

            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e2) {
                Log.e(TAG, "ProtocolException: " + e2.getMessage());
            } catch (IOException e3) {
                Log.e(TAG, "IOException: " + e3.getMessage());
            } catch (Exception e4) {
                Log.e(TAG, "InterruptedException: " + e4.getMessage());
            }


            if (sr_JSON_STRING != null) {
                try {

                    JSONObject mJsonObject = new JSONObject(sr_JSON_STRING);
                    String responseStatus = mJsonObject.getString("success");

                    if (responseStatus.compareTo("true") == 0) {
                        Log.e(TAG, "Response status: " + responseStatus);

                    } else {
                        Log.e(TAG, "Response status: " + responseStatus);
                    }
                } catch (NullPointerException n) {
                    Log.e(TAG, "NullPointerException: " + n.getMessage());
                } catch (JSONException e5) {
                    Log.e(TAG, "Json parsing error: " + e5.getMessage());
                }

            } else {
                Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
            }

            return sr_JSON_STRING;
        }

        @Override
        protected void onPostExecute(String data) {
            validatedetails = null;
            // A null response means the request failed, so the method returns early and keeps
            // everything typed for a retry. Any non-null body clears the form, even one whose
            // success is false.
            if(data == null)
                return;
            try {
                get_sms_count = new SmsCount();
                get_sms_count.execute((String) null);

                // Clears the customer and request fields, unique_id and closercomment. notify,
                // seekApproval and customervoice keep their text, and the spinner and checkboxes
                // keep their state.
                if(purpose!=null)
                    purpose.setText("");
                if(mobile!=null)
                    mobile.setText("");

                if(xtag!=null)
                    xtag.setText("");

                if(name!=null)
                    name.setText("");

                if(email!=null)
                    email.setText("");

                if(address!=null)
                    address.setText("");

                if(from!=null)
                    from.setText("");

                if(purpose!=null)
                    purpose.setText("");

                if(remarks!=null)
                    remarks.setText("");

                if(assign!=null)
                    assign.setText("");

                if(assign!=null)
                    assign.setText("");

                if(unique_id!=null)
                    unique_id.setText("");

                if(unique_id!=null)
                    unique_id.setText("");

                if(closercomment!=null)
                    closercomment.setText("");

                if(closercomment!=null)
                    closercomment.setText("");
                if(statuschecking!=null)
                    statuschecking.setText("");

                if(statuschecking!=null)
                    statuschecking.setText("");

                if(assignmobile!=null)
                    assignmobile.setText("");

                if(assignmobile!=null)
                    assignmobile.setText("");

                if(assignemail!=null)
                    assignemail.setText("");

                if(assignemail!=null)
                    assignemail.setText("");
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException: " + e.getMessage());
            }
        }

        @Override
        protected void onCancelled() {

            validatedetails = null;
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Loads one stored request by its auto_id and shop id and fills the whole form with it.
     * Because it fills unique_id, the next save runs in update mode.
     */
    public class EditSRDetails extends AsyncTask<String,String,String> {

        String get_selected_visitor_register_details;

        private final String vShopId;
        private final String vId;

        EditSRDetails(String auto_id, String shop_id) {
            vId = auto_id;
            vShopId = shop_id;

        }

        @Override
        protected void onPreExecute() {

            // Path is get-selected-service-manager-details/ then the auto_id and shop id, both
            // unencoded.
            get_selected_visitor_register_details = apiUrl + "get-selected-service-manager-details/" + vId +"/"+vShopId;
            Log.e(TAG, "URL:" + get_selected_visitor_register_details);


        }

        /**
         * Same fetch pattern as the other tasks; the success check below only logs.
         */
        @Override
        protected String doInBackground(String... strings) {


            SELECTED_VISTOR_DETAILS_JSON_STRING = null;
            try {
                URL url = new URL(get_selected_visitor_register_details);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader isReader = new InputStreamReader(inputStream);

                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }

                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                SELECTED_VISTOR_DETAILS_JSON_STRING = stringBuilder.toString().trim();


            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e2) {
                Log.e(TAG, "ProtocolException: " + e2.getMessage());
            } catch (IOException e3) {
                Log.e(TAG, "IOException: " + e3.getMessage());
            } catch (Exception e4) {
                Log.e(TAG, "InterruptedException: " + e4.getMessage());
            }


            if (SELECTED_VISTOR_DETAILS_JSON_STRING != null) {
                try {

                    JSONObject mJsonObject = new JSONObject(SELECTED_VISTOR_DETAILS_JSON_STRING);
                    String responseStatus = mJsonObject.getString("success");
                    JSONObject mJsonObjectProperty1 = mJsonObject.getJSONObject("data");


                    if (responseStatus.compareTo("true") == 0) {
                        Log.e(TAG, "Response status: " + responseStatus);

                    } else {
                        Log.e(TAG, "Response status: " + responseStatus);
                    }
                } catch (NullPointerException n) {
                    Log.e(TAG, "NullPointerException: " + n.getMessage());
                } catch (JSONException e5) {
                    Log.e(TAG, "Json parsing error: " + e5.getMessage());
                }

            } else {
                Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
            }

            return SELECTED_VISTOR_DETAILS_JSON_STRING;
        }
        @Override
        protected void onPostExecute(String data) {

            editdetails = null;
            try {
                JSONObject mJsonObject = new JSONObject(data);
                // The response nests status, the request array data and a host_data array inside a
                // top-level data object. Both arrays are read before the status check, so a
                // missing one aborts the whole fill through the JSONException handler.
                JSONObject mJsonObjectProperty = mJsonObject.getJSONObject("data");
                String responsestatus = mJsonObjectProperty.getString("status");
                JSONArray selVisitorData = mJsonObjectProperty.getJSONArray("data");
                JSONArray selHostData = mJsonObjectProperty.getJSONArray("host_data");

                Log.e(TAG, "Response Status: "+responsestatus);
                Log.e(TAG, "Selected Visitor Data: "+selVisitorData);
                Log.e(TAG, "Selected Host Data: "+selHostData);
                // Focus goes to from and the !Tag field is re-enabled, undoing any disable left by
                // the lookup path.
                from.requestFocus();

                xtag.setEnabled(true);

                int visitor_details_length = selVisitorData.length();
                int host_details_length = selHostData.length();


                if (responsestatus.equals("200")) {

                    // Each entry overwrites the same fields, so with more than one entry the last
                    // one is what stays on screen.
                    for (int i = 0; i < visitor_details_length; i++) {

                        JSONObject mJsonObjectProperty1 = selVisitorData.getJSONObject(i);

                        final String xtag1 = mJsonObjectProperty1.getString("xtag");
                        String mobile_no = mJsonObjectProperty1.getString("service_request_id");
                        String sr_mobile_no = mJsonObjectProperty1.getString("mobile_no");
                        String org_name = mJsonObjectProperty1.getString("org_name");
                        String request_code1 = mJsonObjectProperty1.getString("request_code1");
                        String request_code2 = mJsonObjectProperty1.getString("request_code2");
                        String internal_remarks = mJsonObjectProperty1.getString("internal_remarks");
                        String customer_remarks = mJsonObjectProperty1.getString("customer_remarks");
                        String assign_to = mJsonObjectProperty1.getString("assign_to");
                        String assign_mobile = mJsonObjectProperty1.getString("assign_mobile");
                        String assign_email = mJsonObjectProperty1.getString("assign_email");
                        String purpose_to_visit = mJsonObjectProperty1.getString("purpose");
                        String status = mJsonObjectProperty1.getString("status");
                        String user_name = mJsonObjectProperty1.getString("user_name");
                        String sr_email=mJsonObjectProperty1.getString("email");
                        String sr_id = mJsonObjectProperty1.getString("service_request_id");
                        String cust_status=mJsonObjectProperty1.getString("status");

                        String visitor_door_no = mJsonObjectProperty1.getString("door_no");
                        String visitor_address1 = mJsonObjectProperty1.getString("address1");
                        String visitor_address2 = mJsonObjectProperty1.getString("address2");
                        String visitor_apartment = mJsonObjectProperty1.getString("appartment");
                        String visitor_landmark = mJsonObjectProperty1.getString("landmark");
                        String visitor_locality = mJsonObjectProperty1.getString("locality");
                        String visitor_city = mJsonObjectProperty1.getString("city");
                        String visitor_pin = mJsonObjectProperty1.getString("pin");
                        String visitor_country = mJsonObjectProperty1.getString("country");
                        String visitor_state = mJsonObjectProperty1.getString("state");
                        String sr_closer_comment = mJsonObjectProperty1.getString("closer_comment");





                        // Address parts and email marked Not Given are blanked before display.
                        if (visitor_door_no.equals(null) || visitor_door_no.equals("Not Given"))
                            visitor_door_no = "";
                        if (visitor_address1.equals(null) || visitor_address1.equals("Not Given"))
                            visitor_address1 = "";
                        if (visitor_address2.equals(null) || visitor_address2.equals("Not Given"))
                            visitor_address2 = "";
                        if (visitor_apartment.equals(null) || visitor_apartment.equals("Not Given"))
                            visitor_apartment = "";
                        if (visitor_landmark.equals(null) || visitor_landmark.equals("Not Given"))
                            visitor_landmark = "";
                        if (visitor_locality.equals(null) || visitor_locality.equals("Not Given"))
                            visitor_locality = "";
                        if (visitor_city.equals(null) || visitor_city.equals("Not Given"))
                            visitor_city = "";
                        if (visitor_pin.equals(null) || visitor_pin.equals("Not Given"))
                            visitor_pin = "";
                        if (visitor_country.equals(null) || visitor_country.equals("Not Given"))
                            visitor_country = "";
                        if (visitor_state.equals(null) || visitor_state.equals("Not Given"))
                            visitor_state = "";
                        if (sr_email.equals(null) || sr_email.equals("Not Given"))
                            sr_email = "";

                            mobile.setText(sr_mobile_no);
                            xtag.setText(xtag1);
                            from.setText(org_name);
                            // Filling unique_id is what turns the next save into an update.
                            // statuschecking receives the stored status, which the Save visibility
                            // check below reads.
                            unique_id.setText(sr_id);
                            statuschecking.setText(status);
                            closercomment.setText(sr_closer_comment);
                            remarks.setText(internal_remarks);
                            notify.setText(request_code1);
                            seekApproval.setText(request_code2);
                            assign.setText(assign_to);
                            assignmobile.setText(assign_mobile);
                            assignemail.setText(assign_email);
                            customervoice.setText(customer_remarks);


                            Spinner spinnerStatus = findViewById(R.id.status_spinner);
                            // Spinner positions are fixed at open 0, inProgress 1 and closed 2.
                            // Any other status leaves the current selection.
                            if (status.equals("closed"))
                                spinnerStatus.setSelection(2);
                            else if (status.equals("open"))
                                spinnerStatus.setSelection(0);
                            else if (status.equals("inProgress"))
                                spinnerStatus.setSelection(1);
                            purpose.setText(purpose_to_visit);
                            status_spinner.setTag(status);
                            name.setText(user_name);
                            email.setText(sr_email);
                            // Same space-joined format as GetAddrDetails, with the apartment part
                            // added after address2.
                            address.setText(visitor_door_no + " " + visitor_address1 + " " + visitor_address2 + " " + visitor_apartment + " " + visitor_landmark + " " + visitor_locality + " " + visitor_city + " " + visitor_pin + " " + visitor_state + " " + visitor_country);

                        if(statuschecking.getText().toString().equals("closed"))
                            closercomment.setVisibility(View.VISIBLE);

                        // A closed request shows the closer comment and hides Save, so it cannot
                        // be resubmitted from here until something shows Save again, such as a
                        // finished GetAddrDetails. Any other status shows Save.
                        if(statuschecking.getText().toString().equals("closed"))
                        {
                            Toast.makeText(servicemain.this,"Disable Update button ",Toast.LENGTH_LONG).show();
                            save.setVisibility(View.GONE);


                        }
                        else
                            save.setVisibility(View.VISIBLE);
                    }

                    for (int i = 0; i < host_details_length; i++) {

                        toMeet.setEnabled(true);
                        hostMobile.setEnabled(true);
                        flatDept.setEnabled(true);


                        toMeet.setText("");
                        hostMobile.setText("");
                        flatDept.setText("");

                        JSONObject hostJsonObjectProperty = selHostData.getJSONObject(i);

                        String host_name = hostJsonObjectProperty.getString("host_name");
                        Log.e(TAG, "Host Name: "+host_name);
                        String host_mobile_no = hostJsonObjectProperty.getString("host_mobile_no");
                        String host_houseno = hostJsonObjectProperty.getString("house_no");

                    }
                } else {
                    // A status other than 200 leaves the form unchanged and only shows a toast.
                    Toast.makeText(servicemain.this,"Service Details Not Found",Toast.LENGTH_SHORT).show();
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException: " + e.getMessage());
            } catch (JSONException je) {
                Log.e(TAG, "JSON parsing error: " + je.getMessage());
            }
        }

        @Override
        protected void onCancelled() {

            editdetails = null;
        }
    }

    /**
     * Fetches the shop's SMS balance and shows it as remaining/total in sms_count_value, so
     * remaining_sms 40 and total_sms 100 display as 40/100.
     */
    public class SmsCount extends AsyncTask<String,String,String> {

        String get_sms_count_value;

        @Override
        protected void onPreExecute() {

            // Path is get-sms-count/ followed by the shop id.
            get_sms_count_value = apiUrl + "get-sms-count/"+loggedInShopId;
            Log.e(TAG,"URL response :"+get_sms_count_value);

        }

        /**
         * Same fetch pattern as the other tasks, logging the body and the shop id.
         */
        @Override
        protected String doInBackground(String... strings) {

            SMS_COUNT_JSON_STRING = null;
            try {
                URL url = new URL(get_sms_count_value);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader isReader = new InputStreamReader(inputStream);

                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }

                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                SMS_COUNT_JSON_STRING = stringBuilder.toString().trim();

                Log.e(TAG, "Response from url: " + SMS_COUNT_JSON_STRING);
                Log.e(TAG, "Response from url: " +loggedInShopId);


            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e2) {
                Log.e(TAG, "ProtocolException: " + e2.getMessage());
            } catch (IOException e3) {
                Log.e(TAG, "IOException: " + e3.getMessage());
            } catch (Exception e4) {
                Log.e(TAG, "InterruptedException: " + e4.getMessage());
            }


            if (SMS_COUNT_JSON_STRING != null) {
                try {

                    JSONObject mJsonObject = new JSONObject(SMS_COUNT_JSON_STRING);
                    String responseStatus = mJsonObject.getString("success");



                    if (responseStatus.compareTo("true") == 0) {
                        Log.e(TAG, "Response status: " + responseStatus);

                    } else {
                        Log.e(TAG, "Response status: " + responseStatus);
                    }
                } catch (NullPointerException n) {
                    Log.e(TAG, "NullPointerException: " + n.getMessage());
                } catch (JSONException e5) {
                    Log.e(TAG, "Json parsing error: " + e5.getMessage());
                }

            } else {
                Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
            }

            return SMS_COUNT_JSON_STRING;
        }

        @Override
        protected void onPostExecute(String result) {



            // A null or malformed response is only logged, leaving the previous count on screen.
            try {
                JSONObject sms_count_status = new JSONObject(result);
                JSONObject sms_data_status = sms_count_status.getJSONObject("data");
                String remaining_sms = sms_data_status.getString("remaining_sms");
                String total_sms = sms_data_status.getString("total_sms");

                TextView sms_count_value= findViewById(R.id.sms_count_value);
                sms_count_value.setText(remaining_sms + "/" + total_sms);
                Log.e(TAG, "response from server :" + sms_data_status);
            } catch (NullPointerException n) {
                Log.e(TAG, "NullPointerException: " + n.getMessage());
            } catch (JSONException je) {
                Log.e(TAG, "JSON parsing error: " + je.getMessage());
            }

        }
    }

    /**
     * Fetches the shop's pending callers and lists them in tableLayout1 as mobile, name and time.
     * Tapping a row copies that caller into the form and starts the address lookup.
     */
    public class CallerNotification extends AsyncTask<String,String,String> {

        String caller_notification_url;
        private  AbstractCursor cursor;

        @Override
        protected void onPreExecute() {

            // Path is caller-notification/ followed by the shop id.
            caller_notification_url = apiUrl + "caller-notification/" +loggedInShopId;
            Log.e(TAG, "URL:" + caller_notification_url);


        }

        @Override
        protected String doInBackground(String... strings) {


            // Uses QUEUE_JSON_STRING, the same static slot as GetQueueDetails. The returned value,
            // not the static, is what reaches onPostExecute.
            QUEUE_JSON_STRING = null;
            try {
                URL url = new URL(caller_notification_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader isReader = new InputStreamReader(inputStream);

                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }

                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                QUEUE_JSON_STRING = stringBuilder.toString().trim();


                Log.e(TAG, "Response from url: " + QUEUE_JSON_STRING);

            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e2) {
                Log.e(TAG, "ProtocolException: " + e2.getMessage());
            } catch (IOException e3) {
                Log.e(TAG, "IOException: " + e3.getMessage());
            } catch (Exception e4) {
                Log.e(TAG, "InterruptedException: " + e4.getMessage());
            }


            if (QUEUE_JSON_STRING != null) {
                try {

                    JSONObject mJsonObject = new JSONObject(QUEUE_JSON_STRING);
                    String responseStatus = mJsonObject.getString("success");

                    if (responseStatus.compareTo("true") == 0) {
                        Log.e(TAG, "Response status: " + responseStatus);

                    } else {
                        Log.e(TAG, "Response status: " + responseStatus);
                    }
                } catch (NullPointerException n) {
                    Log.e(TAG, "NullPointerEssxeption: " + n.getMessage());
                } catch (JSONException e5) {
                    Log.e(TAG, "Json parsing errorqqq: " + e5.getMessage());
                }

            } else {
                Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
            }

            return QUEUE_JSON_STRING;
        }

        @SuppressLint("ResourceType")
        @Override
        protected void onPostExecute(String data) {

            try {


                JSONObject mJsonObject = new JSONObject(data);


                // Unlike the queue response, data here is a top-level array and status sits beside
                // it at the top level. A missing array aborts through the JSONException handler.
                JSONArray Arraydata = mJsonObject.getJSONArray("data");
                Log.e(TAG,"caller response data"+Arraydata);

                int total_queue = Arraydata.length();

                // Only status 200 replaces the table contents; otherwise the old rows remain.
                if (mJsonObject.getString("status").equals("200")) {



                    // Each lookup of tableLayout1 is wrapped so that a missing view skips that
                    // step instead of aborting the whole list.
                    try {
                        TableLayout ll = findViewById(R.id.tableLayout1);
                        ll.removeAllViewsInLayout();

                    } catch (NullPointerException e) {
                    }


                    int flag = 1;


                    // The first pass (i == -1) only clears the header flag
                    for (int i = -1; i < total_queue; i++) {
                        // Rows use weight 1.0 so each stretches across the table. The pass at i =
                        // -1 creates a row that is never added, so two callers run i = -1, 0, 1
                        // and add two rows.
                        TableRow tr_head = new TableRow(getApplicationContext());

                        int back_color = ResourcesCompat.getColor(getResources(), R.color.colorAccentLight, null);
                        int text_color = ResourcesCompat.getColor(getResources(), R.color.lightblack, null);
                        int even_row_color = ResourcesCompat.getColor(getResources(), R.color.colorLight, null);


                        tr_head.setBackgroundColor(back_color);
                        tr_head.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT, 1.0f));

                        if (flag == 1) {
                            flag = 0;
                        } else {
                            JSONObject mJsonObjectProperty1 = Arraydata.getJSONObject(i);
                            // mobile_no and xtag_uname are final because the row's click listener
                            // captures them.
                            final String mobile_no = mJsonObjectProperty1.getString("buyer_mobile");
                            final String  xtag_uname=mJsonObjectProperty1.getString("xtag_uname");
                            String checking = mJsonObjectProperty1.getString("xtag_name");
                            String in_time= mJsonObjectProperty1.getString("created");


                            int tick_color = ResourcesCompat.getColor(getResources(), R.color.green, null);



                            TextView host_respose_status_icon = new TextView(getApplicationContext());
                            host_respose_status_icon.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf"));

                            // Same alternation as the queue table: odd i white, even i colorLight.
                            if (i % 2 != 0)
                                tr_head.setBackgroundColor(Color.WHITE);
                            else
                                tr_head.setBackgroundColor(even_row_color);

                            TextView user_checking = new TextView(getApplicationContext());
                            TextView cust_mobile = new TextView(getApplicationContext());
                            TextView cust_intime=new TextView(getApplicationContext());

                            // created_date parsing follows the queue table, so a time part of
                            // 14:05:00 shows as 2:05 PM in an English locale.
                            Date date = null;
                            try {
                                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(in_time);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            String newinTime = new SimpleDateFormat("h:mm a").format(date);

                            TextView cust_status=new TextView(getApplicationContext());



                            try {
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(in_time);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            try {
                                cust_mobile.setText(mobile_no);
                                cust_mobile.setTextColor(text_color);
                                cust_mobile.setPadding(10, 10, 10, 10);
                                try {
                                    // An empty xtag_name marks a caller with no stored name, and
                                    // New Customer is shown in its place.
                                    if(checking.equals(""))
                                    {
                                        user_checking.setText("New Customer");
                                        user_checking.setTextColor(text_color);
                                        user_checking.setPadding(10, 10, 10, 10);
                                    }else{
                                        user_checking.setText(checking);
                                        user_checking.setTextColor(text_color);
                                        user_checking.setPadding(10, 10, 10, 10);}

                                    cust_intime .setText(newinTime);
                                    cust_intime .setTextColor(text_color);
                                    cust_intime .setPadding(10, 10, 10, 10);

                                    cust_intime .setTextColor(tick_color);


                                    host_respose_status_icon.setTextColor(tick_color);
                                    host_respose_status_icon.setPadding(10, 10, 10, 10);

                                } catch (NullPointerException e) {
                                }
                            } catch (NullPointerException e) {
                            }





                            try {
                                // Cells are added as mobile, name and time.
                                tr_head.addView(cust_mobile);
                                tr_head.addView(user_checking);
                                tr_head.addView(cust_intime);

                                try {
                                    TableLayout ll = findViewById(R.id.tableLayout1);
                                    ll.addView(tr_head);
                                } catch (NullPointerException n) {
                                }

                            } catch (NullPointerException e) {
                            }


                            // Tapping fills mobile and the !Tag from the row, then runs
                            // GetAddrDetails to replace the customer fields. Focus moves to the
                            // !Tag field, so leaving it later runs the address lookup once more.
                            tr_head.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mobile.setText(mobile_no);
                                    xtag.setText(xtag_uname);
                                    xtag.requestFocus();

                                    getaddr = new GetAddrDetails(xtag.getText().toString() , mobile.getText().toString(), loggedInShopId);
                                    getaddr.execute((String) null);
                                }
                            });

                            // A 1-pixel full-width divider is added after each caller row.
                            View vline1 = new View(getApplicationContext());
                            vline1.setLayoutParams(new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT, 1
                            ));
                            try {
                                try {
                                    TableLayout ll = findViewById(R.id.tableLayout1);
                                    ll.addView(vline1);

                                } catch (NullPointerException n) {
                                }
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException: " + e.getMessage());
            } catch (JSONException je) {
                Log.e(TAG, "JSON parsing errorrrrrr: " + je.getMessage());
            }
        }
    }

}
