/*
 * Keeps the app's local data in one SQLite database and converts its rows to and from the Session,
 * Patient, Equipment, Evaluation, Activity and User models. Session, patient, equipment and
 * evaluation rows live in a working table plus _reference and _cloud tables with the same columns.
 * Each record is identified by its own id together with an upload_state: 0 is what the offline
 * queries select and the sync methods rewrite, and 1 is what relationship updates set once a
 * record has a server id. Reads build models through the private create...Model helpers and writes
 * use the create...ContentValues helpers, so a new column needs changes in onCreate, onUpgrade and
 * both helpers. Uploading a record is done by a sync... call that rewrites the offline row, plus
 * update...Relationships calls that repoint evaluations and activities to the new id.
 */
package com.mivovel.evaldm.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivovel.evaldm.models.Activity;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.models.Session;
import com.mivovel.evaldm.models.User;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every public method opens its own database through getReadableDatabase or getWritableDatabase
 * and closes every cursor it opens before returning. No method wraps its statements in a
 * transaction, so multi-table operations such as resetTables are not atomic.
 */
public class EvalDMDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The file name and schema version are fixed. SQLiteOpenHelper calls onCreate when the file
	 * does not exist and onUpgrade when the stored version is lower than 3, on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public EvalDMDatabaseHelper(Context context) {
		// Raising this number is what makes existing installs run onUpgrade, so each schema change
		// in onCreate needs a matching guarded block there for the new version.
		super(context, "activity_lab_db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE clause with ON CONFLICT REPLACE means that inserting an activity whose
		// (activity_id, upload_state) pair already exists deletes the old row and inserts the new
		// one under a fresh id. For example, inserting activity 12 with upload_state 0 twice
		// leaves one row. SQLite treats NULLs as distinct in UNIQUE, so rows with a NULL
		// activity_id never replace each other.
		String createActivityTableSQL = 
				"CREATE TABLE activity" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" activity_id INTEGER," +
						" session_id INTEGER," +
						" evaluation_id INTEGER," +
						" evaluation_upload_state INTEGER," +
						" protocol_seq_num INTEGER," +
						" time INTEGER," +
						" power REAL," +
						" cadence INTEGER," +
						" height REAL," +
						" speed REAL," +
						" incline REAL," +
						" mets REAL," +
						" kind TEXT," +
						" heart_rate INTEGER," +
						" upload_state INTEGER," +
						"FOREIGN KEY(evaluation_id) REFERENCES evaluation(id)," +
						" UNIQUE(activity_id,upload_state) ON CONFLICT REPLACE)";

		// Equipment rows are unique per (equipment_id, upload_state), so an offline equipment 3
		// and an uploaded equipment 3 can coexist, while a second insert of the same pair replaces
		// the first.
		String createEquipmentTableSQL = 
				"CREATE TABLE equipment" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" equipment_id INTEGER," +
						" name TEXT," +
						" kind TEXT," +
						" user TEXT," +
						" power_accuracy REAL," +
						" height1 REAL," +
						" height2 REAL," +
						" height3 REAL," +
						" height4 REAL," +
						" height5 REAL," +
						" height6 REAL," +
						" maximal_speed REAL," +
						" maximal_incline INTEGER," +
						" upload_state INTEGER," +
						"sync_state INTEGER," +
						" UNIQUE(equipment_id,upload_state) ON CONFLICT REPLACE)";

		// estimation_methode and norme_aerobie_version are declared without a type, so SQLite
		// stores whatever value type is put into them unchanged. The unique key spans four
		// columns: an insert replaces an existing row only when session_id, evaluation_id,
		// patient_id and upload_state all match.
		String createEvaluationTableSQL =
				"CREATE TABLE evaluation" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" quote REAL," +
						" evaluation_id INTEGER," +
						" session_id INTEGER" + 
						", session_upload_state INTEGER" +
						", patient_id INTEGER" +
						", patient_upload_state INTEGER" + 
						", equipment_id INTEGER" +
						", equipment_upload_state INTEGER" +
						", estimated_mets REAL" +
						", estimation_methode " +
						", norme_aerobie_version " +
						", stage_complet INTEGER" +
						", next_stage_time INTEGER" +
						", evaluated_mets REAL" +
						", percentile REAL" +
						", percentile_accuracy INTEGER" +
						", health_mets_percent INTEGER" +
						", upload_state INTEGER" +
						",sync_state INTEGER" +
						", UNIQUE(session_id,evaluation_id,patient_id,upload_state) ON CONFLICT REPLACE)";

		// Unique per (patient_id, upload_state), so an insert that repeats both replaces the
		// earlier row instead of failing.
		String createPatientTableSQL =
				"CREATE TABLE patient" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" patient_id INTEGER," +
						" first_name TEXT," +
						" last_name TEXT," +
						" email TEXT," +
						" creator TEXT," +
						" date_of_birth TEXT," +
						" gender TEXT," +
						" weight INTEGER," +
						" body_type TEXT," +
						" physical_capacity INTEGER," +
						" upload_state INTEGER," +
						" sync_state INTEGER," +
						" estimation_methode TEXT," +
						" UNIQUE(patient_id,upload_state) ON CONFLICT REPLACE)";

		// Session rows follow the same pattern as the other entities: an id, an upload_state in
		// the unique key, and a sync_state that getModifiedSessions filters on.
		String createSessionTableSQL =
				"CREATE TABLE session" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" session_id INTEGER," +
						" name TEXT," +
						" date TEXT," +
						" creator TEXT," +
						" upload_state INTEGER," +
						"sync_state INTEGER," +
						" UNIQUE(session_id,upload_state) ON CONFLICT REPLACE)";

		// The _reference tables repeat the working tables' columns so the same
		// create...ContentValues and create...Model helpers can write and read them without
		// change.
		String createEquipmentReferenceTableSQL = 
				"CREATE TABLE equipment_reference" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" equipment_id INTEGER," +
						" name TEXT," +
						" kind TEXT," +
						" user TEXT," +
						" power_accuracy REAL," +
						" height1 REAL," +
						" height2 REAL," +
						" height3 REAL," +
						" height4 REAL," +
						" height5 REAL," +
						" height6 REAL," +
						" maximal_speed REAL," +
						" maximal_incline REAL," +
						" upload_state INTEGER," +
						"sync_state INTEGER," +
						" UNIQUE(equipment_id,upload_state) ON CONFLICT REPLACE)";

		String createEvaluationReferenceTableSQL =
				"CREATE TABLE evaluation_reference" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" quote REAL," +
						" evaluation_id INTEGER," +
						" session_id INTEGER" + 
						", session_upload_state INTEGER" +
						", patient_id INTEGER" +
						", patient_upload_state INTEGER" + 
						", equipment_id INTEGER" +
						", equipment_upload_state INTEGER" +
						", estimated_mets REAL" +
						", estimation_methode " +
						", norme_aerobie_version " +
						", stage_complet INTEGER" +
						", next_stage_time INTEGER" +
						", evaluated_mets REAL" +
						", percentile REAL" +
						", percentile_accuracy INTEGER" +
						", health_mets_percent INTEGER" +
						", upload_state INTEGER" +
						",sync_state INTEGER" +
						", UNIQUE(session_id,evaluation_id,patient_id,upload_state) ON CONFLICT REPLACE)";

		String createPatientReferenceTableSQL =
				"CREATE TABLE patient_reference" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" patient_id INTEGER," +
						" first_name TEXT," +
						" last_name TEXT," +
						" email TEXT," +
						" creator TEXT," +
						" date_of_birth TEXT," +
						" gender TEXT," +
						" weight INTEGER," +
						" body_type TEXT," +
						" physical_capacity INTEGER," +
						" upload_state INTEGER," +
						" sync_state INTEGER," +
						" estimation_methode TEXT," +
						" UNIQUE(patient_id,upload_state) ON CONFLICT REPLACE)";

		// This table name appears verbatim in resetTables, isSessionExist, getSessionReference,
		// createSessionReference, updateSessionReference and syncSessionReference, so any rename
		// must be applied to all of them.
		String createSessionReferenceTableSQL =
				"CREATE TABLE session_refernce" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" session_id INTEGER," +
						" name TEXT," +
						" date TEXT," +
						" creator TEXT," +
						" upload_state INTEGER," +
						"sync_state INTEGER," +
						" UNIQUE(session_id,upload_state) ON CONFLICT REPLACE)";

		// The _cloud tables share the same columns again. clearCloudTables empties exactly these
		// four, leaving every other table untouched.
		String createEquipmentCloudTableSQL = 
				"CREATE TABLE equipment_cloud" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" equipment_id INTEGER," +
						" name TEXT," +
						" kind TEXT," +
						" user TEXT," +
						" power_accuracy REAL," +
						" height1 REAL," +
						" height2 REAL," +
						" height3 REAL," +
						" height4 REAL," +
						" height5 REAL," +
						" height6 REAL," +
						" maximal_speed REAL," +
						" maximal_incline REAL," +
						" upload_state INTEGER," +
						"sync_state INTEGER," +
						" UNIQUE(equipment_id,upload_state) ON CONFLICT REPLACE)";

		String createEvaluationCloudTableSQL =
				"CREATE TABLE evaluation_cloud" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" quote REAL," +
						" evaluation_id INTEGER," +
						" session_id INTEGER" + 
						", session_upload_state INTEGER" +
						", patient_id INTEGER" +
						", patient_upload_state INTEGER" + 
						", equipment_id INTEGER" +
						", equipment_upload_state INTEGER" +
						", estimated_mets REAL" +
						", estimation_methode " +
						", norme_aerobie_version " +
						", stage_complet INTEGER" +
						", next_stage_time INTEGER" +
						", evaluated_mets REAL" +
						", percentile REAL" +
						", percentile_accuracy INTEGER" +
						", health_mets_percent INTEGER" +
						", upload_state INTEGER" +
						",sync_state INTEGER" +
						", UNIQUE(session_id,evaluation_id,patient_id,upload_state) ON CONFLICT REPLACE)";

		String createPatientCloudTableSQL =
				"CREATE TABLE patient_cloud" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" patient_id INTEGER," +
						" first_name TEXT," +
						" last_name TEXT," +
						" email TEXT," +
						" creator TEXT," +
						" date_of_birth TEXT," +
						" gender TEXT," +
						" weight INTEGER," +
						" body_type TEXT," +
						" physical_capacity INTEGER," +
						" upload_state INTEGER," +
						" sync_state INTEGER," +
						" estimation_methode TEXT," +
						" UNIQUE(patient_id,upload_state) ON CONFLICT REPLACE)";

		String createSessionCloudTableSQL =
				"CREATE TABLE session_cloud" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" session_id INTEGER," +
						" name TEXT," +
						" date TEXT," +
						" creator TEXT," +
						" upload_state INTEGER," +
						"sync_state INTEGER," +
						" UNIQUE(session_id,upload_state) ON CONFLICT REPLACE)";

		// UNIQUE(user_id) with REPLACE keeps at most one row per user id. Services are held as one
		// comma-joined TEXT value that createUser and updateUser build and createUserModel splits.
		String createUserTableSQL =
				"CREATE TABLE user" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" user_id INTEGER," +
						" group_token TEXT," +
						" first_name TEXT," +
						" last_name TEXT" +
						", username TEXT" +
						", email TEXT" +
						", start TEXT" +
						", current_date TEXT" +
						", end TEXT" +
						", services TEXT" +
						", UNIQUE(user_id) ON CONFLICT REPLACE)";

		// Maps an offline id to an online id. The unique key is the pair, so the same offline_id
		// can be stored with several different online_id values.
		String createLookupPatientTableSQL =
				"CREATE TABLE lookup_patient" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" offline_id INTEGER," +
						" online_id INTEGER," +
						" UNIQUE(offline_id,online_id) ON CONFLICT REPLACE)";

		// Same shape as lookup_patient. getLargestLookupEquipmentID reads the highest offline_id
		// stored here.
		String createLookupEquipmentTableSQL = 
				"CREATE TABLE lookup_equipment" +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
						" offline_id INTEGER," +
						" online_id INTEGER," +
						" UNIQUE(offline_id,online_id) ON CONFLICT REPLACE)";


		// activity is created before evaluation even though it declares a foreign key to it;
		// SQLite accepts a reference to a table that does not exist yet and only resolves it when
		// foreign keys are checked.
		db.execSQL(createActivityTableSQL);
		db.execSQL(createEquipmentTableSQL);
		db.execSQL(createEvaluationTableSQL);
		db.execSQL(createPatientTableSQL);
		db.execSQL(createSessionTableSQL);
		db.execSQL(createEquipmentReferenceTableSQL);
		db.execSQL(createEvaluationReferenceTableSQL);
		db.execSQL(createPatientReferenceTableSQL);
		db.execSQL(createSessionReferenceTableSQL);
		db.execSQL(createEquipmentCloudTableSQL);
		db.execSQL(createEvaluationCloudTableSQL);
		db.execSQL(createPatientCloudTableSQL);
		db.execSQL(createSessionCloudTableSQL);
		db.execSQL(createUserTableSQL);
		db.execSQL(createLookupPatientTableSQL);
		db.execSQL(createLookupEquipmentTableSQL);
	}

	/**
	 * Each block runs for every upgrade that crosses its version, so a version 1 database gets
	 * both. Every ALTER is guarded by a column check because ADD COLUMN fails on a column that
	 * already exists, which makes each step safe to repeat. Databases created fresh at version 3
	 * go through onCreate and never reach here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading from 2 to 3 skips this block and runs only the next one, because the columns
		// added here already exist in any version 2 database.
		if(newVersion >= 2 && oldVersion < 2){
			if (!checkIsColumnExistInTable(db, "equipment", "maximal_speed")){
				String upgradeQuery = "ALTER TABLE equipment ADD COLUMN maximal_speed TEXT";
				db.execSQL(upgradeQuery);
			}
			if (!checkIsColumnExistInTable(db, "equipment", "maximal_incline")){
				String upgradeQuery = "ALTER TABLE equipment ADD COLUMN maximal_incline TEXT";
				db.execSQL(upgradeQuery);
			}
			if (!checkIsColumnExistInTable(db, "equipment_cloud", "maximal_speed")){
				String upgradeQuery = "ALTER TABLE equipment_cloud ADD COLUMN maximal_speed TEXT";
				db.execSQL(upgradeQuery);
			}
			if (!checkIsColumnExistInTable(db, "equipment_cloud", "maximal_incline")){
				String upgradeQuery = "ALTER TABLE equipment_cloud ADD COLUMN maximal_incline TEXT";
				db.execSQL(upgradeQuery);
			}
			if (!checkIsColumnExistInTable(db, "equipment_reference", "maximal_speed")){
				String upgradeQuery = "ALTER TABLE equipment_reference ADD COLUMN maximal_speed TEXT";
				db.execSQL(upgradeQuery);
			}
			if (!checkIsColumnExistInTable(db, "equipment_reference", "maximal_incline")){
				String upgradeQuery = "ALTER TABLE equipment_reference ADD COLUMN maximal_incline TEXT";
				db.execSQL(upgradeQuery);
			}
			if (!checkIsColumnExistInTable(db, "activity", "incline")){
				String upgradeQuery = "ALTER TABLE activity ADD COLUMN incline TEXT";
				db.execSQL(upgradeQuery);
			}

		}
		// Adds the two columns that createActivityModel and createActivityContentValues read and
		// write, so activity reads on an older database would fail without this step.
		if(newVersion >= 3 && oldVersion < 3){
			if (!checkIsColumnExistInTable(db, "activity", "kind")){
				String upgradeQuery = "ALTER TABLE activity ADD COLUMN kind TEXT";
				db.execSQL(upgradeQuery);
			}
			if (!checkIsColumnExistInTable(db, "activity", "mets")){
				String upgradeQuery = "ALTER TABLE activity ADD COLUMN mets TEXT";
				db.execSQL(upgradeQuery);
			}
		}

	}

	/**
	 * Empties all sixteen tables, then clears their SQLITE_SEQUENCE entries. The table names must
	 * match those used in onCreate exactly, or the delete call fails on a missing table.
	 */
	public void resetTables(){
		SQLiteDatabase db = getWritableDatabase();
		db.delete("activity", null, null);
		db.delete("equipment", null, null);
		db.delete("evaluation", null, null);
		db.delete("patient", null, null);
		db.delete("session", null, null);
		db.delete("equipment_reference", null, null);
		db.delete("evaluation_reference", null, null);
		db.delete("patient_reference", null, null);
		db.delete("session_refernce", null, null);
		db.delete("equipment_cloud", null, null);
		db.delete("evaluation_cloud", null, null);
		db.delete("patient_cloud", null, null);
		db.delete("session_cloud", null, null);
		db.delete("user", null,null);
		db.delete("lookup_patient", null,null);
		db.delete("lookup_equipment", null,null);

		// Removing a table's SQLITE_SEQUENCE row restarts its AUTOINCREMENT counter. For example,
		// if activity last issued id 40, the first insert after the reset gets id 1 instead of 41.
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'activity'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'user'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'equipment'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'evaluation'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'patient'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'session'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'equipment_reference'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'evaluation_reference'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'patient_reference'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'session_refernce'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'equipment_cloud'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'evaluation_cloud'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'patient_cloud'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'session_cloud'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'lookup_patient'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'lookup_equipment'");
	}

	/**
	 * Clears only the four _cloud tables and restarts their AUTOINCREMENT counters. The working
	 * and _reference tables, user and lookups keep their rows.
	 */
	public void clearCloudTables(){
		SQLiteDatabase db = getWritableDatabase();
		db.delete("equipment_cloud", null, null);
		db.delete("evaluation_cloud", null, null);
		db.delete("patient_cloud", null, null);
		db.delete("session_cloud", null, null);

		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'equipment_cloud'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'evaluation_cloud'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'patient_cloud'");
		db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'session_cloud'");
	}

	/**
	 * Reports whether a table currently has a column, which is what lets onUpgrade skip an ALTER
	 * that already ran. The table name is concatenated into the SQL, so it must name an existing
	 * table or rawQuery throws.
	 */
	private boolean checkIsColumnExistInTable(SQLiteDatabase inDatabase, String inTable,
			String columnToCheck) {
		// LIMIT 0 returns no rows, but the cursor still carries the full column list, which is all
		// getColumnIndex needs. getColumnIndex returns -1 when the name is absent.
		Cursor cursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);
		boolean exists = (cursor.getColumnIndex(columnToCheck) != -1);
		cursor.close();
		return exists;
	}

	/**
	 * True when at least one user row has this user_id. Because user_id is unique, the count is 0
	 * or 1.
	 */
	public boolean isUserExist(int userID){
		SQLiteDatabase db = getReadableDatabase();

		boolean isExist = false;

		String selectSql = 
				"SELECT * " +
						"FROM user " +
						"WHERE user_id = " + userID;

		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.getCount() > 0)
			isExist = true;

		cursor.close();

		return isExist;

	}

	/**
	 * Looks only in patient_reference and only at uploaded rows (upload_state 1). An offline
	 * patient with the same id, or one present only in the working patient table, returns false.
	 */
	public boolean isPatientExist(int patientId){
		SQLiteDatabase db = getReadableDatabase();

		boolean isExist = false;

		String selectSql = 
				"SELECT patient_id " +
						"FROM patient_reference " +
						"WHERE patient_id = " + patientId + " " +
						"AND upload_state = 1";

		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.getCount() > 0)
			isExist = true;

		cursor.close();

		return isExist;
	}

	/**
	 * Same check as isPatientExist against session_refernce: only rows with upload_state 1 count.
	 */
	public boolean isSessionExist(int sessionId){
		SQLiteDatabase db = getReadableDatabase();

		boolean isExist = false;

		String selectSql = 
				"SELECT session_id " +
						"FROM session_refernce " +
						"WHERE session_id = " + sessionId + " " +
						"AND upload_state = 1";

		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.getCount() > 0)
			isExist = true;

		cursor.close();

		return isExist;
	}

	/**
	 * True only for an uploaded row in equipment_reference with this id. Rows in the working
	 * equipment table are not consulted.
	 */
	public boolean isEquipmentExist(int equipmentId){

		SQLiteDatabase db = getReadableDatabase();

		boolean isExist = false;

		String selectSql = 
				"SELECT equipment_id " +
						"FROM equipment_reference " +
						"WHERE equipment_id = " + equipmentId + " " +
						"AND upload_state = 1";

		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.getCount() > 0)
			isExist = true;

		cursor.close();

		return isExist;
	}

	/**
	 * Checks evaluation_reference for an uploaded row with this evaluation id, ignoring its
	 * session and patient.
	 */
	public boolean isEvaluationExist(int evaluationId){

		SQLiteDatabase db = getReadableDatabase();

		boolean isExist = false;

		String selectSql = 
				"SELECT evaluation_id " +
						"FROM evaluation_reference " +
						"WHERE evaluation_id = " + evaluationId + " " +
						"AND upload_state = 1";

		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.getCount() > 0)
			isExist = true;

		cursor.close();

		return isExist;			
	}

	/**
	 * Returns the first row of the user table built into a User, or null when the table is empty.
	 * No ORDER BY is given, so with several users the row chosen is whichever SQLite returns
	 * first.
	 */
	public User getUser(){
		String sqlSelectAllUsers = "SELECT * FROM user";
		User user = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sqlSelectAllUsers, null);

		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			user = createUserModel(cursor);            
		}

		cursor.close();

		return user;
	}

	/**
	 * Returns the username of the first user row, or an empty string when there is no user, so
	 * callers always get a non-null value unless the stored username itself is NULL.
	 */
	public String getCreator(){
		String sqlSelectAllUsers = "SELECT username FROM user";
		String creator = "";

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sqlSelectAllUsers, null);

		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			creator = cursor.getString(cursor.getColumnIndex("username"));

		}

		cursor.close();

		return creator;
	}

	/**
	 * Both the id and the upload state must match, because the same session_id can exist once
	 * offline and once uploaded. Returns null when no row matches.
	 */
	public Session getSession(int sessionId, int uploadState){
		SQLiteDatabase db = getReadableDatabase();
		Session	session = null;

		String selectSql = 
				"SELECT * " +
						"FROM session " +
						"WHERE session_id = " + sessionId + " " +
						"AND upload_state = " + uploadState;

		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			session = createSessionModel(cursor);
		}

		cursor.close();

		return session;
	}

	/**
	 * Reads only the uploaded copy (upload_state 1) from session_refernce. Returns null if that
	 * copy is missing, even if an offline copy exists.
	 */
	public Session getSessionReference(int sessionId){
		SQLiteDatabase db = getReadableDatabase();
		Session	session = null;

		String selectSql = 
				"SELECT * " +
						"FROM session_refernce " +
						"WHERE session_id = " + sessionId + " " +
						"AND upload_state = 1";

		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			session = createSessionModel(cursor);
		}

		cursor.close();

		return session;
	}

	/**
	 * Returns uploaded sessions whose sync_state is 2. prepareSync only moves sync_state from 1 to
	 * 0 and is not called for sessions, so sessions enter this list only through
	 * updateSessionSyncState or a model written with sync_state 2.
	 */
	public ArrayList<Session> getModifiedSessions(){
		ArrayList<Session> sessions = new ArrayList<Session>();
		String selectSql = "SELECT * FROM session WHERE sync_state = 2 AND upload_state = 1";
		Session session = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				session = createSessionModel(cursor);
				sessions.add(session);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return sessions;
	}

	/**
	 * Returns every offline session except the one whose id is passed. With excludedSessionId 5
	 * and offline sessions 4, 5 and 6, the result holds 4 and 6. An id that matches nothing
	 * excludes nothing.
	 */
	public ArrayList<Session> getOfflineSessions(int excludedSessionId){
		ArrayList<Session> sessions = new ArrayList<Session>();
		String selectSql = "SELECT * FROM session WHERE upload_state = 0 AND session_id != " + excludedSessionId;
		Session session = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				session = createSessionModel(cursor);
				sessions.add(session);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return sessions;
	}

	/**
	 * Returns all sessions with upload_state 0, in the order SQLite yields them. An empty table
	 * gives an empty list, never null.
	 */
	public ArrayList<Session> getOfflineSessions(){
		ArrayList<Session> sessions = new ArrayList<Session>();
		String selectSql = "SELECT * FROM session WHERE upload_state = 0";
		Session session = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				session = createSessionModel(cursor);
				sessions.add(session);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return sessions;
	}

	/**
	 * Matches both session_id and session_upload_state from the given session, so evaluations
	 * pointing at offline session 7 are kept apart from those pointing at uploaded session 7. A
	 * null session throws NullPointerException.
	 */
	public ArrayList<Evaluation> getSessionEvaluations(Session session){
		ArrayList<Evaluation> evaluations = new ArrayList<Evaluation>();
		String selectSql = "SELECT * " +
				"FROM evaluation " +
				"WHERE session_id = " + session.getSessionId() + " AND session_upload_state = " + session.getUploadState();
		Evaluation evaluation = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				evaluation = createEvaluationModel(cursor);
				evaluations.add(evaluation);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return evaluations;

	}

	/**
	 * Looks up a patient in the working table by id and upload state. Returns null when the pair
	 * is absent.
	 */
	public Patient getPatient(int patientID, int uploadState){
		SQLiteDatabase db = getReadableDatabase();
		Patient patient = null;

		String selectSql = 
				"SELECT * " +
						"FROM patient " +
						"WHERE patient_id = " + patientID + " " +
						"AND upload_state = " + uploadState;

		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			patient = createPatientModel(cursor);
		}

		cursor.close();

		return patient;
	}

	/**
	 * Reads only the uploaded copy from patient_reference, in the same way as getSessionReference
	 * does for sessions.
	 */
	public Patient getPatientReference(int patientID){
		SQLiteDatabase db = getReadableDatabase();
		Patient patient = null;

		String selectSql = 
				"SELECT * " +
						"FROM patient_reference " +
						"WHERE patient_id = " + patientID + " " +
						"AND upload_state = 1";

		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			patient = createPatientModel(cursor);
		}

		cursor.close();

		return patient;
	}

	/**
	 * Selects evaluations by the patient's id and upload state together. After
	 * updatePatientRelationships, evaluations move from (offline id, 0) to (cloud id, 1), so
	 * passing the uploaded patient finds them.
	 */
	public ArrayList<Evaluation> getPatientEvaluations(Patient patient){
		ArrayList<Evaluation> evaluations = new ArrayList<Evaluation>();
		String selectSql = "SELECT * " +
				"FROM evaluation " +
				"WHERE patient_id = " + patient.getPatientId() + " AND patient_upload_state = " + patient.getUploadState();
		Evaluation evaluation = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				evaluation = createEvaluationModel(cursor);
				evaluations.add(evaluation);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return evaluations;
	}

	/**
	 * Returns uploaded patients with sync_state 2. prepareSync("patient") never produces 2; it
	 * only resets rows at 1 to 0.
	 */
	public ArrayList<Patient> getModifiedPatients(){
		ArrayList<Patient> patients = new ArrayList<Patient>();
		String selectSql = "SELECT * FROM patient WHERE sync_state = 2 AND upload_state = 1";
		Patient patient = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				patient = createPatientModel(cursor);
				patients.add(patient);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return patients;
	}

	/**
	 * Returns every patient row with upload_state 0, or an empty list.
	 */
	public ArrayList<Patient> getOfflinePatients(){
		ArrayList<Patient> patients = new ArrayList<Patient>();
		String selectSql = "SELECT * FROM patient WHERE upload_state = 0";
		Patient patient = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				patient = createPatientModel(cursor);
				patients.add(patient);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return patients;
	}

	/**
	 * Same as getOfflinePatients but leaves out rows whose patient_id equals the argument.
	 */
	public ArrayList<Patient> getOfflinePatients(int excludedPatientId){
		ArrayList<Patient> patients = new ArrayList<Patient>();
		String selectSql = "SELECT * FROM patient WHERE upload_state = 0 AND patient_id != " + excludedPatientId;
		Patient patient = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				patient = createPatientModel(cursor);
				patients.add(patient);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return patients;
	}

	/**
	 * DISTINCT collapses every matching row into one, so the count is 0 when no patient row has
	 * this email and 1 otherwise, however many rows share it. Both offline and uploaded rows are
	 * searched.
	 */
	public int countEmailDuplicates(String patientEmail){
		SQLiteDatabase db = getReadableDatabase();
		String selectSql = 
				"SELECT DISTINCT email " +
						"FROM patient " +
						"WHERE email = ?";

		// String.valueOf on a null String reference returns the text "null", so a null argument
		// matches a patient whose email is literally "null" instead of rows with a NULL email.
		Cursor cursor = db.rawQuery(selectSql, new String[]{String.valueOf(patientEmail)});

		int duplicateCount =  cursor.getCount();

		cursor.close();

		return duplicateCount;
	}

	/**
	 * Returns every row of the working patient table, offline and uploaded together.
	 */
	public ArrayList<Patient> getPatients(){
		ArrayList<Patient> patients = new ArrayList<Patient>();
		String selectSql = "SELECT * FROM patient";
		Patient patient = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				patient = createPatientModel(cursor);
				patients.add(patient);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return patients;
	}

	/**
	 * Picks the evaluation whose session has the greatest date value. S.date is TEXT, so rows are
	 * ordered as strings; for example "2023-09-30" sorts above "2023-01-15", while ordering only
	 * follows time when dates use a format that sorts lexically.
	 */
	public Evaluation getLatestEvaluation(){
		SQLiteDatabase db = getReadableDatabase();
		Evaluation evaluation = null;
		// The join matches session_id alone, without comparing upload states. Evaluations whose
		// session_id has no row in session are excluded entirely.
		String selectSql = "SELECT E.* " +
				"FROM evaluation AS E " +
				"INNER JOIN session AS S " +
				"ON E.session_id = S.session_id " +
				"ORDER BY S.date";

		Cursor cursor = db.rawQuery(selectSql, null);

		// moveToFirst confirms the result is not empty and moveToLast then moves to the row with
		// the largest date. When several rows share that date, which one comes last is not fixed
		// by the query.
		if(cursor.moveToFirst()){
			if(cursor.moveToLast()){	
				evaluation = createEvaluationModel(cursor);
			}
		}

		cursor.close();

		return evaluation;

	}

	/**
	 * Finds one equipment row by id and upload state, or null when the pair is absent.
	 */
	public Equipment getEquipment(int equipmentID, int uploadState){
		SQLiteDatabase db = getReadableDatabase();
		Equipment equipment = null;

		String selectSql = 
				"SELECT * " +
						"FROM equipment " +
						"WHERE equipment_id = " + equipmentID + " " +
						"AND upload_state = " + uploadState;
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			equipment = createEquipmentModel(cursor);
		}

		cursor.close();

		return equipment;
	}
	
	/**
	 * Unlike the other reference getters, this filters on equipment_id only. When both an offline
	 * and an uploaded copy exist, whichever row SQLite returns first is used.
	 */
	public Equipment getEquipmentReference(int equipmentID){
		SQLiteDatabase db = getReadableDatabase();
		Equipment equipment = null;

		String selectSql = 
				"SELECT * " +
						"FROM equipment_reference " +
						"WHERE equipment_id = " + equipmentID;
		
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			equipment = createEquipmentModel(cursor);
		}

		cursor.close();

		return equipment;
	}

	/**
	 * Matches on equipment_id alone, so evaluations pointing at offline equipment 3 and at
	 * uploaded equipment 3 are returned together.
	 */
	public ArrayList<Evaluation> getEquipmentEvaluations(int equipmentId){
		ArrayList<Evaluation> evaluations = new ArrayList<Evaluation>();
		String selectSql = "SELECT * " +
				"FROM evaluation " +
				"WHERE equipment_id = " + equipmentId;
		Evaluation evaluation = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				evaluation = createEvaluationModel(cursor);
				evaluations.add(evaluation);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return evaluations;
	}

	/**
	 * Returns uploaded equipment with sync_state 2. prepareSync("equipment") resets state 1 to 0
	 * and leaves these rows alone.
	 */
	public ArrayList<Equipment> getModifiedEquipments() {
		ArrayList<Equipment> equipments = new ArrayList<Equipment>();
		String selectSql = "SELECT * FROM equipment WHERE sync_state = 2 AND upload_state = 1";
		Equipment equipment = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				equipment = createEquipmentModel(cursor);
				equipments.add(equipment);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return equipments;
	}

	/**
	 * Returns all equipment rows with upload_state 0.
	 */
	public ArrayList<Equipment> getOfflineEquipments(){
		ArrayList<Equipment> equipments = new ArrayList<Equipment>();
		String selectSql = "SELECT * FROM equipment WHERE upload_state = 0";
		Equipment equipment = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				equipment = createEquipmentModel(cursor);
				equipments.add(equipment);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return equipments;
	}

	/**
	 * Offline equipment except the given id. For example, excluding 2 from offline rows 1, 2 and 3
	 * returns 1 and 3.
	 */
	public ArrayList<Equipment> getOfflineEquipments(int excludedEquipment){
		ArrayList<Equipment> equipments = new ArrayList<Equipment>();
		String selectSql = "SELECT * FROM equipment WHERE upload_state = 0 AND equipment_id != " + excludedEquipment;
		Equipment equipment = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				equipment = createEquipmentModel(cursor);
				equipments.add(equipment);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return equipments;
	}

	/**
	 * Returns the whole working equipment table, regardless of upload or sync state.
	 */
	public ArrayList<Equipment> getEquipments(){
		ArrayList<Equipment> equipments = new ArrayList<Equipment>();
		String selectSql = "SELECT * FROM equipment";
		Equipment equipment = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				equipment = createEquipmentModel(cursor);
				equipments.add(equipment);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return equipments;
	}

	/**
	 * Filters activities by evaluation_id only, so if an offline and an uploaded evaluation share
	 * that id, activities of both are returned together.
	 */
	public ArrayList<Activity> getActivities(int evaluationId){
		ArrayList<Activity> activities = new ArrayList<Activity>();
		String selectSql = "SELECT * FROM activity WHERE evaluation_id = " + evaluationId;
		Activity activity = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				activity = createActivityModel(cursor);
				activities.add(activity);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return activities;
	}

	/**
	 * Offline evaluations other than the given id. All session and patient states are included.
	 */
	public ArrayList<Evaluation> getOfflineEvaluations(int excludedEvaluationId){
		ArrayList<Evaluation> evaluations = new ArrayList<Evaluation>();
		String selectSql = "SELECT * FROM evaluation WHERE upload_state = 0 AND evaluation_id != " + excludedEvaluationId;
		Evaluation evaluation = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				evaluation = createEvaluationModel(cursor);
				evaluations.add(evaluation);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return evaluations;
	}

	/**
	 * Returns every evaluation with upload_state 0, or an empty list when there are none.
	 */
	public ArrayList<Evaluation> getAllOfflineEvaluations(){
		ArrayList<Evaluation> evaluations = new ArrayList<Evaluation>();
		String selectSql = "SELECT * FROM evaluation WHERE upload_state = 0";
		Evaluation evaluation = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				evaluation = createEvaluationModel(cursor);
				evaluations.add(evaluation);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return evaluations;
	}

	/**
	 * Reads the highest offline_id in lookup_equipment through ORDER BY DESC LIMIT 1. With offline
	 * ids 2, 9 and 4 stored, it returns 9.
	 */
	public int getLargestLookupEquipmentID(){
		int latestEquipmentId = 0; // Default value does not refer in a valid record.

		String query = "SELECT offline_id " +
				"FROM lookup_equipment " +
				"ORDER BY offline_id DESC " +
				"LIMIT 1";

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if(cursor.moveToFirst()){
			latestEquipmentId = cursor.getInt(cursor.getColumnIndex("offline_id"));
		}

		cursor.close();

		return latestEquipmentId;
	}

	/**
	 * Same as getLargestLookupEquipmentID for lookup_patient: the highest offline_id, or 0 when
	 * the table is empty.
	 */
	public int getLargestLookupPatientID(){
		int latestPatientId = 0; // Default value does not refer in a valid record.

		String query = "SELECT offline_id " +
				"FROM lookup_patient " +
				"ORDER BY offline_id DESC " +
				"LIMIT 1";

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if(cursor.moveToFirst()){
			latestPatientId = cursor.getInt(cursor.getColumnIndex("offline_id"));
		}

		cursor.close();

		return latestPatientId;
	}

	/**
	 * Returns the highest equipment_id in the working table across both upload states. For
	 * example, rows with ids 5 (offline) and 12 (uploaded) give 12.
	 */
	public int getLatestEquipmentID(){
		int latestEquipmentId = 0; // Default value does not refer in a valid record.

		String query = "SELECT equipment_id " +
				"FROM equipment " +
				"ORDER BY equipment_id DESC " +
				"LIMIT 1";

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if(cursor.moveToFirst()){
			latestEquipmentId = cursor.getInt(cursor.getColumnIndex("equipment_id"));
		}

		cursor.close();

		return latestEquipmentId;
	}

	/**
	 * Highest patient_id over offline and uploaded patients together, or 0 for an empty table.
	 */
	public int getLatestPatientID(){
		int latestPatientId = 0; // Default value does not refer in a valid record.

		String query = "SELECT patient_id " +
				"FROM patient " +
				"ORDER BY patient_id DESC " +
				"LIMIT 1";

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if(cursor.moveToFirst()){
			latestPatientId = cursor.getInt(cursor.getColumnIndex("patient_id"));
		}

		cursor.close();

		return latestPatientId;
	}

	/**
	 * Highest evaluation_id in the working evaluation table, regardless of upload state, session
	 * or patient.
	 */
	public int getLatestEvaluationID(){
		int latestEvaluationId = 0; // Default value does not refer in a valid record.

		String query = "SELECT evaluation_id " +
				"FROM evaluation " +
				"ORDER BY evaluation_id DESC " +
				"LIMIT 1";

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if(cursor.moveToFirst()){
			latestEvaluationId = cursor.getInt(cursor.getColumnIndex("evaluation_id"));
		}

		cursor.close();

		return latestEvaluationId;
	}

	/**
	 * Highest session_id across both upload states. After resetTables empties the session table,
	 * this returns 0.
	 */
	public int getLatestSessionID(){
		int latestSessionId = 0; // Default value does not refer in a valid record.

		String query = "SELECT session_id " +
				"FROM session " +
				"ORDER BY session_id DESC " +
				"LIMIT 1";

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if(cursor.moveToFirst()){
			latestSessionId = cursor.getInt(cursor.getColumnIndex("session_id"));
		}

		cursor.close();

		return latestSessionId;
	}

	/**
	 * Highest activity_id in the activity table. Activity ids are unique only together with
	 * upload_state, so this maximum spans both states.
	 */
	public int getLatestActivityID(){
		int latestActivityId = 0; // Default value does not refer in a valid record.

		String query = "SELECT activity_id " +
				"FROM activity " +
				"ORDER BY activity_id DESC " +
				"LIMIT 1";

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if(cursor.moveToFirst()){
			latestActivityId = cursor.getInt(cursor.getColumnIndex("activity_id"));
		}

		cursor.close();

		return latestActivityId;
	}

	/**
	 * Returns the evaluation with the largest evaluation_id for this patient, or null. It ignores
	 * patient_upload_state, so an offline patient and an uploaded patient with the same id share
	 * the lookup.
	 */
	public Evaluation getLatestEvaluation(int patientID){
		Evaluation latestEvaluation = null; 

		String query = "SELECT * " +
				"FROM evaluation " +
				"WHERE patient_id = " + patientID + " " +
				"ORDER BY evaluation_id DESC " +
				"LIMIT 1";



		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if(cursor.moveToFirst()){
			latestEvaluation = createEvaluationModel(cursor);
		}

		cursor.close();

		return latestEvaluation;	
	}

	/**
	 * Returns the first evaluation using this equipment_id. With no ORDER BY, the row chosen among
	 * several matches is whichever SQLite returns first.
	 */
	public Evaluation getEquipmentEvaluation(int equipmentId){
		Evaluation evaluation = null; 

		String query = "SELECT * " +
				"FROM evaluation " +
				"WHERE equipment_id = " + equipmentId;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if(cursor.moveToFirst()){
			evaluation = createEvaluationModel(cursor);
		}

		cursor.close();

		return evaluation;	
	}

	/**
	 * Returns every evaluation in the working table, built with createEvaluationModel.
	 */
	public ArrayList<Evaluation> getAllEvaluation(){
		ArrayList<Evaluation> evaluations = new ArrayList<Evaluation>();

		String selectSql = "SELECT * " +
				"FROM evaluation";

		Evaluation evaluation = null;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				evaluation = createEvaluationModel(cursor);
				evaluations.add(evaluation);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return evaluations;
	}

