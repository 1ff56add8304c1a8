/*
 * Runs a timed exercise evaluation. It builds a protocol of alternating exercise stages and rests
 * for the current patient and equipment and shows it in a pager. After an 11 s warm-up, chained
 * countdown timers move a cursor through the list while a metronome beats and whistles sound at
 * each change. At the end of each stage a heart rate is taken from a Bluetooth LE reading or from
 * a picker dialog and stored on that stage. The stop button opens a confirm dialog, and the public
 * methods setHeartRateValueFromPicker, evaluationStoppageConfirm and continueEvaluation carry the
 * flow on from the prompts. Confirming a stop or finishing the last stage builds a report on the
 * Evaluation and passes it as JSON to QuotationActivity, whose result goes back to this screen's
 * caller.
 */
package com.mivovel.evaldm.pages;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovel.dmengine.DMEngineInterface;
import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.adapters.StageAdapter;
import com.mivovel.evaldm.fragments.HeartRateFragment;
import com.mivovel.evaldm.fragments.OkCancelDialogFragment;
import com.mivovel.evaldm.interfaces.OnBluetoothLEListener;
import com.mivovel.evaldm.models.Activity;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.receivers.BluetoothLEReceiver;
import com.mivovel.evaldm.utils.Tools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Graph Activity View
 * This is the field in the evaluation where the patient does the exercise.
 */
public class EvaluationActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, OnBluetoothLEListener{

    /**
     * Index in mListActivities of the activity in progress, -1 before the first stage. Stages sit
     * at even indices and rests at odd ones. startStage and startRest each move the cursor by one,
     * and evaluationStoppageConfirm moves it by two, so after the first stage it alternates
     * between stage and rest positions.
     */
    private int mCursor;
    private Evaluation mEvaluation;
    private View mFooterAlpha;
    private Timer mSoundPreviewTimer;
    private ImageView mImageViewHeart;
    private TextView mTextViewHeartRate;
    private TextView mTextViewCurrentTime;
    private TextView mTextViewTimer, mTextViewDevice;
    private BluetoothLEReceiver mBluetoothLEReceiver;

    /**
     * Only one phase timer is meant to run at a time. Each is created afresh when its phase starts
     * or resumes, and stopTimers cancels whichever exist.
     */
    private CountDownTimer mCountDownRest, mCountDownStage, mCountDownWarmUp;
    private EvalDMApplication mApplication;
    private ArrayList<Activity> mListActivities;
    private Patient mPatient;
    private Equipment mEquipment;
    private ViewPager mViewPagerActivity;

    private TextView mToolbarTitle;
    private ImageButton mButtonToolbarHome;

    private EditText mEditTextHeartRate;
    /**
     * Latest heart rate. It is set by every device reading in onHeartRate, whatever its value, and
     * by picker answers. setHeartRateValueFromPicker writes this value onto an activity.
     */
    private int mHeartRate;
    /**
     * True only while the last device reading was within 40–240 bpm and no disconnect or
     * null-device event has come since. When true, a stage end stores the reading instead of
     * opening the picker.
     */
    private boolean mIsHeartRateAvailable;
    /**
     * Pager position of the page whose heart rate is being edited, captured on the tap so the
     * answer still goes there if the pager moves.
     */
    private int mActivityIndex;

    private ImageButton mFooterLeftButton, mFooterCenterButton, mFooterRightButton;
    private RelativeLayout mRelativeReminder;

    //Local instance of alert dialog
    private HeartRateFragment mHeartRateFragment;

    /**
     * Milliseconds left at the last tick of whichever phase timer was running. onResume rebuilds
     * that phase from this value.
     */
    private long mTimeRemaining;
    /**
     * mStageCompleted is the list index of the last finished stage, not a count: -1 before any,
     * then 0, 2, 4. mConsumedStageTime holds the whole seconds already done in the running stage.
     */
    private int mStageCompleted=-1, mConsumedStageTime;

    private ImageView mImageViewEquipment;
    private TextView mTextViewEquipment, mTextViewEquipmentSettings;

    /**
     * mNumberOfStages is the size of the whole list, rests included. mCurrentStage counts stages
     * started and feeds the toolbar title.
     */
    private int mNumberOfStages, mCurrentStage;
    /**
     * Set when the last stage ends or a non-premature stop is confirmed. finishEvaluation does
     * nothing until it is true.
     */
    private boolean mTestFinish;

    //Sound Settings and keys
    private SoundPool mSoundPool;
    /**
     * Sample ids returned by SoundPool.load in initSounds and passed to play.
     */
    private int mBeepBas,mBeepHaut,mSifflet1, mSifflet2;
    private final float SOUND_POOL_LEFT_VOLUME = 1f, SOUND_POOL_RIGHT_VOLUME = 1f;
    private final int SOUND_POOL_PRIORITY = 0, SOUND_POOL_LOOP = 0;
    private final float SOUND_POOL_RATE = 1f;

    private boolean mBoolWarmupIsRunning = false, mBoolActivityIsRunning = false, mBoolRestIsRunning = false;
    /**
     * Metronome phase used by playTickTock: 0 makes the next tick silent, after which 1 and 2
     * alternate between high and low beeps. Each phase end resets it to 0.
     */
    private int mTickCounter = 0;
    /**
     * mIsGoodToSiffle allows the single whistle of a step sound preview. That whistle clears it,
     * and stopSoundPreview sets it again.
     */
    private boolean mIsSoundPreviewPlaying = false, mIsGoodToSiffle = true;
    private boolean mIsReminderShown = false;
    /**
     * mIsPrematureStoppage is true when stop came before the cursor reached 1, that is during
     * warm-up or the first stage. It leads to the premature stop dialog instead of a report.
     */
    private boolean mIsPrematureStoppage =  false, mIsHeartratePickerVisible = false;
    /**
     * True while a picker opened by tapping a past stage's heart rate is open. It keeps the pager
     * from following the cursor and routes the answer to mActivityIndex.
     */
    private boolean mIsOnHeartRateEditState;
    /**
     * mIsCueSet and mIsCueExpired track whether the heart rate prompt for the current stage or
     * rest was issued or has lapsed while the stop dialog is open.
     */
    private boolean mIsMetronomeRunning = false, mIsStoppageVisible = false, mIsCueExpired = false, mIsCueSet = false;
    /**
     * mPreviousHeartRate is the last positive picked value and presets the next picker.
     * mSuppressedHeartRate is the edited page's value before an edit, put back if the edit returns
     * 0 or the rest ends first.
     */
    private int mPreviousHeartRate = 0, mSuppressedHeartRate;
    /**
     * A value of -1 means not fixed. These are set only from intent extras and are used by the
     * protocol builder and the treadmill settings text.
     */
    private float mFixedSpeed = -1f, mFixedIncline = -1f;
    /**
     * Set when stop is pressed and cleared by continueEvaluation or resetEvaluationState. While it
     * is set, a stage end skips heart rate handling and the report uses the values captured at
     * stop.
     */
    private boolean mIsOnStageStoppage = false;

    /**
     * Values captured when stop is pressed: the index of the interrupted stage, mStageCompleted at
     * that moment, and the seconds done in the running stage, which is 0 when stopped during a
     * rest.
     */
    private int mCursorOnStoppage, mStageCompletedOnStop, mNextStageTime;
    /**
     * mMetronomeCountDown drives playTickTock. mTransitionCountdown is the 2 s delay before the
     * pager snaps back to the cursor.
     */
    private CountDownTimer mMetronomeCountDown, mTransitionCountdown;
    /**
     * MET estimate from the engine or, if the engine gives 0, from the patient's latest stored
     * evaluation. It shapes the protocol and is stored in the report.
     */
    private float mEstimatedMET;

