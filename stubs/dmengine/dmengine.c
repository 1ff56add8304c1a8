/*
 * Stand-in for the native DMEngine library (libDMEngine), which can't be had: every native method
 * of com.mivovel.dmengine.DMEngineInterface, computed from its inputs. Aerobic capacity follows a
 * normal model of METs by age and gender; protocols tie METs to the machine's load with the ACSM
 * metabolic equations (cycling, treadmill walking/running, stepping).
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

#define STAGES 8
#define STAGE_TIME 120
#define REST_TIME 30

/* Mean and spread of METs for an age and gender (0 male, 1 female, other: between both). */
static void norm(float age, int gender, float *mean, float *sd) {
    float male = 14.7f - 0.11f * age, female = 12.2f - 0.095f * age;
    if (male < 2.5f) male = 2.5f;
    if (female < 2.2f) female = 2.2f;
    if (gender == 0) { *mean = male; *sd = 2.6f; }
    else if (gender == 1) { *mean = female; *sd = 2.2f; }
    else { *mean = (male + female) / 2; *sd = 2.4f; }
}

static float clampf(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

/* Inverse of the standard normal distribution, by bisection on erf. */
static float probit(float p) {
    float lo = -6, hi = 6;
    for (int i = 0; i < 60; i++) {
        float mid = (lo + hi) / 2;
        if (0.5f * (1 + erff(mid / sqrtf(2))) < p) lo = mid; else hi = mid;
    }
    return (lo + hi) / 2;
}

JNIEXPORT jfloat JNICALL Java_com_mivovel_dmengine_DMEngineInterface_quotationQuoteFromLevel(JNIEnv *env, jclass c, jint level) {
    return level < 0 ? 0 : (level > 10 ? 10 : level) / 50.0f;
}

JNIEXPORT jint JNICALL Java_com_mivovel_dmengine_DMEngineInterface_quotationTimeFromLevel(JNIEnv *env, jclass c, jint level) {
    return level < 0 ? 0 : 30 * (level > 10 ? 10 : level);
}

JNIEXPORT jstring JNICALL Java_com_mivovel_dmengine_DMEngineInterface_privateDMEngineVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "1.0-standin");
}

JNIEXPORT jfloat JNICALL Java_com_mivovel_dmengine_DMEngineInterface_privateEstimatePercentile(JNIEnv *env, jclass c, jint profile, jint level, jfloat age) {
    float p = 10 + 25 * clampf(profile, 0, 2) + 6 * clampf(level, 0, 4);
    return clampf(p, 1, 99);
}

JNIEXPORT jfloat JNICALL Java_com_mivovel_dmengine_DMEngineInterface_privateCapaAerobieGetMet(JNIEnv *env, jclass c, jfloat percentile, jfloat age, jint gender) {
    float mean, sd;
    norm(age, gender, &mean, &sd);
    float mets = mean + sd * probit(clampf(percentile, 0.5f, 99.5f) / 100);
    return mets < 1 ? 1 : mets;
}

JNIEXPORT jint JNICALL Java_com_mivovel_dmengine_DMEngineInterface_privateCapaAerobieGetPercentile(JNIEnv *env, jclass c, jobject holder, jfloat mets, jfloat age, jint gender) {
    float mean, sd;
    norm(age, gender, &mean, &sd);
    float p = clampf(50 * (1 + erff((mets - mean) / (sd * sqrtf(2)))), 0, 100);
    int accuracy = (p >= 10 && p <= 90) ? 0 : ((p >= 1 && p <= 99) ? 1 : 2);
    jclass cls = (*env)->GetObjectClass(env, holder);
    (*env)->SetFloatField(env, holder, (*env)->GetFieldID(env, cls, "percentile", "F"), p);
    (*env)->SetIntField(env, holder, (*env)->GetFieldID(env, cls, "accuracy", "I"), accuracy);
    return 0;
}

JNIEXPORT jfloat JNICALL Java_com_mivovel_dmengine_DMEngineInterface_privateCapaAerobieGetHealthMET(JNIEnv *env, jclass c, jfloat age, jint gender) {
    float mean, sd;
    norm(age, gender, &mean, &sd);
    float health = mean - 0.84f * sd; /* 20th percentile */
    return health < 1.5f ? 1.5f : health;
}

/* ACSM: METs of a cycling (or elliptical, rowing) load in watts for a body mass in kg. */
static float pedalMets(float watts, float weight) { return (1.8f * watts * 6.12f / weight + 7) / 3.5f; }

/* ACSM walking below 8 km/h, running above; speed in km/h, incline in %. */
static float treadmillMets(float kmh, float incline) {
    float s = kmh * 1000 / 60, g = incline / 100;
    return (kmh < 8 ? 0.1f * s + 1.8f * s * g : 0.2f * s + 0.9f * s * g) / 3.5f + 1;
}

