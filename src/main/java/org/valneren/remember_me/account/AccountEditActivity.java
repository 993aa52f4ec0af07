/*
 * Edits an account's description, language, review settings and daily goal, and starts a web
 * login. It edits the current account, or a new unsaved one when launched with ACTION_INSERT.
 * Fields are filled from the account or from saved state. The back key and the Up button call
 * saveAccount, which stores the account and makes it current. If the language changed, it starts
 * UpdateAllVersesService. The "language_only" extra disables every input except the language
 * spinner.
 */
package org.valneren.remember_me.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.valneren.remember_me.App;
import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.UpdateAllVersesService;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.utils.LanguageManager;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.WebActivity;
import org.valneren.remember_me.view.ZoomActivity;
import org.valneren.remember_me.view.ZoomButton;
import org.valneren.remember_me.view.ZoomEditText;

public class AccountEditActivity extends ZoomActivity {

  /**
   * Local request code, checked only in onActivityResult.
   */
  private static final int ACTIVITY_WEB = 1;
  /**
   * The review-frequency spinner position is used as an index into this list, both when loading
   * and when saving.
   */
  private static final Float[] REVIEW_BASES = {1.25f, 1.5f, 2f, 2.5f, 3f};
  @SuppressWarnings("unchecked")
  private List<Float> mReviewBases;
  /**
   * Locale strings in the same order as the verbose names shown in the language spinner, so a
   * spinner position indexes this list.
   */
  private List<String> mLanguages;
  private Account mAccount;
  private ZoomEditText mDescription;
  private ZoomEditText mGoal;
  private Spinner mLanguage;
  private ZoomButton mLogin;
  private Spinner mReviewFrequency;
  private ZoomEditText mReviewLimit;

  /**
   * An unset locale falls back to the device locale; if that is not in the list, for example
   * "xx_YY", indexOf gives -1 and position 0 is chosen. A limit or goal of 0 is shown as empty
   * text.
   */
  private void populateFields() {
    mDescription.setText(mAccount.description);
    int pos;
    if (mAccount.getStrLocale() != null) {
      pos = mLanguages.indexOf(mAccount.getStrLocale());
    } else { //guess language
      pos = mLanguages.indexOf(Locale.getDefault().toString());
    }
    mLanguage.setSelection(pos < 0 ? 0 : pos);
    mReviewFrequency.setSelection(mReviewBases.indexOf(mAccount.reviewFrequency));
    mReviewLimit.setText(mAccount.reviewLimit > 0 ? "" + mAccount.reviewLimit : "");
    mGoal.setText(mAccount.dailyGoal > 0 ? "" + mAccount.dailyGoal : "");
  }

  /**
   * Reloads a stored account by its row id, so the old values compared below are the stored ones.
   * A new account with rowId 0 keeps its in-memory values.
   */
  private boolean saveAccount() {
    if (mAccount.rowId > 0) {
      mAccount = Account.find(mAccount.rowId);
    }
    final String oldLocale = mAccount.getStrLocale();
    final int oldReviewLimit = mAccount.reviewLimit;
    final int oldDailyGoal = mAccount.dailyGoal;
    final float oldReviewFrequency = mAccount.reviewFrequency;
    mAccount.setStrLocale(mLanguages.get(mLanguage.getSelectedItemPosition()));
    mAccount.description = mDescription.getText().toString().trim();
    // A blank description falls back to the username. With no username, a toast is shown and
    // nothing is saved.
    if (mAccount.description.length() == 0) {
      if (TextUtils.isEmpty(mAccount.username)) {
        Tools.showToast(this, R.string.description_missing);
        return false;
      }
      mAccount.description = mAccount.username;
    }
    // Empty or non-numeric text becomes 0, which populateFields shows as empty again.
    try {
      mAccount.reviewLimit = Integer.parseInt(mReviewLimit.getText().toString());
    } catch (NumberFormatException e) {
      mAccount.reviewLimit = 0;
    }
    try {
      mAccount.dailyGoal = Integer.parseInt(mGoal.getText().toString());
    } catch (NumberFormatException e) {
      mAccount.dailyGoal = 0;
    }
    mAccount.reviewFrequency = mReviewBases.get(mReviewFrequency.getSelectedItemPosition());
    // Any change among the three review settings sets this flag; for example, moving the frequency
    // from 1.5 to 2 does. The float comparison is exact because both values come from
    // REVIEW_BASES.
    final boolean reschedule = oldReviewLimit != mAccount.reviewLimit || oldDailyGoal != mAccount.dailyGoal || oldReviewFrequency != mAccount.reviewFrequency;
    final boolean localeChanged = !oldLocale.equals(mAccount.getStrLocale());
    // The flag passed to save is true if either the review settings or the language changed.
    mAccount.save(reschedule || localeChanged);
    mAccount.setCurrent();
    // The service receives the account id and runs in the foreground to update every verse for the
    // new language.
    if (localeChanged) {
      Intent intent = new Intent(App.getCtx(), UpdateAllVersesService.class);
      intent.putExtra("account_id", mAccount.rowId);
      ContextCompat.startForegroundService(this, intent);
    }
    setResult(RESULT_OK);
    return true;
  }

