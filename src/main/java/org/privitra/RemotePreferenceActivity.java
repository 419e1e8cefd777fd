/*
 * Shows the preference screen from the XML resource named remotepref, which is looked up by name
 * at runtime. Before display it removes the id_pref and ac_pref entries from the other_cat
 * category.
 */
package org.privitra;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public class RemotePreferenceActivity extends PreferenceActivity {
   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.addPreferencesFromResource(getResources().getIdentifier("remotepref", "xml",
         this.getPackageName()));
      {
         PreferenceCategory cat = (PreferenceCategory) this.getPreferenceScreen().findPreference(
            "other_cat");
         cat.removePreference(this.findPreference("id_pref"));
         cat.removePreference(this.findPreference("ac_pref"));
      }
   }

}
