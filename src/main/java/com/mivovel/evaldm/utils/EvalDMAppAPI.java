/*
 * Builds and queues HTTP calls to the evaluation backend with Volley. It turns patients, sessions,
 * equipment and evaluations into form or JSON bodies, and it hands each JSON reply, or the simple
 * class name of the error, to an OnAPIListener. Each public method builds a URL from the
 * application's base URL, picks one of the private request builders and adds the request to the
 * application's queue, so the results arrive later through the listener. All builders share the
 * cached application instance and the same retry policy. Every builder except the token one adds a
 * Bearer header, read only when Volley asks for headers.
 */
package com.mivovel.evaldm.utils;

import android.net.Uri;
import android.util.Log;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.models.Activity;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.models.Session;
import com.mivovel.evaldm.models.User;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvalDMAppAPI {
    /**
     * Set lazily by initialize. Every builder and public method calls initialize before reading
     * it, so getHeaders and addRequestQueue find it non-null.
     */
    private static EvalDMApplication mApplication;

    /**
     * Safe to call repeatedly: the instance is fetched only while the field is still null, and
     * later calls reuse it.
     */
    private static void initialize(){
        if(mApplication==null){
            mApplication = EvalDMApplication.getInstance();
        }

        // The returned queue is discarded here. Requests reach the queue later through
        // mApplication.addRequestQueue.
        mApplication.getRequestQueue();
    }

    /**
     * Builds a form-encoded PUT whose reply is read as text and parsed into a JSONObject by hand.
     * It is used by the three update methods with the same maps the add methods POST.
     */
    private static StringRequest constructPutRequest(String url, final Map<String,String> bodyArg, final OnAPIListener apiListener){
        initialize();

        StringRequest request = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // Volley decodes a reply without a charset in its Content-Type as ISO-8859-1.
                    // Re-encoding in that charset recovers the raw bytes, which are then read as
                    // UTF-8. For example, the bytes C3 A9 first decoded as "Ã©" become "é".
                    response = new String(response.getBytes("ISO-8859-1"),"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Log.i("EvalDMAppAPI", "onResponse: "+response.length()+" characters");
                try {
                    // If the body is not a JSON object, the listener gets onFail with "ParseError",
                    // as the GET builders report such a reply.
                    JSONObject jsonResponse = new JSONObject(response);
                    apiListener.onSuccess(jsonResponse);
                } catch (JSONException je) {
                    je.printStackTrace();
                    apiListener.onFail(ParseError.class.getSimpleName());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The listener sees only the error class name, such as "TimeoutError" or
                // "NoConnectionError". No status code or body reaches it.
                apiListener.onFail(error.getClass().getSimpleName());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Accept", "application/json");
                // Volley calls getHeaders when it sends the request, not when it is built. The
                // token is therefore the one held at dispatch time.
                headers.put("Authorization", "Bearer "+mApplication.getAccessToken());
                Log.i("EvalDMAppAPI", "Headers: "+headers.keySet());
                return headers;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Log.i("EvalDMAppAPI", "Params: "+bodyArg.keySet());
                // Volley form-encodes this map as the request body. Each entry becomes key=value
                // joined by "&".
                return bodyArg;
            }
        };
        // With the shared policy, a PUT gets one 5-second attempt and is not retried.
        request.setRetryPolicy(getHttpRetryPolicy());

        return request;
    }

    /**
     * Plain GET with JSON Accept and Bearer headers. JsonObjectRequest parses the reply itself, so
     * a body that is not a JSON object reaches onFail as "ParseError".
     */
    private static JsonObjectRequest constructGetRequest(String url, final OnAPIListener apiListener){
        initialize();

        JsonObjectRequest request = new JsonObjectRequest (Request.Method.GET, url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        apiListener.onSuccess(response);
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.i("EvalDMAppAPI","Volley error cause: "+error.toString());
                        // Logs the error's own stack trace, one line per frame, before telling the
                        // listener.
                        for(StackTraceElement el : error.getStackTrace()){
                            Log.i("EvalDMAppAPI","Volley error trace: "+el.toString());
                        }
                        apiListener.onFail(error.getClass().getSimpleName());
                    }
                }
                ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", "Bearer "+mApplication.getAccessToken());
                Log.i("EvalDMAppAPI", "Headers: "+headers.keySet());
                return headers;
            }
        };

        request.setRetryPolicy(getHttpRetryPolicy());

        return request;
    }

    /**
     * Same GET as the plain overload, plus an Accept-Language header when a language is given.
     */
    private static JsonObjectRequest constructGetRequest(String url, final String language, final OnAPIListener apiListener){
        initialize();

        JsonObjectRequest request = new JsonObjectRequest (Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                apiListener.onSuccess(response);
            }
        },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.i("EvalDMAppAPI","Volley error cause: "+error.toString());
                        for(StackTraceElement el : error.getStackTrace()){
                            Log.i("EvalDMAppAPI","Volley error trace: "+el.toString());
                        }
                        apiListener.onFail(error.getClass().getSimpleName());
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", "Bearer "+mApplication.getAccessToken());
                // An empty language leaves Accept-Language out, so the server falls back to its
                // own default.
                if(!language.isEmpty())
                    headers.put("Accept-Language", language);
                Log.i("EvalDMAppAPI", "Headers: "+headers.keySet());
                return headers;
            }
        };

        request.setRetryPolicy(getHttpRetryPolicy());

        return request;
    }

    /**
     * GET whose params are appended to the URL before the request is built.
     */
    private static JsonObjectRequest constructGetRequest(String url, final Map<String,String> params, final OnAPIListener apiListener){
        initialize();

        // Volley sends no body with a GET, so the params travel in the query string.
        Uri.Builder uri = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Uri.Builder percent-encodes each key and value. Pairs follow the map's iteration
            // order, which for a HashMap is not the insertion order.
            uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        url = uri.build().toString();

        JsonObjectRequest request = new JsonObjectRequest (Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                apiListener.onSuccess(response);
            }
        },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.i("EvalDMAppAPI","Volley error cause: "+error.toString());
                        for(StackTraceElement el : error.getStackTrace()){
                            Log.i("EvalDMAppAPI","Volley error trace: "+el.toString());
                        }
                        apiListener.onFail(error.getClass().getSimpleName());
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", "Bearer "+mApplication.getAccessToken());
                Log.i("EvalDMAppAPI", "Headers: "+headers.keySet());
                return headers;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Log.i("EvalDMAppAPI", "params: "+params.toString());
                // Returns the same map that was already placed in the URL.
                return params;
            }
        };

        request.setRetryPolicy(getHttpRetryPolicy());

        return request;
    }

    /**
     * Form-encoded POST that declares UTF-8 for both the body and the expected reply. The reply
     * goes through the same text re-decoding and JSON parsing as the PUT builder.
     */
    private static StringRequest constructPostRequest(String url, final HashMap<String,String> bodyArg, final OnAPIListener apiListener){
        initialize();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    response = new String(response.getBytes("ISO-8859-1"),"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i("EvalDMAppAPI", "onResponse: "+response.length()+" characters");
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    apiListener.onSuccess(jsonResponse);
                } catch (JSONException je) {
                    je.printStackTrace();
                    apiListener.onFail(ParseError.class.getSimpleName());
                }
            }
        },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.i("EvalDMAppAPI","Volley error cause: "+error.toString());
                        for(StackTraceElement el : error.getStackTrace()){
                            Log.i("EvalDMAppAPI","Volley error trace: "+el.toString());
                        }
                        apiListener.onFail(error.getClass().getSimpleName());
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Accept-Charset", "utf-8");
                // The charset suffix makes the server read non-ASCII field values, such as
                // accented names, as UTF-8.
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                headers.put("Authorization", "Bearer "+mApplication.getAccessToken());
                Log.i("EvalDMAppAPI", "Headers: "+headers.keySet());
                return headers;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Log.i("EvalDMAppAPI", "Params: "+bodyArg.keySet());
                return bodyArg;
            }
        };

        request.setRetryPolicy(getHttpRetryPolicy());

        return request;
    }

    /**
     * POST whose body is the given JSONObject serialized as JSON. It is used only for evaluations,
     * whose nested protocol array cannot be expressed as a flat form map.
     */
    private static JsonObjectRequest constructPostJsonObjectRequest(String url, JSONObject jsonParam, final OnAPIListener apiListener){
        initialize();

        JsonObjectRequest request = new JsonObjectRequest (Request.Method.POST, url, jsonParam, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                apiListener.onSuccess(response);
            }
        },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.i("EvalDMAppAPI","Volley error cause: "+error.toString());
                        // Timeouts and connection errors carry no network response
                        if(error.networkResponse!=null)
                            Log.i("EvalDMAppAPI","Volley error cause: "+error.networkResponse.statusCode);

                        for(StackTraceElement el : error.getStackTrace()){
                            Log.i("EvalDMAppAPI","Volley error trace: "+el.toString());
                        }
                        apiListener.onFail(error.getClass().getSimpleName());
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer "+mApplication.getAccessToken());
                Log.i("EvalDMAppAPI", "Headers: "+headers.keySet());
                return headers;
            }
        };

        request.setRetryPolicy(getHttpRetryPolicy());

        return request;
    }

    /**
     * Form-encoded POST to the token endpoint. It deliberately omits the Authorization header,
     * because it is used to obtain or renew the access token that the other builders send.
     */
    private static StringRequest constructAuthRequest(String url, final Map<String,String> params, final OnAPIListener apiListener){
        initialize();

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    response = new String(response.getBytes("ISO-8859-1"),"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i("EvalDMAppAPI", "onResponse: "+response.length()+" characters");
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    apiListener.onSuccess(jsonResponse);
                } catch (JSONException je) {
                    je.printStackTrace();
                    apiListener.onFail(ParseError.class.getSimpleName());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the other builders, this one logs nothing before failing. The listener
                // still gets the error class name, such as "AuthFailureError" when Volley receives
                // a 401 or 403.
                apiListener.onFail(error.getClass().getSimpleName());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                Log.i("EvalDMAppAPI", "Headers: "+headers.toString());
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Log.i("EvalDMAppAPI", "Params: "+params.keySet());
                return params;
            }
        };

        request.setRetryPolicy(getHttpRetryPolicy());

        return request;
    }

    /**
     * Takes a full URL and uses it as is, without prefixing the base URL. A complete address, not
     * a relative path, must be passed.
     */
    public static void getNextPage(String pageUrl, final OnAPIListener apiListener){
        JsonObjectRequest request = constructGetRequest(pageUrl, apiListener);
        // Safe without its own initialize call, because constructGetRequest has already set
        // mApplication.
        mApplication.addRequestQueue(request);
    }

    public static void getUser(int  userID, final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"users/"+userID;

        JsonObjectRequest request = constructGetRequest(url, apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void getUsers(final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"users";

        JsonObjectRequest request = constructGetRequest(url, apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void getPatients(final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"patients";

        JsonObjectRequest request = constructGetRequest(url, apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void getEquipments(final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"equipments";

        JsonObjectRequest request = constructGetRequest(url, apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void getSessions(final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"sessions";

        JsonObjectRequest request = constructGetRequest(url, apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void getEvaluations(final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"evaluations";

        JsonObjectRequest request = constructGetRequest(url, apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void addPatient(final Patient patient, final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"patients/";

        // The patient map also carries the id of the user stored in the local database, so a user
        // must already be stored there.
        StringRequest request = constructPostRequest(url, constructPatientMap(patient), apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void addSession(final Session session, final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"sessions/";

        StringRequest request = constructPostRequest(url, constructSessionMap(session), apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void addEquipment(final Equipment equipment, final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"equipments/";

        StringRequest request = constructPostRequest(url, constructEquipmentMap(equipment), apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void addEvaluation(final Evaluation evaluation, final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"patients/"+evaluation.getPatient()+"/evaluations/?show-protocol=true";

        JsonObjectRequest request = constructPostJsonObjectRequest(url, constructEvaluationJSON(evaluation), apiListener);

        mApplication.addRequestQueue(request);
    }


    public static void patientUpdate(Patient patient, final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"patients/"+patient.getPatientId()+"/";

        // Reuses the create map, so an update resends every patient field, not only the changed
        // ones.
        StringRequest request = constructPutRequest(url, constructPatientMap(patient), apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void sessionUpdate(Session session, final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"sessions/"+session.getSessionId()+"/";

        // The session id appears only in the URL path; the body carries just the name and date.
        StringRequest request = constructPutRequest(url, constructSessionMap(session), apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void equipmentUpdate(final Equipment equipment, final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"equipments/"+equipment.getEquipmentId()+"/";

        StringRequest request = constructPutRequest(url, constructEquipmentMap(equipment), apiListener);

        mApplication.addRequestQueue(request);
    }

    public static void requestMailing(final int evaluationId, final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"evaluations/"+evaluationId+"/mailing";

        // Locale.getLanguage gives the device's language code, for example "fr" on a French
        // device. It is sent as Accept-Language.
        String language = Locale.getDefault().getLanguage();

        JsonObjectRequest request = constructGetRequest(url, language, apiListener);

        mApplication.addRequestQueue(request);
    }

    /**
     * Uses the OAuth2 password grant: the user's credentials plus client id and secret go as form
     * fields to the token endpoint. The listener receives the parsed token reply unchanged.
     */
    public static void authenticate(String username, String password, final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"o/token/";
        Log.i("EvalDMAppAPI", "URL: "+url);


        Map<String, String> params = new HashMap<>();
        // Form fields the token endpoint reads: grant type, client credentials, the user's
        // credentials and the requested scope.
        params.put("grant_type","password");
        params.put("client_id","YOUR_CLIENT_ID");
        params.put("client_secret","YOUR_CLIENT_SECRET");
        params.put("username",username);
        params.put("password",password);
        params.put("scope","read");

        StringRequest request = constructAuthRequest(url, params, apiListener);

        // Queued with the tag "auth", unlike the data calls, which use the untagged overload.
        mApplication.addRequestQueue(request,"auth");
    }

    /**
     * Uses the refresh_token grant with the refresh token held by the application. It shares the
     * endpoint, builder and "auth" tag with authenticate.
     */
    public static void refreshToken(final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"o/token/";


        Map<String, String> params = new HashMap<>();
        params.put("grant_type","refresh_token");
        params.put("client_id","YOUR_CLIENT_ID");
        params.put("client_secret","YOUR_CLIENT_SECRET");
        params.put("refresh_token",EvalDMApplication.getInstance().getRefreshToken());

        StringRequest request = constructAuthRequest(url, params, apiListener);

        mApplication.addRequestQueue(request,"auth");
    }

    /**
     * A 5000 ms timeout and 0 retries mean each request gets a single attempt. A server silent for
     * 5 s fails with "TimeoutError"; the 1.0 backoff multiplier never applies because no retry
     * happens.
     */
    private static DefaultRetryPolicy getHttpRetryPolicy(){
        int socketTimeout = 5000;
        int maxNumRetries = 0;
        float backoffMultiplier = 1.0f;
        return new DefaultRetryPolicy(socketTimeout, maxNumRetries, backoffMultiplier);
    }

    private static HashMap<String,String> constructPatientMap(final Patient patient){
        Log.i("EvalDMAppAPI", "mApplication:"+mApplication);
        // Reads the signed-in user from the local database to fill the "user" field of the body.
        User user = mApplication.getDatabaseHelper().getUser();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("first_name", patient.getFirstName());
        params.put("last_name", patient.getLastName());
        params.put("email", patient.getEmail());
        params.put("birthday", patient.getDateOfBirth());
        // The backend takes gender as a boolean string. "male" in any case gives "False"; every
        // other value, including "Female" or an empty string, gives "True".
        if(patient.getGender().equalsIgnoreCase("male"))
            params.put("gender", "False");
        else
            params.put("gender", "True");
        // String.valueOf renders the number as Java prints it, so a weight of 70.5 becomes "70.5".
        params.put("weight", String.valueOf(patient.getWeight()));
        params.put("user", String.valueOf(user.getUserId()));
        params.put("estimation_methode", patient.getEstimationMethode());
        Log.i("EvalDMAppAPI", "has map bodyArg: " + params.keySet());

        return params;
    }

    private static HashMap<String,String> constructSessionMap(final Session session){
        Log.i("EvalDMAppAPI", "mApplication:"+mApplication);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", session.getName());
        params.put("date", session.getDate());

        Log.i("EvalDMAppAPI", "has map bodyArg: " + params);

        return params;
    }

    /**
     * Flattens the equipment into form fields. Each numeric field becomes its Java string form, so
     * a maximal speed of 12.5 is sent as "12.5" and the six heights as height1 to height6.
     */
    private static HashMap<String,String> constructEquipmentMap(final Equipment equipment){
        HashMap<String, String> params = new HashMap<>();
        params.put("name", equipment.getName());
        params.put("kind", equipment.getKind());
        params.put("maximal_speed", ""+equipment.getMaximalSpeed());
        params.put("maximal_incline", ""+equipment.getMaximalIncline());
        params.put("power_accuracy", ""+equipment.getPowerAccuracy());
        params.put("height1", ""+equipment.getHeight1());
        params.put("height2", ""+equipment.getHeight2());
        params.put("height3", ""+equipment.getHeight3());
        params.put("height4", ""+equipment.getHeight4());
        params.put("height5", ""+equipment.getHeight5());
        params.put("height6", ""+equipment.getHeight6());

        return params;
    }

    /**
     * Builds the nested JSON body for an evaluation: scalar results plus a "protocol" array with
     * one object per activity, in the order getProtocols returns them.
     */
    private static JSONObject constructEvaluationJSON(final Evaluation evaluation){
        JSONObject params = new JSONObject();
        JSONArray protocolArray = new JSONArray();

        for(Activity activity : evaluation.getProtocols()){
            Log.i("EvalDMAppAPI", "activity.getKind(): "+activity.getKind());
            protocolArray.put(constructActivityJSON(activity));
        }

        // JSONObject.put throws on NaN or infinite doubles. The first failing put skips every
        // later field, including "protocol", and the object is still returned with the fields
        // added so far.
        try {
            params.put("estimated_mets", evaluation.getEstimatedMET());
            params.put("estimation_methode", evaluation.getEstimationMethod());
            params.put("norme_aerobie_version", evaluation.getNormeAerobieVersion());
            params.put("equipment", evaluation.getEquipment());
            params.put("stage_completed", evaluation.getStageCompleted());
            params.put("next_stage_time", evaluation.getNextStageTime());
            params.put("evaluated_mets", evaluation.getEvaluatedMET());
            params.put("percentile", evaluation.getPercentile());
            params.put("percentile_accuracy", evaluation.getPercentileAccuracy());
            params.put("health_mets_percent", evaluation.getHealthMETPercentage());
            params.put("quote", evaluation.getQuote());
            params.put("session", evaluation.getSessionId());
            params.put("protocol", protocolArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("EvalDMAppAPI", "evaluation post params: " + params);

        return params;
    }

    /**
     * Picks which measures to send from the activity's kind. Every activity gets mets, sequence
     * number and time. For example, a "step_activity" also gets heart_rate, height and cadence,
     * while a "rest_activity" gets nothing more.
     */
    private static JSONObject constructActivityJSON(final Activity activity){
        JSONObject params = new JSONObject();

        try {
            params.put("mets",activity.getMETs());
            params.put("protocol_seq_num", activity.getProtocolSeqNum());
            params.put("time", activity.getTime());
            if(activity.getKind()!=null) {
                // Any kind other than rest_activity sends a heart rate. A kind matching none of
                // the branches below therefore sends only the base fields plus heart_rate.
                if(!activity.getKind().equalsIgnoreCase("rest_activity"))
                    params.put("heart_rate", activity.getHeartRate());
                if(activity.getKind().equalsIgnoreCase("step_activity")){
                    params.put("height", activity.getHeight());
                    params.put("cadence", activity.getCadence());
                } else if(activity.getKind().equalsIgnoreCase("bike_activity")||activity.getKind().equalsIgnoreCase("elliptical_activity")||activity.getKind().equalsIgnoreCase("rower_activity")){
                    params.put("power", activity.getPower());
                } else if(activity.getKind().equalsIgnoreCase("treadmill_activity")){
                    params.put("speed", activity.getSpeed());
                    params.put("incline", activity.getIncline());
                }
            } else{
                // With no kind to go by, every measure is sent and the server chooses what
                // applies.
                params.put("heart_rate", activity.getHeartRate());
                params.put("height", activity.getHeight());
                params.put("cadence", activity.getCadence());
                params.put("power", activity.getPower());
                params.put("speed", activity.getSpeed());
                params.put("incline", activity.getIncline());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  params;
    }

    public static void createSubscription(String code, String tag, final OnAPIListener apiListener){
        initialize();

        // Needs the stored user in the local database to build the per-user URL. The code is
        // posted as the "token" form field.
        User user = EvalDMApplication.getInstance().getDatabaseHelper().getUser();

        //Create URL
        String url = mApplication.getBaseUrl()+"users/"+user.getUserId()+"/token/";
        Log.i("EvalDMAppAPI", "CODE url: "+url);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", code);

        StringRequest request = constructPostRequest(url, params, apiListener);

        // The caller chooses the queue tag, unlike the other calls, which use either no tag or
        // "auth".
        mApplication.addRequestQueue(request,tag);
    }

    /**
     * Asks the backend about the app's own record. The GET query ends up as
     * "application?application_name=evaldm&plateforme=android", with the pair order following the
     * HashMap.
     */
    public static void checkAppVersion(final OnAPIListener apiListener){
        initialize();

        //Create URL
        String url = mApplication.getBaseUrl()+"application";


        Map<String, String> params = new HashMap<>();
        params.put("application_name","evaldm");
        params.put("plateforme","android");

        JsonObjectRequest request = constructGetRequest(url, params, apiListener);

        mApplication.addRequestQueue(request);
    }
}
