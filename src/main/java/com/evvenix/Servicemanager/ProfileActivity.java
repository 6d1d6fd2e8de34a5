/*
 * An activity with no content of its own, which servicemain's profile navigation item starts.
 */
package com.evvenix.Servicemanager;

import android.support.v7.app.AppCompatActivity;

public class ProfileActivity extends AppCompatActivity {
}
