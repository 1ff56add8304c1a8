/*
 * Full-screen dialog for users without the Eval_single service, showing how many of five free
 * evaluations remain and offering code entry or a partnership page. While it exists it asks
 * HomeActivity to pull user data on a timer, switching that on in onCreate and off in
 * onDestroyView. The close text, a cancellation and a finished code request each run gotoNextPage,
 * which rereads the stored user and opens the treadmill popup only when evaluation is still
 * allowed. Users who already hold the service skip the dialog when it is created.
 */
package com.mivovel.evaldm.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.interfaces.OnCodeRequestFinish;
import com.mivovel.evaldm.models.User;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;
import com.mivovel.evaldm.utils.Tools;
import com.google.gson.Gson;

public class SubscriptionFragment extends DialogFragment implements View.OnClickListener, OnCodeRequestFinish {

    private EvalDMDatabaseHelper mDbHelper;
    /**
     * Cached user, reread in gotoNextPage so the decision uses the services and dates stored at
     * that moment.
     */
    private User mUser;
    /**
     * Free evaluations left out of five; it can be negative, and it is still 0 during onCreate
     * because only onCreateView sets it.
     */
    private int mEvaluationLeft;

    public static SubscriptionFragment getInstance() {
        return new SubscriptionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDbHelper = EvalDMApplication.getInstance().getDatabaseHelper();
        mUser = mDbHelper.getUser();

        // Holders of Eval_single skip the restriction: the next page is decided at once and the
        // dialog is dismissed from onCreate.
        if (mUser.getServices().contains("Eval_single")) {
            gotoNextPage();
            dismiss();
        }
        else if (getContext() instanceof HomeActivity)
            ((HomeActivity) getContext()).startTimedUserDataPulling(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature only works before the dialog gets its content, which DialogFragment
        // takes from the view returned here, so it is called before inflating.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_restriction, container, false);

        // Five evaluations are free: with 3 stored, 2 are left; with 7 stored the result is -2,
        // which is shown as "0" below.
        mEvaluationLeft = 5 - mDbHelper.getAllEvaluation().size();
        String stringRemainingEval = (mEvaluationLeft > 0) ? String.valueOf(mEvaluationLeft) : "0";

        // Set remaining evaluations customization
        TextView evaluationLeftTextView = view.findViewById(R.id.linear_remaining_eval).findViewById(R.id.textview_remaining_eval);
        evaluationLeftTextView.setText(stringRemainingEval);

        // Set all views with listeners
        view.findViewById(R.id.button_code).setOnClickListener(this);
        view.findViewById(R.id.button_partnership).setOnClickListener(this);
        TextView textViewCloseFragment = view.findViewById(R.id.textview_ex);
        textViewCloseFragment.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("SubscriptionFragment", "OnResume");
        // Set dimensions
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_code:
                // Enter the code
                showCodeAlert(getString(R.string.code), getString(R.string.unlock_message), 0);
                break;
            case R.id.button_partnership:
                // Redirect to partnership page
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/partnership/"));
                startActivity(browserIntent);
                break;
            case R.id.textview_ex:
                // Closing decides the next page before dismissing, as onCancel does for a
                // cancellation.
                gotoNextPage();
                dismiss();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling already dismisses the dialog, so only the next-page decision is added.
        super.onCancel(dialog);
        Log.i("SubscriptionFragment", "OnCancel");
        gotoNextPage();
    }

    @Override
    public void onDestroyView() {
        // Stops the user-data pulling that onCreate started.
        if (getContext() instanceof HomeActivity)
            ((HomeActivity) getContext()).startTimedUserDataPulling(false);

        super.onDestroyView();
    }

    /**
     * Only inside HomeActivity: opens the treadmill popup when free evaluations remain or
     * Eval_single is held, and Tools.isValidSubscription accepts the user's current and end dates;
     * otherwise nothing opens.
     */
    private void gotoNextPage() {
        // Refresh mUser
        if (getContext() instanceof HomeActivity) {
            mUser = mDbHelper.getUser();
            Log.i("SubscriptionFragment", new Gson().toJson(mUser));
            if ((mEvaluationLeft > 0 || mUser.getServices().contains("Eval_single"))
                    && Tools.isValidSubscription(mUser.getCurrentDate(), mUser.getEnd())) {
                ((HomeActivity) getContext()).showTreadmillPopup();
            }
        }
    }

    /**
     * Using fragment instead of alert dialog
     * @param title title
     * @param message message
     * @param styleValue styleValue
     */
    private void showCodeAlert(String title, String message, int styleValue) {
        // Any earlier dialog tagged "trial_view" is removed in a back-stack transaction so it is
        // not left behind; the new one is shown under the same tag below.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment oldView = getFragmentManager().findFragmentByTag("trial_view");

        if (oldView != null) {
            fragmentTransaction.remove(oldView);
        }
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        FragmentManager fm = getFragmentManager();
        OkCancelDialogFragment okCancelDialogFragment = OkCancelDialogFragment.newInstance();
        // This fragment receives onRequestFinish when the code request ends.
        okCancelDialogFragment.setCodeFinishListener(this);
        // Not cancelable: back presses and outside touches do not close it.
        okCancelDialogFragment.setCancelable(false);
        okCancelDialogFragment.setDialogContent(title, message, styleValue);
        okCancelDialogFragment.show(fm, "trial_view");
    }

    /**
     * Called by the code dialog when its request ends; gotoNextPage rereads the user, so the
     * decision uses whatever the database holds then.
     */
    @Override
    public void onRequestFinish() {
        Log.i("SubscriptionFragment", "Decide where to go!");
        gotoNextPage();
        dismiss();
    }
}
