/*
 * Lists evaluations in a RecyclerView. Each row looks up its patient and equipment through the
 * application's database helper and shows the patient's name and gender icon, a localized date and
 * time, the evaluated MET value and an equipment icon. An empty list gets a placeholder entry with
 * id -5 that shows only the no-evaluation message. Tapping a real row serializes its evaluation to
 * JSON, returns it to EvaluationListActivity as its OK result and finishes that activity.
 */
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

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.pages.EvaluationListActivity;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;
import com.mivovel.evaldm.utils.Tools;
import com.google.gson.Gson;

import java.util.ArrayList;

public class EvaluationsAdapter extends RecyclerView.Adapter<EvaluationsAdapter.EvaluationsViewHolder> {

    private ArrayList<Evaluation> mEvaluations;
    private Context mContext;
    /**
     * Taken from the application instance and used for two lookups on every bind of a real row.
     */
    private EvalDMDatabaseHelper mDbHelper;
    private final int BOGUS_EVALUATION_ID = -5;

    public EvaluationsAdapter(ArrayList<Evaluation> evaluations, Context context) {
        mEvaluations = evaluations;
        mContext = context;

        mDbHelper = EvalDMApplication.getInstance().getDatabaseHelper();

        // Placeholder row shown when there is no evaluation
        if ( mEvaluations.isEmpty() ) {
            Evaluation bogusEvaluation = new Evaluation();
            bogusEvaluation.setEvaluationId(BOGUS_EVALUATION_ID);

            // The placeholder goes into the caller's list, and nothing in this adapter removes it
            // later.
            mEvaluations.add(bogusEvaluation);
        }
    }