/* ACSM stepping: cadence in steps per minute, height in cm. */
static float stepMets(float cadence, float heightCm) { return (0.2f * cadence + 1.33f * 1.8f * heightCm / 100 * cadence) / 3.5f + 1; }

static float heightAt(JNIEnv *env, jobject list, jmethodID get, jmethodID value, int i) {
    jobject f = (*env)->CallObjectMethod(env, list, get, i);
    float h = (*env)->CallFloatMethod(env, f, value);
    (*env)->DeleteLocalRef(env, f);
    return h;
}

JNIEXPORT jint JNICALL Java_com_mivovel_dmengine_DMEngineInterface_privateBuildProtocol(JNIEnv *env, jclass c, jfloat estimated, jfloat weight, jobject equipment, jfloat fixedSpeed, jfloat fixedIncline, jobject out) {
    jclass eq = (*env)->GetObjectClass(env, equipment);
    jstring jkind = (*env)->CallObjectMethod(env, equipment, (*env)->GetMethodID(env, eq, "getKind", "()Ljava/lang/String;"));
    char kind[32] = "";
    if (jkind) {
        const char *k = (*env)->GetStringUTFChars(env, jkind, NULL);
        strncpy(kind, k, sizeof kind - 1);
        (*env)->ReleaseStringUTFChars(env, jkind, k);
    }
    int accuracy = (*env)->CallIntMethod(env, equipment, (*env)->GetMethodID(env, eq, "getPowerAccuracy", "()I"));
    float maxSpeed = (*env)->CallFloatMethod(env, equipment, (*env)->GetMethodID(env, eq, "getMaximalSpeed", "()F"));
    float maxIncline = (*env)->CallFloatMethod(env, equipment, (*env)->GetMethodID(env, eq, "getMaximalIncline", "()F"));
    jobject heights = (*env)->CallObjectMethod(env, equipment, (*env)->GetMethodID(env, eq, "getHeightList", "()Ljava/util/ArrayList;"));
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jmethodID floatValue = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Float"), "floatValue", "()F");
    float h[6], minH = 0, maxH = 0;
    for (int i = 0; i < 6; i++) {
        h[i] = heightAt(env, heights, get, floatValue, i);
        if (h[i] > 0 && (minH == 0 || h[i] < minH)) minH = h[i];
        if (h[i] > maxH) maxH = h[i];
    }

    jclass act = (*env)->FindClass(env, "com/mivovel/evaldm/models/Activity");
    jmethodID init = (*env)->GetMethodID(env, act, "<init>", "()V");
    jmethodID setKind = (*env)->GetMethodID(env, act, "setKind", "(Ljava/lang/String;)V");
    jmethodID setSeq = (*env)->GetMethodID(env, act, "setProtocolSeqNum", "(I)V");
    jmethodID setTime = (*env)->GetMethodID(env, act, "setTime", "(I)V");
    jmethodID setHeight = (*env)->GetMethodID(env, act, "setHeight", "(F)V");
    jmethodID setPower = (*env)->GetMethodID(env, act, "setPower", "(I)V");
    jmethodID setSpeed = (*env)->GetMethodID(env, act, "setSpeed", "(F)V");
    jmethodID setIncline = (*env)->GetMethodID(env, act, "setIncline", "(F)V");
    jmethodID setLevel = (*env)->GetMethodID(env, act, "setStageLevel", "(I)V");
    jmethodID setCadence = (*env)->GetMethodID(env, act, "setCadence", "(I)V");
    jmethodID setMets = (*env)->GetMethodID(env, act, "setMETs", "(F)V");

    int pedal = !strcmp(kind, "bike") || !strcmp(kind, "elliptical") || !strcmp(kind, "rower");
    int treadmill = !strcmp(kind, "treadmill");
    char exercise[32];
    if (pedal) snprintf(exercise, sizeof exercise, "%s_activity", kind);
    else strcpy(exercise, treadmill ? "treadmill_activity" : "step_activity");
    if (weight <= 0) weight = 70;
    if (accuracy < 1) accuracy = 1;
    if (maxSpeed <= 0) maxSpeed = 20;
    if (maxIncline < 0) maxIncline = 0;
    if (estimated < 3) estimated = 3;

    int seq = 0;
    for (int i = 0; i < STAGES; i++) {
        float target = estimated * (0.4f + 0.9f * i / (STAGES - 1)), mets;
        float speed = 0, incline = 0, height = 0;
        int power = 0, cadence = 60;
        if (pedal) {
            float watts = (target * 3.5f - 7) * weight / (1.8f * 6.12f);
            power = (int) roundf(watts / accuracy) * accuracy;
            if (power < accuracy) power = accuracy;
            mets = pedalMets(power, weight);
        } else if (treadmill) {
            if (fixedSpeed > 0) {
                speed = fixedSpeed;
                float flat = treadmillMets(speed, 0), perGrade = treadmillMets(speed, 1) - flat;
                incline = clampf((target - flat) / perGrade, 0, maxIncline);
            } else {
                incline = fixedIncline >= 0 ? clampf(fixedIncline, 0, maxIncline) : 0;
                for (speed = 1; speed < maxSpeed && treadmillMets(speed + 0.1f, incline) <= target; speed += 0.1f) ;
                if (fixedIncline < 0 && speed >= maxSpeed) {
                    speed = maxSpeed;
                    float flat = treadmillMets(speed, 0), perGrade = treadmillMets(speed, 1) - flat;
                    incline = clampf((target - flat) / perGrade, 0, maxIncline);
                }
            }
            speed = roundf(speed * 10) / 10;
            incline = roundf(incline * 2) / 2;
            mets = treadmillMets(speed, incline);
        } else {
            if (!strcmp(kind, "step")) {
                /* the lowest listed height that keeps the cadence at 30 steps a minute or less */
                height = maxH;
                for (int k = 0; k < 6; k++)
                    if (h[k] > 0 && h[k] < height && (target - 1) * 3.5f / (0.2f + 0.02394f * h[k]) <= 30) height = h[k];
            } else if (!strcmp(kind, "step_i")) {
                float lo = minH > 0 ? minH : 5, hi = maxH > 0 ? maxH : 35;
                height = roundf(clampf(((target - 1) * 3.5f / 24 - 0.2f) / 0.02394f, lo, hi));
            } else {
                height = h[0] > 0 ? h[0] : (maxH > 0 ? maxH : 20);
            }
            cadence = (int) roundf((target - 1) * 3.5f / (0.2f + 0.02394f * height));
            if (cadence < 10) cadence = 10;
            mets = stepMets(cadence, height);
        }
        for (int rest = 0; rest < 2 && !(rest && i == STAGES - 1); rest++) {
            jobject a = (*env)->NewObject(env, act, init);
            jstring k = (*env)->NewStringUTF(env, rest ? "rest_activity" : exercise);
            (*env)->CallVoidMethod(env, a, setKind, k);
            (*env)->CallVoidMethod(env, a, setSeq, seq++);
            (*env)->CallVoidMethod(env, a, setTime, rest ? REST_TIME : STAGE_TIME);
            (*env)->CallVoidMethod(env, a, setLevel, i + 1);
            (*env)->CallVoidMethod(env, a, setMets, rest ? 1.0f : mets);
            if (!rest) {
                (*env)->CallVoidMethod(env, a, setHeight, height);
                (*env)->CallVoidMethod(env, a, setPower, power);
                (*env)->CallVoidMethod(env, a, setSpeed, speed);
                (*env)->CallVoidMethod(env, a, setIncline, incline);
                (*env)->CallVoidMethod(env, a, setCadence, cadence);
            }
            (*env)->CallBooleanMethod(env, out, add, a);
            (*env)->DeleteLocalRef(env, k);
            (*env)->DeleteLocalRef(env, a);
        }
    }
    return seq;
}

