/*
 * Builds ViewPager pages from a list of activities: instantiateItem inflates a page for the
 * activity at a position and adds it to the container, and destroyItem takes it out again. The
 * page view itself is the key object handed to the pager, so isViewFromObject compares by
 * identity. A rest activity gets a plain divider layout, while every other kind gets a stage
 * layout filled with its level, value and unit.
 */
package com.mivovel.evaldm.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovel.evaldm.R;
import com.mivovel.evaldm.models.Activity;

import java.util.ArrayList;

/**
 * Pager adapter showing one page per stage of a list of activities.
 */

public class StageAdapter extends PagerAdapter {

    /**
     * Held by reference as passed in, so getCount and instantiateItem always read the list's
     * current contents.
     */
    private ArrayList<Activity> mListActivities;

    public StageAdapter(ArrayList<Activity> activities) {
        mListActivities = activities;
    }

    @Override
    public int getCount() {
        return mListActivities.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated view as its key, so a page matches only when both
        // are the same object.
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        //instantiateItem inflates the page anew, so the old one leaves the container
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Activity activity = mListActivities.get(position);
        View view;

        // Rest activities take the divider layout and nothing is bound to it, so no level, value
        // or unit is shown.
        if (activity.getKind().equals("rest_activity")) {
            view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.item_stage_divider, container, false);
        } else {   //activity it's NOT rest_activity

            view = LayoutInflater
                    .from(container.getContext())
                    .inflate(R.layout.item_stage, container, false);
            TextView textViewStageLevel = view.findViewById(R.id.textview_stage_level);
            // Concatenating with an empty string turns the numeric stage level into text.
            textViewStageLevel.setText("" + activity.getStageLevel());

            TextView textViewStageValue = view.findViewById(R.id.textview_stage_value);
            TextView textViewStageUnit = view.findViewById(R.id.textview_stage_unit);
            // Depending on the generated activity, the value will be differently displayed
            // speed, cadence, power, etc
            if (activity.getKind().equals("bike_activity") ||
                activity.getKind().equals("elliptical_activity") ||
                activity.getKind().equals("rower_activity")) {
                // Only powers above one take the plural unit: a power of 1 shows the singular
                // string and 25 shows the plural one.
                if (activity.getPower() > 1) {
                    // The adapter keeps no Context, so the level view's context supplies the
                    // string resources.
                    textViewStageUnit.setText(textViewStageLevel.getContext().getString(R.string.watts));
                } else {
                    textViewStageUnit.setText(textViewStageLevel.getContext().getString(R.string.watt));
                }
                textViewStageValue.setText("" + activity.getPower());
            } else if (activity.getKind().equals("treadmill_activity")) {
                textViewStageUnit.setText(textViewStageLevel.getContext().getString(R.string.label_speed_meter));
                textViewStageValue.setText("" + activity.getSpeed());
            } else {
                textViewStageUnit.setText(textViewStageLevel.getContext().getString(R.string.mpm));
                textViewStageValue.setText("" + activity.getCadence());
            }
        }

        // The page must be in the container before it is returned as its own key.
        container.addView(view);
        return view;
    }
}