  /**
   * Does nothing but show a toast when offline. With a stored cookie, it passes the cookie and
   * opens the account page instead of the login page. The device language and country are appended
   * as query parameters.
   */
  public void login() {
    if (!Tools.connected()) {
      Tools.showToast(this, R.string.no_internet);
      return;
    }
    final Intent intent = new Intent(AccountEditActivity.this, WebActivity.class);
    String url = "/login";
    if (mAccount.cookie != null) {
      intent.putExtra(Constants.COOKIE, mAccount.cookie);
      url = "/account";
    }
    url = "https://my.service.example" + url + "?inapp=true&lang=" + Locale.getDefault().getLanguage() + "&ctry=" + Locale.getDefault().getCountry();
    intent.putExtra("url", url);
    startActivityForResult(intent, ACTIVITY_WEB);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode) {
      case ACTIVITY_WEB:
        // Runs for any result code, so a cancelled web page still refreshes the login state.
        mAccount.login();
        if (!TextUtils.isEmpty(mAccount.username)) {
          mLogin.setText(String.format(getString(R.string.com_facebook_loginview_logged_in_as), mAccount.username));
          // Keeps text the user typed, otherwise uses the username. populateFields then reloads
          // every field from mAccount, including the language and review settings.
          if (TextUtils.isEmpty(mDescription.getText().toString())) {
            mAccount.description = mAccount.username;
          } else {
            mAccount.description = mDescription.getText().toString();
          }
          populateFields();
        } else {
          mLogin.setText(R.string.com_facebook_loginview_log_in_button);
        }
        break;
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    Tools.applyCurrentTheme(this);
    super.onCreate(savedInstanceState);
    Tools.tweakGraphics(this);
    mReviewBases = new ArrayList(Arrays.asList(REVIEW_BASES));
    // Any intent other than ACTION_INSERT, including a missing intent or action, edits the current
    // account.
    if (getIntent() == null || getIntent().getAction() == null || !getIntent().getAction().equals(Intent.ACTION_INSERT)) {
      mAccount = Account.getCurrent();
    } else {
      // rowId 0 makes saveAccount skip the reload and treat the account as new.
      mAccount = new Account(0L, null, Locale.getDefault().toString(), null, null, "", 0L, 0L, 0);
    }
    setContentView(R.layout.activity_account);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mDescription = findViewById(R.id.description);
    mLanguage = findViewById(R.id.language);
    mLogin = findViewById(R.id.btn_login);
    mLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        login();
      }
    });
    mReviewFrequency = findViewById(R.id.review_frequency);
    mReviewLimit = findViewById(R.id.review_limit);
    mGoal = findViewById(R.id.daily_goal);
    final LanguageManager manager = new LanguageManager(mAccount.getStrLocale());
    mLanguages = manager.getLanguages();
    final ArrayAdapter<String> spinnerLanguages = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, manager.getLanguagesVerbose());
    spinnerLanguages.setDropDownViewResource(R.layout.list_item_checked);
    mLanguage.setAdapter(spinnerLanguages);
    // Restored values replace populateFields. Username and cookie are restored onto the in-memory
    // account because they are not saved until saveAccount runs.
    if (savedInstanceState != null) {
      mLanguage.setSelection(savedInstanceState.getInt("language_pos"));
      mDescription.setText(savedInstanceState.getString("description"));
      mAccount.username = savedInstanceState.getString("username");
      mAccount.cookie = savedInstanceState.getString(Constants.COOKIE);
      mReviewFrequency.setSelection(savedInstanceState.getInt("review_frequency_pos"));
      mReviewLimit.setText(savedInstanceState.getString("review_limit_string"));
      mGoal.setText(savedInstanceState.getString("daily_goal"));
    } else {
      populateFields();
    }
    if (mAccount.isLoggedIn()) {
      mLogin.setText(String.format(getString(R.string.logged_in), mAccount.username));
    }
    final Intent intent = getIntent();
    // Restricts the screen to choosing a language, with focus on that spinner.
    if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("language_only")) {
      mDescription.setEnabled(false);
      mLogin.setEnabled(false);
      mReviewFrequency.setEnabled(false);
      mReviewLimit.setEnabled(false);
      mGoal.setEnabled(false);
      mLanguage.requestFocus();
    }
    // Before Lollipop a CookieSyncManager instance must exist before onResume and onPause call
    // getInstance on it.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.createInstance(this);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // The remove option appears only when the activity is launched with ACTION_EDIT.
    if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_EDIT)) {
      getMenuInflater().inflate(R.menu.account_menu, menu);
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The result of saveAccount is ignored, and the key still goes to super even when saving was
      // refused.
      saveAccount();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The handler breaks instead of returning, so super still handles Up after the save.
        saveAccount();
        break;
      case R.id.menu_remove:
        // Removal is delegated to a confirmation dialog fragment.
        final AccountDialogFragment dialog = AccountDialogFragment.newInstance(AccountDialogFragment.DIALOG_REMOVE);
        dialog.show(getSupportFragmentManager(), "dialog_delete");
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().stopSync();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().startSync();
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    // The keys must match those read in onCreate. Spinners are stored by position, and text fields
    // as raw strings, so unparsed input survives recreation.
    outState.putInt("language_pos", mLanguage.getSelectedItemPosition());
    outState.putString("description", mDescription.getText().toString());
    outState.putString("username", mAccount.username);
    outState.putString(Constants.COOKIE, mAccount.cookie);
    outState.putInt("review_frequency_pos", mReviewFrequency.getSelectedItemPosition());
    outState.putString("review_limit_string", mReviewLimit.getText().toString());
    outState.putString("daily_goal", mGoal.getText().toString());
    super.onSaveInstanceState(outState);
  }
}
