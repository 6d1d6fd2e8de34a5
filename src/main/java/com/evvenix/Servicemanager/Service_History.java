/*
 * Shows the shop's service requests in a table and lets staff open one in servicemain. onCreate
 * copies the shop id and API base from the UserDetails settings into fields, then starts
 * GetHistory. GetHistory downloads the queue list on a worker thread and, back on the main thread,
 * adds one clickable row per request. A tap stores that request's ids in the same settings and
 * then starts servicemain, which reads them.
 */
package com.evvenix.Servicemanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service_History extends AppCompatActivity {

    private final static String TAG = "Service_History";
    /**
     * Both fields are filled in onCreate before GetHistory starts. After that they are only read,
     * from its worker thread, when it builds the URL.
     */
    String loggedInShopId = null;
    String apiUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_history);

        final SharedPreferences settings = getSharedPreferences("UserDetails", MODE_PRIVATE);
        // A missing shop id becomes an empty string, so the URL below then ends with the two
        // slashes and nothing after them.
        loggedInShopId = settings.getString("shopId", "");
        apiUrl = settings.getString("api_url", servicemain.DEFAULT_API_URL);

        // doInBackground ignores its argument; the cast makes this a varargs call with one null
        // element.
        new GetHistory().execute((String) null);
    }

    /**
     * An inner class, so it reaches the activity's fields and views. doInBackground runs on a
     * worker thread, and its return value is handed to onPostExecute on the main thread, the only
     * place the table is touched.
     */
    public class GetHistory extends AsyncTask<String,String,String> {

        @Override
        protected String doInBackground(String... strings) {

            try {
                // an empty mobile asks for all of the shop's requests
                URL url = new URL(apiUrl + "get-srqueue-list//" + loggedInShopId);
                // Reading the stream sends a plain GET. An unreachable server or an error status
                // makes getInputStream throw, which lands in the IOException catch.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                // The lines are joined back with newlines and the final one is trimmed off. A body
                // of the two lines { and } thus becomes those two lines with a single newline
                // between them.
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }

                bufferedReader.close();
                urlConnection.disconnect();
                return stringBuilder.toString().trim();
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage());
                // This null reaches onPostExecute, where parsing it ends in the
                // NullPointerException catch, so the table stays empty.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String data) {

            try {
                // Expects an object whose data member holds a queue_data array. Any other shape
                // throws JSONException before a row is added.
                JSONArray jArray = new JSONObject(data).getJSONObject("data").getJSONArray("queue_data");
                // Rows are appended after whatever the layout already holds. No header row is
                // added, so child 0 is the first request.
                TableLayout ll = findViewById(R.id.historyTable);

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject request = jArray.getJSONObject(i);
                    TableRow tr = new TableRow(Service_History.this);

                    // The columns are, in fixed order, request number, mobile and status. A
                    // request lacking one of these keys throws JSONException mid-loop. The rows
                    // already added stay, and the rest are dropped.
                    for (String key : new String[]{"service_request_id", "mobile_no", "status"}) {
                        TextView cell = new TextView(Service_History.this);
                        cell.setText(request.getString(key));
                        cell.setPadding(10, 10, 10, 10);
                        tr.addView(cell);
                    }

                    // Copied into finals so that each row's listener keeps its own request's
                    // values after the loop moves on.
                    final String visitor_id = request.getString("auto_id");
                    final String shop_id = request.getString("shop_id");
                    final String xtag = request.getString("xtag");
                    // The settings are written before the activity starts because servicemain
                    // reads them from UserDetails, not from the intent. apply() updates the
                    // in-memory settings at once, so the new screen sees them even though the disk
                    // write finishes later. The key is x_tag, separate from the login's xtag
                    // setting, so the signed-in user's tag stays as it was.
                    tr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // servicemain's onCreate opens the request these settings name
                            getSharedPreferences("UserDetails", MODE_PRIVATE).edit()
                                    .putString("send_type", "edit_history")
                                    .putString("visitor_id", visitor_id)
                                    .putString("shop_id", shop_id)
                                    .putString("x_tag", xtag).apply();
                            startActivity(new Intent(Service_History.this, servicemain.class));
                        }
                    });
                    ll.addView(tr);
                }
            } catch (NullPointerException e) {
                // Failures are only logged: the screen shows no message and keeps any rows already
                // added.
                Log.e(TAG, "NullPointerException: " + e.getMessage());
            } catch (JSONException je) {
                Log.e(TAG, "JSON parsing error: " + je.getMessage());
            }
        }
    }
}
