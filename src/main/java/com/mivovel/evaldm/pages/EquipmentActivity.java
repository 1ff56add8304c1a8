/*
 * Lets the user create or edit one equipment record of kind bike, step or stair, then saves it to
 * the server or, failing that, to the local database. onCreate builds mEquipment either from the
 * "equipment" JSON extra (when "editDetails" is true) or as a blank bike with six zero heights.
 * initViews places a BikeFragment and a StepsFragment in a tabbed ViewPager. Save reads the name
 * and levels back from those fragments, validates them, and sends an add or update through
 * EvalDMAppAPI with this activity as listener. onSuccess and onFail store either the server copy
 * or a local copy, retrying token refresh on auth failures, and closeThisPage returns the
 * equipment JSON as RESULT_OK.
 */
package com.mivovel.evaldm.pages;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.adapters.EquipmentPagerAdapter;
import com.mivovel.evaldm.fragments.BikeFragment;
import com.mivovel.evaldm.fragments.OkCancelDialogFragment;
import com.mivovel.evaldm.fragments.StepsFragment;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.utils.EvalDMAppAPI;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;
import com.mivovel.evaldm.utils.JSONParser;
import com.android.volley.AuthFailureError;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,
        ViewPager.OnPageChangeListener,
        View.OnClickListener, OnAPIListener {

    /**
     * Only two inflated custom tab views exist, shared by both tabs; selecting or unselecting a
     * tab moves one of them onto it and rewrites its title.
     */
    private View mViewCustomTabSelected, mViewCustomTabDefault;
    private ViewPager mViewPagerEquipment;
    private TabLayout mTabEquipment;
    private BikeFragment mBikeFragment;
    private StepsFragment mStepsFragment;
    private ProgressDialog mProgressDialog;
    private EvalDMApplication mApplication;
    /**
     * Read from the "editDetails" extra; it decides which fragment gets real data, whether tabs
     * and swiping can change the kind, and whether saving can update or must add.
     */
    private boolean mIsEditDetails = false;
    private EvalDMDatabaseHelper mDbHelper;
    /**
     * Counts token refreshes started by onFail; after three, an auth failure falls through to the
     * offline save.
     */
    private int mCountReAuthentication;
    /**
     * Set once a request is sent; onClick ignores save taps while it is true, and only the
     * JSONException path in onSuccess clears it.
     */
    private boolean mIsUploading = false;
    private Equipment mEquipment;
    /**
     * Raw JSON from the intent, handed unchanged to the fragment matching the record's kind.
     */
    private String mEquipmentModel;
    private Gson mGson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment);

        mApplication = EvalDMApplication.getInstance();
        mDbHelper = mApplication.getDatabaseHelper();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.saving));

        mGson = new Gson();
        // mEquipment must be set before initViews, because initViews reads its kind to pick which
        // fragment gets the real JSON.
        mIsEditDetails = getIntent().getBooleanExtra("editDetails", false);

        if (mIsEditDetails) {
            mEquipmentModel = getIntent().getStringExtra("equipment");
            mEquipment = mGson.fromJson(mEquipmentModel, Equipment.class);
        } else {
            // A new record starts as a bike, matching the bike page (index 0) that initEquipment
            // selects for it.
            mEquipment = new Equipment();

            mEquipment.setName("");
            mEquipment.setKind("bike");

            //default bike
            mEquipment.setHeight1(0f);
            mEquipment.setHeight2(0f);
            mEquipment.setHeight3(0f);
            mEquipment.setHeight4(0f);
            mEquipment.setHeight5(0f);
            mEquipment.setHeight6(0f);
        }

        // initEquipment uses mTabEquipment and the pager, so it must run after initViews has found
        // them.
        initViews();
        initEquipment();
    }

    private void initViews(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // mTabEquipment has not been looked up yet at this point, so it is null here; with
        // attachToRoot false the inflated tab views stay detached until set on a tab.
        mViewCustomTabSelected = inflater.inflate(R.layout.tab_selected, mTabEquipment, false);
        mViewCustomTabDefault = inflater.inflate(R.layout.tab_default, mTabEquipment, false);

        mViewPagerEquipment = findViewById(R.id.viewpager_equipment);
        EquipmentPagerAdapter adapter = new EquipmentPagerAdapter(getSupportFragmentManager(), new ArrayList<>());

        if(mIsEditDetails){
            Log.i("EquipmentActivity", "is mEquipment kind: "+mEquipment.getKind());

            if(mEquipment.getKind().equalsIgnoreCase("bike")){

                // For a bike, the bike page shows the record and the steps page gets a placeholder
                // step record, so both pages can still be built.
                mBikeFragment = BikeFragment.newInstance(mEquipmentModel, true);//this is our content
                mStepsFragment = StepsFragment.newInstance(mGson.toJson(initBogusStep()), true);//bogus data

            }else{

                // Every kind other than bike (step or stair) is shown on the steps page, with a
                // placeholder bike on the other page.
                mStepsFragment = StepsFragment.newInstance(mEquipmentModel, true);//this is our content
                mBikeFragment = BikeFragment.newInstance(mGson.toJson(initBogusBike()), true);//bogus data

            }


            //disable slider
            mViewPagerEquipment.setOnTouchListener(new View.OnTouchListener() {
                // Returning true consumes every touch on the pager, so in edit mode the user
                // cannot swipe to the other kind's page.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;//return false if events should be passed to next listener. otherwise consume the event
                }
            });


        }else{

            mBikeFragment = BikeFragment.newInstance(mGson.toJson(mEquipment), false);
            mStepsFragment = StepsFragment.newInstance(mGson.toJson(mEquipment), false);

        }

        // Adding order fixes page 0 as bike and page 1 as steps; onTabSelected and initEquipment
        // rely on these indices.
        adapter.addFragment(mBikeFragment);
        adapter.addFragment(mStepsFragment);
        mViewPagerEquipment.setAdapter(adapter);

        mTabEquipment = findViewById(R.id.tab_equipment);
        mTabEquipment.setupWithViewPager(mViewPagerEquipment);
        mTabEquipment.setOnTabSelectedListener(this);
        mViewPagerEquipment.addOnPageChangeListener(this);

        ImageButton toolbarBackButton = findViewById(R.id.button_toolbar_left);
        toolbarBackButton.setVisibility(View.VISIBLE);
        toolbarBackButton.setImageResource(R.drawable.button_back);
        toolbarBackButton.setOnClickListener(this);

        TextView toolbarSave = findViewById(R.id.textview_toolbar_save);
        toolbarSave.setVisibility(View.VISIBLE);
        toolbarSave.setOnClickListener(this);

        TextView toolbarTitle = findViewById(R.id.textview_toolbar_title);
        toolbarTitle.setText(getString(R.string.equipment));

    }

    /**
     * Back returns RESULT_CANCELED with no data. Save shows the progress dialog, takes the name,
     * and zeroes power accuracy for non-bikes; kind "step" goes to saveStepEquipment and all other
     * kinds to saveNonStepEquipment.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_toolbar_left:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.textview_toolbar_save:
                if(!mIsUploading){

                    mProgressDialog.show();

                    assignEquipmentName();

                    if(!mEquipment.getKind().equalsIgnoreCase("bike")){
                        mEquipment.setPowerAccuracy(0);
                    }

                    if (mEquipment.getKind().equalsIgnoreCase("step")) {

                        // The height count comes from the steps page before validation, so the
                        // checks read only that many entries of the height list.
                        mEquipment.setHeights(mStepsFragment.getLevels());//get new ones
                        saveStepEquipment();

                    } else {

                        saveNonStepEquipment();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles bike and stair. A stair is checked only for the 1–35 range, not for ascending order,
     * before sending; a bike is sent without height checks.
     */
    private void saveNonStepEquipment(){

        if(!mEquipment.getKind().equalsIgnoreCase("bike")){
            mEquipment.setPowerAccuracy(0);
        }

        if(mEquipment.getKind().equalsIgnoreCase("stair")){

            mEquipment.setHeights(mStepsFragment.getLevels());//get new ones

            if(isValidStepLevel()){

                sendApiRequest();
            }
        } else{

            sendApiRequest();

        }

    }

    /**
     * A step record must pass the range check and then strictly ascending heights. On either
     * failure the dialog is dismissed and a popup shown, and mIsUploading stays false so save can
     * be pressed again.
     */
    private void saveStepEquipment(){

        if(isValidStepLevel()) {

            boolean validHeight = isAscending(mEquipment.getHeightList(), mEquipment.getHeights());

            if (!validHeight) {

                mProgressDialog.dismiss();

                String error = getString(R.string.details_dialog_message);
                String title = getString(R.string.details_dialog_title);
                showErrorPopup(title, error);

            }else{

                sendApiRequest();
            }
        }
    }

    /**
     * Compares each consecutive pair among the first totalLevel values and stops at the first pair
     * that does not strictly rise. For example, [5, 10, 10] with 3 levels fails at 10 → 10. With
     * totalLevel 0 or 1 the loop never runs, and the result is true.
     */
    private boolean isAscending(ArrayList<Float> data, int totalLevel){

        boolean ascending = true;

        for(int x=0; x < totalLevel-1; x++){

            float a = data.get(x);
            float b = data.get(x+1);

            if (b >  a ) {

                // Is ascending

            }else{

                ascending = false;

                break;

            }
        }//end of for loop

        return ascending;
    }


    /**
     * On failure it dismisses the progress dialog itself and formats the 1-based bad level into
     * the message, calling getInvalidLevel a second time for that.
     */
    private boolean isValidStepLevel(){

        boolean isValid = true;
        String title = getString(R.string.details_dialog_title);

        if(getInvalidLevel() > 0){

            isValid = false;

            mProgressDialog.dismiss();

            String message = String.format(getString(R.string.invalid_level), getInvalidLevel());

            showErrorPopup(title, message);
        }

        return isValid;

    }

    /**
     * Update is used only when editing a record already marked uploaded (upload state 1). New
     * records, and edited records never uploaded, go through addEquipment. Results arrive in
     * onSuccess or onFail.
     */
    private void sendApiRequest(){

        mIsUploading = true;

        if (mIsEditDetails) {

            if (mEquipment.getUploadState() == 1) {

                EvalDMAppAPI.equipmentUpdate(mEquipment, this);

            } else {

                EvalDMAppAPI.addEquipment(mEquipment, this);
            }

        } else {

            EvalDMAppAPI.addEquipment(mEquipment, this);
        }
    }

    /**
     * Returns the 1-based number of the first height outside 1–35 inclusive, or 0 if every checked
     * height is in range. For example, heights [12, 0.5, 20] with 3 levels returns 2.
     */
    private int getInvalidLevel(){

        int invalidLevel = 0;

        ArrayList<Float> heights = mEquipment.getHeightList();

        for(int x=0; x <  mEquipment.getHeights(); x++){

            if(heights.get(x) < 1 || heights.get(x) > 35){

                invalidLevel = x + 1;
                break;
            }
        }

        return invalidLevel;

    }

    /**
     * Takes the name from the page matching the kind, falling back to the kind string itself; for
     * example, an empty name on a stair is saved as "stair".
     */
    private void assignEquipmentName(){

        String defaultEquipmentName = mEquipment.getKind();

        if(mEquipment.getKind().equalsIgnoreCase("bike")){

            if(mBikeFragment.getEquipmentName().isEmpty()){

                mEquipment.setName(defaultEquipmentName);

            }else{

                mEquipment.setName(mBikeFragment.getEquipmentName());

            }

        }else{

            if(mStepsFragment.getEquipmentName().isEmpty()){

                mEquipment.setName(defaultEquipmentName);

            }else{

                mEquipment.setName(mStepsFragment.getEquipmentName());

            }

        }
    }

    /**
     * Only in create mode: marks the tab with the shared selected view and sets the kind from the
     * tab text. "Bike" gives bike and "Steps" gives stair, so new records from this tab never take
     * the "step" save path.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        if(!mIsEditDetails){

            TextView textViewTabTitle =  mViewCustomTabSelected.findViewById(R.id.textview_tab_title);//selected
            textViewTabTitle.setText(tab.getText());
            tab.setCustomView(mViewCustomTabSelected);

            if(tab.getText()!=null){

                if(tab.getText().toString().equals("Bike")){

                    mViewPagerEquipment.setCurrentItem(0);
                    mEquipment.setKind("bike");

                } else if(tab.getText().toString().equals("Steps")){

                    mViewPagerEquipment.setCurrentItem(1);
                    mEquipment.setKind("stair");

                }
            }

        }

    }

    /**
     * Only in create mode: gives the unselected tab the shared default view with its own title.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

        if(!mIsEditDetails){

            TextView textViewTabTitle =  mViewCustomTabDefault.findViewById(R.id.textview_tab_title);//not selected
            textViewTabTitle.setText(tab.getText());
            tab.setCustomView(mViewCustomTabDefault);

        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Re-sets the pager to the page just selected; no other state changes here.
     */
    @Override
    public void onPageSelected(int position) {
        Log.i("EquipmentActivity", "PageSelected: "+position);

        mViewPagerEquipment.setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Placeholder for the bike page when a non-bike record is edited; its content is never saved.
     */
    private Equipment initBogusBike(){

        Equipment equipment = new Equipment();
        equipment.setName("");
        equipment.setKind("bike");

        //default bike
        equipment.setHeight1(0f);
        equipment.setHeight2(0f);
        equipment.setHeight3(0f);
        equipment.setHeight4(0f);
        equipment.setHeight5(0f);
        equipment.setHeight6(0f);

        return equipment;

    }
    /**
     * Placeholder for the steps page when a bike is edited, with kind "step".
     */
    private Equipment initBogusStep(){

        Equipment equipment = new Equipment();
        equipment.setName("");
        equipment.setKind("step");

        //default step
        equipment.setHeight1(0f);
        equipment.setHeight2(0f);
        equipment.setHeight3(0f);
        equipment.setHeight4(0f);
        equipment.setHeight5(0f);
        equipment.setHeight6(0f);

        return equipment;

    }

    /**
     * Selects the page for the record's kind and hands the selected and default tab views to the
     * matching tabs, copying each tab's title into its view.
     */
    private void initEquipment(){

        TextView tabSelected =  mViewCustomTabSelected.findViewById(R.id.textview_tab_title);
        TextView tabUnSelected =  mViewCustomTabDefault.findViewById(R.id.textview_tab_title);

        if (mEquipment != null) {

            Log.i("EquipmentActivity", "kind: "+mEquipment.getKind());

            // Bike goes to page 0; every other kind goes to page 1.
            if(mEquipment.getKind().equalsIgnoreCase("bike")){

                mViewPagerEquipment.setCurrentItem(0);

                if(mTabEquipment.getTabAt(0)!=null){
                    mTabEquipment.getTabAt(0).setCustomView(mViewCustomTabSelected);//top bike
                }
                if(mTabEquipment !=null){
                    mTabEquipment.getTabAt(1).setCustomView(mViewCustomTabDefault);//bottom steps
                }

                tabSelected.setText( mTabEquipment.getTabAt(0).getText());
                tabUnSelected.setText(mTabEquipment.getTabAt(1).getText());

            } else{

                mViewPagerEquipment.setCurrentItem(1);

                mTabEquipment.getTabAt(1).setCustomView(mViewCustomTabSelected);//top steps
                mTabEquipment.getTabAt(0).setCustomView(mViewCustomTabDefault);//bottom bike

                tabSelected.setText( mTabEquipment.getTabAt(1).getText());
                tabUnSelected.setText(mTabEquipment.getTabAt(0).getText());

            }

        }else{

            mViewPagerEquipment.setCurrentItem(0);

            mTabEquipment.getTabAt(0).setCustomView(mViewCustomTabSelected);//top bike
            mTabEquipment.getTabAt(1).setCustomView(mViewCustomTabDefault);//bottom steps

            tabSelected.setText(mTabEquipment.getTabAt(0).getText());
            tabUnSelected.setText( mTabEquipment.getTabAt(1).getText());

        }

    }

    /**
     * Returns the current mEquipment as JSON; after a server success this is the server copy with
     * its server id.
     */
    private void closeThisPage(){

        mProgressDialog.dismiss();

        Intent intentData = new Intent();
        intentData.putExtra("equipment", mGson.toJson(mEquipment));

        setResult(RESULT_OK, intentData);
        finish();

    }

    /**
     * Removes any existing fragment tagged "dialog" before showing a new non-cancelable one under
     * that tag, so repeated validation errors replace rather than stack popups.
     */
    private void showErrorPopup(String title, String message){

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        FragmentManager fragmentManager = getSupportFragmentManager();
        OkCancelDialogFragment okCancelDialogFragment = OkCancelDialogFragment.newInstance();
        okCancelDialogFragment.setDialogContent(title, message, 1);
        okCancelDialogFragment.show(fragmentManager, "dialog");
        okCancelDialogFragment.setCancelable(false);


    }

    /**
     * A response with "kind" is treated as saved equipment. Any other response is treated as a
     * token refresh result: credentials are stored and the same request is sent again.
     */
    @Override
    public void onSuccess(JSONObject response) {
        Log.i("EquipmentActivity", "onSuccess JSONObject: "+response);

        try {

            if(response.has("kind")){

                processSuccessResponse(response);

            }else{

                mApplication.saveTokenCredentials(response);

                sendApiRequest();//for uploading
            }


        } catch (JSONException e) {
            // Parsing failed: the dialog is dismissed and mIsUploading cleared so save can be
            // retried, and nothing is stored.
            e.printStackTrace();
            mProgressDialog.dismiss();

            mIsUploading = false;
        }

    }

    /**
     * An AuthFailureError is retried after a token refresh while the count is 0, 1 or 2; the
     * fourth auth failure saves offline. All other failures save offline at once.
     */
    @Override
    public void onFail(String response) {
        Log.i("EquipmentActivity", "onFail: "+response);

        if(response.equalsIgnoreCase(AuthFailureError.class.getSimpleName())){

            if(mCountReAuthentication < 3){

                //refresh token again
                EvalDMAppAPI.refreshToken(this);

                mCountReAuthentication++;

            }else{

                saveEquipmentInOffline();
            }

        }else{//all other cases such no network, undefined error

            saveEquipmentInOffline();
        }

    }

    /**
     * A new record gets a local id, upload state 0, sync state 4 and the current username, and is
     * inserted. An edited record is stored with sync state 2. Both paths close with RESULT_OK.
     */
    private void saveEquipmentInOffline(){

        //save to db: create record
        if(!mIsEditDetails){

            int offlineId =  getOfflineId();

            mEquipment.setEquipmentId(offlineId);//local,like normal entry
            mEquipment.setUploadState(0);
            mEquipment.setSyncState(4);//for future update

            mEquipment.setUser(mDbHelper.getUser().getUsername());

            mDbHelper.createEquipment(mEquipment);//offline
            mDbHelper.createEquipmentReference(mEquipment);//offline

            Log.i("EquipmentActivity", "Equipment failed to push");

        }else{//update record

            mEquipment.setSyncState(2);
            mDbHelper.updateEquipment(mEquipment);

            String json = new Gson().toJson(mEquipment);
            Log.i("EquipmentActivity", "equipment update failed: "+json);
        }
        closeThisPage();

    }

    /**
     * The server copy is marked upload 1 and sync 1. When editing a record the server already had,
     * the rows are updated. When editing a local-only record, the rows are synced from the old
     * local id to the server id.
     */
    private void processSuccessResponse(JSONObject response) throws JSONException{

        Equipment equipment = JSONParser.parseEquipment(response);

        equipment.setUploadState(1);
        equipment.setSyncState(1);

        if(mIsEditDetails){

            if (mEquipment.getUploadState() == 1) {

                mDbHelper.updateEquipment(equipment);
                mDbHelper.updateEquipmentReference(equipment);

                Log.i("EquipmentActivity", "Equipment updated");

            }else{

                //local relationship items
                mDbHelper.syncEquipment(equipment, mEquipment.getEquipmentId());
                mDbHelper.syncEquipmentReference(equipment, mEquipment.getEquipmentId());

                // Evaluations are looked up by the old local id, which is still in mEquipment
                // until the replacement below, and are repointed from that id to the server id.
                ArrayList<Evaluation> evaluationsWithEquipment = mDbHelper.getEquipmentEvaluations(mEquipment.getEquipmentId());

                for(Evaluation evaluation: evaluationsWithEquipment){

                    //update equipment ID
                    mDbHelper.updateEvaluationEquipmentToUploaded(evaluation, mEquipment.getEquipmentId(), equipment.getEquipmentId());

                    //update equipment reference
                    mDbHelper.updateEvaluationEquipmentReferenceToUploaded(evaluation, mEquipment.getEquipmentId(), equipment.getEquipmentId());

                    Log.i("EquipmentActivity", "equipment relationship to its evaluation("+evaluation.getEvaluationId()+") updated");

                }

                Log.i("EquipmentActivity", "Sync equipment");

            }

        }else{//create record

            equipment.setUploadState(1);
            equipment.setSyncState(1);

            mDbHelper.createEquipment(equipment);//server
            mDbHelper.createEquipmentReference(equipment);//server

            Log.i("EquipmentActivity", "Equipment created");

        }

        // Replacing mEquipment makes closeThisPage return the server version.
        mEquipment = equipment;

        closeThisPage();
    }

    /**
     * Takes whichever is larger: latest equipment id + 1 or largest lookup id + 1. For example,
     * latest 7 and lookup 10 give 11; latest 12 and lookup 10 give 13.
     */
    private int getOfflineId(){

        int offlineId;
        int nextEquipmentId = mDbHelper.getLatestEquipmentID() + 1;
        int largestLookupId = mDbHelper.getLargestLookupEquipmentID();

        if(nextEquipmentId > largestLookupId){

            offlineId = nextEquipmentId;

        }else{

            offlineId = largestLookupId + 1;

        }
        return offlineId;
    }

}
