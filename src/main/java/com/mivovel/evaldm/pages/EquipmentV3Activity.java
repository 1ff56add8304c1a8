/*
 * Lets the user create or edit one piece of exercise equipment: pick its type in two linked
 * ViewPagers, fill in that type's fields, validate them and save, with the local database as a
 * fallback. A non-empty "equipment" JSON extra switches the screen to modify mode, where only that
 * type's fragment is loaded and both pagers ignore touches. Each fragment reports edits through
 * onModify, which copies the fields for the current tab into the shared mEquipment and zeroes the
 * rest. The Save button runs saveEquipment, then sendApiRequest, then onSuccess or onFail, which
 * store either the server's copy or an offline record; closeThisPage then returns the result to
 * the caller.
 */
package com.mivovel.evaldm.pages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.adapters.EquipmentPagerAdapter;
import com.mivovel.evaldm.adapters.EquipmentTabAdapter;
import com.mivovel.evaldm.fragments.EquipOtherStepFragment;
import com.mivovel.evaldm.fragments.EquipPedalFragment;
import com.mivovel.evaldm.fragments.EquipStepFragment;
import com.mivovel.evaldm.fragments.EquipTreadmillFragment;
import com.mivovel.evaldm.fragments.OkCancelDialogFragment;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.interfaces.OnModifyEquipmentListener;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.utils.EvalDMAppAPI;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;
import com.mivovel.evaldm.utils.JSONParser;
import com.mivovel.evaldm.utils.Tools;
import com.android.volley.AuthFailureError;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages creation of new equipment and updating an equipment. Equipment types include:
 * <ol>
 * <li>Stair</li>
 * <li>Step</li>
 * <li>Step_i</li>
 * <li>Treadmill</li>
 * <li>Bike</li>
 * <li>Elliptical</li>
 * <li>Rower</li>
 * </ol>
 */
