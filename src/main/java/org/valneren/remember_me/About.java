/*
 * Builds the help screen, showing the build's version name and two buttons that each open
 * SlidesActivity: one passes the features action, the other passes no action at all.
 */
package org.valneren.remember_me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.Objects;

import org.valneren.remember_me.slides.SlidesActivity;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.ZoomActivity;

/**
 * The help entry's screen: the app's name and version, and the two slide sets.
 */
public class About extends ZoomActivity {

  private static final String DEBUG_TAG = "rm.About";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Called before super.onCreate, so whatever it sets is in place before the layout is inflated.
    Tools.applyCurrentTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    setSupportActionBar(findViewById(R.id.toolbar));
    // Throws at once if the toolbar did not become the action bar, instead of failing later.
    ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.menu_about);

    TextView version = findViewById(R.id.about_version);
    // BuildConfig.VERSION_NAME fills the placeholder in the about_version string resource.
    version.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));

    findViewById(R.id.about_features).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startSlides(SlidesActivity.ACTION_FEATURES);
      }
    });
    findViewById(R.id.about_instructions).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Any action other than the features one shows the instructions.
        startSlides(null);
      }
    });
  }

  /**
   * A null action is stored as is, so that intent carries no action.
   */
  private void startSlides(String action) {
    Intent intent = new Intent(this, SlidesActivity.class);
    intent.setAction(action);
    startActivity(intent);
  }
}
