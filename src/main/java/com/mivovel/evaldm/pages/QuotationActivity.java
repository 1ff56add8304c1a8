/*
 * Lets the user pick a quotation level on a slider after an evaluation, then returns the
 * evaluation, filled in with engine results, to the caller. The evaluation arrives as JSON in the
 * "evaluation" extra. onCreate trims its protocol list with removeUnwantedStages before
 * initLast2Stages reads indices from it, and the views must exist before showQuoteTime(-1)
 * disables the footer button. Each slider move passes a level to DMEngineInterface for a duration
 * and a quote, and the quote is kept in mQuote. The footer button stores the quote, runs evaluate
 * and returns the evaluation as JSON with RESULT_OK; back and the toolbar button return
 * RESULT_CANCELED.
 */
package com.mivovel.evaldm.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivovel.dmengine.DMEngineInterface;
import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.models.Activity;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * <b>QuotationActivity Class</b><br/>
 * The activity used to show evaluation quotation.
 */
public class QuotationActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private Patient mPatient;
    private Evaluation mEvaluation;
    private TextView mTextViewQuoteTime;
    private TextView mTextViewQuote;
    private SeekBar mSeekBarQuote;
    private ImageButton mFooterIcon;
    private TextView mTextViewStageLevel;
    private TextView mTextViewStageValue;
    private TextView mTextViewStageUnit;
    private TextView mTextViewStageLevel2;
    private TextView mTextViewStageValue2;
    private TextView mTextViewStageUnit2;
    private TextView mTextViewStageCompleted;
    private TextView mTextViewStageCompleted2;
    private int mFixedIncline;
    private int mFixedSpeed;
    /**
     * Quote for the selected slider level. It stays 0 until the slider is first moved and is
     * written into the evaluation when the footer button is pressed.
     */
    private float mQuote = 0.0f;
    private ImageView mStageDivider;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotation);

        EvalDMApplication application = EvalDMApplication.getInstance();
        mPatient = application.getCurrentPatient();

        Gson gson = new Gson();
        String evaluationResultStringExtra = getIntent().getStringExtra("evaluation");
        mEvaluation = gson.fromJson(evaluationResultStringExtra, Evaluation.class);
        // The fixed speed and incline are read only when the first protocol entry is a treadmill
        // activity; otherwise both fields keep their default of 0.
        if (mEvaluation.getProtocols().get(0).getKind().equals("treadmill_activity"))
        {
            mFixedSpeed = getIntent().getIntExtra("fixedSpeed", -1);
            mFixedIncline = getIntent().getIntExtra("fixed_incline", -1);
        }

        // Must run before initLast2Stages, which indexes into the trimmed protocol list.
        removeUnwantedStages();
        initViews();
        // Level -1 starts the screen with the footer button disabled and a zero quote, so nothing
        // can be sent before a level is chosen.
        showQuoteTime(-1);
        initLast2Stages();

        Log.i("QuotationActivity", "Evaluation Result: " + gson.toJson(mEvaluation));
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Method used to initialise views
     */
    private void initViews()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textViewToolbarTitle = toolbar.findViewById(R.id.textview_toolbar_title);
        textViewToolbarTitle.setText(getString(R.string.quotation));
        ImageButton buttonToolbarLeft = findViewById(R.id.button_toolbar_left);
        buttonToolbarLeft.setOnClickListener(this);

        mTextViewStageLevel = findViewById(R.id.textview_stage_level_1);
        mTextViewStageValue = findViewById(R.id.textview_stage_value_1);
        mTextViewStageUnit = findViewById(R.id.textview_stage_unit_1);
        mTextViewStageCompleted = findViewById(R.id.textview_stage_completed_1);
        mTextViewStageLevel2 = findViewById(R.id.textview_stage_level_2);
        mTextViewStageValue2 = findViewById(R.id.textview_stage_value_2);
        mTextViewStageUnit2 = findViewById(R.id.textview_stage_unit_2);
        mStageDivider = findViewById(R.id.imageview_stage_divider);
        mTextViewStageCompleted2 = findViewById(R.id.textview_stage_completed_2);
        mTextViewQuoteTime = findViewById(R.id.textview_quote_time);
        mSeekBarQuote = findViewById(R.id.seekbar_quote);
        // A maximum of 11 gives progress values 0 to 11, which onProgressChanged maps to levels 0
        // to 10.
        mSeekBarQuote.setMax(11);
        mSeekBarQuote.setOnSeekBarChangeListener(this);
        mTextViewQuote = findViewById(R.id.textview_quote);
        mFooterIcon = findViewById(R.id.button_footer_center);
        mFooterIcon.setOnClickListener(this);
    }

    private void initLast2Stages()
    {
        ArrayList<Activity> listActivities = mEvaluation.getProtocols();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Log.i("QuotationActivity", "Activities: " + gson.toJson(listActivities));
        Log.i("QuotationActivity", "Stage Completed: " + mEvaluation.getStageCompleted());
        Log.i("QuotationActivity", "Next Stage Time: " + mEvaluation.getNextStageTime());

        // The next-stage time is in seconds and is split into whole minutes and a remainder; for
        // example, 135 gives 2 minutes and 15 seconds.
        long nextStageTime = mEvaluation.getNextStageTime();
        long minutes = TimeUnit.SECONDS.toMinutes(nextStageTime);
        long seconds = nextStageTime - (60 * minutes);
        String stageStartedFormat = getString(R.string.stage_started);
        String stageCompletedFormat = getString(R.string.stage_completed);

        // Before two stages are completed, the first and third protocol entries are shown, and
        // index 0 is labelled as completed stage 1.
        if ((mEvaluation.getStageCompleted() < 2))
        {
            if (mEvaluation.getNextStageTime() > 0)
            {
                mTextViewStageCompleted2.setText(String.format(stageStartedFormat, minutes, seconds, 2));
            }
            else
            {
                mTextViewStageCompleted2.setText(getString(R.string.stage_2_not_started));
            }
            initFirstStage(listActivities.get(0));
            initSecondStage(listActivities.get(2));
            mTextViewStageCompleted.setText(String.format(stageCompletedFormat, 1));
        }
        else
        {

            int first;
            int second;
            // While a stage is running, the shown pair is the completed index and the index two
            // ahead of it; otherwise the pair ends at the completed index. Example: stageCompleted
            // 4 shows indices 4 and 6 while running, or 2 and 4 when not.
            if (mEvaluation.getNextStageTime() > 0)
            {
                first = mEvaluation.getStageCompleted();
                second = mEvaluation.getStageCompleted() + 2;
                // Labels use the count of non-rest entries up to that index, not the raw index.
                int stageLevel = getActiveStages(second);
                mTextViewStageCompleted2.setText(String.format(stageStartedFormat, minutes, seconds, stageLevel));
            }
            else
            {
                first = mEvaluation.getStageCompleted() - 2;
                second = mEvaluation.getStageCompleted();
                int stageLevel = getActiveStages(second);
                mTextViewStageCompleted2.setText(String.format(stageCompletedFormat, stageLevel));
            }

            int stageLevel = getActiveStages(first);
            initFirstStage(listActivities.get(first));
            initSecondStage(listActivities.get(second));
            mTextViewStageCompleted.setText(String.format(stageCompletedFormat, stageLevel));
        }
    }

    /**
     * Method used to know just the active (cardio) stages
     * @param stageCompleted the stage that was completed
     * @return the amount of active stages completed until that moment
     */
    private int getActiveStages(int stageCompleted)
    {
        int activeStages = 0;
        ArrayList<Activity> activities = mEvaluation.getProtocols();
        // Counts indices 0 through stageCompleted inclusive and skips rest_activity kinds,
        // ignoring case. Example: bike, rest, bike, rest, bike with 4 gives 3.
        for (int x = 0; x < stageCompleted + 1; x++)
        {
            if (!activities.get(x).getKind().equalsIgnoreCase("rest_activity"))
            {
                activeStages++;
            }
        }
        return activeStages;
    }

    /**
     * Method use to remove unwanted stages.
     */
    private void removeUnwantedStages()
    {
        int totalStagesSize = mEvaluation.getProtocols().size();
        Log.i("QuotationActivity", "Total evaluation activities: " + totalStagesSize);
        int allowedStages;
        // Keeps the protocol entries from 0 up to allowedStages inclusive. Example: with 10
        // entries, stageCompleted 4 and a running stage, the bound is 4+2=6, raised to 8, so
        // indices 0 to 8 stay; with no running stage it is 4, raised to 6, so 0 to 6 stay.
        if (mEvaluation.getNextStageTime() > 0)
        {
            allowedStages = mEvaluation.getStageCompleted() + 2;
        }
        else
        {
            allowedStages = mEvaluation.getStageCompleted();
        }
        if (totalStagesSize - allowedStages > 0)
        {
            allowedStages = allowedStages + 2;
        }
        // When the bound reaches the list size, the list is left as it is.
        if (allowedStages < totalStagesSize)
        {
            Log.i("QuotationActivity", "Allowed stages: " + allowedStages);
            ArrayList<Activity> activities = new ArrayList<>();
            for (int x = 0; x <= allowedStages; x++)
            {
                activities.add(mEvaluation.getProtocols().get(x));
            }
            mEvaluation.setProtocols(activities);
        }
    }


    /**
     * Computes the evaluated and health METs and the percentile, and stores them in the evaluation.
     */
    private void evaluate()
    {
        float evaluatedMET = DMEngineInterface.evaluateMets(mEvaluation);
        float healthMET = DMEngineInterface.capaAerobie_GetHealthMET(mPatient);
        // This equals the evaluated METs as a rounded percentage of the health METs: 9 against 10
        // gives -10 + 100 = 90.
        int healthMETPercentage = Math.round(((evaluatedMET - healthMET) / healthMET) * 100 + 100);
        DMEngineInterface.Percentile percentileStructure = DMEngineInterface.capaAerobie_GetPercentile(evaluatedMET, mPatient);
        float percentile = percentileStructure.percentile;
        int accuracy = percentileStructure.accuracy;
        // All five results are stored in mEvaluation, which onClick serializes straight
        // afterwards.
        mEvaluation.setEvaluatedMET(evaluatedMET);
        mEvaluation.setHealthMETPercentage(healthMETPercentage);
        mEvaluation.setHealthMET(healthMET);
        mEvaluation.setPercentile(percentile);
        mEvaluation.setPercentileAccuracy(accuracy);
    }

    /**
     * Method used to overwrite first stage data, (Bike, elliptical, rower and treadmill data).
     */
    private void initFirstStage(Activity firstActivity)
    {
        mTextViewStageLevel.setText("" + firstActivity.getStageLevel());
        // Bike, rower and elliptical show power in watts, treadmill shows speed, and any other
        // kind falls back to cadence.
        switch (firstActivity.getKind())
        {
            case "bike_activity":
            case "rower_activity":
            case "elliptical_activity":
                mTextViewStageValue.setText("" + firstActivity.getPower());
                mTextViewStageUnit.setText(getString(R.string.watts));
                break;
            case "treadmill_activity":
                mTextViewStageValue.setText("" + firstActivity.getSpeed());
                mTextViewStageUnit.setText(getString(R.string.label_speed_meter));
                break;
            default:
                mTextViewStageValue.setText("" + firstActivity.getCadence());
                mTextViewStageUnit.setText(getString(R.string.mpm));
                break;
        }
    }

    /**
     * Method used to overwrite second stage data, (Bike, elliptical, rower and treadmill data).
     */
    private void initSecondStage(Activity secondActivity)
    {
        // The divider becomes visible only once a second stage is filled in.
        mStageDivider.setVisibility(View.VISIBLE);
        mTextViewStageLevel2.setText("" + secondActivity.getStageLevel());

        switch (secondActivity.getKind())
        {
            case "bike_activity":
            case "elliptical_activity":
            case "rower_activity":
                mTextViewStageUnit2.setText(getString(R.string.watts));
                mTextViewStageValue2.setText("" + secondActivity.getPower());
                break;
            case "treadmill_activity":
                mTextViewStageValue2.setText("" + secondActivity.getSpeed());
                mTextViewStageUnit2.setText(getString(R.string.label_speed_meter));
                break;
            default:
                mTextViewStageUnit2.setText(getString(R.string.mpm));
                mTextViewStageValue2.setText("" + secondActivity.getCadence());
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button_footer_center:
                // The quote is set before evaluate and serialization. The footer button is enabled
                // only after a level is chosen, so by then mQuote holds a value from the engine.
                mEvaluation.setQuote(mQuote);

                evaluate();
                // Gson rejects NaN and infinite floats by default; this builder lets such values
                // from the engine serialize instead of throwing.
                Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
                Intent intent = new Intent();
                intent.putExtra("evaluation", gson.toJson(mEvaluation));
                Log.i("QuotationActivity", "Evaluation: " + gson.toJson(mEvaluation));
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.button_toolbar_left:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Progress 0 would give -1, the disabled state, so it is clamped to level 0 and the thumb
        // is pushed back to 1.
        int level = progress - 1;
        Log.i("QuotationActivity", "quote: " + level);
        if (level < 0)
        {
            level = 0;
            mSeekBarQuote.setProgress(1);
        }
        showQuoteTime(level);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    private void showQuoteTime(int level)
    {
        // Any level of 0 or above enables the footer and asks the engine for that level. Level -1
        // shows the slider label and a zero quote instead.
        boolean enable = level > -1;
        mFooterIcon.setEnabled(enable);
        if (enable)
        {
            mFooterIcon.setImageResource(R.drawable.quote_default);
            long quoteTime = DMEngineInterface.getQuotationTime(level);
            long minutes = TimeUnit.SECONDS.toMinutes(quoteTime);
            // The quotation time is treated as seconds and split into minutes and a remainder, as
            // in initLast2Stages.
            long seconds = quoteTime - 60 * minutes;
            String quoteTimeEffort = String.format(getString(R.string.quote_time_effort), minutes, seconds);
            mTextViewQuoteTime.setText(quoteTimeEffort);
            mQuote = DMEngineInterface.getQuotationQuote(level);
            // The label is built as HTML so the word and the value can take two colours, and
            // Html.fromHtml turns it into styled text.
            String quote = "<font color=\"#000\">" + getString(R.string.quotation) + ": </font><font color=\"#2595D6\">" + mQuote + "</font>";
            mTextViewQuote.setText(Html.fromHtml(quote));
        }
        else
        {
            mFooterIcon.setImageResource(R.drawable.quote_disable);
            mTextViewQuoteTime.setText(R.string.quote_slider_label);
            String quote = "<font color=\"#000\">" + getString(R.string.quotation) + ": </font><font color=\"#2595D6\">" + 0 + "</font>";
            mTextViewQuote.setText(Html.fromHtml(quote));
        }
    }
}