public class EquipmentV3Activity extends AppCompatActivity implements TextWatcher, View.OnClickListener, OnAPIListener,
		OnModifyEquipmentListener {

	/**
	 * Application singleton; it supplies the database helper and stores refreshed token
	 * credentials in onSuccess.
	 */
	private EvalDMApplication mApplication;
	/**
	 * Local database, written both after a server success and in the offline fallback.
	 */
	private EvalDMDatabaseHelper mDbHelper;

	// Holds the selected details of each tab (ex. height, speed, incline)
	private Equipment mEquipment; // selected equipment
	/**
	 * Converts the equipment to and from the JSON string carried in the "equipment" intent extra.
	 */
	private Gson mGson;

	// Manages the pages on the ViewPager
	private EquipmentPagerAdapter mEquipmentAdapter;
	/**
	 * Built from mEquipmentTabs; onModify and setKind map a pager position back to a type through
	 * its getEquipmentTabs() list.
	 */
	private EquipmentTabAdapter mViewPagerTabAdapter;

	// UI
	private EditText mEditTextEquipmentName;
	/**
	 * Shown from the Save click until validation fails, a JSON error occurs or the page closes; it
	 * cannot be cancelled by the user.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * mViewPagerTab is the strip of type labels and mViewPagerEquipment holds the detail
	 * fragments; in create mode each one follows the other.
	 */
	private ViewPager mViewPagerEquipment, mViewPagerTab;

	/**
	 * All seven fragments are built every time, but in modify mode only the one matching the
	 * equipment's kind is added to the pager.
	 */
	private EquipOtherStepFragment mStairFragment, mStepDmFragment;
	private EquipPedalFragment mBikeFragment, mEllipticalFragment, mRowerFragment;
	private EquipStepFragment mStepFragment;
	private EquipTreadmillFragment mTreadmillFragment;

	// Strings for equipment names
	private String BIKE, ELLIPTICAL, ROWER, STAIR, STEP, STEP_I, TREADMILL;

	// Holds the fragments that shows the details of the selected equipment
	private ArrayList<Fragment> mFragments;
	// Holds the tabs to be shown in the view pager
	private ArrayList<String> mEquipmentTabs;

	// Triggers when modifying equipment
	private boolean mIsModifyEquipment;
	// Triggers when the view pager is selected
	private boolean mIsViewPagerSelected;
	// Only allow upload once ("spam" prevention)
	private boolean mIsUploading;
	/**
	 * Counts token refreshes after authentication failures, starting from 0; onFail goes to
	 * offline saving once it reaches 3.
	 */
	private int mCountReAuthentication;

	/**
	 * Starts in create mode with no pager sync and no upload in progress; onCreate may switch to
	 * modify mode.
	 */
	public EquipmentV3Activity() {
		mIsModifyEquipment = false;
		mIsViewPagerSelected = false;
		mIsUploading = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_v3);

		mGson = new Gson();
		mApplication = EvalDMApplication.getInstance();
		mDbHelper = mApplication.getDatabaseHelper();

		// init strings
		TREADMILL = getString(R.string.treadmill);
		// These labels are localized, so code compares tab labels against these fields, while the
		// stored kind always uses fixed lowercase strings such as "step".
		STEP = getString(R.string.step);
		STAIR = getString(R.string.stair);
		STEP_I = getString(R.string.stepdm);
		BIKE = getString(R.string.bike);
		ELLIPTICAL = getString(R.string.elliptical);
		ROWER = getString(R.string.rower);

		// Non-cancellable, so the user cannot leave the dialog while a request is outstanding.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.saving));

		// retrieve data passed to this page
		if (getIntent().hasExtra("equipment")) {
			// A non-empty extra means modify mode with the parsed equipment; an empty extra or no
			// extra starts a fresh equipment.
			String equipmentString = getIntent().getStringExtra("equipment");
			if (!equipmentString.isEmpty()) {
				mEquipment = mGson.fromJson(equipmentString, Equipment.class);
				mIsModifyEquipment = true;
			}
			else {
				initNewEquipment();
			}
		}
		else {
			initNewEquipment();
		}

		// Must follow the setup above, because initViews reads the equipment name and relies on
		// mIsModifyEquipment to pick which fragments to load.
		initViews();

		if(mIsModifyEquipment){
			// Needs mEquipmentTabs and mViewPagerTab, which initViews creates.
			initSelectedPage();
			// disable swipe effects
			mViewPagerTab.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true consumes every touch, so the equipment type cannot be changed
					// in modify mode.
					return true;
				}
			});

			// disable swipe effects
			mViewPagerEquipment.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
	}

	@Override
	public void onSuccess(JSONObject jsonResponse) {
		Log.i(EquipmentV3Activity.class.getSimpleName(), "onSuccess JSONObject: " + jsonResponse);

			try {
				// A response with "kind" is treated as the saved equipment; any other response is
				// taken as a token reply from refreshToken, after which the same save request is
				// sent again.
				if (jsonResponse.has("kind")) {
					processSuccessResponse(jsonResponse);
				}
				else {
					mApplication.saveTokenCredentials(jsonResponse);
					sendApiRequest();
				}


			} catch (JSONException e) {
				// On a parse failure the dialog closes and the upload flag clears so Save can be
				// pressed again; the page stays open.
				e.printStackTrace();
				mProgressDialog.dismiss();
				mIsUploading = false;
			}
		}



	@Override
	public void onFail(String response) {
		Log.i(EquipmentV3Activity.class.getSimpleName(), "onFail: " + response);
		// Only a failure whose text equals "AuthFailureError" is retried. Counts 0, 1 and 2 each
		// trigger a refresh, so the fourth such failure saves offline; any other failure saves
		// offline at once.
		if(response.equalsIgnoreCase(AuthFailureError.class.getSimpleName())){
			if(mCountReAuthentication < 3) {
				EvalDMAppAPI.refreshToken(this);
				mCountReAuthentication++;
			}
			else{
				saveEquipmentInOffline();
			}
		}
		else{
			saveEquipmentInOffline();
		}
	}

	private void processSuccessResponse(JSONObject jsonResponse) throws JSONException{
		// The server's copy is marked with upload and sync state 1 before it is stored.
		Equipment equipment = JSONParser.parseEquipment(jsonResponse);
		equipment.setUploadState(1);
		equipment.setSyncState(1);
		if (mIsModifyEquipment) {
			// An already-uploaded equipment is updated in place. Otherwise the local row exists
			// only under an offline id, so it is replaced by the server row, and every evaluation
			// linked to the old id is repointed. For example, offline id 46 is replaced by server
			// id 1203 in both the equipment and evaluation references.
			if (mEquipment.getUploadState() == 1) {
				mDbHelper.updateEquipment(equipment);
				mDbHelper.updateEquipmentReference(equipment);
				Log.i(EquipmentV3Activity.class.getSimpleName(), "Equipment updated");
			}
			else {
				mDbHelper.syncEquipment(equipment, mEquipment.getEquipmentId());
				mDbHelper.syncEquipmentReference(equipment, mEquipment.getEquipmentId());

				//sync equipment foreign key to its equipment reference
				// Sync equipment in evaluation
				ArrayList<Evaluation> equipmentEvaluations = mDbHelper.getEquipmentEvaluations(mEquipment.getEquipmentId());
				for (Evaluation evaluation : equipmentEvaluations) {
					mDbHelper.updateEvaluationEquipmentToUploaded(evaluation, mEquipment.getEquipmentId(), equipment.getEquipmentId());
					mDbHelper.updateEvaluationEquipmentReferenceToUploaded(evaluation, mEquipment.getEquipmentId(), equipment.getEquipmentId());
					Log.i(EquipmentV3Activity.class.getSimpleName(), "equipment relationship to its evaluation(" + evaluation.getEvaluationId() + ") updated");
				}

				Log.i(EquipmentV3Activity.class.getSimpleName(), "Sync equipment");
			}
		}
		else {
			// New equipment: the server's copy is inserted as both an equipment row and a
			// reference row.
			equipment.setUploadState(1);
			equipment.setSyncState(1);
			mDbHelper.createEquipment(equipment);
			mDbHelper.createEquipmentReference(equipment);
			Log.i(EquipmentV3Activity.class.getSimpleName(), "Equipment created");
		}

		// Replaced so that closeThisPage returns the server's id and fields rather than the local
		// draft.
		mEquipment = equipment;
		closeThisPage();
	}

	private void initSelectedPage(){
		// Stays 0 (the stair tab) if the kind matches no case; indexOf gives -1 if a label is
		// missing from the list.
		int position = 0;
		switch (mEquipment.getKind()) {
			// set the pager to show the selected equipment type
			case "treadmill":
				position = mEquipmentTabs.indexOf(TREADMILL);
				break;
			case "step":
				position = mEquipmentTabs.indexOf(STEP);
				break;
			case "stair":
				position = mEquipmentTabs.indexOf(STAIR);
				break;
			case "step_i":
				position = mEquipmentTabs.indexOf(STEP_I);
				break;
			case "bike":
				position = mEquipmentTabs.indexOf(BIKE);
				break;
			case "elliptical":
				position = mEquipmentTabs.indexOf(ELLIPTICAL);
				break;
			case "rower":
				position = mEquipmentTabs.indexOf(ROWER);
				break;
		}
		// The tab listener skips modify mode, so this moves only the label strip; the content
		// pager holds just one fragment.
		mViewPagerTab.setCurrentItem(position);
	}

	private void initNewEquipment() {
		// Defaults match the first tab (stair, position 0), with an empty name and every numeric
		// field zero.
		mIsModifyEquipment = false;
		mEquipment = new Equipment();
		mEquipment.setName("");
		mEquipment.setKind("stair");
		mEquipment.setHeight1(0);
		mEquipment.setHeight2(0);
		mEquipment.setHeight3(0);
		mEquipment.setHeight4(0);
		mEquipment.setHeight5(0);
		mEquipment.setHeight6(0);
		mEquipment.setPowerAccuracy(0);
		mEquipment.setMaximalIncline(0);
		mEquipment.setMaximalSpeed(0);
	}

	private void initViews() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		// Back button
		ImageButton imageButtonLeft = findViewById(R.id.button_toolbar_left);
		imageButtonLeft.setVisibility(View.VISIBLE);
		imageButtonLeft.setImageResource(R.drawable.button_back);
		imageButtonLeft.setOnClickListener(this);
		// Save button
		TextView textViewSave = findViewById(R.id.textview_toolbar_save);
		textViewSave.setVisibility(View.VISIBLE);
		textViewSave.setOnClickListener(this);
		// Title
		TextView textViewTitle = findViewById(R.id.textview_toolbar_title);
		textViewTitle.setText(getString(R.string.equipment));

		mEditTextEquipmentName = findViewById(R.id.edittext_equipment_name);
		mEditTextEquipmentName.setText(mEquipment.getName());
		// The listener is added after setText, so filling in the existing name does not trigger
		// setNameOnTextChanged.
		mEditTextEquipmentName.addTextChangedListener(this);

		// Builds the content pager, its adapters and then the tab pager, in that order.
		initEquipmentPages();
	}

	/**
	 * Displays the names of the equipment in a ViewPager.
	 * Swiping left and right will display the details of the specific equipment type.
	 */
	private void initEquipmentTab() {
		// retrieve page width
		mViewPagerTab = findViewById(R.id.viewpager_equipment_tab);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayWidth = metrics.widthPixels;
		// A 1080 px wide screen gives a margin of 756, which becomes -756 below.
		float width = displayWidth;
		// A negative margin makes pages overlap, so neighbouring type labels show beside the
		// current one.
		int pageMargin = (int) (width * 0.7);
		// margin between tabs
		pageMargin *= -1;
		// initEquipmentPages creates this adapter before it calls this method.
		mViewPagerTab.setAdapter(mViewPagerTabAdapter);
		mViewPagerTab.setClipToPadding(false);
		mViewPagerTab.setPageMargin(pageMargin);
		// Keeps every tab view alive instead of recreating labels while swiping.
		mViewPagerTab.setOffscreenPageLimit(mViewPagerTabAdapter.getEquipmentTabs().size());
		mViewPagerTab.addOnPageChangeListener(getEquipmentTabListener());
	}

	/**
	 * Load fragments into an array of fragments.
	 */
	private void initEquipmentPages() {
		// calculate page margin in px
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		// 10 dp converted to pixels; on a density of 3.0 this gives 30 px between detail pages.
		int pageMargin = (int) px;

		mViewPagerEquipment = findViewById(R.id.viewpager_equipment);
		mViewPagerEquipment.setClipToPadding(false);
		mViewPagerEquipment.setPageMargin(pageMargin);
		mViewPagerEquipment.addOnPageChangeListener(getEquipmentPageListener());

		// create fragments
		createEquipmentFragments();

		// Created fresh, then filled by insertPages. In create mode, fragment order matches tab
		// order index for index, which goToSelectedIndex and setKind depend on.
		mFragments = new ArrayList<>();
		mEquipmentTabs = new ArrayList<>();

		insertPages();

		mEquipmentAdapter = new EquipmentPagerAdapter(getSupportFragmentManager(), mFragments);
		mViewPagerTabAdapter = new EquipmentTabAdapter(this, mEquipmentTabs);

		mViewPagerEquipment.setAdapter(mEquipmentAdapter);
		// Keeps all fragments alive, so each one keeps its entered values while the user swipes
		// between types.
		mViewPagerEquipment.setOffscreenPageLimit(mFragments.size()); // buffer

		// Must run last, because it uses mViewPagerTabAdapter created above.
		initEquipmentTab();
	}

	private void insertPages() {
			// All seven labels are always present, even in modify mode, where the content pager
			// has one page.
			mEquipmentTabs.add(STAIR);
			mEquipmentTabs.add(STEP);
			mEquipmentTabs.add(STEP_I);
			mEquipmentTabs.add(TREADMILL);
			mEquipmentTabs.add(BIKE);
			mEquipmentTabs.add(ELLIPTICAL);
			mEquipmentTabs.add(ROWER);

		// Modify mode loads only the fragment for the stored kind; a kind matching no case leaves
		// the pager empty.
		if (mIsModifyEquipment) {
			switch (mEquipment.getKind()) {
				// only load selected equipment on view pager
				case "treadmill":
					mFragments.add(mTreadmillFragment);
					break;
				case "step":
					mFragments.add(mStepFragment);
					break;
				case "stair":
					mFragments.add(mStairFragment);
					break;
				case "step_i":
					mFragments.add(mStepDmFragment);
					break;
				case "bike":
					mFragments.add(mBikeFragment);
					break;
				case "elliptical":
					mFragments.add(mEllipticalFragment);
					break;
				case "rower":
					mFragments.add(mRowerFragment);
					break;
			}
		}
		else {
			// create equipment fragments to be used in the view pager
			mFragments.add(mStairFragment);
			mFragments.add(mStepFragment);
			mFragments.add(mStepDmFragment);
			mFragments.add(mTreadmillFragment);
			mFragments.add(mBikeFragment);
			mFragments.add(mEllipticalFragment);
			mFragments.add(mRowerFragment);
		}
	}

	/**
	 * Create specific equipment fragments
	 */
	private void createEquipmentFragments() {
		// In modify mode each fragment receives the equipment so it can prefill its fields; every
		// fragment reports changes back through onModify.
		mTreadmillFragment = EquipTreadmillFragment.newInstance();
		if (mIsModifyEquipment) {
			mTreadmillFragment.setEquipment(mEquipment);
		}
		mTreadmillFragment.setOnModifyEquipmentListener(this);

		mStepFragment = EquipStepFragment.newInstance();
		if (mIsModifyEquipment) {
			mStepFragment.setEquipment(mEquipment);
		}
		mStepFragment.setOnModifyEquipmentListener(this);

		// The two step-like and three pedal fragments share one class each and are told their kind
		// through newInstance.
		mStairFragment = EquipOtherStepFragment.newInstance("stair");
		if (mIsModifyEquipment) {
			mStairFragment.setEquipment(mEquipment);
		}
		mStairFragment.setOnModifyEquipmentListener(this);

		mStepDmFragment = EquipOtherStepFragment.newInstance("step_i");
		if (mIsModifyEquipment) {
			mStepDmFragment.setEquipment(mEquipment);
		}
		mStepDmFragment.setOnModifyEquipmentListener(this);

		mBikeFragment = EquipPedalFragment.newInstance("bike");
		if (mIsModifyEquipment) {
			mBikeFragment.setEquipment(mEquipment);
		}
		mBikeFragment.setOnModifyEquipmentListener(this);

		mEllipticalFragment = EquipPedalFragment.newInstance("elliptical");
		if (mIsModifyEquipment) {
			mEllipticalFragment.setEquipment(mEquipment);
		}
		mEllipticalFragment.setOnModifyEquipmentListener(this);

		mRowerFragment = EquipPedalFragment.newInstance("rower");
		if (mIsModifyEquipment) {
			mRowerFragment.setEquipment(mEquipment);
		}
		mRowerFragment.setOnModifyEquipmentListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_toolbar_left:
				// Back leaves without saving and reports RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.textview_toolbar_save:
				// sendApiRequest sets mIsUploading, so taps during a request are ignored; a
				// validation failure leaves it false so the user can retry.
				if(!mIsUploading) {
					mProgressDialog.show();
					// save equipment details
					saveEquipment(mEquipment.getKind());
				}
				break;
		}
	}

	/**
	 * Tab ViewPager change listener.
	 */
	private ViewPager.OnPageChangeListener getEquipmentTabListener() {
		return new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				// Only in create mode does choosing a tab move the detail pager.
				if (!mIsModifyEquipment) {
					goToSelectedIndex(mViewPagerEquipment, position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
	}

	/**
	 * Equipment details ViewPager change listener.
	 */
	private ViewPager.OnPageChangeListener getEquipmentPageListener() {
		return new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				// Swiping the details moves the tab strip to the same position.
				goToSelectedIndex(mViewPagerTab, position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
	}

	/**
	 * Applies an exact swipe match of the content and tab given their position.
	 *
	 * @param viewPager view pager to move to the given position
	 * @param position  scrolled position
	 */
	private void goToSelectedIndex(ViewPager viewPager, int position) {
		// Guards against echoes: setCurrentItem on the other pager fires its listener, which calls
		// back here and only clears the flag. Trace: the user selects tab 3, content moves to 3,
		// and the content listener's call resets the flag without acting.
		if (!mIsViewPagerSelected) {
			mIsViewPagerSelected = true;

			// The detail pager jumps without animation, while the tab strip scrolls smoothly.
			if (viewPager.getId() == R.id.viewpager_equipment) {
				viewPager.setCurrentItem(position, false);
			}
			else {
				viewPager.setCurrentItem(position);
			}

			// update the details of the equipment being currently on display
				Fragment fragment = mFragments.get(position);
				// Calling onResume directly refreshes the shown fragment from its state; the
				// position indexes mFragments, which lines up with the tabs in create mode.
				fragment.onResume();

			// The kind follows the selected position, so Save validates whatever type is on
			// screen.
			setKind(position);
		}
		else {
			mIsViewPagerSelected = false;
		}
	}


	@Override
	public void onModify(Equipment equipment) {
		// The type comes from the current tab label, not from which fragment reported. Each branch
		// keeps only the fields for that type and zeroes the others, so stale values from another
		// type are never saved.
		String kind = mViewPagerTabAdapter.getEquipmentTabs().get(mViewPagerTab.getCurrentItem());
		if (kind.equals(TREADMILL)) {
			setEquipmentAsTreadmill(equipment);
		}
		else if (kind.equals(STEP)) {
			setEquipmentAsStep(equipment);
		}
		else if (kind.equals(STAIR)) {
			setEquipmentAsStair(equipment);
		}
		else if (kind.equals(STEP_I)) {
			// Step_i keeps no values from the fragment; every numeric field is zeroed.
			setEquipmentAsStepDm();
		}
		else if (kind.equals(BIKE)) {
			Log.i(EquipmentV3Activity.class.getSimpleName(), "Bike modified: power " + equipment.getPowerAccuracy());
			setEquipmentAsPedal(equipment);
		}
		else if (kind.equals(ELLIPTICAL)) {
			Log.i(EquipmentV3Activity.class.getSimpleName(), "Elliptical modified: power " + equipment.getPowerAccuracy());
			setEquipmentAsPedal(equipment);
		}
		else if (kind.equals(ROWER)) {
			Log.i(EquipmentV3Activity.class.getSimpleName(), "Rower modified: power " + equipment.getPowerAccuracy());
			setEquipmentAsPedal(equipment);
		}
	}

	private void setEquipmentAsTreadmill(Equipment equipment) {
		Log.i(EquipmentV3Activity.class.getSimpleName(), "Treadmill modified: max speed " + equipment.getMaximalSpeed() + " max incline " + equipment.getMaximalIncline());
		// Treadmill keeps only maximal speed and incline.
		mEquipment.setPowerAccuracy(0);
		mEquipment.setMaximalIncline(equipment.getMaximalIncline());
		mEquipment.setMaximalSpeed(equipment.getMaximalSpeed());
		mEquipment.setHeight1(0);
		mEquipment.setHeight2(0);
		mEquipment.setHeight3(0);
		mEquipment.setHeight4(0);
		mEquipment.setHeight5(0);
		mEquipment.setHeight6(0);
	}

	private void setEquipmentAsStep(Equipment equipment) {
		Log.i(EquipmentV3Activity.class.getSimpleName(), "Step modified: height1: " + equipment.getHeight1() + " height2 " + equipment.getHeight2() + " height3 " + equipment.getHeight3() + " height4 " + equipment.getHeight4() + " height5 " + equipment.getHeight5() + " height6 " + equipment.getHeight6());
		mEquipment.setPowerAccuracy(0);
		mEquipment.setMaximalIncline(0);
		mEquipment.setMaximalSpeed(0);
		// Both the height list and the six individual heights are copied, since saveEquipment
		// checks both for step ordering.
		mEquipment.setHeights(equipment.getHeights());
		mEquipment.setHeight1(equipment.getHeight1());
		mEquipment.setHeight2(equipment.getHeight2());
		mEquipment.setHeight3(equipment.getHeight3());
		mEquipment.setHeight4(equipment.getHeight4());
		mEquipment.setHeight5(equipment.getHeight5());
		mEquipment.setHeight6(equipment.getHeight6());
	}

	private void setEquipmentAsStair(Equipment equipment) {
		Log.i(EquipmentV3Activity.class.getSimpleName(), "Stair modified: height " + equipment.getHeight1());
		mEquipment.setPowerAccuracy(0);
		mEquipment.setMaximalIncline(0);
		mEquipment.setMaximalSpeed(0);
		mEquipment.setHeights(equipment.getHeights());
		mEquipment.setHeight1(equipment.getHeight1());
		// A stair keeps only its first height.
		mEquipment.setHeight2(0);
		mEquipment.setHeight3(0);
		mEquipment.setHeight4(0);
		mEquipment.setHeight5(0);
		mEquipment.setHeight6(0);
	}

	private void setEquipmentAsStepDm() {
		Log.i(EquipmentV3Activity.class.getSimpleName(), "Step_i modified");
		mEquipment.setPowerAccuracy(0);
		mEquipment.setMaximalIncline(0);
		mEquipment.setMaximalSpeed(0);
		mEquipment.setHeight1(0);
		mEquipment.setHeight2(0);
		mEquipment.setHeight3(0);
		mEquipment.setHeight4(0);
		mEquipment.setHeight5(0);
		mEquipment.setHeight6(0);
	}

	private void setEquipmentAsPedal(Equipment equipment) {
		// Bike, elliptical and rower keep only the power accuracy.
		mEquipment.setPowerAccuracy(equipment.getPowerAccuracy());
		mEquipment.setMaximalIncline(0);
		mEquipment.setMaximalSpeed(0);
		mEquipment.setHeight1(0);
		mEquipment.setHeight2(0);
		mEquipment.setHeight3(0);
		mEquipment.setHeight4(0);
		mEquipment.setHeight5(0);
		mEquipment.setHeight6(0);
	}

	/**
	 * Updates the kind of the equipment being added or edited, based on what the user chose
	 *
	 * @param position swipe page position
	 */
	private void setKind(int position) {
		// Maps the localized label at this position to the fixed kind string; a label matching no
		// branch leaves the kind unchanged.
		String kind = mViewPagerTabAdapter.getEquipmentTabs().get(position);
		if (kind.equals(TREADMILL)) {
			mEquipment.setKind("treadmill");
		}
		else if (kind.equals(STEP)) {
			mEquipment.setKind("step");
		}
		else if (kind.equals(STAIR)) {
			mEquipment.setKind("stair");
		}
		else if (kind.equals(STEP_I)) {
			mEquipment.setKind("step_i");
		}
		else if (kind.equals(BIKE)) {
			mEquipment.setKind("bike");
		}
		else if (kind.equals(ELLIPTICAL)) {
			mEquipment.setKind("elliptical");
		}
		else if (kind.equals(ROWER)) {
			mEquipment.setKind("rower");
		}
	}

	/**
	 * Saves new equipment and updates an existing equipment.
	 *
	 * @param kind equipment type (ex. selected equipment)
	 */
	private void saveEquipment(String kind) {
		// Each kind has its own check; on failure the progress dialog is dismissed, an error popup
		// is shown and no request is sent.
		switch (kind) {
			case "treadmill":
				// max speed must be greater than 0
				if (mEquipment.getMaximalSpeed() > 0) {
					sendApiRequest();
				}
				else {
					mProgressDialog.dismiss();
					String errorTitle = getString(R.string.speed);
					String errorMsg = getString(R.string.invalid_speed_value);
					showErrorPopup(errorTitle, errorMsg);
				}
				break;
			case "step":
				// Each level is validated first; then the heights must also be in ascending order.
				if (isValidStepLevel()) {
					// check if the levels of step is incremental
					boolean isHeightAscending = Tools.isAscending(mEquipment.getHeightList(), mEquipment.getHeights());
					if (isHeightAscending) {
						sendApiRequest();
					}
					else {
						mProgressDialog.dismiss();
						// step level must be incremental
						String errorMsg = getString(R.string.details_dialog_message);
						String errorTitle = getString(R.string.details_dialog_title);
						showErrorPopup(errorTitle, errorMsg);
					}
				}
				break;
			case "stair":
				// Stairs need only valid levels, with no ordering check.
				if (isValidStepLevel()) {
					sendApiRequest();
				}
				break;
			case "step_i":
			case "bike":
			case "elliptical":
			case "rower":
				// These kinds have no fields to validate here.
				sendApiRequest();
				break;
		}
	}

	/**
	 * Saves editext value into the equipment name
	 */
	private void setNameOnTextChanged() {
		// While a pager sync is in progress, text changes are not copied into the equipment.
		if (!mIsViewPagerSelected) {
			String name = mEditTextEquipmentName.getText().toString();
			mEquipment.setName(name);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		setNameOnTextChanged();
	}

	/**
	 * initialize the id given that the equipment is created offline
	 */
	private int getOfflineId() {
		// The offline id is one more than the larger of the latest equipment id and the largest
		// lookup id. For example, latest 40 and lookup 45 give 41, which is not above 45, so 46 is
		// used; latest 50 and lookup 45 give 51.
		int tempOfflineId = mDbHelper.getLatestEquipmentID() + 1;

		int offlineId;
		int largestLookUpId = mDbHelper.getLargestLookupEquipmentID();
		if (tempOfflineId > largestLookUpId) {
			offlineId = tempOfflineId;
		}
		else {
			offlineId = largestLookUpId + 1;
		}

		return offlineId;
	}

	/**
	 * Shows an error/warning dialog
	 */
	private void showErrorPopup(String errorTitle, String errorMsg) {
		// Any earlier dialog tagged "dialog" is removed first, so only one error popup is shown at
		// a time.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		ft.commit();

		// Create and show the dialog.
		FragmentManager fm = getSupportFragmentManager();
		OkCancelDialogFragment dialog = OkCancelDialogFragment.newInstance();
		dialog.setDialogContent(errorTitle, errorMsg, 1);
		dialog.show(fm, "dialog");
		// The popup can be closed only through its own buttons.
		dialog.setCancelable(false);
	}

	/**
	 * Returns the user to the previous page.
	 * Returns the equipment object that was saved or updated.
	 * Returns the position of the equipment if it was passed to this page.
	 */
	private void closeThisPage() {
		// Every successful exit, online or offline, goes through here and returns RESULT_OK.
		mProgressDialog.dismiss();

		// reset data to be returned to previous page
		Intent intentData = new Intent();

		// The caller's position is passed back only if it was supplied; otherwise the result has
		// no position.
		if (getIntent().hasExtra("position")) {
			int position = getIntent().getIntExtra("position", -1);
			intentData.putExtra("position", position);
		}

		// After a server success this is the server's copy; after an offline save it is the local
		// edit.
		intentData.putExtra("equipment", mGson.toJson(mEquipment));
		setResult(RESULT_OK, intentData);
		finish();
	}

	private boolean isValidStepLevel() {
		boolean isValid = true;
		String errorTitle = getString(R.string.details_dialog_title);
		String errorMsg;
		// A positive result is the number of the first invalid level and is put into the error
		// message; 0 or less means every level is valid.
		int invalidLevel = Tools.getInvalidLevel(mEquipment);
		if (invalidLevel > 0) {
			isValid = false;
			mProgressDialog.dismiss();
			errorMsg = String.format(getString(R.string.invalid_level), invalidLevel);
			showErrorPopup(errorTitle, errorMsg);
		}

		return isValid;
	}

	/**
	 * Called when saving equipment creates problems in server.
	 * It saves the changes in offline.
	 */
	private void saveEquipmentInOffline() {
		// New equipment gets a local id, upload state 0, sync state 4 and the current user, and
		// both rows are inserted. Edited equipment only gets sync state 2 and an update to its
		// equipment row.
		if (!mIsModifyEquipment) {
			int offlineId = getOfflineId();
			mEquipment.setEquipmentId(offlineId);
			mEquipment.setUploadState(0);
			mEquipment.setSyncState(4);
			mEquipment.setUser(mDbHelper.getUser().getUsername());

			mDbHelper.createEquipment(mEquipment);
			mDbHelper.createEquipmentReference(mEquipment);

			Log.i(EquipmentV3Activity.class.getSimpleName(), "Equipment failed to push");
		}
		else {
			mEquipment.setSyncState(2);
			mDbHelper.updateEquipment(mEquipment);

			Gson gson = new Gson();
			Log.i(EquipmentV3Activity.class.getSimpleName(), "equipment update failed: " + gson.toJson(mEquipment));
		}

		// The page closes even though the server save failed, so the caller always receives the
		// locally stored version.
		closeThisPage();
	}

	/**
	 * Sends API request to save the equipment to the server.
	 */
	private void sendApiRequest() {
		// Set before the request; the only place in this class that clears it is the JSON error
		// path in onSuccess.
		mIsUploading = true;

		if (mIsModifyEquipment) {
			// Equipment not yet uploaded has no server record, so it is added rather than updated;
			// onSuccess then replaces the local row with the server's copy.
			if (mEquipment.getUploadState() == 1) {
				EvalDMAppAPI.equipmentUpdate(mEquipment, this);
			}
			else {
				EvalDMAppAPI.addEquipment(mEquipment, this);
			}
		}
		else {
			EvalDMAppAPI.addEquipment(mEquipment, this);
		}
	}
}
