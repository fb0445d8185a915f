/*
 * Fragment that builds the settings screen from the podcast_preferences XML and keeps the summary
 * of each list preference equal to its selected entry. The change listener is registered in
 * onResume and removed in onPause, so it only reacts while the screen is visible.
 */
package net.mivorio.dev459376.app647429;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private ListPreference playModePreference;

  /**
   * An empty public constructor is needed so the framework can recreate the fragment.
   */
  public PodcastPreferencesFragment()
  {
  }

  @Override
  public void onPause()
  {
    super.onPause();
    SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sp != null)
      sp.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // playModePreference is assigned in onCreatePreferences, which has already run.
    this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
    SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sp != null)
      sp.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // The preference manager must exist before addPreferencesFromResource can inflate the XML.
    if (getPreferenceManager() == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    addPreferencesFromResource(R.xml.podcast_preferences);
    // The key must match the one read by PodcastPreferences.getDefaultPlayMode, so the choice
    // shown here is the mode it returns.
    this.playModePreference = ((ListPreference)findPreference("DEFAULT_PLAY_MODE"));
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // Keys that are not on this screen give null, which fails the instanceof test, so they are
    // ignored.
    Preference preference = findPreference(key);
    if ((preference instanceof ListPreference))
    {
      ListPreference listPref = (ListPreference)preference;
      listPref.setSummary(listPref.getEntry());
    }
  }
}
