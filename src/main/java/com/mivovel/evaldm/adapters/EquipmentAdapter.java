/*
 * Lists Equipment records in a RecyclerView. Each row shows an icon chosen from the kind string, a
 * name that falls back to the kind when the name is the text "null", and a detail line built from
 * that kind's fields. If the list is empty at construction, a placeholder entry with id -5 is
 * added, and getItemCount sorts the list by name and strips that placeholder once more than one
 * entry exists. Each row is tagged with its position: a click returns that entry as JSON to
 * EquipmentListActivity as its OK result, and a long click opens EquipmentV3Activity with the
 * position and JSON.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovel.evaldm.R;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.pages.EquipmentListActivity;
import com.mivovel.evaldm.pages.EquipmentV3Activity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class EquipmentAdapter extends RecyclerView.Adapter<EquipmentAdapter.EquipmentViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {
    private ArrayList<Equipment> mEquipments;
    private Context mContext;
    private Gson mGson;
    /**
     * Id that marks the placeholder entry; any entry carrying this id is drawn and treated as the
     * placeholder.
     */
    private final int mBogusEquipmentId = -5;

    public EquipmentAdapter(ArrayList<Equipment> equipments, Context context) {
        // The list is kept by reference, so the placeholder added here and the sorting and removal
        // in getItemCount change the caller's list too.
        mEquipments = equipments;
        mContext = context;

        mGson = new Gson();

        // Placeholder row shown when there is no equipment
        if ( mEquipments.isEmpty() ) {
            Equipment bogusEquipment = new Equipment();
            bogusEquipment.setEquipmentId(mBogusEquipmentId);
            // The placeholder reuses the fields: the name holds the empty-list message and the
            // kind holds the add prompt, which the placeholder branch shows as the title and the
            // details.
            bogusEquipment.setName(mContext.getString(R.string.no_equipment_available));
            bogusEquipment.setKind(mContext.getString(R.string.add_new_equipment));

            mEquipments.add(bogusEquipment);
        }
    }

    @Override
    public EquipmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowEquipment = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_equipment, parent, false);

        return new EquipmentViewHolder(rowEquipment);
    }

    @Override
    public void onBindViewHolder(EquipmentViewHolder holder, int position) {
        Equipment equipment = mEquipments.get(position);

        if ( equipment.getEquipmentId() != mBogusEquipmentId ) {

            // A row recycled from the placeholder gets back the row layout's icon, font and place.
            holder.mImageViewEquipment.setVisibility(View.VISIBLE);
            // The placeholder branch sets 18 sp and puts the details below the name, so a real row
            // resets the size and rule every time.
            holder.mTextViewEquipmentDetails.setTextSize(13);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mTextViewEquipmentDetails
                    .getLayoutParams();
            params.removeRule(RelativeLayout.BELOW);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            holder.mTextViewEquipmentDetails.setLayoutParams(params);

            setEquipmentImage(holder.mImageViewEquipment, equipment);
            // Compared case-insensitively with the literal text "null", so a stored name of "NULL"
            // also falls back to the kind.
            if ( !equipment.getName().equalsIgnoreCase("null") ) {
                holder.mTextViewEquipmentName.setText(equipment.getName());
            } else {
                holder.mTextViewEquipmentName.setText(equipment.getKind());
            }

            renderEquipmentDetails(equipment, holder.mTextViewEquipmentDetails);

            // The position at bind time is what onClick and onLongClick cast back to an int to
            // index the list.
            holder.mView.setTag(position);
            // The adapter itself is the click and long-click listener for every real row.
            holder.mView.setOnClickListener(this);
            holder.mView.setOnLongClickListener(this);
        } else {
            holder.mImageViewEquipment.setVisibility(View.GONE);
            holder.mTextViewEquipmentName.setText(equipment.getName());
            holder.mTextViewEquipmentDetails.setText(equipment.getKind());
            holder.mTextViewEquipmentDetails.setTextSize(18);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mTextViewEquipmentDetails
                    .getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Stacks the details directly under the name instead of at the bottom, because the
            // placeholder row has no icon.
            params.addRule(RelativeLayout.BELOW, R.id.textview_equipment_name);

            holder.mTextViewEquipmentDetails.setLayoutParams(params);
        }

    }

    @Override
    public int getItemCount() {
        // Runs on every count request. With one entry nothing is sorted or removed, so a lone
        // placeholder stays. If the caller adds a real entry next to the placeholder, the size
        // becomes 2, the list is sorted, the placeholder is removed, and the count returned is 1.
        if ( mEquipments.size() > 1 ) {
            Collections.sort(mEquipments, new Comparator<Equipment>(){
                public int compare(Equipment eq1, Equipment eq2) {
                    // String.compareTo is case-sensitive and compares character codes, so "Zeta"
                    // sorts before "alpha".
                    return eq1.getName().compareTo(eq2.getName());
                }
            });

            // Drop the placeholder once real equipment exists
            Iterator<Equipment> iterator = mEquipments.iterator();
            while ( iterator.hasNext() ) {
                if ( iterator.next().getEquipmentId() == mBogusEquipmentId )
                    iterator.remove();
            }
        }

        return mEquipments.size();
    }

    public class EquipmentViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageViewEquipment;
        public TextView mTextViewEquipmentName;
        public TextView mTextViewEquipmentDetails;
        public View mView;

        public EquipmentViewHolder(View view) {
            super(view);

            mImageViewEquipment = view.findViewById(R.id.image_view_equipment_item);
            mTextViewEquipmentName = view.findViewById(R.id.textview_equipment_name);
            mTextViewEquipmentDetails = view.findViewById(R.id.textview_equipment_details);
            mView = view;
        }
    }

    private void renderEquipmentDetails(Equipment equipment, TextView textViewDetails) {
        // Kinds not listed here leave the details text as it was.
        switch (equipment.getKind()) {
            case "treadmill" :
                String speedMessage =  mContext.getString(R.string.label_speed_max);
                String tiltMessage = mContext.getString(R.string.label_incline_max);
                String speedItem = String.format(speedMessage, equipment.getMaximalSpeed());
                String inclineItem;
                if ( equipment.getMaximalIncline() > 0 ) {
                    // The incline is cast to int, so 7.9 shows as 7, and an incline of zero or
                    // less shows the no-tilt label instead.
                    inclineItem = String.format(tiltMessage, (int) equipment.getMaximalIncline());
                } else {
                    inclineItem = mContext.getString(R.string.label_no_tilt);
                }

                String treadmillMessage = speedItem + "\n" + inclineItem;
                textViewDetails.setText(treadmillMessage);
                break;

            case "bike" :
                // Bike, elliptical and rower share the same two strings: an accuracy above 1 (for
                // example 2) takes the plural form, and 1 or less takes the singular.
                if ( equipment.getPowerAccuracy() > 1 ) {
                    textViewDetails
                            .setText(String.format(mContext.getString(R.string.bike_accuracies),
                                    equipment.getPowerAccuracy()));
                } else {
                    textViewDetails
                            .setText(String.format(mContext.getString(R.string.bike_accuracy),
                                    equipment.getPowerAccuracy()));
                }
                break;
            case "elliptical" :
                if ( equipment.getPowerAccuracy() > 1 ) {
                    textViewDetails
                            .setText(String.format(mContext.getString(R.string.bike_accuracies),
                                    equipment.getPowerAccuracy()));
                } else {
                    textViewDetails
                            .setText(String.format(mContext.getString(R.string.bike_accuracy),
                                    equipment.getPowerAccuracy()));
                }
                break;
            case "rower" :
                if ( equipment.getPowerAccuracy() > 1 ) {
                    textViewDetails
                            .setText(String.format(mContext.getString(R.string.bike_accuracies),
                                    equipment.getPowerAccuracy()));
                } else {
                    textViewDetails
                            .setText(String.format(mContext.getString(R.string.bike_accuracy),
                                    equipment.getPowerAccuracy()));
                }
                break;

            case "stair" :
                // For stair and stairs, a height count below 1 shows the no-step text; otherwise
                // only the first height is shown.
                if ( equipment.getHeights() < 1 ) {
                    textViewDetails
                            .setText(mContext.getString(R.string.setting_details_no_step));
                } else {
                    textViewDetails
                            .setText(String.format(mContext.getString(R.string.setting_details_stair),
                                    equipment.getHeight1()));
                }
                break;

            case "stairs" :
                if ( equipment.getHeights() < 1 ) {
                    textViewDetails
                            .setText(mContext.getString(R.string.setting_details_no_step));
                } else {
                    textViewDetails
                            .setText(String.format(mContext.getString(R.string.setting_details_stair),
                                    equipment.getHeight1()));
                }
                break;

            case "step" :
                Log.i("EquipmentAdapter" , "step heights: " + equipment.getHeightList() );
                if ( equipment.getHeights() < 1 ) {
                    textViewDetails
                            .setText(mContext.getString(R.string.setting_details_no_step));
                } else {
                    // A step with at least one height shows its lowest and highest height.
                    textViewDetails.setText(String.format(mContext.getString(R.string.setting_details_step),
                            equipment.getMinHeight(), equipment.getMaxHeight()));
                }
                break;

            case "step_i" :
                textViewDetails.setText(mContext.getString(R.string.step_i_height));
                break;

        }
    }

    /**
     * Picks the icon from the kind string. Step icons depend on the height count, and any unknown
     * kind gets the unset icon.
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
            case "step" :
                setEquipmentStepImage(equipmentImage, equipment.getHeights());
                break;
            case "step_i" :
                equipmentImage.setImageResource(R.drawable.ic_step_i);
                break;
            case "stair":
                equipmentImage.setImageResource(R.drawable.ic_stair);
                break;
            case "stairs":
                equipmentImage.setImageResource(R.drawable.ic_stair);
                break;
            default:
                equipmentImage.setImageResource(R.drawable.ic_step_unset);
                break;
        }
    }

    /**
     * Counts 1 to 6 each have their own icon; 0, negative counts and counts above 6 get the
     * no-step icon.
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


    @Override
    public void onClick(View view) {
        // Relies on the position tag set at bind time, so it indexes the list as it was at the
        // last bind.
        int position = (int) view.getTag();
        Equipment equipment = mEquipments.get(position);

        mGson = new Gson();

        Intent data = new Intent();
        data.putExtra("equipment", mGson.toJson(equipment));

        // The adapter's context must be the EquipmentListActivity, or this cast throws.
        EquipmentListActivity equipmentListActivity = (EquipmentListActivity) mContext;
        equipmentListActivity.setResult(EquipmentListActivity.RESULT_OK, data);

        // Finishing delivers the JSON result to whichever activity started the equipment list.
        equipmentListActivity.finish();
    }

    @Override
    public boolean onLongClick(View view) {
        int position = (int) view.getTag();
        Equipment equipment = mEquipments.get(position);

        mGson = new Gson();
        Intent intent = new Intent(mContext, EquipmentV3Activity.class);
        intent.putExtra("position", position);
        intent.putExtra("equipment", mGson.toJson(equipment));

        EquipmentListActivity equipmentListActivity = (EquipmentListActivity) mContext;

        // The edit result comes back to EquipmentListActivity under request code 60 and carries
        // the position, so the caller can match it to a row.
        equipmentListActivity.startActivityForResult(intent, 60);

        // Returning true consumes the long press, so no click fires after it.
        return true;
    }

}
