package pro.mivivel.scarletsails.helpers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * String settings kept in the default preferences. A null value removes the key, and an unset key
 * reads back as null.
 */
public class SharedData {

	public static void setDefaults(String key, String value, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static String getDefaults(String key, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}
}
