/*
 * Activity that shows the settings screen: it puts PodcastPreferencesFragment into its layout
 * under a toolbar with an up button. It also offers a static lookup of the default playback mode,
 * read from the same default shared preferences that the fragment edits.
 */
package net.mivorio.dev459376.app647429;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
  protected Toolbar toolbar;

  /**
   * Returns STREAM when nothing is stored. A stored value must match a PlaybackMode constant name
   * exactly, because valueOf throws on any other string.
   */
  public static PlaybackMode getDefaultPlayMode(Context context)
  {
    PlaybackMode result = PlaybackMode.STREAM;
    SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null)
    {
      result = PlaybackMode.valueOf(sp.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
    }

    return result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);
    // The fragment is replaced on every onCreate, so after recreation the container holds a new
    // fragment instead of a second copy.
    getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

    this.toolbar = findViewById(R.id.toolbar);
    if (this.toolbar != null)
    {
      setSupportActionBar(this.toolbar);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);

      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The up button finishes this activity, returning to whatever started it, and then still lets
    // super handle the item.
    if (item.getItemId() == android.R.id.home)
    {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    AdLoader.onActivityStop(this);
  }
}