    @Override
    public EvaluationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowEvaluation = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_evaluation, parent, false);

        return new EvaluationsViewHolder(rowEvaluation);
    }

    @Override
    public void onBindViewHolder(EvaluationsViewHolder holder, int position) {
        Evaluation evaluation = mEvaluations.get(position);

        // Placeholder row: everything but the name line is hidden, and it receives no tag nor clicks.
        if ( evaluation.getEvaluationId() == BOGUS_EVALUATION_ID ) {
            holder.mView.setOnClickListener(null);
            holder.mImageViewManWoman.setVisibility(View.GONE);
            holder.mImageEquipment.setVisibility(View.GONE);

            holder.mTextViewDate.setVisibility(View.GONE);
            holder.mTextViewMETs.setVisibility(View.GONE);
            holder.mTextViewMetsLabel.setVisibility(View.GONE);

            // The placeholder uses the patient-name view for the message.
            holder.mTextViewPatientName.setText(mContext.getString(R.string.no_evaluation_available));
        } else {
            int patientId = evaluation.getPatient();
            // Each lookup passes the id together with the upload state stored on the evaluation.
            Patient patient = mDbHelper.getPatient(patientId, evaluation.getPatientUploadState());
            int equipmentId = evaluation.getEquipment();
            Equipment equipment = mDbHelper.getEquipment(equipmentId, evaluation.getEquipmentUploadState());

            Log.i("EvaluationsAdapter", "Evaluation Id: " + evaluation.getEvaluationId() +
                " Patient state: " + evaluation.getPatientUploadState() +
                " Patient Id: " + evaluation.getPatient());

            // If the equipment is not found, nothing in the row is set. If only the patient is
            // missing, the name and gender icon keep whatever the row showed before.
            if ( equipment != null) {
                if ( patient != null ) {
                    holder.mTextViewPatientName.setText(patient.getName());
                    setPatientIcon(holder.mImageViewManWoman, patient.getGender());
                } else {
                    Log.i("EvaluationsAdapter", "null -__-");
                }
                if ( !evaluation.getSessionDate().isEmpty() ) {
                    // The stored date is parsed once, then formatted twice with the same pattern,
                    // once for the date and once for the time, and the two are joined with ", ".
                    String date = Tools.parseDateForEvaluation(evaluation.getSessionDate());
                    String dateString = Tools.getLocalizeDateFormat(holder.mView.getContext(), date,
                            "MM/dd/yy, h:mm a");
                    String time = Tools.getLocalizeTimeFormat(holder.mView.getContext(), date,
                            "MM/dd/yy, h:mm a");
                    dateString += ", " + time;

                    holder.mTextViewDate.setText(dateString);
                } else {
                    holder.mTextViewDate.setText("");
                }
                // The MET value is shown only when the upload state equals 1, with two decimals,
                // so 5.678 shows as "5.68". String.format uses the default locale, so the
                // separator may be a comma. Any other state shows "--".
                if ( evaluation.getUploadState() == 1 ) {
                    holder.mTextViewMETs.setText(String.format("%.2f",
                                    evaluation.getEvaluatedMET()));
                } else {
                    holder.mTextViewMETs.setText("--");
                }
                // The tag is set only on real rows whose equipment was found, and the click
                // listener casts it back to an int.
                holder.mView.setTag(position);

                setEquipmentImage(holder.mImageEquipment, equipment);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mEvaluations.size();
    }

    public class EvaluationsViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageViewManWoman;
        public ImageView mImageEquipment;
        public TextView mTextViewPatientName;
        public TextView mTextViewDate;
        public TextView mTextViewMETs;
        public TextView mTextViewMetsLabel;
        public View mView;

        public EvaluationsViewHolder(View view) {
            super(view);

            mImageViewManWoman = view.findViewById(R.id.imageview_man_woman);
            mImageEquipment = view.findViewById(R.id.imageview_equipment);
            mTextViewPatientName = view.findViewById(R.id.textview_patient_name);
            mTextViewDate = view.findViewById(R.id.textview_evaluation_date);
            mTextViewMETs = view.findViewById(R.id.textview_label1);
            mTextViewMetsLabel = view.findViewById(R.id.textview_label2);
            mView = view;

            // Set once per holder; placeholder binds clear it, and the click looks up the current
            // entry through the position tag.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();

                    Evaluation evaluation = mEvaluations.get(position);

                    Gson gson = new Gson();

                    String evaluationModel = gson.toJson(evaluation);

                    Intent evaluationData = new Intent();
                    evaluationData.putExtra("evaluation", evaluationModel);

                    // The row's context must be an EvaluationListActivity, or this cast throws.
                    EvaluationListActivity evaluationListActivity = (EvaluationListActivity) view.getContext();
                    evaluationListActivity.setResult(EvaluationListActivity.RESULT_OK, evaluationData);

                    evaluationListActivity.finish();
                }
            });

        }
    }


    private void setPatientIcon(ImageView patientImage, String gender) {
        // Only "male", in any letter case, gets the men icon; every other value gets the women
        // icon.
        if ( gender.equalsIgnoreCase("male") ) {
            patientImage.setImageResource(R.drawable.ic_men);
        } else {
            patientImage.setImageResource(R.drawable.ic_women);
        }
    }

    /**
     * Unknown kinds get the unset icon, and step icons depend on the height count.
     */
    private void setEquipmentImage(ImageView equipmentImage, Equipment equipment) {
        switch (equipment.getKind()) {
            case "treadmill" :
                equipmentImage.setImageResource(R.drawable.ic_treadmill);
                break;

            case "bike" :
                equipmentImage.setImageResource(R.drawable.ic_bike);
                break;
            case "elliptical" :
                equipmentImage.setImageResource(R.drawable.ic_elliptical);
                break;
            case "rower" :
                equipmentImage.setImageResource(R.drawable.ic_rower);
                break;

            case "stair" :
                equipmentImage.setImageResource(R.drawable.ic_stair);
                break;
            case "stairs" :
                equipmentImage.setImageResource(R.drawable.ic_stair);
                break;
            case "step" :
                setEquipmentStepImage(equipmentImage, equipment.getHeights());
                break;
            case "step_i" :
                equipmentImage.setImageResource(R.drawable.ic_step_i);
                break;
            default:
                equipmentImage.setImageResource(R.drawable.ic_step_unset);
                break;
        }
    }

    /**
     * Counts 1 to 6 each have their own icon; any other count gets the no-step icon.
     */
    private void setEquipmentStepImage(ImageView equipmentImage, int heights) {
        switch (heights) {
            case 6 :
                equipmentImage.setImageResource(R.drawable.ic_step_6);
                break;
            case 5 :
                equipmentImage.setImageResource(R.drawable.ic_step_5);
                break;
            case 4 :
                equipmentImage.setImageResource(R.drawable.ic_step_4);
                break;
            case 3 :
                equipmentImage.setImageResource(R.drawable.ic_step_3);
                break;
            case 2 :
                equipmentImage.setImageResource(R.drawable.ic_step_2);
                break;
            case 1 :
                equipmentImage.setImageResource(R.drawable.ic_step_1);
                break;
            default:
                equipmentImage.setImageResource(R.drawable.ic_step_none);
                break;

        }
    }

}