/**
 * Builds the same fields as createEvaluationModel and also sets the session date from the joined
 * session row. The list is ordered by S.date descending, compared as text.
 */
public ArrayList<Evaluation> getAllEvaluationWithSessionDates(){
		
		ArrayList<Evaluation> evaluations = new ArrayList<Evaluation>();

		// E.* has no date column, so "date" in this result refers only to S.date and
		// getColumnIndex("date") resolves to it without ambiguity.
		String selectSql = "SELECT E.*, S.date " +
			"FROM evaluation AS E " +
			"INNER JOIN session AS S " +
			"ON E.session_id = S.session_id " +
			"ORDER BY S.date " +
			"DESC";
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectSql, null);

		if(cursor.moveToFirst()){
			do{
				// A new Evaluation per row, filled inline instead of through
				// createEvaluationModel, because that helper does not read the date column.
				Evaluation evaluation = new Evaluation();
				
				evaluation.setQuote(cursor.getFloat(cursor.getColumnIndex("quote")));
				evaluation.setEvaluationId(cursor.getInt(cursor.getColumnIndex("evaluation_id")));
				evaluation.setPatient(cursor.getInt(cursor.getColumnIndex("patient_id")));
				evaluation.setEstimatedMET(cursor.getFloat(cursor.getColumnIndex("estimated_mets")));
				evaluation.setEstimationMethod(cursor.getString(cursor.getColumnIndex("estimation_methode")));
				evaluation.setNormeAerobieVersion(cursor.getString(cursor.getColumnIndex("norme_aerobie_version")));
				evaluation.setEquipment(cursor.getInt(cursor.getColumnIndex("equipment_id")));
				evaluation.setStageCompleted(cursor.getInt(cursor.getColumnIndex("stage_complet")));
				evaluation.setNextStageTime(cursor.getInt(cursor.getColumnIndex("next_stage_time")));
				evaluation.setEvaluatedMET(cursor.getFloat(cursor.getColumnIndex("evaluated_mets")));
				evaluation.setPercentile(cursor.getFloat(cursor.getColumnIndex("percentile")));
				evaluation.setPercentileAccuracy(cursor.getInt(cursor.getColumnIndex("percentile_accuracy")));
				evaluation.setHealthMETPercentage(cursor.getInt(cursor.getColumnIndex("health_mets_percent")));
				evaluation.setUploadState(cursor.getInt(cursor.getColumnIndex("upload_state")));
				evaluation.setSyncState(cursor.getInt(cursor.getColumnIndex("sync_state")));
				evaluation.setPatientUploadState(cursor.getInt(cursor.getColumnIndex("patient_upload_state")));
				evaluation.setEquipmentUploadState(cursor.getInt(cursor.getColumnIndex("equipment_upload_state")));
				evaluation.setSessionId(cursor.getInt(cursor.getColumnIndex("session_id")));
				evaluation.setSessionUploadState(cursor.getInt(cursor.getColumnIndex("session_upload_state")));
				// getString returns null here only if the joined session row itself stores a NULL
				// date; the inner join guarantees a session row exists.
				evaluation.setSessionDate(cursor.getString(cursor.getColumnIndex("date")));
				
				evaluations.add(evaluation);
			}while(cursor.moveToNext());
		}

		cursor.close();

		return evaluations;
	}
	
	/**
	 * Stores the user with services joined by commas. Because user_id is unique with REPLACE,
	 * creating a user whose id already exists replaces that row. insert returns the new row id, or
	 * -1 when the insert fails.
	 */
	public long createUser(User user){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createUserContentValues(user);
		String services = "";

		// Joins the list with commas between items and none at the end. For example, ["a","b","c"]
		// becomes "a,b,c", and an empty list gives "". A null list throws NullPointerException.
		for(int i = 0; i < user.getServices().size(); i++){
			services += user.getServices().get(i);
			if(i < user.getServices().size() - 1){
				services += ",";
			}
		}

		// services is put here rather than in createUserContentValues, and updateUser repeats the
		// same joining so both writes store the same format that createUserModel splits.
		values.put("services", services);

		long rowId = db.insert("user", null, values);

		return rowId;
	}

	/**
	 * Inserts into the working patient table. A patient whose (patient_id, upload_state) pair
	 * already exists replaces the earlier row under a new row id.
	 */
	public long createPatient(Patient patient){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createPatientContentValues(patient);

		long rowId = db.insert("patient", null, values);

		return rowId;
	}

	/**
	 * Same insert into patient_reference, which isPatientExist and getPatientReference read with
	 * upload_state 1.
	 */
	public long createPatientReference(Patient patient){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createPatientContentValues(patient);

		long rowId = db.insert("patient_reference", null, values);

		return rowId;
	}

	/**
	 * Inserts into patient_cloud. clearCloudTables empties this table.
	 */
	public long createPatientCloud(Patient patient){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createPatientContentValues(patient);

		long rowId = db.insert("patient_cloud", null, values);

		return rowId;
	}

	/**
	 * Inserts equipment into the working table. A repeated (equipment_id, upload_state) pair
	 * replaces the old row.
	 */
	public long createEquipment(Equipment equipment){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEquipmentContentValues(equipment);

		long rowId = db.insert("equipment", null, values);

		return rowId;
	}

	/**
	 * Inserts the same values into equipment_reference.
	 */
	public long createEquipmentReference(Equipment equipment){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEquipmentContentValues(equipment);

		long rowId = db.insert("equipment_reference", null, values);

		return rowId;
	}

	/**
	 * Inserts into equipment_cloud, cleared by clearCloudTables.
	 */
	public long createEquipmentCloud(Equipment equipment){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEquipmentContentValues(equipment);

		long rowId = db.insert("equipment_cloud", null, values);

		return rowId;
	}

	/**
	 * Inserts a session into the working table. The returned row id is the AUTOINCREMENT key, not
	 * the session_id.
	 */
	public long createSession(Session session){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createSessionContentValues(session);

		long rowId = db.insert("session", null, values);

		return rowId;

	}

	/**
	 * Writes to session_refernce, the table read by getSessionReference and isSessionExist.
	 */
	public long createSessionReference(Session session){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createSessionContentValues(session);

		long rowId = db.insert("session_refernce", null, values);

		return rowId;

	}

	/**
	 * Inserts into session_cloud.
	 */
	public long createSessionCloud(Session session){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createSessionContentValues(session);

		long rowId = db.insert("session_cloud", null, values);

		return rowId;

	}

	/**
	 * Inserts an evaluation. The row is replaced only when session_id, evaluation_id, patient_id
	 * and upload_state all match an existing row.
	 */
	public long createEvaluation(Evaluation evaluation){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEvaluationContentValues(evaluation);

		long rowId = db.insert("evaluation", null, values);

		return rowId;
	}

	/**
	 * Same insert into evaluation_reference.
	 */
	public long createEvaluationReference(Evaluation evaluation){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEvaluationContentValues(evaluation);

		long rowId = db.insert("evaluation_reference", null, values);

		return rowId;
	}

	/**
	 * Same insert into evaluation_cloud.
	 */
	public long createEvaluationCloud(Evaluation evaluation){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEvaluationContentValues(evaluation);

		long rowId = db.insert("evaluation_cloud", null, values);

		return rowId;
	}

	/**
	 * Overwrites the offline row (evaluationOfflineId, upload_state 0) with every field of the
	 * given model, including its id and upload state. Passing a model that carries the server id
	 * and upload_state 1 turns the offline row into the uploaded one in place. If that new key
	 * collides with an existing row, the table's REPLACE rule deletes the other row.
	 */
	public int syncEvaluation(Evaluation evaluation, int evaluationOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEvaluationContentValues(evaluation);

		int affectedRows = db.update("evaluation",
				values, 
				"evaluation_id = " + evaluationOfflineId + " AND upload_state = 0",
				null);

		return affectedRows;
	}

	/**
	 * Same in-place rewrite on evaluation_reference, matching the offline id with upload_state 0.
	 */
	public int syncEvaluationReference(Evaluation evaluation, int evaluationOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEvaluationContentValues(evaluation);

		int affectedRows = db.update("evaluation_reference",
				values,
				"evaluation_id = " + evaluationOfflineId + " AND upload_state = 0",
				null);

		return affectedRows;
	}

	/**
	 * Changes only sync_state on the uploaded row with this id; offline rows with the same id are
	 * untouched.
	 */
	public int updateEvaluationSyncState(int evaluationId , int syncState){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("sync_state", syncState);

		int affectedRows = db.update("evaluation",
				values, 
				"evaluation_id = " + evaluationId + " AND upload_state = 1",
				null);

		return affectedRows;
	}

	/**
	 * Repoints one evaluation from an offline patient to the cloud patient id and marks
	 * patient_upload_state 1. The evaluation is matched by its id, its current upload state and
	 * the old patient id, so a second call with the same ids updates nothing.
	 */
	public int updateEvaluationPatientToUploaded(Evaluation evaluation, int offlinePatientId, int cloudPatientId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("patient_id", cloudPatientId);
		values.put("patient_upload_state", 1);

		int affectedRows = db.update("evaluation",
				values, 
				"evaluation_id = " + evaluation.getEvaluationId() + " AND patient_id = " + offlinePatientId + " AND upload_state = " + evaluation.getUploadState(),
				null);

		return affectedRows;
	}

	/**
	 * Same repointing on evaluation_reference for a single evaluation.
	 */
	public int updateEvaluationPatientReferenceToUploaded(Evaluation evaluation, int offlinePatientId, int cloudPatientId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("patient_id", cloudPatientId);
		values.put("patient_upload_state", 1);

		int affectedRows = db.update("evaluation_reference",
				values, 
				"evaluation_id = " + evaluation.getEvaluationId() + " AND patient_id = " + offlinePatientId + " AND upload_state = " + evaluation.getUploadState(),
				null);

		return affectedRows;
	}

	/**
	 * Moves one evaluation from an offline equipment id to the cloud id and sets
	 * equipment_upload_state to 1. Returns 0 if the evaluation no longer points at the offline id.
	 */
	public int updateEvaluationEquipmentToUploaded(Evaluation evaluation, int offlineEquipmentId, int cloudEquipmentId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("equipment_id", cloudEquipmentId);
		values.put("equipment_upload_state", 1);

		int affectedRows = db.update("evaluation",
				values, 
				"evaluation_id = " + evaluation.getEvaluationId() + " AND equipment_id = " + offlineEquipmentId + " AND upload_state = " + evaluation.getUploadState(),
				null);

		return affectedRows;
	}
	
	/**
	 * Same single-evaluation equipment repointing on evaluation_reference.
	 */
	public int updateEvaluationEquipmentReferenceToUploaded(Evaluation evaluation, int offlineEquipmentId, int cloudEquipmentId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("equipment_id", cloudEquipmentId);
		values.put("equipment_upload_state", 1);

		int affectedRows = db.update("evaluation_reference",
				values, 
				"evaluation_id = " + evaluation.getEvaluationId() + " AND equipment_id = " + offlineEquipmentId + " AND upload_state = " + evaluation.getUploadState(),
				null);

		return affectedRows;
	}

	/**
	 * Moves every activity of an offline evaluation to the evaluation's current id, upload state
	 * and session. It must run after the model holds the new values: if it still carries the
	 * offline id and state 0, the rows are rewritten with the same values.
	 */
	public int updateActivityDependencies(Evaluation evaluation, int evaluationOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("evaluation_id", evaluation.getEvaluationId());
		values.put("evaluation_upload_state", evaluation.getUploadState());
		values.put("session_id", evaluation.getSessionId());


		int affectedRows = db.update("activity",
				values, 
				"evaluation_id = " + evaluationOfflineId + " AND evaluation_upload_state = 0",
				null);

		return affectedRows;

	}

	/**
	 * Inserts one activity; an existing (activity_id, upload_state) pair is replaced.
	 */
	public long createActivity(Activity activity){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createActivityContentValues(activity);

		long rowId = db.insert("activity", null, values);

		return rowId;

	}

	/**
	 * Deletes the activities of one evaluation in one upload state and returns how many were
	 * removed, 0 when none match.
	 */
	public int deleteActivities(int evaluationId, int evaluationUploadState){
		SQLiteDatabase db = getWritableDatabase();

		int affectedRows = db.delete("activity", 
				"evaluation_id = " + evaluationId  + " AND evaluation_upload_state = " + evaluationUploadState, 
				null);

		return affectedRows;
	}

	/**
	 * Rewrites the user row with this user_id, joining services the same way as createUser.
	 * Returns the number of rows updated, 0 if the user is not stored.
	 */
	public long updateUser(User user){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createUserContentValues(user);
		String services = "";

		for(int i = 0; i < user.getServices().size(); i++){
			services += user.getServices().get(i);
			if(i < user.getServices().size() - 1){
				services += ",";
			}
		}

		values.put("services", services);

		// update returns an int, widened to long here for the return type.
		long affectedRows = db.update("user", values, "user_id = " + user.getUserId(), null);

		return affectedRows;
	}	

	/**
	 * Matches the session by its own id and upload state, which are also written back, so this can
	 * change name, date, creator and sync_state but never moves a row to another key.
	 */
	public int updateSession(Session session){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createSessionContentValues(session);

		int affectedRows = db.update("session",
				values, 
				"session_id = " + session.getSessionId() + " AND upload_state = " + session.getUploadState(),
				null);

		return affectedRows;
	}

	/**
	 * Same update on session_refernce.
	 */
	public int updateSessionReference(Session session){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createSessionContentValues(session);

		int affectedRows = db.update("session_refernce", 
				values, 
				"session_id = " + session.getSessionId() + " AND upload_state = " + session.getUploadState(),
				null);

		return affectedRows;
	}

	/**
	 * Sets only sync_state for one session identified by id and upload state.
	 */
	public int updateSessionSyncState(int sessionId, int uploadState, int syncState){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("sync_state", syncState);

		int affectedRows = db.update("session",
				values, 
				"session_id = " + sessionId + " AND upload_state = " + uploadState,
				null);

		return affectedRows;
	}

	/**
	 * Rewrites the offline session (sessionOfflineId, upload_state 0) with all fields of the given
	 * model. Example: syncing offline session 4 with a model for server session 90 and
	 * upload_state 1 turns that row into (90, 1).
	 */
	public int syncSession(Session session, int sessionOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createSessionContentValues(session);

		int affectedRows = db.update("session",
				values, 
				"session_id = " + sessionOfflineId + " AND upload_state = 0",
				null);

		return affectedRows;
	}

	/**
	 * Same offline-to-uploaded rewrite on session_refernce.
	 */
	public int syncSessionReference(Session session, int sessionOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createSessionContentValues(session);

		int affectedRows = db.update("session_refernce",
				values, 
				"session_id = " + sessionOfflineId + " AND upload_state = 0",
				null);

		return affectedRows;
	}

	/**
	 * Repoints every evaluation still linked to offline session sessionOfflineId to sessionCloudId
	 * with session_upload_state 1. Only links in state 0 match, so running it twice changes
	 * nothing the second time.
	 */
	public int updateSessionRelationships(int sessionCloudId, int sessionOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("session_id", sessionCloudId);
		values.put("session_upload_state", 1);

		int affectedRows = db.update("evaluation",
				values, 
				"session_id = " + sessionOfflineId + " AND session_upload_state = 0",
				null);

		return affectedRows;
	}

	/**
	 * Same repointing of session links in evaluation_reference.
	 */
	public int updateSessionRelationshipsReference(int sessionCloudId, int sessionOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("session_id", sessionCloudId);
		values.put("session_upload_state", 1);

		int affectedRows = db.update("evaluation_reference",
				values, 
				"session_id = " + sessionOfflineId + " AND session_upload_state = 0",
				null);

		return affectedRows;
	}

	/**
	 * Updates the patient row matching the model's id and upload state; those two values are
	 * rewritten unchanged.
	 */
	public int updatePatient(Patient patient){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createPatientContentValues(patient);

		int affectedRows = db.update("patient",
				values, 
				"patient_id = " + patient.getPatientId() + " AND upload_state = " + patient.getUploadState(),
				null);

		return affectedRows;
	}

	/**
	 * Same update on patient_reference.
	 */
	public int updatePatientReference(Patient patient){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createPatientContentValues(patient);

		int affectedRows = db.update("patient_reference",
				values, 
				"patient_id = " + patient.getPatientId() + " AND upload_state = " + patient.getUploadState(),
				null);

		return affectedRows;
	}

	/**
	 * Changes only sync_state for one patient identified by id and upload state.
	 */
	public int updatePatientSyncState(int patientId, int uploadState, int syncState){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("sync_state", syncState);

		int affectedRows = db.update("patient",
				values, 
				"patient_id = " + patientId + " AND upload_state = " + uploadState,
				null);

		return affectedRows;
	}

	/**
	 * Repoints all evaluations linked to offline patient patientOfflineId to patientCloudId with
	 * patient_upload_state 1. Example: offline patient 4 uploaded as 120 moves every evaluation
	 * from (4, 0) to (120, 1).
	 */
	public int updatePatientRelationships(int patientCloudId, int patientOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("patient_id", patientCloudId);
		values.put("patient_upload_state", 1);

		int affectedRows = db.update("evaluation", 
				values, 
				"patient_id = " + patientOfflineId + " AND patient_upload_state = 0", 
				null);

		return affectedRows;
	}

	/**
	 * Same patient repointing on evaluation_reference.
	 */
	public int updatePatientRelationshipsReference(int patientCloudId, int patientOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("patient_id", patientCloudId);
		values.put("patient_upload_state", 1);

		int affectedRows = db.update("evaluation_reference", 
				values, 
				"patient_id = " + patientOfflineId + " AND patient_upload_state = 0", 
				null);

		return affectedRows;
	}

	/**
	 * Overwrites offline patient patientOfflineId with the model's fields, including its id and
	 * upload state. A new key that matches an existing row makes the REPLACE rule delete that row.
	 */
	public int syncPatient(Patient patient, int patientOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createPatientContentValues(patient);

		int affectedRows = db.update("patient",
				values, 
				"patient_id = " + patientOfflineId + " AND upload_state = 0", 
				null);

		return affectedRows;
	}

	/**
	 * Same offline-to-uploaded rewrite on patient_reference.
	 */
	public int syncPatientReference(Patient patient, int patientOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createPatientContentValues(patient);

		int affectedRows = db.update("patient_reference",
				values, 
				"patient_id = " + patientOfflineId + " AND upload_state = 0", 
				null);

		return affectedRows;
	}

	/**
	 * Repoints every evaluation linked to offline equipment equipmentOfflineId to equipmentCloudId
	 * with equipment_upload_state 1. Only links still in state 0 match.
	 */
	public int updateEquipmentRelationships(int equipmentCloudId, int equipmentOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("equipment_id", equipmentCloudId);
		values.put("equipment_upload_state", 1);

		int affectedRows = db.update("evaluation", 
				values, 
				"equipment_id = " + equipmentOfflineId + " AND equipment_upload_state = 0", 
				null);

		return affectedRows;
	}

	/**
	 * Same equipment repointing on evaluation_reference.
	 */
	public int updateEquipmentRelationshipsReference(int equipmentCloudId, int equipmentOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("equipment_id", equipmentCloudId);
		values.put("equipment_upload_state", 1);

		int affectedRows = db.update("evaluation_reference", 
				values, 
				"equipment_id = " + equipmentOfflineId + " AND equipment_upload_state = 0", 
				null);

		return affectedRows;
	}

	/**
	 * Updates the equipment row matching the model's id and upload state. The upload state is
	 * bound as a ? argument while the id is concatenated; both select the same row.
	 */
	public long updateEquipment(Equipment equipment){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEquipmentContentValues(equipment);

		long affectedRows = db.update("equipment", 
				values, 
				"equipment_id = " + equipment.getEquipmentId() + " AND upload_state = ?",
				new String[]{String.valueOf(equipment.getUploadState())});

		return affectedRows;
	}

	/**
	 * Matches equipment_id and upload_state, so an offline row and an uploaded row with the same
	 * id stay apart.
	 */
	public long updateEquipmentReference(Equipment equipment){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEquipmentContentValues(equipment);

		long affectedRows = db.update("equipment_reference", 
				values, 
				"equipment_id = " + equipment.getEquipmentId() + " AND upload_state = ?",
				new String[]{String.valueOf(equipment.getUploadState())});

		return affectedRows;
	}

	/**
	 * Changes only sync_state for one equipment row identified by id and upload state.
	 */
	public int updateEquipmentSyncState(int equipmentId, int uploadState, int syncState){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("sync_state", syncState);

		int affectedRows = db.update("equipment",
				values, 
				"equipment_id = " + equipmentId + " AND upload_state = " + uploadState,
				null);

		return affectedRows;
	}

	/**
	 * Rewrites offline equipment equipmentOfflineId (upload_state 0) with every field of the
	 * model, so the row takes the model's id and upload state.
	 */
	public long syncEquipment(Equipment equipment, int equipmentOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEquipmentContentValues(equipment);

		long affectedRows = db.update("equipment", 
				values, 
				"equipment_id = " + equipmentOfflineId + " AND upload_state = 0",
				null);

		return affectedRows;
	}

	/**
	 * Same offline-to-uploaded rewrite on equipment_reference.
	 */
	public long syncEquipmentReference(Equipment equipment, int equipmentOfflineId){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = createEquipmentContentValues(equipment);

		long affectedRows = db.update("equipment_reference", 
				values, 
				"equipment_id = " + equipmentOfflineId + " AND upload_state = 0",
				null);

		return affectedRows;
	}

	/**
	 * Expects the cursor on a row containing every user column; getColumnIndex returns -1 for a
	 * missing one and the get call then throws.
	 */
	private User createUserModel(Cursor cursor){
		User user = new User();

		user.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
		user.setGroupToken(cursor.getString(cursor.getColumnIndex("group_token")));
		user.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
		user.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
		user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		user.setUsername(cursor.getString(cursor.getColumnIndex("username")));
		user.setStart(cursor.getString(cursor.getColumnIndex("start")));
		user.setCurrentDate(cursor.getString(cursor.getColumnIndex("current_date")));
		user.setEnd(cursor.getString(cursor.getColumnIndex("end")));
		// Splitting "a,b" gives ["a","b"], and splitting "" gives one empty string, so a user
		// stored with no services reads back with a one-element list. A NULL services column
		// throws NullPointerException here.
		String[] servicesArray = cursor.getString(cursor.getColumnIndex("services")).split(",");
		user.setServices(new ArrayList<String>(Arrays.asList(servicesArray)));

		return user;
	}

	/**
	 * Reads the six session columns from the cursor's current row; the caller positions and closes
	 * the cursor.
	 */
	private Session createSessionModel(Cursor cursor){
		Session session = new Session();

		session.setSessionId(cursor.getInt(cursor.getColumnIndex("session_id")));
		session.setCreator(cursor.getString(cursor.getColumnIndex("creator")));
		session.setName(cursor.getString(cursor.getColumnIndex("name")));
		session.setDate(cursor.getString(cursor.getColumnIndex("date")));
		session.setUploadState(cursor.getInt(cursor.getColumnIndex("upload_state")));
		session.setSyncState(cursor.getInt(cursor.getColumnIndex("sync_state")));

		return session;
	}

	/**
	 * Fills the patient from the current row. body_type and physical_capacity, which
	 * createPatientContentValues writes, are not read here.
	 */
	private Patient createPatientModel(Cursor cursor){
		Patient patient = new Patient();

		patient.setPatientId(cursor.getInt(cursor.getColumnIndex("patient_id")));
		patient.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
		patient.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
		patient.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		patient.setCreator(cursor.getString(cursor.getColumnIndex("creator")));
		patient.setDateOfBirth(cursor.getString(cursor.getColumnIndex("date_of_birth")));
		patient.setGender(cursor.getString(cursor.getColumnIndex("gender")));
		patient.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));
		patient.setUploadState(cursor.getInt(cursor.getColumnIndex("upload_state")));
		patient.setEstimationMethode(cursor.getString(cursor.getColumnIndex("estimation_methode")));
		patient.setSyncState(cursor.getInt(cursor.getColumnIndex("sync_state")));

		return patient;
	}

	/**
	 * Reads all evaluation columns except id from the current row, so it works on cursors from any
	 * of the evaluation tables or from E.* joins.
	 */
	private Evaluation createEvaluationModel(Cursor cursor){
		Evaluation evaluation = new Evaluation();

		evaluation.setQuote(cursor.getFloat(cursor.getColumnIndex("quote")));
		evaluation.setEvaluationId(cursor.getInt(cursor.getColumnIndex("evaluation_id")));
		evaluation.setPatient(cursor.getInt(cursor.getColumnIndex("patient_id")));
		evaluation.setEstimatedMET(cursor.getFloat(cursor.getColumnIndex("estimated_mets")));
		evaluation.setEstimationMethod(cursor.getString(cursor.getColumnIndex("estimation_methode")));
		evaluation.setNormeAerobieVersion(cursor.getString(cursor.getColumnIndex("norme_aerobie_version")));
		evaluation.setEquipment(cursor.getInt(cursor.getColumnIndex("equipment_id")));
		evaluation.setStageCompleted(cursor.getInt(cursor.getColumnIndex("stage_complet")));
		evaluation.setNextStageTime(cursor.getInt(cursor.getColumnIndex("next_stage_time")));
		evaluation.setEvaluatedMET(cursor.getFloat(cursor.getColumnIndex("evaluated_mets")));
		evaluation.setPercentile(cursor.getFloat(cursor.getColumnIndex("percentile")));
		evaluation.setPercentileAccuracy(cursor.getInt(cursor.getColumnIndex("percentile_accuracy")));
		evaluation.setHealthMETPercentage(cursor.getInt(cursor.getColumnIndex("health_mets_percent")));
		evaluation.setUploadState(cursor.getInt(cursor.getColumnIndex("upload_state")));
		evaluation.setSyncState(cursor.getInt(cursor.getColumnIndex("sync_state")));
		evaluation.setPatientUploadState(cursor.getInt(cursor.getColumnIndex("patient_upload_state")));
		evaluation.setEquipmentUploadState(cursor.getInt(cursor.getColumnIndex("equipment_upload_state")));
		evaluation.setSessionId(cursor.getInt(cursor.getColumnIndex("session_id")));
		evaluation.setSessionUploadState(cursor.getInt(cursor.getColumnIndex("session_upload_state")));

		return evaluation;
	}

	/**
	 * Reads the equipment columns; on a database upgraded from version 1 the maximal_ columns come
	 * from onUpgrade and getFloat converts the stored value to a float.
	 */
	private Equipment createEquipmentModel(Cursor cursor){
		Equipment equipment = new Equipment();

		equipment.setEquipmentId(cursor.getInt(cursor.getColumnIndex("equipment_id")));
		equipment.setName(cursor.getString(cursor.getColumnIndex("name")));
		equipment.setKind(cursor.getString(cursor.getColumnIndex("kind")));
		equipment.setUser(cursor.getString(cursor.getColumnIndex("user")));
		equipment.setPowerAccuracy(cursor.getInt(cursor.getColumnIndex("power_accuracy")));
		equipment.setHeight1(cursor.getFloat(cursor.getColumnIndex("height1")));
		equipment.setHeight2(cursor.getFloat(cursor.getColumnIndex("height2")));
		equipment.setHeight3(cursor.getFloat(cursor.getColumnIndex("height3")));
		equipment.setHeight4(cursor.getFloat(cursor.getColumnIndex("height4")));
		equipment.setHeight5(cursor.getFloat(cursor.getColumnIndex("height5")));
		equipment.setHeight6(cursor.getFloat(cursor.getColumnIndex("height6")));
		equipment.setMaximalSpeed(cursor.getFloat(cursor.getColumnIndex("maximal_speed")));
		equipment.setMaximalIncline(cursor.getFloat(cursor.getColumnIndex("maximal_incline")));
		equipment.setUploadState(cursor.getInt(cursor.getColumnIndex("upload_state")));
		equipment.setSyncState(cursor.getInt(cursor.getColumnIndex("sync_state")));

		return equipment;
	}

	/**
	 * Reads the current activity row including kind and mets, which exist only once onUpgrade has
	 * reached version 3 or the table came from onCreate.
	 */
	private Activity createActivityModel(Cursor cursor){
		Activity  activity = new Activity ();

		activity.setActivityId(cursor.getInt(cursor.getColumnIndex("activity_id")));
		activity.setTime(cursor.getInt(cursor.getColumnIndex("time")));
		activity.setHeartRate(cursor.getInt(cursor.getColumnIndex("heart_rate")));
		activity.setHeight(cursor.getFloat(cursor.getColumnIndex("height")));
		activity.setCadence(cursor.getInt(cursor.getColumnIndex("cadence")));
		activity.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
		activity.setIncline(cursor.getFloat(cursor.getColumnIndex("incline")));
		activity.setPower(cursor.getInt(cursor.getColumnIndex("power")));
		activity.setProtocolSeqNum(cursor.getInt(cursor.getColumnIndex("protocol_seq_num")));
		activity.setEvaluation(cursor.getInt(cursor.getColumnIndex("evaluation_id")));
		activity.setEvaluationUploadState(cursor.getInt(cursor.getColumnIndex("evaluation_upload_state")));
		activity.setUploadState(cursor.getInt(cursor.getColumnIndex("upload_state")));
		activity.setSession(cursor.getInt(cursor.getColumnIndex("session_id")));
		activity.setKind(cursor.getString(cursor.getColumnIndex("kind")));
		activity.setMETs(cursor.getFloat(cursor.getColumnIndex("mets")));


		return activity ;
	}

	/**
	 * Maps a Patient to every patient column; all patient tables share this mapping.
	 */
	private ContentValues createPatientContentValues (Patient patient ){
		ContentValues values = new ContentValues();

		values.put("patient_id", patient.getPatientId());
		values.put("first_name", patient.getFirstName());
		values.put("last_name", patient.getLastName());
		values.put("email", patient.getEmail());
		values.put("creator", patient.getCreator());
		values.put("date_of_birth", patient.getDateOfBirth());
		values.put("gender", patient.getGender());
		values.put("weight", patient.getWeight());
		// The model's getFitness and getFitnessLevel values are stored under body_type and
		// physical_capacity.
		values.put("body_type", patient.getFitness());
		values.put("physical_capacity", patient.getFitnessLevel());
		values.put("upload_state", patient.getUploadState());
		values.put("estimation_methode", patient.getEstimationMethode());
		values.put("sync_state", patient.getSyncState());

		return values ;
	}

	/**
	 * Maps an Equipment to every equipment column, used for the working, _reference and _cloud
	 * tables alike.
	 */
	private ContentValues createEquipmentContentValues (Equipment equipment){
		ContentValues values = new ContentValues();

		values.put("equipment_id", equipment.getEquipmentId());
		values.put("name", equipment.getName());
		values.put("kind", equipment.getKind());
		values.put("power_accuracy", equipment.getPowerAccuracy());
		values.put("user", equipment.getUser());
		values.put("height1", equipment.getHeight1());
		values.put("height2", equipment.getHeight2());
		values.put("height3", equipment.getHeight3());
		values.put("height4", equipment.getHeight4());
		values.put("height5", equipment.getHeight5());
		values.put("height6", equipment.getHeight6());
		values.put("maximal_speed", equipment.getMaximalSpeed());
		values.put("maximal_incline", equipment.getMaximalIncline());
		values.put("upload_state", equipment.getUploadState());
		values.put("sync_state", equipment.getSyncState());

		return values;
	}

	/**
	 * Maps a Session to its six columns, used by every session insert, update and sync.
	 */
	private ContentValues createSessionContentValues (Session session ){
		ContentValues values = new ContentValues();

		values.put("session_id", session.getSessionId());
		values.put("creator", session.getCreator());
		values.put("date", session.getDate());
		values.put("name", session.getName());
		values.put("upload_state", session.getUploadState());
		values.put("sync_state", session.getSyncState());

		return values ;
	}

	/**
	 * Maps every evaluation column, including the three foreign ids and their upload states, so an
	 * insert or sync carries the model's current links.
	 */
	private ContentValues createEvaluationContentValues (Evaluation evaluation ){
		ContentValues values = new ContentValues();

		values.put("evaluation_id", evaluation.getEvaluationId());
		values.put("percentile", evaluation.getPercentile());
		values.put("norme_aerobie_version", evaluation.getNormeAerobieVersion());
		values.put("estimation_methode", evaluation.getEstimationMethod());
		values.put("stage_complet", evaluation.getStageCompleted());
		values.put("percentile_accuracy", evaluation.getPercentileAccuracy());
		values.put("equipment_id", evaluation.getEquipment());
		values.put("estimated_mets", evaluation.getEstimatedMET());
		values.put("health_mets_percent", evaluation.getHealthMETPercentage());
		values.put("patient_id", evaluation.getPatient());
		values.put("quote", evaluation.getQuote());
		values.put("next_stage_time", evaluation.getNextStageTime());
		values.put("evaluated_mets", evaluation.getEvaluatedMET());
		values.put("upload_state", evaluation.getUploadState());
		values.put("sync_state", evaluation.getSyncState());
		values.put("patient_upload_state", evaluation.getPatientUploadState());
		values.put("equipment_upload_state", evaluation.getEquipmentUploadState());
		values.put("session_id", evaluation.getSessionId());
		values.put("session_upload_state", evaluation.getSessionUploadState());

		return values ;
	}

	/**
	 * Maps an Activity to all activity columns, including its evaluation link and upload states.
	 */
	private ContentValues createActivityContentValues (Activity activity ){
		ContentValues values = new ContentValues();

		values.put("activity_id", activity.getActivityId());
		values.put("time", activity.getTime());
		values.put("heart_rate", activity.getHeartRate());
		values.put("height", activity.getHeight());
		values.put("cadence", activity.getCadence());
		values.put("speed", activity.getSpeed());
		values.put("incline", activity.getIncline());
		values.put("power", activity.getPower());
		values.put("protocol_seq_num", activity.getProtocolSeqNum());
		values.put("evaluation_id", activity.getEvaluation());
		values.put("evaluation_upload_state", activity.getEvaluationUploadState());
		values.put("upload_state", activity.getUploadState());
		values.put("session_id", activity.getSession());
		values.put("kind", activity.getKind());
		values.put("mets", activity.getMETs());

		return values ;
	}

	/**
	 * Maps every user column except services, which createUser and updateUser add after joining
	 * the list.
	 */
	private ContentValues createUserContentValues(User user){
		ContentValues values = new ContentValues();

		values.put("user_id", user.getUserId());
		values.put("group_token", user.getGroupToken());
		values.put("first_name", user.getFirstName());
		values.put("last_name", user.getLastName());
		values.put("username", user.getUsername());
		values.put("email", user.getEmail());
		values.put("start", user.getStart());
		values.put("current_date", user.getCurrentDate());
		values.put("end", user.getEnd());

		return values;
	}

	/**
	 * Resets sync_state from 1 to 0 on uploaded rows of the patient or equipment table and returns
	 * how many rows changed. Any other name returns 0 without touching the database; a null name
	 * throws NullPointerException.
	 */
	public int prepareSync(String tableName){
		int affectedRows = 0;

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("sync_state", 0);

		// equalsIgnoreCase makes "Patient" and "PATIENT" select the patient branch as well.
		if(tableName.equalsIgnoreCase("patient")){
			affectedRows = db.update("patient", values, "sync_state = 1 AND upload_state = 1", null);		
		}else if (tableName.equalsIgnoreCase("equipment")){
			affectedRows = db.update("equipment", values, "sync_state = 1 AND upload_state = 1", null);
		}


		return affectedRows;
	}

}
