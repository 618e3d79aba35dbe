/*
 * Shows a settings screen built from an XML preference resource, puts the installed version name
 * in a summary and reacts to language changes. When a language is picked, its code is stored in
 * the private "setting" file under the key in ListTask.langSetting, the default locale and the
 * base context's resource configuration are switched, and the task list is started with no history
 * so it draws in the new language.
 */
package dordario.remember_me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.Locale;

public class Setting extends PreferenceActivity {

	SharedPreferences preferences;
	SharedPreferences.Editor PE;
	Intent intent;
	String versionName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.app_name) + " - "
				+ getString(R.string.setting));

		// The language code is written here, a separate file from the default preferences the XML
		// screen saves to.
		preferences = getSharedPreferences("setting", MODE_PRIVATE);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		ListPreference languageSetting = (ListPreference) findPreference("setting_language");

		PreferenceScreen version = (PreferenceScreen) findPreference("setting_version");
		// If the package lookup fails, the version summary is simply left unset.
		try {
			versionName = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
			version.setSummary(versionName);
		} catch (Exception e) {
		}

		languageSetting
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						ListPreference listPref = (ListPreference) preference;
						listPref.getValue();

						PE = preferences.edit();
						PE.putString(ListTask.langSetting, newValue.toString());
						PE.commit();

						String lang = newValue.toString();
						Locale locale = new Locale(lang);
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						getBaseContext()
								.getResources()
								.updateConfiguration(config, null);

						intent = new Intent(Setting.this, ListTask.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(intent);

						// Returning true lets the list preference also save and show the new
						// value.
						return true;
					}
				});
	}
}
