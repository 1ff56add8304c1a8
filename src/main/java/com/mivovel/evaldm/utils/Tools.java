package com.mivovel.evaldm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.fragments.OkCancelDialogFragment;
import com.mivovel.evaldm.models.App;
import com.mivovel.evaldm.models.Equipment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.simbio.encryption.Encryption;

public class Tools {

    public static boolean emailValid(String email) {
        boolean emailValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            emailValid = true;
        }
        return emailValid;
    }

    public static boolean weightValid(int weight) {
        if (weight < 20 || weight > 200) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads a typed number. Text that is not a number, such as a lone "." or "-", reads as 0, the
     * value an empty field gets.
     */
    public static float parseNumber(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

	public static long getDate(int yearDiff, boolean isBefore) {
		Calendar calendar = Calendar.getInstance();
		if (isBefore) {
			calendar.add(Calendar.YEAR, yearDiff * -1);
		} else {
			calendar.add(Calendar.YEAR, yearDiff);
		}
		return calendar.getTimeInMillis();
	}

    public static String countdownFormat(long milliseconds) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES
                .toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * To compute users age based on their birth date
     *
     * @param dateOfBirth
     *            Patient date of birth
     * @return double age
     */
    public static double computeAge(String dateOfBirth) {
        double age = 0;
        try {
            // this should be the format from API
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date birthDate = sdf.parse(dateOfBirth);

            // get difference from birth date and current date
            double floatAge = (new Date().getTime() - birthDate.getTime()) / 1000.0 / 3600.0 / 24.0
                    / 365.242;
            // round to two decimals
            BigDecimal bd = new BigDecimal(floatAge);
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            age = bd.doubleValue();

            Log.i("ActivityLabTools", "Patient birth date: " + dateOfBirth);
            Log.i("ActivityLabTools", "Patient age: " + age);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return age;
    }

    /**
     * to get current date/time
     *
     * @return String
     */
    public static String getCurrentDate() {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        Date today = new Date();
        return dateformat.format(today);
    }

    public static boolean networkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Encrypt data
     *
     * To initiate with encryption object: Encryption encryption =
     * Encryption.getDefault(key, salt, new byte[16]);
     *
     * @return encrypted string of the data
     */
    public static String encryptData(String plain) {
        return getEncryption().encryptOrNull(plain);
    }

    /**
     * Decrypt data
     *
     * To initiate with Decription object: Encryption encryption =
     * Encryption.getDefault(key, salt, new byte[16]);
     *
     * @return decrypted string of the data
     */
    public static String decryptData(String encryptedText) {
        if (!encryptedText.isEmpty()) {
            return getEncryption().decryptOrNull(encryptedText);
        }
        return "";
    }

    private static Encryption getEncryption() {
        String key = EvalDMApplication.getInstance().getDateLogged();
        String salt = "StarActivityLab" + key;
        return Encryption.getDefault(key, salt, new byte[16]);
    }

    public static String parseDateForEvaluation(String strDate) {
        String tempDate = strDate.replace("Z", "").replace("z", "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yy, h:mm a", Locale.US);
        Date date = null;
        try {
            date = sdf.parse(tempDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date != null ? formatDate.format(date) : "";
    }

    /**
     * Compute the countdown interval from the cadence
     *
     * @param cadence
     *            current cadence
     * @return integer milliseconds
     */
    public static int getCountdownInterval(int cadence) {
        float secondsMultiplier = 60.0f; // 60 seconds(1 minute)
        int millisMultiplier = 1000;

        float interval = (secondsMultiplier / cadence) * millisMultiplier;
        return (int) interval;

    }

    public static String getLocalizeDateFormat(Context context, String stringDate, String baseFormat) {
        SimpleDateFormat idealTimeFormat = new SimpleDateFormat(baseFormat, Locale.US);
        String localFormattedDate = "";
        try {
            Date date = idealTimeFormat.parse(stringDate);
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
            localFormattedDate = dateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return localFormattedDate;
    }

    public static String getLocalizeTimeFormat(Context context, String stringDate, String baseFormat) {
        SimpleDateFormat idealTimeFormat = new SimpleDateFormat(baseFormat, Locale.US);
        String localFormattedTime = "";
        try {
            Date date = idealTimeFormat.parse(stringDate);
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
            localFormattedTime = timeFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return localFormattedTime;
    }

    public static boolean isValidSubscription(String currentDate, String endDate) {
        Log.i("ActivityLabTools", "currentDate(" + currentDate + "), endDate(" + endDate + ")");
        boolean isValid = true;
        if (endDate != null && !endDate.equals("null")) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                Date currentDateTime = sdf.parse(currentDate.replace("Z", "").replace("z", ""));
                Date endDateTime = sdf.parse(endDate.replace("Z", "").replace("z", ""));

                Log.i("ActivityLabTools", "currentDateTime: " + currentDateTime);
                Log.i("ActivityLabTools", "endDateTime: " + endDateTime);

                double diff = endDateTime.getTime() - currentDateTime.getTime();
                int timeRemaining = (int) diff / (1000 * 60 * 60);
                Log.i("ActivityLabTools", "time remaining: " + timeRemaining);

                if (timeRemaining < 1) {
                    isValid = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                isValid = false;
            }
        }
        return isValid;
    }

    public static boolean isValidEquipment(Equipment equipment) {
        boolean isValid;
        switch (equipment.getKind()) {
            case "bike":
                isValid = true;
                break;
            case "stair":
                isValid = true;
                break;
            case "stairs":
                isValid = true;
                break;
            case "step":
                isValid = true;
                break;
            case "step_i":
                isValid = true;
                break;
            case "treadmill":
                isValid = true;
                break;
            case "elliptical":
                isValid = true;
                break;
            case "rower":
                isValid = true;
                break;
            default:
                isValid = false;
                break;
        }
        return isValid;
    }

    /**
     * Check if app has Internet connection
     *
     * @param context
     * @return boolean
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    public static void errorMessage(String title, String message, FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previousFragment = fragmentManager.findFragmentByTag("OkCancelDialog");
        if (previousFragment != null) {
            transaction.remove(previousFragment);
        }
        transaction.addToBackStack(null);
        // Create and show the dialog.
        OkCancelDialogFragment messageFragment = OkCancelDialogFragment.newInstance();
        messageFragment.setDialogContent(title, message, 1);
        messageFragment.show(transaction, "OkCancelDialog");
    }

    /**
     * Show app update pop up
     *
     * @param app
     *            data from EvalDM API call
     * @param fragmentManager
     * @param context
     * @return OkCancelDialogFragment
     */
    public static OkCancelDialogFragment showUpdatePopup(App app, FragmentManager fragmentManager,
                                                         Context context) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("app_update");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.addToBackStack(null);
        // Create and show the dialog.
        fragmentTransaction.commit();
        OkCancelDialogFragment okCancelDialogFragment = OkCancelDialogFragment.newInstance();
        int style;
        // update type of pop up depending on latest app data
        if (app.isCriticalUpdate()) {
            style = 1;
        } else {
            style = 0;
        }
        okCancelDialogFragment.setDialogContent(context.getString(R.string.update_title),
                context.getString(R.string.update_message), style);
        okCancelDialogFragment.show(fragmentManager, "app_update");
        okCancelDialogFragment.setCancelable(false);
        return okCancelDialogFragment;
    }

    /**
     * Check if there is a new app version available
     *
     * @param latestAppVersion
     *            data from EvalDM API call
     * @return boolean
     */
    public static boolean isHasUpdate(App latestAppVersion) {
        boolean hasUpdate = false;
        if (latestAppVersion != null) {
            String latestVersion = latestAppVersion.getVersion();
            if (latestVersion.contains("(") && latestVersion.contains(")")) {
                String[] latest;
                // latest app version from EvalDM API get request
                if (latestVersion.indexOf("(") > 0) {
                    latest = latestAppVersion.getVersion().replace(")", "")
                            .split("\\(", 2);
                } else {
                    latest = latestAppVersion.getVersion().replace("(", "").split("\\)", 2);
                }

                // this installed current app version
                final String currentVersionName = "3.2.2";
                final String currentVersionCode = "38";

                Log.i("ActivityLabTools", "CURRENT >> version name: " + currentVersionName + " version code: "
                        + currentVersionCode);
                Log.i("ActivityLabTools", "LATEST >> version name: " + latest[0] + " version code: "
                        + latest[1]);

                // compare on index 0
                if (compareVersions(latest[0], currentVersionName) > 0) {
                    hasUpdate = true;
                } else {
                    // compare on index 1 if index 0 has not changed
                    if (latest[0].equals(currentVersionName)) {
                        if (compareVersions(latest[1], currentVersionCode) > 0) {
                            hasUpdate = true;
                        }
                    }
                }
            }
        }
        return hasUpdate;
    }

    /**
     * Compares two versions number by number, so "3.10" is above "3.9" and "100" above "38".
     * Text around the numbers, such as "(3.2.2)38", is skipped; a missing number is below any.
     */
    public static int compareVersions(String first, String second) {
        String[] firstNumbers = first.replaceFirst("^\\D+", "").split("\\D+");
        String[] secondNumbers = second.replaceFirst("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(firstNumbers.length, secondNumbers.length); i++) {
            String a = i < firstNumbers.length ? firstNumbers[i].replaceFirst("^0+(?=.)", "") : "";
            String b = i < secondNumbers.length ? secondNumbers[i].replaceFirst("^0+(?=.)", "") : "";
            int order = a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    /*
	 * code to check level values if:
	 * - all level values are above 1
	 * - all level values are below 35
	 * - verify if all level values are in ascending order
	 */
    /**
     * get invalid level
     *
     * @param equipment
     *            Equipment
     * @return int
     */
    public static int getInvalidLevel(Equipment equipment) {
        int invalidLevel = 0;
        ArrayList<Float> heights = equipment.getHeightList();
        for (int i = 0; i < equipment.getHeights(); i++) {
            if (heights.get(i) < 1 || heights.get(i) > 35) {
                invalidLevel = i + 1;
                break;
            }
        }
        return invalidLevel;
    }

    /**
     * check if each level is incremental until the index to check
     *
     * @param heights
     *            Heights in ArrayList
     * @param level
     *            Index to check
     * @return boolean Heights in current pos
     */
    public static boolean isAscending(ArrayList<Float> heights, int level) {
        boolean isValid = true;
        for (int i = 0; i < level - 1; i++) {
            float heightA = heights.get(i);
            float heightB = heights.get(i + 1);
            if (!(heightB > heightA)) {
                isValid = false;
                break;
            }
        }
        return isValid;
    }
}