static float metsAt(JNIEnv *env, jobject list, int i) {
    jclass listClass = (*env)->GetObjectClass(env, list);
    jobject a = (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;"), i);
    return (*env)->CallFloatMethod(env, a, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, a), "getMETs", "()F"));
}

static int timeAt(JNIEnv *env, jobject list, int i) {
    jclass listClass = (*env)->GetObjectClass(env, list);
    jobject a = (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;"), i);
    return (*env)->CallIntMethod(env, a, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, a), "getTime", "()I"));
}

JNIEXPORT jfloat JNICALL Java_com_mivovel_dmengine_DMEngineInterface_privateEvaluateMets(JNIEnv *env, jclass c, jobject list, jint completed, jint nextTime, jfloat quote) {
    int size = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "size", "()I"));
    if (size == 0) return 1;
    /* completed is the list index of the last finished exercise, -1 before the first */
    float mets = completed >= 0 && completed < size ? metsAt(env, list, completed) : 1;
    int next = completed < 0 ? 0 : completed + 2;
    if (nextTime > 0 && next < size) {
        int time = timeAt(env, list, next);
        float part = time > 0 ? clampf((float) nextTime / time, 0, 1) : 0;
        mets += (metsAt(env, list, next) - mets) * part;
    }
    return mets * (1 + quote);
}