    /**
     * Milliseconds per second. Activity times are in seconds and are multiplied by this for the
     * timers.
     */
    private long mMillisMultiplier;

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_evaluation);

        mApplication = EvalDMApplication.getInstance();
        mEquipment = mApplication.getCurrentEquipment();

        Log.i("EvaluationActivity", "Current equiment: "+ new GsonBuilder().setPrettyPrinting().create().toJson(mEquipment));

        initEvaluation();
    }

    /**
     * Builds the protocol from the MET estimate and the optional fixed speed or incline in the
     * intent, numbers its activities from 1, and sets the screen up in its preview state.
     */
    private void initEvaluation() {
        mMillisMultiplier = 1000L;

        // Stair equipment is normalised to "stairs", the kind that setEquipmentIcon and the bike
        // checks compare against.
        if(mEquipment.getKind().equalsIgnoreCase("stair"))
            mEquipment.setKind("stairs");

        mEvaluation = new Evaluation();
        mPatient = mApplication.getCurrentPatient();

        // The engine turns the patient into a percentile and the percentile into a MET value. A
        // result of exactly 0 triggers the fallback to the stored evaluation.
        float percentile = DMEngineInterface.estimatePercentile(mPatient);
        mEstimatedMET = DMEngineInterface.capaAerobie_GetMet(percentile, mPatient);

        Log.i("EvaluationActivity", "engine calculated estimated met: " + mEstimatedMET);

        //If engine calculation fails, use latest evaluation met
        if(mEstimatedMET == 0) {
            Evaluation lastEval = mApplication.getDatabaseHelper().getLatestEvaluation(mPatient.getPatientId());

            //If we have this patient's latest eval, use its estimated met
            if(lastEval != null) {
                mEstimatedMET = lastEval.getEstimatedMET();
                Log.i("EvaluationActivity", "Patient latest evaluation met: " + mEstimatedMET);
            }
        }

        Log.i("EvaluationActivity", "Estimated MET for making protocol: " + mEstimatedMET);

        //Optional fixed speed or incline passed by the caller
        if(getIntent().hasExtra("fixedSpeed"))
            mFixedSpeed = getIntent().getFloatExtra("fixedSpeed", -1f);

        if(getIntent().hasExtra("fixed_incline"))
            mFixedIncline = getIntent().getFloatExtra("fixed_incline", -1f);

        Log.i("EvaluationActivity", "Fixed speed: " + mFixedSpeed);
        Log.i("EvaluationActivity", "Fixed incline: " + mFixedIncline);

        //build evaluation protocol
        DMEngineInterface.buildProtocol(mEvaluation, mEstimatedMET, mPatient.getWeight(), mEquipment, mFixedSpeed, mFixedIncline);

        //Allocating sequence number to every activity
        for(int i = 0; i < mEvaluation.getProtocols().size(); i++)
            mEvaluation.getProtocols().get(i).setProtocolSeqNum(i+1);

        mListActivities = mEvaluation.getProtocols();

        // Counts every activity, rests included. startStage compares the started-stage count
        // against it.
        mNumberOfStages = mListActivities.size();

        // An empty protocol shows only the error dialog. Views, sounds and the receiver are not
        // set up, and onDestroy's unregister and release are covered by their null checks.
        if(!mListActivities.isEmpty()) {
            //Assigning stage level to stage activities
            initStageLevels();

            //Initially invalid value
            mCursor = -1;
            mTestFinish = false;

            //Initialize views
            initViews();

            //Initialize sounds
            initSounds();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;

            //Negative page margin so neighbouring stages stay partly visible
            double percent = width * 0.78;
            // Example: a 1080 px wide display gives 1080 * 0.78 = 842.4, which is truncated to
            // 842, so the page margin is -842 px and neighbouring pages overlap the current one.
            int margin = ((int)(percent))*-1;
            Log.i("EvaluationActivity", "Page width pixels: " + width);
            Log.i("EvaluationActivity", "Page margin: " + margin);

            StageAdapter adapter = new StageAdapter(mListActivities);
            mViewPagerActivity.setAdapter(adapter);
            mViewPagerActivity.setClipToPadding(false);
            mViewPagerActivity.setPageMargin(margin);
            // ViewPager keeps six pages on each side of the current one alive, so nearby stages
            // are not rebuilt while the pager scrolls.
            mViewPagerActivity.setOffscreenPageLimit(6);
            mViewPagerActivity.addOnPageChangeListener(this);

            //Display blank timer until the test starts
            mTextViewTimer.setVisibility(View.VISIBLE);
            mTextViewTimer.setText("--:--");

            if(mEquipment != null)
                setEquipmentIcon();

            // Registered before the test starts, so device readings already arrive during the
            // preview. onDestroy unregisters the receiver.
            registerBluetoothLEReceiver(true);

            // The preview shows the first stage's time in seconds. onPageScrollStateChanged
            // updates it as the user pages through.
            String displayCurrentTime = mListActivities.get(0).getTime() + " " + getString(R.string.sec_label);
            mTextViewCurrentTime.setText(displayCurrentTime);
        } else {
            showErrorInvalidData();
        }
    }

    //[START] Activity Lifecycle

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        // The timers are cancelled but the phase flags stay set, so onResume can tell which phase
        // to rebuild from mTimeRemaining.
        stopTimers();
        mApplication.setEvaluationAlive(false);

    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Both branches mark the evaluation alive, so every pause sets the flag and only onStop
        // clears it.
        if (mBoolWarmupIsRunning || mBoolRestIsRunning || mBoolActivityIsRunning)
            mApplication.setEvaluationAlive(true);
        else
            mApplication.setEvaluationAlive(true);
    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.i("EvaluationActivity", "On resume is on the move! mBoolActivityIsRunning("+mBoolActivityIsRunning+") mBoolWarmupIsRunning("+mBoolWarmupIsRunning+") mBoolRestIsRunning("+mBoolRestIsRunning+")");
        // Only one phase runs at a time, so mTimeRemaining belongs to whichever flag is set. A
        // pause without a stop leaves the timers running, so they are cancelled before the phase
        // restarts. The stage gets its own time so that the seconds consumed count from its start;
        // the rest passes 0 because its countdown comes from mTimeRemaining alone.
        stopTimers();

        if (mBoolWarmupIsRunning) {
            Log.i("EvaluationActivity", "warm up timer is on the move again!");
            activateWarmUpTimer(true);
        }

        if (mBoolActivityIsRunning) {
            Log.i("EvaluationActivity", "stage timer is on the move again!");
            activateStageTimer(mListActivities.get(mCursor).getTime(), true);
        }

        if (mBoolRestIsRunning) {
            Log.i("EvaluationActivity", "rest timer is on the move again!");
            activateRestTimer(0, true);
        }

        // The metronome restarts for the activity at the cursor, over its full length. A rest
        // starts it itself in its last 10 s, as stopMetronome cleared mIsMetronomeRunning.
        if (mBoolWarmupIsRunning | mBoolActivityIsRunning) {
            if(!mEquipment.getKind().equalsIgnoreCase("bike"))
                startMetronome(true);
        }
    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        registerBluetoothLEReceiver(false);
        stopSoundPreview();
        // Also released here when the screen is left without a report; a second release does
        // nothing.
        if (mSoundPool != null)
            mSoundPool.release();
        Log.i("EvaluationActivity", "On destroy is on the move! mBoolActivityIsRunning("+mBoolActivityIsRunning+") mBoolWarmupIsRunning("+mBoolWarmupIsRunning+") mBoolRestIsRunning("+mBoolRestIsRunning+")");

    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        //Avoiding back press if patient is currently doing exercise protocol.
        if(!mBoolActivityIsRunning && !mBoolWarmupIsRunning && !mBoolRestIsRunning)
            super.onBackPressed();
    }
    //[END] Activity Lifecycle

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 40 is the QuotationActivity launch from finishEvaluation. An OK result is
        // passed on with its data, and the screen finishes for any result.
        if(resultCode == RESULT_OK) {
            if(requestCode == 40) {
                //Pass the result back to the caller
                setResult(RESULT_OK, intent);
            }
        }

        finish();
    }

    //[START] click listener for editText and buttons
    /**
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.edittext_heart_rate:
                mIsOnHeartRateEditState = true;
                // The page's stored heart rate is kept so it can be restored if the edit returns 0
                // or if the rest ends while the picker is still open.
                mSuppressedHeartRate = mListActivities.get(mViewPagerActivity.getCurrentItem()).getHeartRate();
                mActivityIndex = mViewPagerActivity.getCurrentItem();
                Log.i("EvaluationActivity", "Clicked index: "+ mActivityIndex);
                displayHeartRatePicker();
                break;

            case R.id.button_footer_left:
                if (mIsSoundPreviewPlaying) {
                    mIsSoundPreviewPlaying = false;
                    mFooterLeftButton.setImageResource(R.drawable.button_listen);
                    stopSoundPreview();
                } else {
                    mIsSoundPreviewPlaying = true;
                    mFooterLeftButton.setImageResource(R.drawable.listen_selected);
                    // A cancelled java.util.Timer cannot schedule again, so each preview gets a
                    // new Timer before startSoundPreview schedules on it.
                    mSoundPreviewTimer = new Timer();
                    startSoundPreview();
                }
                break;

            case R.id.button_footer_right:
                if(mIsReminderShown) {
                    mIsReminderShown = false;
                    mFooterRightButton.setImageResource(R.drawable.button_reminder);
                    mRelativeReminder.setVisibility(View.GONE);
                    mFooterAlpha.setVisibility(View.GONE);
                } else {
                    mFooterRightButton.setImageResource(R.drawable.reminder_selected);
                    mRelativeReminder.setVisibility(View.VISIBLE);
                    mFooterAlpha.setVisibility(View.VISIBLE);
                    mIsReminderShown = true;
                }
                break;

            case R.id.button_footer_center:
                // The tag is "play" before the test and "stop" during it. startTest and
                // resetEvaluationState switch it, so the same button starts and stops.
                if(v.getTag().equals("play")) {

                    if (mIsSoundPreviewPlaying) {
                        mIsSoundPreviewPlaying = false;
                        mFooterLeftButton.setImageResource(R.drawable.button_listen);
                        stopSoundPreview();
                    }
                    stopSoundPreview();

                    if(mIsReminderShown) {
                        mIsReminderShown = false;
                        mFooterRightButton.setImageResource(R.drawable.button_reminder);
                        mRelativeReminder.setVisibility(View.GONE);
                        mFooterAlpha.setVisibility(View.GONE);
                    }

                    startTest();

                }else{

                    if(mIsPrematureStoppage)
                        mIsPrematureStoppage = false;

                    // A stop during a rest has no partial stage, so 0. Otherwise it is the seconds
                    // already done in the running stage, updated on every stage tick.
                    mNextStageTime = mBoolRestIsRunning ? 0 : mConsumedStageTime;

                    mStageCompletedOnStop = mStageCompleted;

                    mIsOnStageStoppage = true;

                    // Stages sit two apart, so the last completed index + 2 is the stage being
                    // run. For example, stopping during the second stage, with mStageCompleted at
                    // 0, gives 2.
                    if(mBoolActivityIsRunning)
                        mCursorOnStoppage = mStageCompletedOnStop+2;

                    String stopMessage =
                            String.format("stop button pressed where stageCompleted == %1$s and nextStageTime == %2$s",
                                    mStageCompletedOnStop, mNextStageTime);

                    Log.i("EvaluationActivity", stopMessage);

                    // The phase timers keep running while the stop dialog is open. Only
                    // evaluationStoppageConfirm cancels them.
                    stopEvaluation();
                }
               break;

            case R.id.button_toolbar_left:
                finish();
                break;
        }
    }//[END] click listener for editText and buttons

    //[START] Sound-Related methods

    //Initializing sound pool
    private void initSounds() {
        // Up to five sounds may play at once on the music stream. Each load returns the sample id
        // that the play helpers below use.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mBeepBas = mSoundPool.load(this, R.raw.beep_bas, 1);
        mBeepHaut = mSoundPool.load(this, R.raw.beep_haut, 1);
        mSifflet1 = mSoundPool.load(this, R.raw.sifflet1, 1);
        mSifflet2 = mSoundPool.load(this, R.raw.sifflet2, 1);
    }

    /**
     * Play beep sound for evaluation or sound settings
     */
    private void playBeepBas() {
        // All four play helpers use full volume on both channels, priority 0, no loop and normal
        // rate, and differ only in the sample id.
        mSoundPool.play(mBeepBas, SOUND_POOL_LEFT_VOLUME, SOUND_POOL_RIGHT_VOLUME, SOUND_POOL_PRIORITY, SOUND_POOL_LOOP, SOUND_POOL_RATE);
    }

    /**
     * Play beep sound for evaluation or sound settings
     */
    private void playBeepHaut() {
        mSoundPool.play(mBeepHaut, SOUND_POOL_LEFT_VOLUME, SOUND_POOL_RIGHT_VOLUME, SOUND_POOL_PRIORITY, SOUND_POOL_LOOP, SOUND_POOL_RATE);
    }

    /**
     * Play siffle sound for evaluation or sound settings
     */
    private void playSiffle1() {
        mSoundPool.play(mSifflet1, SOUND_POOL_LEFT_VOLUME, SOUND_POOL_RIGHT_VOLUME, SOUND_POOL_PRIORITY, SOUND_POOL_LOOP, SOUND_POOL_RATE);
    }

    /**
     * Play siffle2 sound for evaluation or sound settings
     */
    private void playSiffle2() {
        mSoundPool.play(mSifflet2, SOUND_POOL_LEFT_VOLUME, SOUND_POOL_RIGHT_VOLUME, SOUND_POOL_PRIORITY, SOUND_POOL_LOOP, SOUND_POOL_RATE);
    }

    /**
     * Plays a preview of the first stage's sounds.
     * Initial delay and interval are the same for simulating beeps.
     */
    private void startSoundPreview() {
        // The preview always uses the first activity's cadence. Tools.getCountdownInterval turns
        // it into the Timer period in milliseconds.
        Activity initialActivity = mEvaluation.getProtocols().get(0);
        long countDownInterval = Tools.getCountdownInterval(initialActivity.getCadence());

        if(mEquipment.getKind().equalsIgnoreCase("bike"))
            soundPreviewBike(2 * mMillisMultiplier);
        else
            soundPreviewStep(countDownInterval);
    }

    /**
     * Bike preview: one whistle at once and then one every interval, here 2 s, until
     * stopSoundPreview cancels the timer.
     */
    private void soundPreviewBike(long interval) {
        playSiffle1();
        mSoundPreviewTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                playSiffle1();
            }
        }, interval, interval);
    }

    /**
     * Step preview: a low beep at once, then beeps that alternate high and low every interval. The
     * first high beep also schedules one whistle 200 ms later.
     */
    private void soundPreviewStep(long interval) {
        playBeepBas();

        // Repeats at a fixed interval once it runs
        mSoundPreviewTimer.schedule(new TimerTask() {

            int loopCounter = 0;

            @Override
            public void run() {

                // Even counts play the high beep. With a 500 ms interval, for example, the sounds
                // are low at 0 ms, high at 500, low at 1000 and high at 1500.
                if (loopCounter % 2 == 0){
                    playBeepHaut();

                    //Whistle only once per preview
                    if(mIsGoodToSiffle){
                        playTimedSiffle();
                    }
                } else {
                    playBeepBas();
                }
                loopCounter++;
            }
        }, interval, interval);
    }

    // Synchronized with stopSoundPreview, so the timer thread never schedules on a timer that the
    // main thread has cancelled or cleared.
    private synchronized void playTimedSiffle(){
        // The Timer thread calls this from a task. Returning on null avoids scheduling after
        // stopSoundPreview has cleared the timer.
        if(mSoundPreviewTimer == null)
            return;
        mSoundPreviewTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Clearing the flag on the first whistle stops later high beeps from scheduling
                // another one until stopSoundPreview resets it.
                mIsGoodToSiffle = false;
                playSiffle1();
            }
        }, 200);
    }

    //release timer
    private synchronized void stopSoundPreview() {
        if(mSoundPreviewTimer != null) {
            mSoundPreviewTimer.cancel();
            mSoundPreviewTimer = null;
            mIsGoodToSiffle = true;
        }
    }

    /**
     * Runs on each metronome tick. From a reset, the counter goes 0→1 silent, 1→2 high, 2→1 low,
     * then keeps alternating high and low.
     */
    private void playTickTock() {
        if(mTickCounter == 0) {
            mTickCounter = 1;
        } else if (mTickCounter == 1){
            playBeepHaut();
            mTickCounter = 2;
        } else {
            mTickCounter = 1;
            playBeepBas();
        }
    }
    //[END] Sounds methods

    //[START] UI Initialization
    private void initViews() {
        //Custom Toolbar
        Toolbar toolbar = findViewById(R.id.navigation_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        mButtonToolbarHome = toolbar.findViewById(R.id.button_toolbar_left);
        mButtonToolbarHome.setImageResource(R.drawable.button_back);
        mButtonToolbarHome.setVisibility(View.VISIBLE);
        mButtonToolbarHome.setOnClickListener(this);

        mToolbarTitle = toolbar.findViewById(R.id.textview_toolbar_title);
        mToolbarTitle.setText(getString(R.string.preview));


        mImageViewHeart = findViewById(R.id.imageview_heart);
        mTextViewDevice = findViewById(R.id.textview_device);

        mEditTextHeartRate = findViewById(R.id.edittext_heart_rate);
        // Not focusable, so a tap reaches onClick and opens the heart rate picker instead of the
        // keyboard.
        mEditTextHeartRate.setFocusable(false);
        mEditTextHeartRate.setOnClickListener(this);

        mTextViewCurrentTime = findViewById(R.id.textview_current_time);
        mViewPagerActivity = findViewById(R.id.viewpager_stages);

        //Heart rate from device and timer
        mTextViewHeartRate = findViewById(R.id.textview_heart_rate_device);
        mTextViewTimer = findViewById(R.id.textview_time);

        //Relative Layout display equipment info
        mTextViewEquipment = findViewById(R.id.textview_equipment);
        mImageViewEquipment = findViewById(R.id.imageview_equipment);
        mTextViewEquipmentSettings = findViewById(R.id.textview_equipment_settings);

        mFooterLeftButton = findViewById(R.id.button_footer_left);
        mFooterLeftButton.setImageResource(R.drawable.button_listen);
        mFooterLeftButton.setVisibility(View.VISIBLE);
        mFooterLeftButton.setOnClickListener(this);

        mFooterCenterButton = findViewById(R.id.button_footer_center);
        mFooterCenterButton.setImageResource(R.drawable.button_play);
        // onClick reads this tag to tell a start press from a stop press.
        mFooterCenterButton.setTag("play");
        mFooterCenterButton.setOnClickListener(this);

        mFooterRightButton = findViewById(R.id.button_footer_right);
        mFooterRightButton.setImageResource(R.drawable.button_reminder);
        mFooterRightButton.setVisibility(View.VISIBLE);
        mFooterRightButton.setOnClickListener(this);

        mRelativeReminder = findViewById(R.id.relative_evaluation_reminder);
        mFooterAlpha = findViewById(R.id.view_alpha_layer);
    }

    /**
     * Marks the picker as shown and shows the heart rate field. It removes any earlier
     * HeartRateFragment in the same transaction, then shows a new one that cannot be cancelled.
     */
    private void displayHeartRatePicker() {
        mIsHeartratePickerVisible = true;

        mEditTextHeartRate.setVisibility(View.VISIBLE);
        mImageViewHeart.setVisibility(View.VISIBLE);

        //[START] Custom Alert Dialog
        //Initialize fragment
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("HeartRateFragment");

        if(previousFragment != null) {
            transaction.remove(previousFragment);
        }

        mHeartRateFragment = HeartRateFragment.newInstance();
        mHeartRateFragment.setCancelable(false);
        mHeartRateFragment.show(transaction, "HeartRateFragment");

        //This is when currentHeartRate is pre-set on HeartRatePicker
        if(mIsOnHeartRateEditState) {
            //If a valid heart rate comes from the device
            if(mIsHeartRateAvailable)
                mHeartRateFragment.presetHeartRatePickerValue(mHeartRate);
            else{
                // When an edit has no valid device reading, the last picked value is preset only
                // once the cursor is past the first activity. Otherwise the picker keeps its own
                // starting value.
                if(mCursor > 0)
                    mHeartRateFragment.presetHeartRatePickerValue(mPreviousHeartRate);
            }
        }else {
            // A stage-end prompt is preset with the last picked value, which is 0 until a value
            // has been picked.
            mHeartRateFragment.presetHeartRatePickerValue(mPreviousHeartRate);
        }
        //[END] Custom Alert Dialog
    }
    //[END] UI Initialization

    /**
     * This happens after heart rate value is picked.
     * It stores the heart rate on the matching activity, then finishes
     * the evaluation if the test is over.
     * @param value picked heart rate
     */
    public void setHeartRateValueFromPicker(int value) {

        //Initial number of mCursor is -1, so this becomes zero
        if(mCursor == -1)
            mCursor++;

        int activityIndex = 0;

        //If Heart rate is edited directly when clicking it
        if(mIsOnHeartRateEditState) {
            // A value of 0 or less means no new value was chosen, so the value stored before the
            // edit is written back.
            if(value > 0) {
                mPreviousHeartRate = value;
                mHeartRate = value;
                mEditTextHeartRate.setText(String.valueOf(mHeartRate));
            }else{
                mHeartRate = mSuppressedHeartRate;
                mEditTextHeartRate.setText(String.valueOf(mSuppressedHeartRate));
            }

            // The edit goes to the tapped page. The transition then returns the pager to the
            // cursor after 2 s, unless another edit has begun by then.
            activityIndex = mActivityIndex;
            mIsOnHeartRateEditState = false;
            startTransitionCurrentPage();
        } else if(mIsOnStageStoppage) {
            // After a confirmed stop with a partial stage, the answer belongs to the interrupted
            // stage at mCursorOnStoppage. A value of 0 leaves mHeartRate as it was.
            if(mNextStageTime > 0) {
                if(value > 0) {
                    mPreviousHeartRate = value;
                    mHeartRate = value;
                }

                activityIndex = mCursorOnStoppage;
            }
        } else {
            
            if(mEditTextHeartRate.getVisibility() == View.VISIBLE) {
                mEditTextHeartRate.setVisibility(View.GONE);
                mImageViewHeart.setVisibility(View.GONE);
            }

            // Without a valid device reading, the target index depends on the phase. With a
            // reading, cursor - 1 is used, because the stage timer calls startRest before this and
            // the cursor already sits on the rest after the finished stage. After the last stage
            // no rest starts, so the cursor is still on that stage.
            if(!mIsHeartRateAvailable) {

                // Example with [S0, R1, S2, R3, S4]: when S0 ends, the rest starts at cursor 1, so
                // an answer given during the rest goes to index 0.
                if(mBoolRestIsRunning)
                    activityIndex = mCursor - 1;
                else if(mBoolActivityIsRunning) {

                    // If the answer arrives only after that rest ended and the next stage began,
                    // the cursor is at 2, and 2 - 2 = 0 is still the stage that was prompted.
                    if (mCursor > 0) {
                        activityIndex = mCursor - 2;
                    }
                } else {
                    // When no phase is running, as after the last stage, no rest followed, so the
                    // cursor is still on the stage that was prompted.
                    activityIndex = mCursor;
                }

                // Any picked value, 0 included, replaces mHeartRate and mPreviousHeartRate here.
                mHeartRate = value;
                mPreviousHeartRate = value;

            } else
                activityIndex = mTestFinish ? mCursor : mCursor - 1;
        }

        //Store heart rate on the activity
        mListActivities.get(activityIndex).setHeartRate(mHeartRate);
        Log.i("EvaluationActivity", "Activity Index: "+ activityIndex);
        Log.i("EvaluationActivity", "Activity: "+ mListActivities.get(activityIndex).getProtocolSeqNum()+" heartRate: "+ mListActivities.get(activityIndex).getHeartRate());

        // finishEvaluation acts only once mTestFinish is set, so an answer given during the test
        // just stores the value.
        finishEvaluation();
    }

    /**
     * Puts the screen back into its preview state. The cursor and mStageCompleted return to -1, as
     * in initEvaluation, the stage count to 0, and the play button and footer are restored.
     */
    public void resetEvaluationState() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i("EvaluationActivity", "Sleeping allowed at level C");

        mTickCounter = 0;
        mConsumedStageTime = 0;
        mCursor = -1;
        mStageCompleted = -1;
        // mCurrentStage goes back to 0 so the next startStage counts the first stage as 1 again.
        mCurrentStage = 0;
        mTextViewTimer.setText("--:--");
        mTestFinish = false;
        mToolbarTitle.setText(getString(R.string.preview));

        mFooterCenterButton = findViewById(R.id.button_footer_center);
        mFooterCenterButton.setImageResource(R.drawable.button_play);
        mFooterCenterButton.setTag("play");

        mFooterRightButton.setVisibility(View.VISIBLE);

        mIsReminderShown = false;
        mFooterLeftButton.setVisibility(View.VISIBLE);

        mIsSoundPreviewPlaying = false;

        stopMetronome();
        mButtonToolbarHome.setVisibility(View.VISIBLE);

        // With all phase flags cleared, onResume restarts nothing and the back button works again.
        mBoolActivityIsRunning = false;
        mBoolRestIsRunning = false;
        mBoolWarmupIsRunning = false;
        mIsStoppageVisible = false;
        mIsCueSet = false;
        mIsCueExpired = false;

        mNextStageTime = 0;
        mIsOnStageStoppage = false;

        mStageCompletedOnStop = 0;
        mCursorOnStoppage = 0;
    }

    /**
     * Handles a confirmed stop. It cancels the phase timers and the metronome, then either ends
     * the test and reports or, if no stage was completed or the stop came before cursor 1, shows
     * the premature stop dialog.
     */
    public void evaluationStoppageConfirm(){

        stopTimers();

        if(mBoolActivityIsRunning) {
            // A stop during a stage moves the cursor past it to the next stage index, for example
            // from 2 to 4.
            if(mCursor > -1)
                mCursor = mCursor + 2;
            else
                mCursor++;
        }

        // The stop ends the running phase, so a resume while a dialog is still open restarts no
        // timer.
        mBoolWarmupIsRunning = false;
        mBoolActivityIsRunning = false;
        mBoolRestIsRunning = false;

        if(mStageCompleted>-1) {

            Log.i("EvaluationActivity", "is premature stop: "+mIsPrematureStoppage);

            if(!mIsPrematureStoppage) {

                // A confirmed stop counts as the end of the test, so finishEvaluation can proceed
                // and continueEvaluation treats the test as finished.
                mTestFinish = true;

                // With no partial stage, because the stop came during a rest or at 0 s, no heart
                // rate is needed for the interrupted stage and the report is built at once.
                if(mNextStageTime == 0){
                    finishEvaluation();
                } else {

                    // A valid device reading goes straight to the interrupted stage through the
                    // stoppage branch of setHeartRateValueFromPicker. Without one, the picker asks
                    // for it.
                    if(mIsHeartRateAvailable)
                        setHeartRateValueFromPicker(mHeartRate);
                    else {
                        stopTimers();
                        displayHeartRatePicker();
                    }
                }

            } else {
                showPrematureStoppagePopup();
            }

        } else {
            // No stage has been completed, so there is nothing to report.
            showPrematureStoppagePopup();
        }

    }

    private void stopEvaluation() {
        Log.i("EvaluationActivity", "Stopped at mCursor is: "+mCursor);

        // A cursor below 1 means warm-up (-1) or the first stage (0), before any rest has begun.
        if(mCursor<1)
            mIsPrematureStoppage = true;
        else
            mIsPrematureStoppage = false;

        showStoppagePopup();
    }
    //[END] Evaluation-Stop

    //[START] Ending Evaluation
    private void stopTimers() {
        // Cancels whichever phase timers have been created and stops the metronome. The phase
        // flags are left as they are, for onResume.
        if (mCountDownRest != null){
            mCountDownRest.cancel();
            Log.i("EvaluationActivity", "mCountDownRest stopped ");
        }
        if (mCountDownStage != null) {
            mCountDownStage.cancel();
            Log.i("EvaluationActivity", "mCountDownStage stopped ");
        }
        if (mCountDownWarmUp != null) {
            mCountDownWarmUp.cancel();
            Log.i("EvaluationActivity", "mCountDownStage stopped ");
        }
        stopMetronome();
    }
    //[END] Ending Evaluation

    //[START] Evaluation-Start
    private void startTest() {
        // The screen stays on for the whole test. finishEvaluation and resetEvaluationState clear
        // the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i("EvaluationActivity", "Sleeping disallowed!");

        mFooterCenterButton.setImageResource(R.drawable.button_stop);
        mFooterCenterButton.setTag("stop");

        String stringToolBarTitle = getString(R.string.title_eval) + " 1";
        mToolbarTitle.setText(stringToolBarTitle);

        mFooterLeftButton.setVisibility(View.GONE);
        mFooterRightButton.setVisibility(View.GONE);

        mButtonToolbarHome.setVisibility(View.GONE);

        mViewPagerActivity.setCurrentItem(0);
        // The warm-up runs first, and its onFinish starts the first stage.
        activateWarmUpTimer(false);

        // With the cursor at -1, startMetronome picks activity 0, so the beat runs during the
        // warm-up. No metronome is started for a bike.
        if(!mEquipment.getKind().equalsIgnoreCase("bike"))
            startMetronome(false);
    }

    //[START] WARMUP
    private void activateWarmUpTimer(boolean isOnResume) {

        long countdown;

        // On resume the warm-up continues from mTimeRemaining. A fresh warm-up lasts 11000 ms and
        // ticks every 1000 ms.
        if(isOnResume)
            countdown = mTimeRemaining;
        else
            countdown = 11000;

        mCountDownWarmUp = new CountDownTimer(countdown, 1000) {
            @Override
            public void onTick(long millis) {
                // The running flag is set on each tick rather than at start, so it becomes true
                // with the first tick.
                mBoolWarmupIsRunning = true;
                mTimeRemaining = millis;
                Log.i("EvaluationActivity", "time: "+mTimeRemaining);
                mTextViewTimer.setText(Tools.countdownFormat(millis));
            }

            @Override
            public void onFinish() {
                // The metronome begun with the warm-up is replaced by a new one, so the beat
                // restarts with a silent tick as the first stage begins.
                stopMetronome();
                mBoolWarmupIsRunning = false;
                mTextViewTimer.setText(String.format("%02d:%02d", 0, 0));
                mTickCounter = 0;
                playSiffle1();

                //Start metronome
                if(!mEquipment.getKind().equalsIgnoreCase("bike"))
                    startMetronome(false);

                startStage();
            }
        }.start();
    }
    //[END] Warm-up

    private void startTransitionCurrentPage() {

        // Cancelling the earlier countdown means repeated calls restart the 2 s wait instead of
        // stacking jumps.
        if(mTransitionCountdown != null)
            mTransitionCountdown.cancel();

        mTransitionCountdown = new CountDownTimer(2*mMillisMultiplier, mMillisMultiplier) {

            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // While a heart rate edit is open, the pager stays on the edited page.
                if(!mIsOnHeartRateEditState) {
                    mViewPagerActivity.setCurrentItem(mCursor);

                    if(mEditTextHeartRate.getVisibility()==View.VISIBLE) {
                        mEditTextHeartRate.setVisibility(View.GONE);
                        mImageViewHeart.setVisibility(View.GONE);
                    }
                }
            }
        }.start();
    }

    /**
     * Beats playTickTock for an activity's time plus 15 s. On resume with a set cursor it uses the
     * current activity. Otherwise it uses the next one, which is activity 0 before the first stage
     * and the coming stage when a rest starts it.
     */
    private void startMetronome(boolean isOnResume) {
        //get curent or next activity
        Activity nextActivity;

        if(isOnResume && mCursor != -1)
            nextActivity = mListActivities.get(mCursor);
        else
            nextActivity = mListActivities.get(mCursor+1);

        Log.i("EvaluationActivity", "the next activity: "+ (mCursor+1));

        //Extra 15 seconds added to the metronome duration
        long duration = 15 * mMillisMultiplier;

        long activityDuration = nextActivity.getTime() * mMillisMultiplier;
        int interval = Tools.getCountdownInterval(nextActivity.getCadence());
        // Example: a 180 s stage gives 180000 + 15000 = 195000 ms. A rest starts it with about 10
        // s left, the extra time covers that overlap, and the stage end cancels it.
        long finalDuration = activityDuration + duration;

        //Changing default interval when equipment is a bike
        if(mEquipment.getKind().equalsIgnoreCase("bike"))
            interval = 1000;

        mMetronomeCountDown = new CountDownTimer(finalDuration, interval) {
            @Override
            public void onTick(long millis) {
                playTickTock();
            }

            @Override
            public void onFinish() {
                // Resets the beat pattern so that the next metronome starts with a silent tick.
                mTickCounter = 0;
            }
        }.start();
    }

    private void stopMetronome() {
        // Only non-bike metronomes are cancelled. Clearing mIsMetronomeRunning lets the next rest
        // start a new one in its last 10 s.
        if(!mEquipment.getKind().equalsIgnoreCase("bike")) {
            if(mMetronomeCountDown != null) {
                mMetronomeCountDown.cancel();
                mIsMetronomeRunning = false;
            }
        }
    }

    //[START] ACTIVITY
    private void startStage() {

        //Move cursor to next activity
        mCursor++;
        //Simply set current item
        if(!mIsOnHeartRateEditState)
            mViewPagerActivity.setCurrentItem(mCursor, true);

        //Display information under stage layout
        int stageTime = mListActivities.get(mCursor).getTime();
        mTextViewCurrentTime.setText(String.valueOf(stageTime));

        mCurrentStage++;

        // The count of stages started is checked against the whole list, rests included. For [S0,
        // R1, S2], stages 1 and 2 are both below 3.
        if (mCurrentStage < mNumberOfStages) {

            String stringToolBarTitle = getString(R.string.title_eval) + " " + mCurrentStage;
            mToolbarTitle.setText(stringToolBarTitle);

            //Stage timer
            Log.i("EvaluationActivity", "stage time: "+stageTime);
            activateStageTimer(stageTime, false);
        }
    }

    /**
     * Stage countdown from stageTime seconds, or from mTimeRemaining on resume. stageTime is
     * always the stage's full length.
     */
    private void activateStageTimer(final int stageTime, boolean isOnResume) {

        long countdown;

        if(isOnResume)
            countdown = mTimeRemaining;
        else
            countdown = stageTime * mMillisMultiplier;

        mCountDownStage = new CountDownTimer(countdown, 1000) {

            @Override
            public void onTick(long millis) {
                mTimeRemaining = millis;
                Log.i("EvaluationActivity", "time: "+mTimeRemaining);
                //[START] Actual time transcended
                long countDownMillis = stageTime*mMillisMultiplier;
                // Example: a 180 s stage with 120500 ms left gives 59500 ms, which truncates to 59
                // s consumed.
                long timeDiff = countDownMillis-millis;
                mConsumedStageTime = (int)TimeUnit.MILLISECONDS.toSeconds(timeDiff);
                //[END] Actual time transcended
                mBoolActivityIsRunning = true;
                mTextViewTimer.setText(Tools.countdownFormat(millis));
            }

            @Override
            public void onFinish() {
                stopMetronome();
                mBoolActivityIsRunning = false;

                // The first stage moves the value from -1 to 0, and each later stage adds 2, so it
                // follows the list index of the stage just finished.
                if(mStageCompleted==-1)
                    mStageCompleted = mStageCompleted + 1;
                else
                    mStageCompleted = mStageCompleted + 2;

                mTextViewTimer.setText(String.format("%02d:%02d", 0, 0));
                mTickCounter = 0;
                playSiffle1();

                // Any activity after a stage is a rest, so the cursor moves onto it. After the
                // last stage the test is marked finished instead.
                if(mCursor < mListActivities.size() -1) {
                    startRest();
                } else {
                    mTestFinish = true;
                }

                // While a stop is pending, heart rate handling is left to
                // evaluationStoppageConfirm or continueEvaluation.
                if(!mIsOnStageStoppage) {
                    // A valid device reading is stored without a prompt. startRest has already
                    // run, so the cursor is on the rest when the index is worked out.
                    if(mIsHeartRateAvailable) {
                        setHeartRateValueFromPicker(mHeartRate);
                    } else {

                        if(!mIsStoppageVisible) {

                            // Marks this stage end's prompt as issued, so continueEvaluation does
                            // not ask again during this rest.
                            mIsCueSet = true;

                            if(!mIsOnHeartRateEditState)
                                displayHeartRatePicker();
                            else{
                                // During an edit the picker is already open, so only the pager is
                                // moved to the cursor.
                                mViewPagerActivity.setCurrentItem(mCursor);
                            }

                        } else {
                            Log.i("EvaluationActivity", "mCursor during pause: "+mCursor);
                        }
                    }

                }

            }
        }.start();
    }
    //[END] ACTIVITY

    private void finishEvaluation() {
        // Runs only once the test is finished, whether by the last stage, a confirmed stop or a
        // picker answer after either.
        if(mTestFinish) {
            mBoolRestIsRunning = false;
            mBoolActivityIsRunning = false;
            mBoolRestIsRunning = false;

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.i("EvaluationActivity", "Sleeping allowed at level B");
            mTickCounter = 0;
            playSiffle2();
            mTextViewTimer.setText("--:--");
            mSoundPool.release();

            //[START] Create evaluation report and pass it to Quotation activity
            createEvaluationReport();

            Gson gson = new Gson();

            Intent intent = new Intent(EvaluationActivity.this, QuotationActivity.class);
            // The evaluation, as serialised by Gson, goes to QuotationActivity in the "evaluation"
            // extra.
            intent.putExtra("evaluation", gson.toJson(mEvaluation));

            // Only an evaluation with at least one completed stage goes on. Otherwise the screen
            // ends with RESULT_CANCELED.
            if(mStageCompleted > -1)
                startActivityForResult(intent, 40);
            else{
                setResult(RESULT_CANCELED);
                finish();
            }

            //[END] Create evaluation report and pass it to Quotation activity
        }
    }

    //[START] REST
    private void startRest() {
        // Stops the stage's metronome. For non-bike equipment, the rest starts the next stage's
        // metronome in its last 10 s.
        stopMetronome();
        //Because it is initially -1
        if(mCursor != -1){
            //Moves cursor
            mCursor++;
            //Simply set current item
            if(!mIsOnHeartRateEditState)
                mViewPagerActivity.setCurrentItem(mCursor, true);

            String stringCurrentTime = mListActivities.get(mCursor).getTime() + " " + getString(R.string.sec_label);
            mTextViewCurrentTime.setText(stringCurrentTime);
        }

        int restTime = mListActivities.get(mCursor).getTime();

        activateRestTimer(restTime, false);
    }

    private void activateRestTimer(final int restTime, boolean isOnResume) {

        long countdown;

        // On resume the countdown comes from mTimeRemaining and restTime is not used.
        if(isOnResume)
            countdown = mTimeRemaining;
        else
            countdown = restTime * mMillisMultiplier;

        mCountDownRest = new CountDownTimer(countdown, 1000) {
            @Override
            public void onTick(long millis) {
                mTimeRemaining = millis;
                Log.i("EvaluationActivity", "time: "+mTimeRemaining);
                mBoolRestIsRunning = true;
                mTextViewTimer.setText(Tools.countdownFormat(millis));

                // Whole seconds left, truncated: 10999 ms gives 10, so the metronome starts with
                // just under 11 s of rest remaining.
                long seconds = millis/mMillisMultiplier;

                //Starts metronome for non-bike equipment in the last 10 seconds of rest
                if(!mEquipment.getKind().equalsIgnoreCase("bike") && seconds <= 10) {
                    // The flag makes this start only once per rest. stopMetronome clears it when
                    // the following stage ends.
                    if(!mIsMetronomeRunning) {
                        startMetronome(false);
                        mIsMetronomeRunning = true;
                    }
                }

            }

            @Override
            public void onFinish() {
                // A rest ending during an edit closes the picker and puts back the value from
                // before the edit, so the edit is dropped.
                if(mIsOnHeartRateEditState) {
                    mIsOnHeartRateEditState = false;
                    mHeartRateFragment.dismiss();
                    Log.i("EvaluationActivity", "current mHeartRateFragment dismissed: "+mHeartRateFragment.isDetached());
                    mHeartRate = mSuppressedHeartRate;
                }
                else if(mIsHeartratePickerVisible && !mIsHeartRateAvailable) {
                    // A stage-end picker still open without a device reading is closed, and
                    // mHeartRate is reset to 0.
                    mHeartRateFragment.dismiss();
                    mHeartRate = 0;
                }

                if(mEquipment.getKind().equalsIgnoreCase("bike"))
                    stopMetronome();

                mBoolRestIsRunning = false;
                mTextViewTimer.setText(String.format("%02d:%02d", 0, 0));

                Log.i("EvaluationActivity", "mIsHeartRateAvailable: "+mIsHeartRateAvailable);

                mTickCounter = 0;
                playSiffle1();
                // The next stage starts at once. startStage moves the cursor onto it and starts
                // its timer.
                startStage();

                // A rest that ends while the stop dialog is open expires that rest's prompt, so
                // continueEvaluation does not reopen it.
                if(mIsStoppageVisible)
                    mIsCueExpired = true;

                if(mIsCueSet)
                    mIsCueSet = false;
            }
        }.start();
    }
    //[END] Rest


    /**
     * Evaluation is completed, construct evaluation report containing
     * completed activities, next stage time, stage completed, patient_id, equipment_id, estimated_met
     */
    private void createEvaluationReport() {

        Log.i("EvaluationActivity", "Is creating report when mIsOnStageStoppage == "+ mIsOnStageStoppage);

        int stageCompleted;

        // After a stop, the report takes the values captured at stop. For example, stopping 59 s
        // into the second stage gives stage completed 0 and next stage time 59. Otherwise it uses
        // mStageCompleted and 0.
        if(mIsOnStageStoppage) {
            stageCompleted = mStageCompletedOnStop;
            mEvaluation.setNextStageTime(mNextStageTime);
        } else {
            stageCompleted = mStageCompleted;
            mEvaluation.setNextStageTime(0);
        }

        mEvaluation.setEquipment(mEquipment.getEquipmentId());
        mEvaluation.setEstimatedMET(mEstimatedMET);
        mEvaluation.setPatient(mPatient.getPatientId());
        mEvaluation.setStageCompleted(stageCompleted);

        // The estimation method is the patient's fitness and fitness level joined by a space.
        String estimationMethod = mPatient.getFitness() + " " + mPatient.getFitnessLevel();
        mEvaluation.setEstimationMethod(estimationMethod);
        mEvaluation.setNormeAerobieVersion(DMEngineInterface.dmEngineVersion());
        mEvaluation.setEquipmentUploadState(mEquipment.getUploadState());
        mEvaluation.setPatientUploadState(mPatient.getUploadState());

        Gson gson = new Gson();
        Log.i("EvaluationActivity", "Evaluation report >>> Activities: "+ gson.toJson(mEvaluation.getProtocols()));
        Log.i("EvaluationActivity", "Evaluation report >>> Stage Completed: "+ mEvaluation.getStageCompleted());
        Log.i("EvaluationActivity", "Evaluation report >>> Next Stage Time: "+ mEvaluation.getNextStageTime());


    }

    //[START] Displaying device and it's information
    private void setEquipmentIcon() {

        Log.i("EvaluationActivity", "Equipment kind: "+ mEquipment.getKind());

        // The switch compares the kind exactly. Any unlisted kind gets the unset step image, and
        // the step-type cases read the height of the first activity.
        switch(mEquipment.getKind()) {
            case "stair":
                float stairHeight = mListActivities.get(0).getHeight();

                if (stairHeight < 1) {
                    mImageViewEquipment.setImageResource(R.drawable.ic_step_none);
                    mTextViewEquipment.setText(getString(R.string.setting_no_step));
                    mTextViewEquipmentSettings.setText(getString(R.string.setting_details_no_step));
                } else {
                    mImageViewEquipment.setImageResource(R.drawable.ic_stair);
                    mTextViewEquipment.setText(getString(R.string.setting_stair));
                    mTextViewEquipmentSettings.setText(String.format(getString(R.string.setting_details_stair), stairHeight));
                }
                break;


             // A height below 1 is shown as no step.
             case "stairs":
                float stairsHeight = mListActivities.get(0).getHeight();

                if (stairsHeight < 1) {
                    mImageViewEquipment.setImageResource(R.drawable.ic_step_none);
                    mTextViewEquipment.setText(getString(R.string.setting_no_step));
                    mTextViewEquipmentSettings.setText(getString(R.string.setting_details_no_step));
                } else {
                    mImageViewEquipment.setImageResource(R.drawable.ic_stair);
                    mTextViewEquipment.setText(getString(R.string.setting_stair));
                    mTextViewEquipmentSettings.setText(String.format(getString(R.string.setting_details_stair), stairsHeight));
                }
                break;

            case "step":
                float stepHeight = mListActivities.get(0).getHeight();

                if (stepHeight < 1) {
                    mTextViewEquipment.setText(getString(R.string.setting_no_step));
                    mTextViewEquipmentSettings.setText(getString(R.string.setting_details_no_step));
                } else {
                    mTextViewEquipment.setText(getString(R.string.setting_step));
                    // The details string gets the height's 1-based level in the equipment's height
                    // list, followed by the height itself.
                    mTextViewEquipmentSettings.setText(String.format(getString(R.string.setting_details_step_height), getProtocolLevel(stepHeight), stepHeight));
                }
                setStepImage();
                break;


            case "step_i":
                mTextViewEquipment.setText(getString(R.string.setting_step_dm));

                float currentStepHeight = mListActivities.get(0).getHeight();

                // For this kind any positive height counts as a step, unlike the below-1 test used
                // for stairs and steps.
                if (currentStepHeight > 0) {
                    mTextViewEquipmentSettings.setText(String.format(getString(R.string.setting_details_step_dm), currentStepHeight));
                    mImageViewEquipment.setImageResource(R.drawable.ic_step_i);
                }
                else{
                    mImageViewEquipment.setImageResource(R.drawable.ic_step_none);
                    mTextViewEquipment.setText(getString(R.string.setting_no_step));
                    mTextViewEquipmentSettings.setText(getString(R.string.setting_details_no_step));
                }
                break;

            case "treadmill":
                mImageViewEquipment.setImageResource(R.drawable.ic_treadmill);
                mTextViewEquipment.setText(getString(R.string.treadmill));
                // The settings start from the first page. onPageSelected updates them as non-rest
                // pages are selected.
                setTreadmillValues(0);
                break;


            case "elliptical":
                mImageViewEquipment.setImageResource(R.drawable.ic_elliptical);
                mTextViewEquipment.setText(getString(R.string.elliptical));

                // A power accuracy above 1 picks the plural string. The same choice is made for
                // rower and bike below.
                if(mEquipment.getPowerAccuracy() > 1)
                    mTextViewEquipmentSettings.setText(String.format(getString(R.string.bike_accuracies), mEquipment.getPowerAccuracy()));
                else
                    mTextViewEquipmentSettings.setText(String.format(getString(R.string.bike_accuracy), mEquipment.getPowerAccuracy()));

                break;


            case "rower":
                mImageViewEquipment.setImageResource(R.drawable.ic_rower);
                mTextViewEquipment.setText(getString(R.string.rower));

                if(mEquipment.getPowerAccuracy() > 1)
                    mTextViewEquipmentSettings.setText(String.format(getString(R.string.bike_accuracies), mEquipment.getPowerAccuracy()));
                else
                    mTextViewEquipmentSettings.setText(String.format(getString(R.string.bike_accuracy), mEquipment.getPowerAccuracy()));
                break;


            case "bike":
                mTextViewEquipment.setText(getString(R.string.setting_bike));
                mImageViewEquipment.setImageResource(R.drawable.ic_bike);

                if(mEquipment.getPowerAccuracy() > 1)
                    mTextViewEquipmentSettings.setText(String.format(getString(R.string.bike_accuracies), mEquipment.getPowerAccuracy()));
                else
                    mTextViewEquipmentSettings.setText(String.format(getString(R.string.bike_accuracy), mEquipment.getPowerAccuracy()));

                break;

            default:
                mImageViewEquipment.setImageResource(R.drawable.ic_step_unset);
                break;
        }

    }

    /**
     * Builds the treadmill settings text: the incline of the given page on the first line and one
     * constraint on the second.
     */
    private void setTreadmillValues(int currentPage) {
        String speedConstraint = getString(R.string.speed_constraint);
        String inclineConstraint = getString(R.string.incline_constraint);

        String inclineValueString = getString(R.string.incline_value);
        String inclineValue = String.format(inclineValueString, mListActivities.get(currentPage).getIncline());

        String constraint;

        // The incline constraint is used only when the incline is fixed and the speed is not. For
        // example, incline 5.0 with speed -1 gives the incline line with 5. Both values are cast
        // to int, so 2.5 shows as 2.
        boolean isInclineConstraint = (mFixedIncline > -1f && mFixedSpeed == -1f);

        if(isInclineConstraint)
            constraint = String.format(inclineConstraint, (int)mFixedIncline);
        else
            constraint = String.format(speedConstraint, (int)mFixedSpeed);

        String equipmentSetting = inclineValue +"\n"+ constraint;

        mTextViewEquipmentSettings.setText(equipmentSetting);
    }

    /*
 * Returns step height level
 *
 */
    private int getProtocolLevel(float stepHeight) {

        // Returns the 1-based position of the height in the equipment's height list, or 0 for a
        // height of 0 or less or when no value equals it exactly. With heights [10, 15, 20], a
        // height of 15 gives 2.
        int index = 0;

        if(stepHeight > 0)
            for(int i = 0; i < mEquipment.getHeightList().size(); i++) {
                if(mEquipment.getHeightList().get(i) == stepHeight) {
                    index = i + 1;
                    break;
                }
            }

        return index;
    }

    private void setStepImage() {
        int currentStep = getProtocolLevel(mListActivities.get(0).getHeight());

        // Levels 1 to 6 have images. Any other value, including 0 for no match, gets the no-step
        // image.
        switch(currentStep) {
            case 1:
                mImageViewEquipment.setImageResource(R.drawable.ic_step_1);
                break;

            case 2:
                mImageViewEquipment.setImageResource(R.drawable.ic_step_2);
                break;

            case 3:
                mImageViewEquipment.setImageResource(R.drawable.ic_step_3);
                break;

            case 4:
                mImageViewEquipment.setImageResource(R.drawable.ic_step_4);
                break;

            case 5:
                mImageViewEquipment.setImageResource(R.drawable.ic_step_5);
                break;

            case 6:
                mImageViewEquipment.setImageResource(R.drawable.ic_step_6);
                    break;

            default:
                mImageViewEquipment.setImageResource(R.drawable.ic_step_none);
                    break;
        }
    }
    //[END] Displaying device and it's information

    //[START] Life cycle of management of bluetooth device
    @Override
    public void onConnection(String state) {
        // Disconnect and null-device events hide the device views and mark the reading
        // unavailable. The other events only log.
        switch (state) {
            case "android.intent.action.ACTION_GATT_CONNECTED":
                Log.i("EvaluationActivity", "android.intent.action.ACTION_GATT_CONNECTED");
                break;

            case "android.intent.action.ACTION_GATT_DISCONNECTED":
                Log.i("EvaluationActivity", "android.intent.action.ACTION_GATT_DISCONNECTED");
                mTextViewHeartRate.setVisibility(View.GONE);
                mTextViewDevice.setVisibility(View.GONE);
                mIsHeartRateAvailable = false;
                break;

            case "android.intent.action.ACTION_GATT_SERVICES_DISCOVERED":
                Log.i("EvaluationActivity", "android.intent.action.ACTION_GATT_SERVICES_DISCOVERED");
                break;

            case "android.intent.action.ACTION_DATA_AVAILABLE":
                Log.i("EvaluationActivity", "android.intent.action.ACTION_DATA_AVAILABLE");
                break;

            case "android.intent.action.ACTION_NULL_LE_DEVICE":
                Log.i("EvaluationActivity", "android.intent.action.ACTION_NULL_LE_DEVICE");
                mTextViewHeartRate.setVisibility(View.GONE);
                mTextViewDevice.setVisibility(View.GONE);
                mIsHeartRateAvailable = false;
                break;

            default:
                break;
        }
    }

    @Override
    public void onHeartRate(final int heartRate) {

        // The first reading reveals the heart rate and device views.
        if(mTextViewHeartRate.getVisibility() != View.VISIBLE) {
            mTextViewHeartRate.setVisibility(View.VISIBLE);
            mTextViewDevice.setVisibility(View.VISIBLE);
        }

        String stringHeartRateView = heartRate + " " + getString(R.string.bpm_label);
        mTextViewHeartRate.setText(stringHeartRateView);

        // Every reading replaces mHeartRate, even one out of range. The range only decides whether
        // it counts as available.
        this.mHeartRate = heartRate;

        //Heart rate is considered valid only between 40 and 240 bpm
        mIsHeartRateAvailable =  (mHeartRate >= 40 && mHeartRate <= 240);

    }//[END] Life cycle of management of bluetooth device

    /**
     * Registers a new receiver for the GATT and data actions with this activity as its listener,
     * or unregisters and clears it. The null check makes a second unregister do nothing.
     */
    private void registerBluetoothLEReceiver( boolean toRegister ) {
        if( toRegister ) {
            // Initialize intent-filter
            IntentFilter intentFilter = new IntentFilter( ".receivers.BluetoothLEReceiver" );
            // Specify actions intent will be listening
            intentFilter.addAction("android.intent.action.ACTION_GATT_CONNECTED");
            intentFilter.addAction("android.intent.action.ACTION_GATT_DISCONNECTED");
            intentFilter.addAction("android.intent.action.ACTION_GATT_SERVICES_DISCOVERED");
            intentFilter.addAction("android.intent.action.ACTION_DATA_AVAILABLE");
            intentFilter.addAction("android.intent.action.EXTRA_DATA");
            intentFilter.addAction("android.intent.action.ACTION_NULL_LE_DEVICE");

            // Initialize instance of bluetooth receiver
            mBluetoothLEReceiver = new BluetoothLEReceiver();
            // Set the listener
            mBluetoothLEReceiver.setBluetoothLEListener( this );
            // Register intent to the activity
            registerReceiver( mBluetoothLEReceiver, intentFilter );
        } else {
            if (mBluetoothLEReceiver != null) {
                unregisterReceiver(mBluetoothLEReceiver);
                mBluetoothLEReceiver = null;
            }
        }
    }

    //Assigns a stage level to every even (exercise) activity
    private void initStageLevels() {

        int stageLevel = 0;

        for(int i = 0; i < mEvaluation.getProtocols().size(); i++) {
            // Only even indices are stages. Five activities give levels 1, 2 and 3 at indices 0, 2
            // and 4, and the rests keep whatever level they had.
            if(i%2 == 0) {
                mEvaluation.getProtocols().get(i).setStageLevel(stageLevel + 1);
                stageLevel++;
            }
        }
    }

    /**
     * Clears the values captured at stop and catches up on any heart rate prompt that was skipped
     * while the stop dialog was open.
     */
    public void continueEvaluation() {

        Log.i("EvaluationActivity", "mCursor during continue: "+mCursor);

        mIsStoppageVisible = false;

        mIsOnStageStoppage = false;
        mNextStageTime = 0;
        mStageCompletedOnStop=0;

        if(!mTestFinish) {

            if(!mIsCueExpired) {

                // A running rest with no cue means the stage ended while the dialog was open and
                // its prompt was skipped, so the prompt is issued now unless a device reading is
                // valid.
                if(mBoolRestIsRunning && !mIsCueSet) {

                    mIsCueSet = true;
                    mIsCueExpired = true;

                    if(!mIsHeartRateAvailable)
                        displayHeartRatePicker();
                } else
                    mIsCueExpired = false;

            } else{
                // The rest ended during the dialog, so its prompt is dropped and the flag cleared.
                mIsCueExpired = false;
            }

        } else {
            // The last stage ended while the dialog was open: ask for its heart rate, or, with a
            // valid device reading, finish straight away.
            if(!mIsHeartRateAvailable) {
                displayHeartRatePicker();
            } else{
                finishEvaluation();
            }
        }
    }

    //[START] Custom dialog
    private void showPopup(String title, String message, int dialogStyle, String dialogTag) {
        // Removes any dialog with the same tag and commits that removal on the back stack, then
        // shows a new OkCancelDialogFragment under the tag. Each caller uses its title string as
        // the tag.
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();

        Fragment previousFragment = getSupportFragmentManager().findFragmentByTag(dialogTag);
        if(previousFragment != null)
            transaction.remove(previousFragment);

        transaction.addToBackStack(null);
        transaction.commit();

        FragmentManager fragmentManager = getSupportFragmentManager();
        OkCancelDialogFragment dialogFragment = OkCancelDialogFragment.newInstance();
        dialogFragment.setDialogContent(title, message, dialogStyle);
        dialogFragment.show(fragmentManager, dialogTag);
        dialogFragment.setCancelable(false);
    }

    private void showPrematureStoppagePopup() {
        String dialogTag = getString(R.string.eval_premature_stop_dialog_title);
        String title = getString(R.string.eval_premature_stop_dialog_title);
        String message = getString(R.string.eval_premature_stop_dialog_message);

        showPopup(title, message, 1, dialogTag);
    }

    private void showStoppagePopup() {
        // Set before the dialog shows, so stage and rest ends that fire while it is open can tell.
        mIsStoppageVisible = true;

        String dialogTag = getString(R.string.eval_dialog_title);
        String title = getString(R.string.eval_dialog_title);
        String message = getString(R.string.eval_dialog_message);

        showPopup(title, message, 3, dialogTag);
    }

    private void showErrorInvalidData() {
        String dialogTag = getString(R.string.error);
        String title = getString(R.string.error);
        // The message names the patient and equipment ids whose protocol came back empty.
        String message = String.format(getString(R.string.no_activity_error), mPatient.getPatientId()+"", mEquipment.getEquipmentId()+"");

        showPopup(title, message, 1, dialogTag);
    }
    //[END] Custom dialog

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        Activity currentActivity = mListActivities.get(position);

        // Only pages behind the cursor are done. The even ones among them show their recorded
        // heart rate, or the remove text when none is above 0, and a tap opens the edit picker.
        if(position < mCursor) {
            if (currentActivity.getHeartRate() > 0 && position%2==0) {
                mEditTextHeartRate.setText(String.valueOf(currentActivity.getHeartRate()));
                mEditTextHeartRate.setVisibility(View.VISIBLE);
                mImageViewHeart.setVisibility(View.VISIBLE);
            }
            else if (currentActivity.getHeartRate() < 1 && position%2==0) {
                mEditTextHeartRate.setText(getString(R.string.remove));
                mEditTextHeartRate.setVisibility(View.VISIBLE);
                mImageViewHeart.setVisibility(View.VISIBLE);
            } else {
                mEditTextHeartRate.setVisibility(View.GONE);
                mImageViewHeart.setVisibility(View.GONE);
            }
        } else {
            mEditTextHeartRate.setVisibility(View.GONE);
            mImageViewHeart.setVisibility(View.GONE);
        }

        // Treadmill settings follow the selected page, except on pages whose kind is
        // "rest_activity".
        if(mEquipment.getKind().equals("treadmill") && !currentActivity.getKind().equals("rest_activity"))
            setTreadmillValues(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        Log.i("EvaluationActivity", "current scrolled stage is not equal to cursor: "+ (mViewPagerActivity.getCurrentItem() != mCursor));

        //Outside the test, show the time of the selected stage
        if(!mBoolRestIsRunning && !mBoolActivityIsRunning && !mBoolWarmupIsRunning) {

            // Outside the test, the time shown follows whichever page is selected.
            int currentItem = mViewPagerActivity.getCurrentItem();
            String currentItemTime = mListActivities.get(currentItem).getTime()  + " sec";
            mTextViewCurrentTime.setText(currentItemTime);
        } else {
            // Once the user lets go on another page during the test, the pager returns to the
            // cursor after 2 s.
            if(mViewPagerActivity.getCurrentItem() != mCursor && state==ViewPager.SCROLL_STATE_IDLE)
                startTransitionCurrentPage();
        }

    }
}
