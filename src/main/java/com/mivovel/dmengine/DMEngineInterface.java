/*
 * Bridges the app's patient and evaluation models to a native engine library that the static block
 * loads when the class is first initialized. Each public wrapper turns model data into the
 * primitive arguments of a private native method. It encodes gender and fitness strings as small
 * integers and casts the patient's age to float. The Percentile holder and the activity list for
 * buildProtocol are created in Java and passed to native code, which receives them as output
 * arguments.
 */
package com.mivovel.dmengine;

import com.mivovel.evaldm.models.Activity;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;

import java.util.ArrayList;

public class DMEngineInterface {

    static {
        // This runs once, when the class is first initialized and before any native method here
        // can be called. If the library cannot be found, loadLibrary throws UnsatisfiedLinkError
        // and class initialization fails.
        System.loadLibrary("DMEngine");
    }

    /**
     * Output holder for privateCapaAerobieGetPercentile. Its fields start at 0.0f and 0 and are
     * read only after the native call returns.
     */
    static public class Percentile
    {
        public float    percentile;
        public int      accuracy;
    }

    /**
     * Get a quote from a specified quotation level
     * @param quotationLevel quotation level to be passed
     * @return quote, as a float
     */
    public static native float	quotationQuoteFromLevel(int quotationLevel);

    /**
     * Get a quotation time from a specified quotation level
     * @param quotationLevel quotation level to be passed
     * @return quotation time, as a int
     */
    public static native int	quotationTimeFromLevel(int quotationLevel);


    /**
     * Matching is exact and case-sensitive, so "male" gives 0 and "female" gives 1, but "Male" or
     * "" gives -1. A null gender throws NullPointerException, because switching on a null String
     * does.
     */
    private static int genderToInt(String gender)
    {
        int genderEquivalent;
        switch (gender)
        {
            case "male":
                genderEquivalent = 0;
                break;
            case "female":
                genderEquivalent = 1;
                break;
            default:
                genderEquivalent = -1;
                break;
        }
        return genderEquivalent;
    }

    /**
     * Gives 0, 1 or 2 for "sedentary", "normal" or "sporty", and -1 for any other string. The same
     * case-sensitivity and null rule as genderToInt applies.
     */
    private static int fitnessToInt(String fitness)
    {
        int generalProfileEquivalent;
        switch (fitness)
        {
            case "sedentary":
                generalProfileEquivalent = 0;
                break;
            case "normal":
                generalProfileEquivalent = 1;
                break;
            case "sporty":
                generalProfileEquivalent = 2;
                break;
            default:
                generalProfileEquivalent = -1;
                break;
        }
        return generalProfileEquivalent;
    }


    private static native String privateDMEngineVersion();
    public static String dmEngineVersion()
    {
        return privateDMEngineVersion();
    }

    private static native float privateEstimatePercentile(
            int generalProfile,
            int fitnessLevel,
            float age);

    /**
     * Only the fitness string is encoded: "sporty" becomes general profile 2, while
     * getFitnessLevel is passed through unchanged and age is cast to float.
     */
    public static float estimatePercentile(Patient patient)
    {
        int generalProfile;
        generalProfile = fitnessToInt(patient.getFitness());
        float age = (float)patient.getAge();
        return privateEstimatePercentile(generalProfile, patient.getFitnessLevel(), age);
    }

    private static native float	privateCapaAerobieGetMet(
            float percentile,
            float age,
            int gender);
    /**
     * An unrecognized gender reaches the native side as -1 and is not rejected here.
     */
    public static float	capaAerobie_GetMet(
            float percentile,
            Patient patient)
    {
        int gender = genderToInt(patient.getGender());
        float age = (float)patient.getAge();
        return privateCapaAerobieGetMet(percentile, age, gender);
    }

    private static native float	privateEvaluateMets(
            ArrayList<Activity> protocols,
            int stageCompleted,
            int nextStageTime,
            float quote);
    /**
     * The four evaluation values are passed straight through with no conversion.
     */
    public static float evaluateMets(Evaluation eval)
    {
        return privateEvaluateMets(
                eval.getProtocols(),
                eval.getStageCompleted(),
                eval.getNextStageTime(),
                eval.getQuote());
    }

    private static native int	privateBuildProtocol(
            float estimatedMets,
            float weight,
            Equipment equipment,
            float fixedSpeed,
            float fixedIncline,
            ArrayList<Activity> protocols);
    /**
     * A fresh empty list goes to the native call as its output argument and is then handed to eval
     * through setProtocols. The int returned by the native call is discarded.
     */
    public static void buildProtocol(
            Evaluation eval,
            float estimatedMets,
            float weight,
            Equipment equipment,
            float fixedSpeed,
            float fixedIncline)
    {
        ArrayList<Activity> activityList = new ArrayList<Activity>();
        privateBuildProtocol(
                estimatedMets,
                weight,
                equipment,
                fixedSpeed,
                fixedIncline,
                activityList);
        eval.setProtocols(activityList);
    }

    private static native int	privateCapaAerobieGetPercentile(
            Percentile percentile,
            float mets,
            float age,
            int gender);
    /**
     * The returned Percentile is a new object on every call, and the native call's int result is
     * ignored.
     */
    public static Percentile capaAerobie_GetPercentile(
            float mets,
            Patient patient)
    {
        Percentile percentile = new Percentile();
        float age = (float)patient.getAge();
        int gender = genderToInt(patient.getGender());
        privateCapaAerobieGetPercentile(percentile, mets, age, gender);
        return percentile;
    }

    private static native float	privateCapaAerobieGetHealthMET(
            float age,
            int gender);
    /**
     * Like capaAerobie_GetMet, this needs only age and encoded gender, with no percentile input.
     */
    public static float	capaAerobie_GetHealthMET(
            Patient patient)
    {
        float age = (float)patient.getAge();
        int gender = genderToInt(patient.getGender());
        return privateCapaAerobieGetHealthMET(age, gender);
    }

    /**
     * Thin public wrapper over the native quotation lookup, with the same argument and result.
     */
    public static int getQuotationTime(
            int quotationLevel)
    {
        return quotationTimeFromLevel(quotationLevel);
    }

    public static float getQuotationQuote(
            int quotationLevel)
    {
        return quotationQuoteFromLevel(quotationLevel);
    }
}
