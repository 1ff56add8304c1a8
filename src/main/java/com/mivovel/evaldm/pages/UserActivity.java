/*
 * Shows the logged-in user's name, email and subscription, read from the local database, in a
 * screen with a navigation drawer. initViews connects the drawer, the toolbar and the buttons to
 * this activity as their listener, then fills the account fields through initInformation. Drawer
 * items switch to the accessories or about screens after a short delay. Logout clears the stored
 * credentials and restarts at MainActivity in a new task. The code button opens an
 * OkCancelDialogFragment whose finish callback, onRequestFinish, reloads the account fields.
 */
package com.mivovel.evaldm.pages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.MainActivity;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.fragments.OkCancelDialogFragment;
import com.mivovel.evaldm.interfaces.OnCodeRequestFinish;
import com.mivovel.evaldm.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

/**
 * <b>UserActivity Class</b><br/>
 * The activity that displays the current user information
 */
public class UserActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener,
        OnCodeRequestFinish
{

    private DrawerLayout mDrawerLayout;
    private TextView mAccountName;
    private TextView mAccountEmail;
    private TextView mSubscription;
    private TextView mAccountCredits;
    private EvalDMApplication mApplication;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        mApplication = EvalDMApplication.getInstance();
        initViews();
    }

    @Override
    public void onBackPressed()
    {
        // Back never leaves this screen directly: it closes an open drawer and otherwise opens it.
        // Leaving happens through the drawer header, the menu items or logout.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
        {
            mDrawerLayout.closeDrawers();
        }
        else
        {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;
        switch (view.getId())
        {
            // Tapping the drawer header closes this screen and returns to the previous activity.
            case R.id.drawer_header:
                finish();
                break;
            case R.id.button_toolbar_left:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.button_user_logout:
                // Credentials are cleared before MainActivity starts. The clear-task flag removes
                // this activity and the rest of the task, and the extra passes a logout flag to
                // MainActivity.
                mApplication.clearTokenCredentials();
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("logout", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // The logout state is recorded on the shared application object after the new task
                // has been started.
                mApplication.setIsLoggingOut(true);
                finish();
                break;
            case R.id.button_code:
                showCodeAlert(getString(R.string.code), getString(R.string.unlock_message), 0);
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem)
    {
        // The drawer is closed first, and the switch runs 250 ms later on this thread's looper,
        // which gives the close animation time before the screen changes.
        menuItem.setChecked(true);
        mDrawerLayout.closeDrawer(GravityCompat.START);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent;
                switch (menuItem.getItemId())
                {
                    // Choosing the current user screen only closes the drawer. The other two items
                    // start their screen and finish this one.
                    case R.id.drawer_item_user:
                        mDrawerLayout.closeDrawers();
                        break;
                    case R.id.drawer_item_accessories:
                        intent = new Intent(UserActivity.this, ConnectedActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case R.id.drawer_item_about:
                        intent = new Intent(UserActivity.this, AboutActivity.class);
                        startActivity(intent);
                        finish();
                }
            }
        }, 250);
        return true;
    }

    /**
     * Method used to show code alert
     *
     * @param title the dialog title
     * @param message the dialog message
     * @param mode the dialog style
     */
    private void showCodeAlert(String title, String message, int mode)
    {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Any dialog left under the same tag is removed in its own transaction, added to the back
        // stack, before the new dialog is shown under that tag.
        Fragment previousFragment = manager.findFragmentByTag("UserActivity");
        if (previousFragment != null)
        {
            transaction.remove(previousFragment);
        }
        transaction.addToBackStack(null);
        transaction.commit();

        FragmentManager fragmentManager = getSupportFragmentManager();
        OkCancelDialogFragment dialogFragment = OkCancelDialogFragment.newInstance();
        // This activity receives onRequestFinish when the dialog completes, and that call
        // refreshes the account fields.
        dialogFragment.setCodeFinishListener(this);
        // The dialog is not cancelable, so back or a touch outside it does not dismiss it.
        dialogFragment.setCancelable(false);
        dialogFragment.setDialogContent(title, message, mode);
        dialogFragment.show(fragmentManager, "UserActivity");
    }

    /**
     * Method used to initialise views.
     */
    private void initViews()
    {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Inflating with navigationView as the root attaches the header to it and returns that
        // root, so drawer_header is looked up inside it.
        View navigationViewHeader = LayoutInflater.from(this).inflate(R.layout.drawer_header, navigationView);
        TextView drawerHeaderComponent = navigationViewHeader.findViewById(R.id.drawer_header);
        drawerHeaderComponent.setOnClickListener(this);

        Toolbar toolbar = findViewById(R.id.navigation_toolbar);

        ImageButton imageButtonLeft = toolbar.findViewById(R.id.button_toolbar_left);
        imageButtonLeft.setImageResource(R.drawable.button_back);
        imageButtonLeft.setVisibility(View.VISIBLE);
        imageButtonLeft.setOnClickListener(this);

        Button buttonLogout = findViewById(R.id.button_user_logout);
        buttonLogout.setOnClickListener(this);
        Button buttonCode = findViewById(R.id.button_code);
        buttonCode.setOnClickListener(this);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView textViewToolbarTitle = toolbar.findViewById(R.id.textview_toolbar_title);
        textViewToolbarTitle.setText(getString(R.string.user));

        mAccountName = findViewById(R.id.textView_account_name);
        mAccountEmail = findViewById(R.id.textView_account_email);
        mSubscription = findViewById(R.id.textView_account_subscription);
        mAccountCredits = findViewById(R.id.textView_account_credit);
        initInformation();
        // The toggle follows the drawer's open and closed events, and syncState applies the
        // current state once the wiring is done.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close);
        mDrawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }


    /**
     * Method used to initialise the user information (name, email and subscription).
     */
    private void initInformation()
    {
        // A null user leaves the name and email blank and shows dashes for the subscription and
        // credits.
        User user = mApplication.getDatabaseHelper().getUser();
        String username;
        if (user != null)
        {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Log.i("UserActivity", "Services: " + gson.toJson(user.getServices()));
            username = user.getFirstName() + " " + user.getLastName();
            String email = user.getEmail();
            mAccountEmail.setText(email);
            String subscription = "-";
            List<String> userServices = user.getServices();
            // Eval_single takes priority over Eval_restricted, and a user with neither service
            // shows a dash. Credits always show a dash.
            if (userServices.contains("Eval_single"))
            {
                subscription = getString(R.string.partner);
            }
            else if (userServices.contains("Eval_restricted"))
            {
                subscription = getString(R.string.free);
            }
            mAccountCredits.setText("-");
            mSubscription.setText(subscription);
        }
        else
        {
            mAccountCredits.setText("-");
            mSubscription.setText("-");
            username = "";
            mAccountEmail.setText("");
        }
        mAccountName.setText(username);
        Log.i("UserActivity", "init Information");
    }

    @Override
    public void onRequestFinish()
    {
        // Runs after the code dialog finishes and re-reads the user from the database, so a
        // changed subscription appears at once.
        initInformation();
    }
}
