package com.mivovel.evaldm.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.interfaces.OnCodeRequestFinish;
import com.mivovel.evaldm.models.User;
import com.mivovel.evaldm.pages.ConnectedActivity;
import com.mivovel.evaldm.pages.EvaluationActivity;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.pages.UserActivity;
import com.mivovel.evaldm.utils.EvalDMAppAPI;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;
import com.mivovel.evaldm.utils.JSONParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared alert with two buttons. What each button does depends on the host activity's exact class,
 * the tag given to show and the title. In code view it also submits a premium code and shows the
 * result for two seconds.
 */
public class OkCancelDialogFragment extends DialogFragment implements
    TextWatcher, View.OnClickListener, OnAPIListener
{
  /**
   * These are shown as they are unless setDialogContent is called before the view is created.
   */
  private String mMessage = "message";
  private String mTitle = "title";
  /**
   * 1 shows only the positive button and 2 only the negative. 3 shows both with evaluation-stop
   * texts. Anything else shows both with OK/Cancel or Update/Later.
   */
  private int mStyle = 0;

  private boolean mIsCodeView;
  private boolean mIsResultSuccess = false;

  private Button mButtonPositive;
  private EditText mEditTextCode;
  private ProgressBar mCodeProgress;
  private TextView mTextViewResult;

  private CountDownTimer mTimerClose;
  private EvalDMDatabaseHelper mDbHelper;
  private OnCodeRequestFinish mOnCodeFinish;

  public static OkCancelDialogFragment newInstance() {
    return new OkCancelDialogFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TheDialogTheme);
    // A dialog recreated with its activity gets back the content it was shown with
    if (savedInstanceState != null)
    {
      setDialogContent(savedInstanceState.getString("title"),
                       savedInstanceState.getString("message"),
                       savedInstanceState.getInt("style"));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("title", mTitle);
    outState.putString("message", mMessage);
    outState.putInt("style", mStyle);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    Log.i("OkCancelDialog", "onCreateView");
    View v = inflater.inflate(R.layout.fragment_alert, container, false);

    TextView textViewTitle = v.findViewById(R.id.textView_alert_title);
    textViewTitle.setText(mTitle);

    TextView textViewMessage = v.findViewById(R.id.textView_alert_message);
    textViewMessage.setText(mMessage);

    Button buttonNegative = v.findViewById(R.id.button_negative);
    buttonNegative.setOnClickListener(this);

    mButtonPositive = v.findViewById(R.id.button_positive);
    mButtonPositive.setOnClickListener(this);

    // Check if view should display EditText component for entering premium code
    mIsCodeView = (getActivity().getClass() == UserActivity.class) ||
                          getTag().trim().equals("trial_view");
    // getTag() must not be null here. Classes are compared with ==, so subclasses of the named
    // activities do not match.
    if (mIsCodeView)
    {
      // Get UI components within layout for premium code input
      mEditTextCode = v.findViewById(R.id.edittext_code);
      mCodeProgress = v.findViewById(R.id.progress_code);
      mTextViewResult = v.findViewById(R.id.textView_alert_result);

      // The code input, progress bar and result view are looked up only in code view. onSuccess,
      // onFail and initiateCodeRequest use them, so they require code view.
      mEditTextCode.addTextChangedListener(this);
      mDbHelper = EvalDMApplication.getInstance().getDatabaseHelper();
      mEditTextCode.setVisibility(View.VISIBLE);
    }

    // Set all the UI components' content appropriately
    switch (mStyle)
    {
      // Only visible positive button
      case 1:
        if (getTag().equals("app_update"))
        {
          mButtonPositive.setText(R.string.update);
        }
        else
        {
          mButtonPositive.setText(R.string.ok);
        }
        buttonNegative.setVisibility(View.GONE);
        break;
      // Only visible negative button
      case 2:
        buttonNegative.setText(R.string.cancel);
        mButtonPositive.setVisibility(View.GONE);
        break;
      // Both button are visible; done for evaluation stoppage alert dialog
      case 3:
        mButtonPositive.setText(R.string.eval_dialog_positive);
        buttonNegative.setText(R.string.eval_dialog_negative);
        break;
      // Both buttons are visible, set text for both appropriately
      default:
        if (getTag().equals("app_update"))
        {
          mButtonPositive.setText(R.string.update);
          buttonNegative.setText(R.string.later);
        }
        else
        {
          mButtonPositive.setText(R.string.ok);
          buttonNegative.setText(R.string.cancel);
        }

        // If view contains EditText, disable positive button
        if (mIsCodeView)
        {
          // Only the default style waits for a code. The button is enabled once afterTextChanged
          // sees more than 3 characters.
          mButtonPositive.setEnabled(false);
        }
        break;
    }

    return v;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // However the dialog goes away, as the negative button does: a code response or the close
    // timer must not reach the views and the context it leaves behind.
    if (mIsCodeView)
    {
      EvalDMApplication.getInstance().getRequestQueue().cancelAll("code");
      if (mTimerClose != null)
      {
        mTimerClose.cancel();
      }
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      // Negative button is pressed
      case R.id.button_negative:
        // If sender of this dialog is evaluation activity, then continue evaluation
        if (getActivity().getClass() == EvaluationActivity.class)
        {
          EvaluationActivity activity = (EvaluationActivity) getActivity();
          activity.continueEvaluation();
        }

        // If sender of this dialog is code entry, cancel code request thread
        if (mIsCodeView)
        {
          // Drops queued requests tagged "code" and stops the pending close timer, so its onFinish
          // does not run on the dismissed dialog.
          EvalDMApplication.getInstance().getRequestQueue()
                                         .cancelAll("code");
          if (mTimerClose != null)
          {
            mTimerClose.cancel();
          }
        }

        dismiss();    // Close this dialog
        break;
        // Positive button is pressed
      case R.id.button_positive:
        // Sender of this dialog is home, retry retrieving trial user or fetch updated application
        if (getActivity().getClass() == HomeActivity.class)
        {
          if (getTag().trim().equals("trial_view"))
          {
            // The dialog stays open. onSuccess or onFail updates it, then the timer closes it or
            // restores the input.
            initiateCodeRequest();    // Start code request thread in the background
          }
          else if (getTag().equals("app_update"))   // Redirect to Play Store to get updated application

          {
            // Get Evaldm application's package name (com.mivovel.evaldm)
            String appPackageName = getContext().getPackageName();
            Log.i("OkCancelDialog", "Package name: " + appPackageName);
            try
            {
              // Open update link within Play Store application
              startActivity(new Intent(Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=" + appPackageName)));
            }
            catch (ActivityNotFoundException anf)
            {
              // Open update link on browser if there's no Play Store application
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                  "https://play.google.com/store/apps/details?id=" +
                  appPackageName)));
            }
            dismiss();
          }
          else
          {
            // Retry retrieving user's data
            HomeActivity activity = (HomeActivity) getActivity();
            activity.retryRetrievingData();
            dismiss();
          }
        }
        // If sender of this dialog is evaluation activity
        else if (getActivity().getClass() == EvaluationActivity.class)
        {
          // The action is picked by comparing mTitle, ignoring case, with the premature-stop and
          // error strings. Any other title confirms the stoppage.
          EvaluationActivity activity = (EvaluationActivity) getActivity();
          // If dialog's message is related to premature stoppage
          // or if it's related to error prompt
          if (mTitle.equalsIgnoreCase(getString(R.string.eval_premature_stop_dialog_title)))
          {
            activity.resetEvaluationState();
          }
          else if (mTitle.equalsIgnoreCase(getString(R.string.error)))
          {
            activity.finish();
          }
          else
          {
            activity.evaluationStoppageConfirm();
          }
          dismiss();
        }
        // If sender of this dialog is connected activity
        else if (getActivity().getClass() == ConnectedActivity.class)
        {
          ConnectedActivity activity = (ConnectedActivity) getActivity();
          activity.newConnectionConfirmed();
          dismiss();
        }
        // If sender of this dialog is user activity
        else if (getActivity().getClass() == UserActivity.class)
        {
          // As in the trial view, the dialog stays open until the code result has been shown.
          initiateCodeRequest();
        }
        else
        {
          // If sender's dialog wants to update application version
          if (getTag().equals("app_update"))
          {
            // Get Evaldm application's package name (com.mivovel.evaldm)
            String appPackageName = getContext().getPackageName();
            // Here the host activity is finished after the store is opened, with no separate
            // dismiss.
            Log.i("OkCancelDialog", "Package name: " + appPackageName);
            try
            {
              // Open update link within Play Store application
              startActivity(new Intent(Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=" + appPackageName)));
            }
            catch (ActivityNotFoundException anf)
            {
              // Open update link on browser if there's no Play Store application
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                  "https://play.google.com/store/apps/details?id=" +
                  appPackageName)));
            }

            // Close application on activity of senders
            getActivity().finish();
          }
          // Close the dialog
          else
          {
            dismiss();
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * If the manager already holds a fragment with this tag, the call does nothing; the dialog is
   * dropped, not queued.
   */
  @Override
  public void show(FragmentManager manager, String tag)
  {
    // Check if manager instance has defined this tag before
    // ensure that identical dialog only appears once
    if (manager.findFragmentByTag(tag) == null)
    {
      Log.i("OkCancelDialog", "show dialog: " + tag);
      super.show(manager, tag);
    }
    else
    {
      Log.i("OkCancelDialog", "don't show dialog");
    }
  }

  /**
   * These values are read in onCreateView, so call this before show.
   */
  public void setDialogContent(String title, String message, int style)
  {
    mTitle = title;
    mMessage = message;
    mStyle = style;
  }

  @Override
  public void onSuccess(JSONObject response)
  {
    // Two response shapes arrive here: one with "detail" from createSubscription, and one with
    // "services" from the getUser call made after a valid code.
    Log.i("OkCancelDialog", "JSONObject onSuccess: " + response.names());

    // Check if the progress bar for code entry is still visible, hide it
    if (mCodeProgress.getVisibility() == View.VISIBLE)
    {
      mCodeProgress.setVisibility(View.GONE);
    }

    // Check if the code result text view is still hidden, make it visible
    if (mTextViewResult.getVisibility() == View.GONE)
    {
      mTextViewResult.setVisibility(View.VISIBLE);
    }

    // Assume that response contains 'detail' key for validation
    if (response.has("detail"))
    {
      // Get premium code validation result
      String result = "";
      try
      {
        // If reading fails, result stays empty and is treated as an invalid code.
        result = response.getString("detail");
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }

      int resultColor;
      // If the validation was successful
      if (result.equals("Token added"))
      {
        // Fetching the user with this as listener brings a second onSuccess carrying "services",
        // which the branch below handles.
        EvalDMAppAPI.getUser(mDbHelper.getUser().getUserId(), this);
        mTextViewResult.setText(R.string.code_success);
        resultColor = ContextCompat.getColor(getContext(),
                              R.color.light_green);
        mIsResultSuccess = true;
      }
      else    // Premium code invalid
      {
        resultColor = ContextCompat.getColor(getContext(),
                              android.R.color.holo_red_dark);
        mTextViewResult.setText(R.string.code_fail);
        mIsResultSuccess = false;
      }

      // Set retrieved result's content and sytle
      mTextViewResult.setTextColor(resultColor);

      // Give user time to see the result, afterwards close the dialog
      // or show the code input again
      closeInTwoSecs();
    }
    // Assume that response contains 'services' key
    // for retrieving updated user's properties
    else if (response.has("services"))
    {
      try
      {
        // Parse response into User object and update the entry within
        // device's database
        User user = JSONParser.parseUser(response);
        // setCodeFinishListener must have been called, since the listener is invoked right after
        // this update.
        mDbHelper.updateUser(user);

        // Notify listener that update has been finished
        mOnCodeFinish.onRequestFinish();
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }

  // Called if premium code request fails
  @Override
  public void onFail(String error)
  {
    Log.i("OkCancelDialog", "onFail: " + error);
    // Only the user fetch can fail after an accepted code; the code stays shown as added.
    if (mIsResultSuccess) return;

    // Check if the progress bar is still visible, hide it
    if (mCodeProgress.getVisibility() == View.VISIBLE)
    {
      mCodeProgress.setVisibility(View.GONE);
    }

    // Make code result text view visible
    mTextViewResult.setVisibility(View.VISIBLE);
    mTextViewResult.setText(R.string.code_fail);
    mTextViewResult.setTextColor(ContextCompat.getColor(getContext(),
                                    android.R.color.holo_red_dark));
    // The two-second timer then restores the input, because mIsResultSuccess is false.
    mIsResultSuccess = false;

    // Show the code input again after 2 seconds
    closeInTwoSecs();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start,
                                int count, int after) { }

  @Override
  public void onTextChanged(CharSequence s, int start, int before,
                            int count) { }

  /**
   * OK is enabled only above 3 trimmed characters. For example, " abc " keeps it disabled and
   * "abcd" enables it.
   */
  @Override
  public void afterTextChanged(Editable s)
  {
    // Enable positive button, if premium code's length is above 3 characters
    mButtonPositive.setEnabled(mEditTextCode.getText().toString().trim().length() > 3);
  }

  private void initiateCodeRequest()
  {
    // Hide keyboard inputs and start code entry request to the API server
    hideInputKeys();
    // Blocks a second submission while the request is pending. closeInTwoSecs re-enables it after
    // a failure.
    mButtonPositive.setEnabled(false);
    mEditTextCode.setVisibility(View.GONE);
    mCodeProgress.setVisibility(View.VISIBLE);
    // The untrimmed text is sent, even though only the trimmed length gates the button.
    EvalDMAppAPI.createSubscription(mEditTextCode.getText().toString(),
                   "code", this);
  }

  private void hideInputKeys()
  {
    // Get input method manager instance and close keyboard inputs
    InputMethodManager imm = (InputMethodManager) getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mEditTextCode.getWindowToken(),
                  InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * Only onFinish matters; the 1000 ms ticks are ignored. Each call replaces mTimerClose, so only
   * the latest timer can be cancelled, by the negative button or when the view is destroyed.
   */
  private void closeInTwoSecs()
  {
    // Start countdown to close the dialog after 2 seconds
    mTimerClose = new CountDownTimer(2000, 1000)
    {
      @Override
      public void onTick(long millis) { }

      @Override
      public void onFinish()
      {
        // If code validation is successful, close the dialog
        if (mIsResultSuccess)
        {
          getDialog().dismiss();
        }
        else    // Unsuccessful, display the code input dialog again
        {
          mEditTextCode.setVisibility(View.VISIBLE);
          mCodeProgress.setVisibility(View.GONE);
          mTextViewResult.setVisibility(View.GONE);
          // Same length rule as afterTextChanged. The text typed before the request is kept.
          mButtonPositive.setEnabled(mEditTextCode.getText().
                              toString().trim().length() > 3);
        }
      }
    }.start();
  }

  // Set OnCodeRequestFinish interface instance
  public void setCodeFinishListener(OnCodeRequestFinish listener)
  {
    mOnCodeFinish = listener;
  }
}
