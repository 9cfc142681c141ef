/*
 * Stores small settings in the app's default shared preferences: a chosen language per slot under
 * keys "lang" plus the slot number, and phrases marked as rated, each kept as its own key.
 */
package cyneren.translator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LanguagePreferences {
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	
	public LanguagePreferences(Context c){
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		editor = sharedPreferences.edit();
	}
	public int getLangPreference(int lang){
		// Slot 2 reads key "lang2"; a slot never saved gives 0.
		return sharedPreferences.getInt("lang"+lang, 0);
	}
	public void saveInfo(int lang, int lang_select){
		editor.putInt("lang" + lang, lang_select);
		editor.commit();
	}
	public void addRatedPhrase(String phrase){
		editor.putString(phrase, "rated");
		editor.commit();
	}
	public boolean isPhraseRated(String phrase){
		String rate = sharedPreferences.getString(phrase, "");
		// Any non-empty string stored under the phrase counts as rated, not only "rated".
		if(rate.equals("")){
			return false;
		}else{
			return true;
		}
	}
}
