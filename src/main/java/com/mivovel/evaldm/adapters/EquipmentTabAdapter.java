/*
 * Builds one tab view per string, inflated from item_equipment_tab with its text set, and uses
 * each view itself as the page object. The pager adds a view to the container when it creates a
 * page and removes the same view when it destroys the page.
 */
package com.mivovel.evaldm.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovel.evaldm.R;

import java.util.ArrayList;

/**
 * Custom Pager adapter showing one tab per equipment name.
 * The views used are in the item_equipment_tab layout
 */
public class EquipmentTabAdapter extends PagerAdapter {
    private static final String TAG = EquipmentTabAdapter.class.getSimpleName();

    private ArrayList<String> mEquipmentTabs;

    public EquipmentTabAdapter(Context context, ArrayList<String> equipmentTabs) {
        mEquipmentTabs = equipmentTabs;
    }

    @Override
    public int getCount() {
        return mEquipmentTabs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view as the page key, so a view belongs to a page
        // only when they are the same reference.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_equipment_tab, container, false);
        TextView textViewEquipmentItemName = itemView
                .findViewById(R.id.textView_equipment_item_name);

        textViewEquipmentItemName.setText(mEquipmentTabs.get(position));

        // The view has to be in the container before it is returned, and destroyItem removes that
        // same object.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Returns the held list itself rather than a copy.
     */
    public ArrayList<String> getEquipmentTabs() {
        return mEquipmentTabs;
    }

}
