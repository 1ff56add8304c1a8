/*
 * Turns JSON responses into the app's model objects: users, patients, equipment, sessions,
 * evaluations and app versions. Each list parser takes a page object, walks its "results" array in
 * order and hands every element to the matching single-object parser. getNextPageUrl reads the
 * page's "next" field separately. Most single-object parsers start from an empty model and set a
 * field only when its key is present, and they replace JSON nulls in numeric fields with 0, 0f or
 * -1. All methods are static and share no state, so they can be called in any order.
 */
package com.mivovel.evaldm.utils;

import com.mivovel.evaldm.models.App;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.models.Session;
import com.mivovel.evaldm.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the result from JSON string to java object.
 *
 */
public class JSONParser {

    // Debugging
    private static final String TAG = JSONParser.class.getSimpleName();

    /**
     * Parse list of Users from JSONObject. JSONObject in the form as :
     * {"count":0,"next":null,"previous":null,"results":[]}
     *
     * @param jsonResponse
     *            JSON response.
     * @return User ArrayList
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static ArrayList<User> parseUsers(JSONObject jsonResponse)
            throws JSONException {
        // Holds the parsed users in the same order as the "results" array; an empty array yields
        // an empty list, never null.
        ArrayList<User> users = new ArrayList<User>();

        // getJSONArray throws JSONException when "results" is missing or is not an array, so such
        // a response fails rather than giving an empty list. Only this page's entries are read;
        // the path of the following page comes from getNextPageUrl.
        JSONArray jsonArrayResults = jsonResponse
                .getJSONArray("results");
        for (int i = 0; i < jsonArrayResults.length(); i++) {
            // The cast assumes every element is a JSON object; a number or string element raises
            // ClassCastException rather than JSONException.
            JSONObject jsonUser = (JSONObject) jsonArrayResults.get(i);
            // Field-level rules, such as how a null token is stored, are applied in parseUser.
            User user = parseUser(jsonUser);
            users.add(user);
        }

        return users;
    }

    /**
     * Parse list of Patients from JSONObject. JSONObject in the form as :
     * {"count":0,"next":null,"previous":null,"results":[]}
     *
     * @param jsonResponse
     *            JSON response.
     * @return Patient ArrayList
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static ArrayList<Patient> parsePatients(JSONObject jsonResponse)
            throws JSONException {
        ArrayList<Patient> patients = new ArrayList<Patient>();// list of patient to return
        // Same page walk as parseUsers: a missing "results" key throws, and each element goes
        // through parsePatient in order.
        JSONArray jsonArrayResults = jsonResponse
                .getJSONArray("results");
        for (int i = 0; i < jsonArrayResults.length(); i++) {
            JSONObject jsonPatient = (JSONObject) jsonArrayResults.get(i);
            Patient patient = parsePatient(jsonPatient);
            patients.add(patient);
        }

        return patients;
    }

    /**
     * next page path for resource.
     *
     * @param jsonResponse
     *            JSON response.
     * @return next page path for resource.
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static String getNextPageUrl(JSONObject jsonResponse)
            throws JSONException {
        String nextPageUrl;
        // Both checks are needed because has is also true for {"next":null}; isNull catches that
        // JSON null. A string value is returned as it is, while a null or absent "next" gives the
        // empty string, so callers test for emptiness rather than for null.
        if (jsonResponse.has("next")
                && !jsonResponse.isNull("next")) {
            nextPageUrl = jsonResponse.getString("next");
        } else {
            nextPageUrl = "";// if there is no "next" value, then return an empty string
        }
        return nextPageUrl;
    }

    /**
     * Parse list of Equipments from JSONObject. JSONObject in the form as :
     * {"count":0,"next":null,"previous":null,"results":[]}
     *
     * @param jsonResponse
     *            JSON response.
     * @return Equipment ArrayList
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static ArrayList<Equipment> parseEquipments(JSONObject jsonResponse)
            throws JSONException {
        ArrayList<Equipment> equipments = new ArrayList<Equipment>();

        // Equipment pages have the same shape; parseEquipment supplies the 0 and 0f defaults for
        // null numeric fields.
        JSONArray jsonArrayResults = jsonResponse
                .getJSONArray("results");
        for (int i = 0; i < jsonArrayResults.length(); i++) {
            JSONObject jsonEquipment = (JSONObject) jsonArrayResults.get(i);
            Equipment equipment = parseEquipment(jsonEquipment);
            equipments.add(equipment);
        }

        return equipments;
    }

    /**
     * Parse sessions from JSONObject. JSONObject in the form as :
     * {"count":0,"next":null,"previous":null,"results":[]}
     *
     * @param jsonResponse
     *            JSON response.
     * @return Session ArrayList
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static ArrayList<Session> parseSessions(JSONObject jsonResponse)
            throws JSONException {
        ArrayList<Session> sessions = new ArrayList<Session>();

        // Sessions are parsed in array order; a missing or non-array "results" throws
        // JSONException.
        JSONArray jsonArrayResults = jsonResponse
                .getJSONArray("results");
        for (int i = 0; i < jsonArrayResults.length(); i++) {
            JSONObject jsonSession = (JSONObject) jsonArrayResults.get(i);
            Session session = parseSession(jsonSession);
            sessions.add(session);
        }

        return sessions;
    }

    /**
     * Parse evaluations from JSONObject. JSONObject in the form as :
     * {"count":0,"next":null,"previous":null,"results":[]}
     *
     * @param jsonResponse
     *            JSON response.
     * @return Evaluation ArrayList
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static ArrayList<Evaluation> parseEvaluations(JSONObject jsonResponse)
            throws JSONException {
        ArrayList<Evaluation> evaluations = new ArrayList<Evaluation>();

        // Each element goes through parseEvaluation, so sentinels such as -1 for a null
        // stage_completed carry into the returned list.
        JSONArray jsonArrayResults = jsonResponse
                .getJSONArray("results");
        for (int i = 0; i < jsonArrayResults.length(); i++) {
            JSONObject jsonEvaluation = (JSONObject) jsonArrayResults.get(i);
            Evaluation evaluation = parseEvaluation(jsonEvaluation);
            evaluations.add(evaluation);
        }

        return evaluations;
    }

    /**
     * Parse the the latest App version from JSONObject. JSONObject
     * in the form as :
     * {"count":0,"next":null,"previous":null,"results":[]}
     *
     * @param jsonResponse
     *            JSON response.
     * @return latest android evaldm App, or null if none is found.
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static App parseLatestApp(JSONObject jsonResponse)
            throws JSONException {
        App latestApp = null;// the latest app

        JSONArray jsonArrayResults = jsonResponse
                .getJSONArray("results");

        // Starting from the empty string means any version holding a number is greater and can be
        // picked. An entry whose version holds no number never is. When no entry matches,
        // latestApp stays null and that null is returned.
        String latestVersionString = "";
        if (jsonArrayResults.length() > 0)
        {
            for (int i = 0; i < jsonArrayResults.length(); i++) {
                // Every entry is fully parsed before filtering. parseApp fills missing text fields
                // with empty strings, so getPlatform and getName below are not null for these
                // objects.
                JSONObject jsonAppVersion = (JSONObject) jsonArrayResults.get(i);
                App app = parseApp(jsonAppVersion);

                // Only entries whose platform is exactly "android" and whose name is exactly
                // "evaldm" are candidates, and the equals test is case-sensitive. For example, an
                // entry with plateforme "ios" is skipped whatever its version.
                if (app.getPlatform().equals("android"))
                    if (app.getName().equals("evaldm"))
                        if (Tools.compareVersions(app.getVersion(), latestVersionString) > 0) {
                            latestApp = app;
                            // Updating the comparison string makes the loop a running maximum:
                            // each later candidate is compared with the best version seen so far,
                            // not with the first one.
                            latestVersionString = app.getVersion();
                        }

            }
        }
        return latestApp;
    }

    /**
     * Parse User information from JSONObject.
     *
     * @param jsonResponse
     *            JSON response.
     * @return User object.
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static User parseUser(JSONObject jsonResponse) throws JSONException {
        // Starts from a new User; any key missing from the object leaves the matching field as the
        // User constructor set it.
        User user = new User();

        if (jsonResponse.has("id")) {
            user.setUserId(jsonResponse.getInt("id"));
        }
        if (jsonResponse.has("first_name")) {
            user.setFirstName(jsonResponse
                    .getString("first_name"));
        }
        if (jsonResponse.has("last_name")) {
            user.setLastName(jsonResponse
                    .getString("last_name"));
        }
        if (jsonResponse.has("email")) {
            user.setEmail(jsonResponse.getString("email"));
        }

        if (jsonResponse.has("token")) {
            // JSON null prints as "null", so this test matches a JSON null and also a text value
            // spelled null in any letter case. Either is stored as the literal string "null"
            // rather than a Java null, so callers must compare against that text.
            if (jsonResponse.get("token").toString().equalsIgnoreCase("null")) {
                user.setGroupToken("null");
            } else {
                user.setGroupToken(jsonResponse
                        .getString("token"));
            }
        }
        if (jsonResponse.has("username")) {
            user.setUsername(jsonResponse
                    .getString("username"));
        }
        // The four id lists share one pattern: the key must hold an array, each element is read
        // with getInt in order, and an empty array gives an empty list. A JSON null is not
        // special-cased here as it is for services, so getJSONArray throws on it.
        if (jsonResponse.has("patients")) {
            JSONArray jsonArrayPatients = jsonResponse
                    .getJSONArray("patients");
            ArrayList<Integer> patients = new ArrayList<>();
            for (int i = 0; i < jsonArrayPatients.length(); i++) {
                patients.add(jsonArrayPatients.getInt(i));
            }
            user.setPatients(patients);
        }
        if (jsonResponse.has("equipments")) {
            JSONArray jsonArrayEquipments = jsonResponse
                    .getJSONArray("equipments");
            ArrayList<Integer> equipments = new ArrayList<>();
            for (int i = 0; i < jsonArrayEquipments.length(); i++) {
                equipments.add(jsonArrayEquipments.getInt(i));
            }
            user.setEquipments(equipments);
        }
        if (jsonResponse.has("sessions")) {
            JSONArray jsonArraySessions = jsonResponse
                    .getJSONArray("sessions");
            ArrayList<Integer> sessions = new ArrayList<>();
            for (int i = 0; i < jsonArraySessions.length(); i++) {
                sessions.add(jsonArraySessions.getInt(i));
            }
            user.setSessions(sessions);
        }
        if (jsonResponse.has("subscriptions")) {
            JSONArray jsonArraySubscriptions = jsonResponse
                    .getJSONArray("subscriptions");
            ArrayList<Integer> subscriptions = new ArrayList<>();
            for (int i = 0; i < jsonArraySubscriptions.length(); i++) {
                subscriptions.add(jsonArraySubscriptions.getInt(i));
            }
            user.setSubscriptions(subscriptions);
        }
        if (jsonResponse.has("services")) {
            // The list is created before the null check, so whenever the key exists, services is
            // set to a non-null list.
            ArrayList<String> services = new ArrayList<>();
            // {"services":null} leaves the list empty
            if (!jsonResponse.get("services").toString().equalsIgnoreCase("null")) {
                JSONArray jsonArrayServices = jsonResponse
                        .getJSONArray("services");
                for (int i = 0; i < jsonArrayServices.length(); i++) {
                    services.add(jsonArrayServices.getString(i));
                }
            }
            user.setServices(services);
        }
        // start, end and current_date are stored as the raw strings from the JSON, with no date
        // parsing or format check.
        if (jsonResponse.has("start")) {
            user.setStart(jsonResponse.getString("start"));
        }
        if (jsonResponse.has("end")) {
            user.setEnd(jsonResponse.getString("end"));
        }
        if (jsonResponse.has("current_date")) {
            user.setCurrentDate(jsonResponse.getString("current_date"));
        }
        return user;
    }

    /**
     * Parse Session information from JSONObject.
     *
     * @param jsonResponse
     *            JSON response.
     * @return Session object.
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static Session parseSession(JSONObject jsonResponse)
            throws JSONException {
        // Only id, creator, name and date are read; other keys are ignored, and missing ones keep
        // Session's defaults.
        Session session = new Session();

        if (jsonResponse.has("id")) {
            session.setSessionId(jsonResponse.getInt("id"));
        }
        if (jsonResponse.has("creator")) {
            session.setCreator(jsonResponse.getString("creator"));
        }
        if (jsonResponse.has("name")) {
            session.setName(jsonResponse.getString("name"));
        }
        if (jsonResponse.has("date")) {
            session.setDate(jsonResponse
                    .getString("date"));
        }
        return session;
    }

    /**
     * Parse Patient information from JSONObject.
     *
     * @param jsonResponse
     *            JSON response.
     * @return Patient object.
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static Patient parsePatient(JSONObject jsonResponse)
            throws JSONException {
        Patient patient = new Patient();

        if (jsonResponse.has("id")) {
            patient.setPatientId(jsonResponse
                    .getInt("id"));
        }
        if (jsonResponse.has("first_name")) {
            patient.setFirstName(jsonResponse
                    .getString("first_name"));
        }
        if (jsonResponse.has("last_name")) {
            patient.setLastName(jsonResponse
                    .getString("last_name"));
        }
        if (jsonResponse.has("email")) {
            patient.setEmail(jsonResponse
                    .getString("email"));
        }
        if (jsonResponse.has("weight")) {
            // getInt truncates a fractional number, so a weight of 72.5 would be stored as 72.
            patient.setWeight(jsonResponse
                    .getInt("weight"));
        }
        if (jsonResponse.has("gender")) {
            // The boolean maps true to "female" and false to "male"; a value that is not a boolean
            // makes getBoolean throw JSONException.
            if (jsonResponse
                    .getBoolean("gender"))
                patient.setGender("female");
            else
                patient.setGender("male");
        }
        if (jsonResponse.has("creator")) {
            patient.setCreator(jsonResponse
                    .getString("creator"));
        }
        if (jsonResponse.has("birthday")) {
            patient.setDateOfBirth(jsonResponse
                    .getString("birthday"));
        }
        if (jsonResponse.has("evaluations")) {
            // evaluations is stored as the raw JSONArray; parseEvaluation is not applied to its
            // elements here.
            patient.setEvaluations(jsonResponse
                    .getJSONArray("evaluations"));
        }
        if (jsonResponse.has("estimation_methode")) {
            patient.setEstimationMethode(jsonResponse
                    .getString("estimation_methode"));
        }

        return patient;
    }

    /**
     * Parse Equipment information from JSONObject.
     *
     * @param jsonResponse
     *            JSON response.
     * @return Equipment object.
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static Equipment parseEquipment(JSONObject jsonResponse)
            throws JSONException {
        // Text fields are copied when present, while numeric fields that may hold JSON null are
        // given 0 or 0f instead.
        Equipment equipment = new Equipment();
        if (jsonResponse.has("kind")) {
            equipment.setKind(jsonResponse
                    .getString("kind"));
        }
        if (jsonResponse.has("name")) {
            equipment.setName(jsonResponse
                    .getString("name"));
        }
        if (jsonResponse.has("user")) {
            equipment.setUser(jsonResponse
                    .getString("user"));
        }
        if (jsonResponse.has("power_accuracy")) {
            // A JSON null power_accuracy becomes 0, so after parsing it cannot be told apart from
            // a real 0. A missing key leaves the field untouched instead.
            if (!jsonResponse.get("power_accuracy").toString().equalsIgnoreCase("null")) {
                equipment.setPowerAccuracy(jsonResponse
                        .getInt("power_accuracy"));
            } else {
                equipment.setPowerAccuracy(0);
            }
        }
        if (jsonResponse.has("id")) {
            equipment.setEquipmentId(jsonResponse
                    .getInt("id"));
        }
        if (jsonResponse.has("height1")) {
            if(!jsonResponse.get("height1").toString().equalsIgnoreCase("null")) {
                // Heights are read as text and converted with Float.parseFloat, so "1.5" gives
                // 1.5f. Non-numeric text throws NumberFormatException, which is not covered by the
                // declared JSONException.
                equipment.setHeight1(Float.parseFloat(jsonResponse.getString("height1")));
            }else {
                equipment.setHeight1(0f);
            }
        }
        if (jsonResponse.has("height2")) {
            // height2 to height6 follow the height1 rule: null becomes 0f, text is parsed as a
            // float, and an absent key leaves the field as constructed.
            if(!jsonResponse.get("height2").toString().equalsIgnoreCase("null")){
                equipment.setHeight2(Float.parseFloat(jsonResponse
                        .getString("height2")));
            }else {
                equipment.setHeight2(0f);
            }
        }
        if (jsonResponse.has("height3")) {
            if(!jsonResponse.get("height3").toString().equalsIgnoreCase("null")){
                equipment.setHeight3(Float.parseFloat(jsonResponse
                        .getString("height3")));
            }else{
                equipment.setHeight3(0f);
            }

        }
        if (jsonResponse.has("height4")) {
            if(!jsonResponse.get("height4").toString().equalsIgnoreCase("null")){
                equipment.setHeight4(Float.parseFloat(jsonResponse
                        .getString("height4")));
            }else {
                equipment.setHeight4(0f);
            }

        }
        if (jsonResponse.has("height5")) {
            if(!jsonResponse.get("height5").toString().equalsIgnoreCase("null")){
                equipment.setHeight5(Float.parseFloat(jsonResponse
                        .getString("height5")));
            }else {
                equipment.setHeight5(0f);
            }

        }
        if (jsonResponse.has("height6")) {
            if(!jsonResponse.get("height6").toString().equalsIgnoreCase("null")){
                equipment.setHeight6(Float.parseFloat(jsonResponse
                        .getString("height6")));
            }else {
                equipment.setHeight6(0f);
            }

        }
        // Unlike the heights, maximal_speed and maximal_incline are always assigned. A missing key
        // and a JSON null both give 0f, and the null is detected with isNull rather than by
        // comparing strings.
        if (jsonResponse.has("maximal_speed")
                && !jsonResponse.isNull("maximal_speed")) {
            equipment.setMaximalSpeed(Float.parseFloat(jsonResponse.getString("maximal_speed")));
        } else {
            equipment.setMaximalSpeed(0f);
        }
        if (jsonResponse.has("maximal_incline")
                && !jsonResponse.isNull("maximal_incline")) {
            equipment.setMaximalIncline(Float.parseFloat(jsonResponse.getString("maximal_incline")));
        }else {
            equipment.setMaximalIncline(0f);
        }

        return equipment;
    }

    /**
     * Parse Evaluation information from JSONObject.
     *
     * @param jsonResponse
     *            JSON response.
     * @return Evaluation object.
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */
    public static Evaluation parseEvaluation(JSONObject jsonResponse)
            throws JSONException {
        // Null handling below uses two sentinels. stage_completed and percentile_accuracy become
        // -1 when null, while the other numeric fields become 0 or 0f, so for those a null looks
        // the same as a real zero afterwards.
        Evaluation evaluation = new Evaluation();

        if (jsonResponse.has("percentile")) {
            if (!jsonResponse.get("percentile").toString().equalsIgnoreCase("null")) {
                // Float.valueOf parses the text form, so "42.5" gives 42.5f; bad text throws
                // NumberFormatException rather than JSONException.
                evaluation.setPercentile(Float.valueOf(jsonResponse
                        .getString("percentile")));
            } else {
                evaluation.setPercentile(0f);
            }
        }
        if (jsonResponse.has("norme_aerobie_version")) {
            evaluation.setNormeAerobieVersion(jsonResponse
                    .getString("norme_aerobie_version"));
        }
        if (jsonResponse.has("estimation_methode")) {
            evaluation.setEstimationMethod(jsonResponse
                    .getString("estimation_methode"));
        }
        if (jsonResponse.has("stage_completed")) {
            if (!jsonResponse.get("stage_completed").toString().equalsIgnoreCase("null")) {
                // A null stage count is stored as -1, which keeps it distinct from a count of 0.
                evaluation.setStageCompleted(jsonResponse
                        .getInt("stage_completed"));
            } else {
                evaluation.setStageCompleted(-1);
            }

        }
        if (jsonResponse.has("percentile_accuracy")) {
            if (!jsonResponse.get("percentile_accuracy").toString().equalsIgnoreCase("null")) {
                evaluation.setPercentileAccuracy(jsonResponse
                        .getInt("percentile_accuracy"));
            } else {
                evaluation.setPercentileAccuracy(-1);
            }

        }
        if (jsonResponse.has("equipment")) {
            // Only the integer is kept; no Equipment object is built, and a null becomes 0.
            if (!jsonResponse.get("equipment").toString().equalsIgnoreCase("null")) {
                evaluation.setEquipment(jsonResponse
                        .getInt("equipment"));
            } else {
                evaluation.setEquipment(0);
            }
        }
        if (jsonResponse.has("estimated_mets")) {
            if (!jsonResponse.get("estimated_mets").toString().equalsIgnoreCase("null")) {
                evaluation.setEstimatedMET(Float.valueOf(jsonResponse.getString("estimated_mets")));
            } else {
                evaluation.setEstimatedMET(0f);
            }

        }
        if (jsonResponse.has("id")) {
            evaluation.setEvaluationId(jsonResponse
                    .getInt("id"));
        }
        if (jsonResponse.has("health_mets_percent")) {
            if (!jsonResponse.get("health_mets_percent").toString().equalsIgnoreCase("null")) {
                // getInt truncates a fractional value, so 87.9 would be stored as 87.
                evaluation.setHealthMETPercentage(jsonResponse
                        .getInt("health_mets_percent"));
            } else {
                evaluation.setHealthMETPercentage(0);
            }

        }
        if (jsonResponse.has("patient")) {
            evaluation.setPatient(jsonResponse
                    .getInt("patient"));
        }
        if (jsonResponse.has("quote")) {
            if (!jsonResponse.get("quote").toString().equalsIgnoreCase("null")) {
                evaluation.setQuote(Float.valueOf(jsonResponse
                        .getString("quote")));
            } else {
                evaluation.setQuote(0f);
            }

        }
        if (jsonResponse.has("next_stage_time")) {
            if (!jsonResponse.get("next_stage_time").toString().equalsIgnoreCase("null")) {
                // A null next_stage_time is stored as 0, the same value as an explicit 0.
                evaluation.setNextStageTime(jsonResponse
                        .getInt("next_stage_time"));
            } else {
                evaluation.setNextStageTime(0);
            }

        }
        if (jsonResponse.has("evaluated_mets")) {
            if (!jsonResponse.get("evaluated_mets").toString().equalsIgnoreCase("null")) {
                evaluation.setEvaluatedMET(Float.valueOf(jsonResponse
                        .getString("evaluated_mets")));
            } else {
                evaluation.setEvaluatedMET(0f);
            }

        }
        if (jsonResponse.has("session")) {
            if (!jsonResponse.get("session").toString().equalsIgnoreCase("null")) {
                // A null session reference becomes 0; otherwise the integer under "session" is
                // kept.
                evaluation.setSessionId(jsonResponse
                        .getInt("session"));
            } else {
                evaluation.setSessionId(0);
            }
        }

        return evaluation;
    }

