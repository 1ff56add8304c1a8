/*
 * Shows the patients stored in the application's database as a vertical list and passes on results
 * from the screens started from it. onCreate builds the views before it loads the patients, so the
 * RecyclerView exists when the adapter is attached. mPatients is the list object given to
 * PatientsAdapter, so onActivityResult can replace an entry in it and then notify the adapter. The
 * right toolbar button opens PatientCreateActivity with request code 10, and its outcome also
 * closes this screen; results under request code 60 update one row in place.
 */
package com.mivovel.evaldm.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.adapters.PatientsAdapter;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.utils.DividerItemDecoration;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * <b>PatientListActivity Class</b><br/>
 * The activity that displays list of patients.
 */
public class PatientListActivity extends AppCompatActivity implements View.OnClickListener
{
    private RecyclerView mRecyclerViewPatientList;
    private PatientsAdapter mAdapter;
    /**
     * Loaded once in onCreate. Entries are replaced by index in onActivityResult and are never
     * added or removed here.
     */
    private ArrayList<Patient> mPatients;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_list);

        EvalDMApplication application = EvalDMApplication.getInstance();
        initViews();
        mPatients = application.getDatabaseHelper().getPatients();
        mAdapter = new PatientsAdapter(mPatients, this);
        mRecyclerViewPatientList.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 is the request used by the add button. Either outcome closes this list, and on
        // success the create screen's data intent is passed unchanged to whoever started this
        // activity.
        if (requestCode == 10)
        {
            if (resultCode == RESULT_OK)
            {
                setResult(RESULT_OK, data);
                finish();
            }
            else if (resultCode == RESULT_CANCELED)
            {
                finish();
            }
        }
        else if (requestCode == 60 && resultCode == RESULT_OK)
        {
            // A missing position gives -1 and a missing patient extra gives an empty string, and
            // either one makes the check below skip the update. Example: position 3 with a patient
            // JSON string replaces the fourth row.
            int position = data.getIntExtra("position", -1);
            String patientDetailStringExtra;
            if (data.hasExtra("patient"))
            {
                patientDetailStringExtra = data.getStringExtra("patient");
            }
            else
            {
                patientDetailStringExtra = "";
            }

            if (position > -1 && !patientDetailStringExtra.isEmpty())
            {
                Patient patientDetail = new Gson().fromJson(patientDetailStringExtra, Patient.class);
                // Overwrites the entry in the list handed to the adapter, and the full refresh
                // then redraws it. The position must be within the list size for set to succeed.
                mPatients.set(position, patientDetail);
                mAdapter.notifyDataSetChanged();
                Log.i("PatientListActivity", "List should be refreshed right now!");
            }
        }
    }

    /**
     * Method used to init views.
     */
    private void initViews()
    {
        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Recycler View
        mRecyclerViewPatientList = findViewById(R.id.recycler_patient_list);
        // A fixed size lets the RecyclerView skip re-measuring itself when row contents change,
        // such as the in-place update in onActivityResult.
        mRecyclerViewPatientList.setHasFixedSize(true);
        mRecyclerViewPatientList.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(this, R.drawable.separator_full), DividerItemDecoration.VERTICAL));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerViewPatientList.setLayoutManager(layoutManager);

        // Toolbar Button Left
        ImageButton imageButtonLeft = findViewById(R.id.button_toolbar_left);
        imageButtonLeft.setImageResource(R.drawable.button_back);
        imageButtonLeft.setVisibility(View.VISIBLE);
        imageButtonLeft.setOnClickListener(this);

        // Toolbar Button Right
        ImageButton imageButtonRight = findViewById(R.id.button_toolbar_right);
        imageButtonRight.setImageResource(R.drawable.button_add);
        imageButtonRight.setVisibility(View.VISIBLE);
        imageButtonRight.setOnClickListener(this);

        // Toolbar Title
        TextView textViewToolbarTitle = findViewById(R.id.textview_toolbar_title);
        textViewToolbarTitle.setText(getString(R.string.patients));
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;
        switch (view.getId())
        {
            case R.id.button_toolbar_left:
                finish();
                break;
            case R.id.button_toolbar_right:
                intent = new Intent(this, PatientCreateActivity.class);
                // Request code 10 sends the create screen's result to the first branch of
                // onActivityResult.
                startActivityForResult(intent, 10);
                break;
        }
    }
}
