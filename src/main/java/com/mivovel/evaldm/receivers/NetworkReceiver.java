package com.mivovel.evaldm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mivovel.evaldm.pages.LoginActivity;

/**
 * Receiver that is triggered when there is a change in network connectivity.
 * The active network is queried but not acted upon.
 * */
public class NetworkReceiver extends BroadcastReceiver {

    private LoginActivity mLoginActivity;

    public void setLoginContext(LoginActivity loginActivity){
        mLoginActivity = loginActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the lookup happens. No decision is taken on the result.
        connectivityManager.getActiveNetworkInfo();

    }

}
