/*
 * Displays the stored evaluations as a vertical list. In onCreate it reads every evaluation, with
 * its session dates, once from the application's database helper and hands that list to an
 * adapter. The back button in the toolbar closes the screen.
 */
package com.mivovel.evaldm.pages;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.adapters.EvaluationsAdapter;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.utils.DividerItemDecoration;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;

import java.util.ArrayList;

public class EvaluationListActivity extends AppCompatActivity implements View.OnClickListener{
    private RecyclerView mRecyclerViewEvaluation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The patient list layout is reused here, so the toolbar and recycler view are looked up
        // by that layout's ids.
        setContentView(R.layout.activity_patient_list);
        EvalDMApplication application = EvalDMApplication.getInstance();
        EvalDMDatabaseHelper dbHelper = application.getDatabaseHelper();
        // This must run before setAdapter below, because it assigns mRecyclerViewEvaluation;
        // without it the field is still null.
        initViews();
        // The query runs only here, in onCreate, so the list shows the database as it was when the
        // screen was created.
        ArrayList<Evaluation> evaluations = dbHelper.getAllEvaluationWithSessionDates();
        EvaluationsAdapter adapter = new EvaluationsAdapter( evaluations,this);
        mRecyclerViewEvaluation.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // The back button is the only view given this listener, so any click arriving here closes
        // the screen.
        finish();
    }

    private void initViews(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.textview_toolbar_title);
        toolbarTitle.setText(getString(R.string.evaluations));
        mRecyclerViewEvaluation = findViewById(R.id.recycler_patient_list);
        // Tells the recycler view that adapter changes do not change its own size, so it can skip
        // a full relayout on each change.
        mRecyclerViewEvaluation.setHasFixedSize(true);
        mRecyclerViewEvaluation.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(this, R.drawable.separator_full), 1));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewEvaluation.setLayoutManager(layoutManager);
        ImageButton buttonBack = findViewById(R.id.button_toolbar_left);
        buttonBack.setImageResource(R.drawable.button_back);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(this);
    }


}
