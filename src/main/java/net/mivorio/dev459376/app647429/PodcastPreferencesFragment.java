package net.mivorio.dev459376.app647429;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * While resumed, this keeps each ListPreference's summary in step with changes to
 * SharedPreferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private ListPreference playModePreference;

  public PodcastPreferencesFragment()
  {
  }

  @Override
  public void onPause()
  {
    // The listener is removed in onPause and added again in onResume. Changes made while paused
    // are not picked up, except that onResume refreshes playModePreference.
    super.onPause();
    SharedPreferences sp = android.support.v7.preference.c.a(getActivity());
    if (sp != null)
      sp.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // playModePreference is assigned in a(), so this line depends on a() having already run.
    this.playModePreference.a((CharSequence) this.playModePreference.f().toString());
    SharedPreferences sp = android.support.v7.preference.c.a(getActivity());
    if (sp != null)
      sp.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public final void a() {
    if (this.a_4 == null) {
      // This must be called after super.onCreate.
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.b);
    android.support.v7.preference.c preferenceManager = this.a_4;
    boolean result = true;
    if (preferenceScreen != preferenceManager.b) {
      if (preferenceManager.b != null) {
        preferenceManager.b.l();
      }
      preferenceManager.b = preferenceScreen;
    } else {
      result = false;
    }

    if ((result) && (preferenceScreen != null)) {
      b = true;
      // Message 1 is posted only when none is already queued, so repeated calls do not stack
      // messages.
      if ((c_3) && (!e.hasMessages(1)))
      {
        e.obtainMessage(1).sendToTarget();
      }
    }
    // The key must match the one getDefaultPlayMode reads.
    this.playModePreference = ((ListPreference)this.a_4.b.b("DEFAULT_PLAY_MODE"));
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    Preference preference = a(key);
    // Only ListPreference changes are handled; other keys are ignored.
    if ((preference instanceof ListPreference))
    {
      ListPreference listPref = (ListPreference)preference;
      listPref.a(listPref.f());
    }
  }
}