    /**
     * Parse App information from JSONObject.
     *
     * @param jsonObject
     *            JSON response.
     * @return App object.
     * @throws org.json.JSONException
     *             problem during parsing JSON.
     */

    public static App parseApp(JSONObject jsonObject)
            throws JSONException {
        // Values are gathered into locals that default to empty strings and false, then set
        // together at the end. Every App returned therefore has all five fields assigned, even
        // when keys are missing.
        App app = new App();
        String appName = "";
        String version = "";
        String uri = "";
        String platform = "";
        boolean isCriticalUpdate = false;
        if (jsonObject.has("application_name")) {
            appName = jsonObject
                    .getString("application_name");
        }
        // The platform is read from the "plateforme" key; parseLatestApp compares it with
        // "android".
        if (jsonObject.has("plateforme")) {
            platform = jsonObject
                    .getString("plateforme");
        }
        // The version stays a string; ordering between versions is left to Tools.compareVersions
        // in parseLatestApp.
        if (jsonObject.has("current_version")) {
            version = jsonObject
                    .getString("current_version");
        }
        if (jsonObject.has("critical_update")) {
            // critical_update defaults to false when absent; a present value that is not a boolean
            // throws JSONException.
            isCriticalUpdate = jsonObject
                    .getBoolean("critical_update");
        }
        if (jsonObject.has("uri")) {
            uri = jsonObject
                    .getString("uri");
        }
        app.setName(appName);
        app.setPlatform(platform);
        app.setVersion(version);
        app.setIsCriticalUpdate(isCriticalUpdate);
        app.setUri(uri);
        return app;
    }
}
