/*
 * Shows a date dialog preset to the year, month and day passed in the arguments, and hands the
 * chosen date to PatientCreateActivity through updateDate. The selectable range is bounded by a
 * latest and an earliest date from Tools helpers.
 */
package com.mivovel.evaldm.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import com.mivovel.evaldm.pages.PatientCreateActivity;
import com.mivovel.evaldm.utils.Tools;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {


    /**
     * monthSet is 1-based, so March is 3; onCreateDialog subtracts one for the platform picker.
     */
    public static DatePickerFragment newInstance(int yearSet, int monthSet, int daySet) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", yearSet);
        args.putInt("month", monthSet);
        args.putInt("day", daySet);
        datePickerFragment.setArguments(args);
        return datePickerFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year  = getArguments().getInt("year");
        int month = getArguments().getInt("month");
        int day   = getArguments().getInt("day");

        Log.i("DatePickerFragment", "date set: " + year + "-" + month + "-" + day);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month-1, day);

        // The preset date is rebuilt as year-month-day text so Tools.computeAge can give the age
        // it stands for, and that age picks how the earliest bound is set.
        String date = year + "-" + month + "-" + day;
        double age = Tools.computeAge(date);
        // Limit the range of selectable birth dates
        datePickerDialog.getDatePicker().setMaxDate(Tools.getDate(5, true));
        if (age<=110) {
            datePickerDialog.getDatePicker().setMinDate(Tools.getDate(110, true));
        }
        else {
            // For ages above 110 the bound comes from the age plus one, so an age of 112.4 gives
            // 113 and the preset date stays selectable.
            int subtractByTheActualDate = (int) age + 1;

            datePickerDialog.getDatePicker().setMinDate(Tools.getDate(subtractByTheActualDate, true));
        }

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        PatientCreateActivity activityCreatePatient = (PatientCreateActivity)getActivity();
        //We have to add +1 because the DatePicker month is zero-based
        activityCreatePatient.updateDate(year, month+1, day);
    }
}
