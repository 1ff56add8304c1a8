/*
 * Shows a static about page inside the app's navigation drawer and sends drawer selections to the
 * user and connected-accessories pages. onCreate inflates the layout and calls initViews, which
 * registers this activity as the listener for the drawer menu, the drawer header and the toolbar's
 * left button. onClick and onNavigationItemSelected then handle taps. Switching pages starts the
 * target activity and finishes this one, so the previous page does not stay underneath.
 */
package com.mivovel.evaldm.pages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivovel.evaldm.R;

public class AboutActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener {

    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initViews();
    }

    /**
     * Back toggles the drawer open or closed; super is never called, so pressing back never leaves
     * this page through this method.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onClick(View v) {
        // The header text finishes the page. The left toolbar button shows a back image but only
        // opens the drawer.
        switch(v.getId()) {
            case R.id.drawer_header:
                finish();
                break;
            case R.id.button_toolbar_left:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // The item stays marked as checked while the drawer closes and the 250 ms delayed switch
        // runs.
        menuItem.setChecked(true);
        mDrawerLayout.closeDrawer(GravityCompat.START);

        // Let the drawer close before switching pages
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (menuItem.getItemId()) {
                    case R.id.drawer_item_user:
                        Intent intentUser = new Intent(AboutActivity.this, UserActivity.class);
                        startActivity(intentUser);
                        finish();
                        break;
                    case R.id.drawer_item_accessories:
                        Intent intentConnected = new Intent(AboutActivity.this, ConnectedActivity.class);
                        startActivity(intentConnected);
                        finish();
                        break;
                    // Choosing the page that is already shown starts no activity; it only makes
                    // sure the drawer is closed.
                    case R.id.drawer_item_about:
                        mDrawerLayout.closeDrawers();
                        break;
                    default:
                        break;
                }
            }
        }, 250);

        return true;
    }

    private void initViews() {
        mDrawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The header layout is inflated with navigationView as parent and attached to it, so the
        // lookup on the returned root finds the header text view.
        TextView textViewDrawerHeader = LayoutInflater.from(this).inflate(R.layout.drawer_header,
                navigationView).findViewById(R.id.drawer_header);
        textViewDrawerHeader.setOnClickListener(this);

        Toolbar toolbar = findViewById(R.id.navigation_toolbar);
        ImageButton buttonToolbarLeft = toolbar.findViewById(R.id.button_toolbar_left);
        buttonToolbarLeft.setImageResource(R.drawable.button_back);
        buttonToolbarLeft.setVisibility(View.VISIBLE);
        buttonToolbarLeft.setOnClickListener(this);

        // The title comes from the custom toolbar text view, so the action bar's own title is
        // turned off after the toolbar is installed.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbarTitle = toolbar.findViewById(R.id.textview_toolbar_title);
        toolbarTitle.setText(getString(R.string.about));

        TextView textViewAbout = findViewById(R.id.textview_about);
        textViewAbout.setText("");

        TextView textViewVersion = findViewById(R.id.textview_about_version);
        textViewVersion.setText("v3.2.2(38)");

        // No toolbar is passed, so the toggle only follows drawer state; syncState after
        // registering aligns its indicator with the drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout,
                R.string.open,
                R.string.close);

        mDrawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }
}
