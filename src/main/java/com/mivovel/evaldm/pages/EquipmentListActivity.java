/*
 * Lists the stored equipment from the database helper in a vertical RecyclerView with dividers.
 * The add button opens EquipmentV3Activity with request code 20, and its result is passed straight
 * back to this activity's caller. Results with request code 60 carry a list position and equipment
 * JSON, which replace that row in place.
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
import com.mivovel.evaldm.adapters.EquipmentAdapter;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.utils.DividerItemDecoration;
import com.google.gson.Gson;

import java.util.ArrayList;

public class EquipmentListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared with the adapter; onActivityResult replaces entries in this same list and then
     * notifies the adapter.
     */
    private ArrayList<Equipment> mEquipmentList;
    private RecyclerView mRecyclerEquipmentList;
    private EquipmentAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_list);

        // Must run first: it finds the RecyclerView that the adapter is set on below.
        initViews();

        EvalDMApplication application = EvalDMApplication.getInstance();

        mEquipmentList = application.getDatabaseHelper().getEquipments();

        mAdapter = new EquipmentAdapter(mEquipmentList, this);

        mRecyclerEquipmentList.setAdapter(mAdapter);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("EquipmentListActivity", "Request code: "+requestCode + " Result code: "+resultCode);

        // Request 20: on OK the added equipment's data is forwarded to this activity's caller and
        // the list closes; on cancel the list closes without a result.
        if(requestCode == 20){

            if (resultCode == RESULT_OK) {//from add
                setResult(RESULT_OK, data);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }



        }else if(requestCode == 60){

            if (resultCode == RESULT_OK) {

                // Both the position (defaulting to -1) and the JSON (defaulting to empty) must be
                // present. For example, position 2 replaces the third row.
                int position = data.getIntExtra("position", -1);
                String equipmentModel = data.hasExtra("equipment") ? data.getStringExtra("equipment") : "";

                if(position > -1 && !equipmentModel.isEmpty()){

                    Equipment equipment = new Gson().fromJson(equipmentModel, Equipment.class);

                    mEquipmentList.set(position, equipment);
                    mAdapter.notifyDataSetChanged();

                    Log.i("EquipmentListActivity", "List should be refreshed right now!");
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.button_toolbar_left:
                finish();
                break;

            case R.id.button_toolbar_right:

                Intent intentAdd = new Intent(this, EquipmentV3Activity.class);
                // Request code 20 matches the add branch in onActivityResult.
                startActivityForResult(intentAdd, 20);//add equipment if any
                break;
        }

    }

    private void initViews(){

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView toolbarTitle = toolbar.findViewById(R.id.textview_toolbar_title);
        toolbarTitle.setText(getString(R.string.equipments));

        mRecyclerEquipmentList = findViewById(R.id.recycler_patient_list);
        mRecyclerEquipmentList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerEquipmentList.setLayoutManager(layoutManager);
        mRecyclerEquipmentList.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(this, R.drawable.separator_full), DividerItemDecoration.VERTICAL));

        ImageButton buttonBack = findViewById(R.id.button_toolbar_left);
        buttonBack.setImageResource(R.drawable.button_back);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(this);

        ImageButton buttonAddEquipment = findViewById(R.id.button_toolbar_right);
        buttonAddEquipment.setImageResource(R.drawable.button_add);
        buttonAddEquipment.setVisibility(View.VISIBLE);
        buttonAddEquipment.setOnClickListener(this);

    }
}
