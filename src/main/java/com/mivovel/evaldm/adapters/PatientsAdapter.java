package com.mivovel.evaldm.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovel.dmengine.DMEngineInterface;
import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.pages.PatientCreateActivity;
import com.mivovel.evaldm.pages.PatientListActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Lists patients in a RecyclerView. A tap returns the chosen patient to PatientListActivity as
 * JSON, and a long press opens it for editing. The context passed in must be a
 * PatientListActivity, because both handlers cast to it.
 */
public class PatientsAdapter extends RecyclerView.Adapter<PatientsAdapter.PatientsViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    //
    //Private members
    //
    private ArrayList<Patient> mPatientList;
    private Context mContext;
    private final int mBogusPatientId = -5;
    private EvalDMApplication mApplication;

    /**
     * The caller's list is stored by reference, so adding the placeholder below also adds it to
     * the caller's list.
     */
    public PatientsAdapter(ArrayList<Patient> patientList, Context context) {
        mPatientList = patientList;
        mContext = context;
        mApplication = EvalDMApplication.getInstance();

        //if list is empty, create a fake patient to notify the user that there are no patient available, and provide a clue
        if (mPatientList.isEmpty()) {
            Patient patient = new Patient();
            patient.setPatientId(mBogusPatientId);
            patient.setFirstName(mContext.getString(R.string.no_profile_available));
            patient.setLastName(mContext.getString(R.string.add_new_patient));
            mPatientList.add(patient);
        }
        //else - if mPatientList is not empty, then next the mPatientList will be sorted alphabetically
    }

    @Override
    public int getItemCount() {

        // Every count query re-sorts the list and strips the placeholder, but only when there is
        // more than one entry. A list holding only the placeholder keeps it, so it still shows one
        // row.
        if (mPatientList.size() > 1) {
            Collections.sort(mPatientList, new Comparator<Patient>() {
                @Override
                public int compare(Patient patient, Patient patient2) {
                    //sort mPatientList
                    //sorting list in alphabetical order
                    //if any is bogus patient, return 0
                    int compare = 0;
                    // The sort key is the last name followed by the first name, compared
                    // case-sensitively: "SmithAnn" sorts before "Smithann". Any pair that involves
                    // the placeholder compares as equal, which leaves its position arbitrary until
                    // it is removed below.
                    if (patient.getPatientId() != mBogusPatientId && patient2.getPatientId() != mBogusPatientId) {
                        String lName = patient.getLastName() + patient.getFirstName();
                        String lName2 = patient2.getLastName() + patient2.getFirstName();
                        compare = lName.compareTo(lName2);
                    }
                    return compare;
                }
            });
            //remove bogus Patient
            Iterator<Patient> iterator = mPatientList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getPatientId() == mBogusPatientId) {
                    iterator.remove();
                }
            }
        }
        return mPatientList.size();
    }


    //
    //Rewrite abstract methods
    //

    @Override
    public void onBindViewHolder(PatientsViewHolder holder, int position) {

        Patient patient = mPatientList.get(position);

        // The placeholder row skips the database lookup and only shows its two strings.
        if (patient.getPatientId() != mBogusPatientId) {
            Evaluation evaluation = mApplication.getDatabaseHelper().getLatestEvaluation(patient.getPatientId());

            Log.i("PatientsAdapter", "Patient ID: " + patient.getPatientId());
            //for old patients that at first didn't have the estimation methode saved
            if (patient.getEstimationMethode().equalsIgnoreCase("null") && evaluation != null) {
                patient.setEstimationMethode(evaluation.getEstimationMethod());
            }
            //
            //bind the data
            //
            if (patient.getGender().equalsIgnoreCase("male")) {
                holder.mImageViewManWoman.setImageResource(R.drawable.ic_men);
            } else {
                holder.mImageViewManWoman.setImageResource(R.drawable.ic_women);
            }
            holder.mTextViewPatientName.setText(patient.getName());
            // The cast truncates the age, so 45.9 is shown as 45.
            int yearsOld = (int) patient.getAge();
            holder.mTextViewPatientAge.setText(yearsOld + mContext.getString(R.string.client_list_years));
            // A row recycled from the placeholder gets back the row layout's size and views.
            holder.mTextViewPatientAge.setTextSize(13);
            holder.mImageViewManWoman.setVisibility(View.VISIBLE);
            holder.mTextViewMETs.setVisibility(View.VISIBLE);
            holder.mTextViewMetsLabel.setVisibility(View.VISIBLE);

            //update the tag parameter
            holder.mView.setTag(position);

            //listen to the click and long click on row
            holder.mView.setOnClickListener(this);
            // Both handlers index mPatientList with the position stored in the view tag. That
            // index is only valid while the list keeps the order used at bind time.
            holder.mView.setOnLongClickListener(this);

            //LABEL1 and LABEL2
            if (evaluation != null) {
                // The value is shown to one decimal, so 7.25 becomes "7.3". The decimal separator
                // follows the default locale.
                if (evaluation.getEvaluatedMET() > 0) {
                    holder.mTextViewMETs.setText(String.format("%.1f", evaluation.getEvaluatedMET()));
                } else { //in case for any reason it's 0. let's give it a tiny treatment at least
                    holder.mTextViewMETs.setText("XX");
                }
            } else {   //if it's null then show the estimated METs
                // With no evaluation, METs are estimated from the patient data alone: first a
                // percentile, then a MET value derived from it.
                float estimatedPercentile = DMEngineInterface.estimatePercentile(patient);
                float estimatedMET = DMEngineInterface.capaAerobie_GetMet(estimatedPercentile, patient);
                holder.mTextViewMETs.setText(String.format("%.1f", estimatedMET));
            }
        } else {
            //unpack fake Patient data
            holder.mTextViewPatientName.setText(patient.getFirstName());
            holder.mTextViewPatientAge.setText(patient.getLastName());
            // For the placeholder, the age field shows the second hint at 18sp, and the gender
            // image and MET views are hidden.
            holder.mTextViewPatientAge.setTextSize(18);
            holder.mImageViewManWoman.setVisibility(View.GONE);
            holder.mTextViewMETs.setVisibility(View.GONE);
            holder.mTextViewMetsLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public PatientsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_patient, parent, false);
        return new PatientsViewHolder(view);
    }

    /**
     * Implemented to return the selected Patient
     */
    @Override
    public void onClick(View v) {
        // The tag is the Integer position set in onBindViewHolder.
        int position = (int) v.getTag();
        Patient patient = mPatientList.get(position);

        // Return patient to the Activity
        Gson gson = new Gson();   // This will convert Patient to JSON
        Intent data = new Intent();
        data.putExtra("patient", gson.toJson(patient));

        // Cast to Patient List Activity, so we will have access to the PatientListActivity's methods
        PatientListActivity patientListActivity = (PatientListActivity) mContext;

        patientListActivity.setResult(android.app.Activity.RESULT_OK, data);
        patientListActivity.finish();
    }

    /**
     * Implemented to edit the selected Patient
     */
    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag();
        Patient patient = mPatientList.get(position);
        Gson gson = new Gson();
        Intent intent = new Intent(mContext, PatientCreateActivity.class);
        intent.putExtra("editDetails", true);
        intent.putExtra("position", position);
        intent.putExtra("patient", gson.toJson(patient));

        // Cast to Patient List Activity, so we will have access to the PatientListActivity's methods
        PatientListActivity patientListActivity = (PatientListActivity)mContext;
        patientListActivity.startActivityForResult(intent, 60);
        return true;
    }

    /**
     * ViewHolder
     * We use this one to set the member view, per view elements in the row_patient layout
     * It holds the parts of the row like gender image, name, age and METs
     */
    public static class PatientsViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageViewManWoman;
        public TextView  mTextViewPatientName;
        public TextView  mTextViewPatientAge;
        public TextView  mTextViewMETs;
        public TextView  mTextViewMetsLabel;
        public View mView;  //this to set the setOnClickListener to

        public PatientsViewHolder(View view) {
            super(view);
            mImageViewManWoman   = view.findViewById(R.id.imageview_man_woman);
            mTextViewPatientName = view.findViewById(R.id.textview_patient_name);
            mTextViewPatientAge  = view.findViewById(R.id.textview_patient_age);
            mTextViewMETs        = view.findViewById(R.id.textview_label1);
            mTextViewMetsLabel   = view.findViewById(R.id.textview_label2);

            mView = view;
        }
    }

}
