package org.valneren.remember_me.edit;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.databinding.VerseEditActivityBinding;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.FontCacheSpan;
import org.valneren.remember_me.view.ZoomActivity;

/**
 * Provides an editing experience for the verse object.
 */
public class VerseEditActivity extends ZoomActivity
        implements VerseEditMoreFragment.OnDateChangedListener {

    protected VerseEditActivityBinding mForm;
    protected long mAccountId;

    private long mRowId = -1;
    private Date mCommitted;
    LookupListener mLookupListener;
    public LookupDbAdapter sLookupDb;

    /**
     * Setup and display a user interface if we have a stored instance
     * state, or process the intent that has started the activity.
     *
     * @param savedInstanceState map containing the data most recently
     * supplied from onSaveInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tools.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);
        Tools.tweakGraphics(this);

        // Check for the latest update.
        if (Tools.connected()) {
            new CheckForUpdateTask(this).execute();
        }

        // Bind the layout and set up the toolbar.
        mForm = DataBindingUtil.setContentView(this, R.layout.verse_edit_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.blue_grey_900)));

        sLookupDb = LookupDbAdapter.getInstance();
        // Initialize member variables.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mForm.passage.setTypeface(FontCacheSpan.get(FontCacheSpan.FONT_REGULAR,
                this));

        mForm.reference.addTextChangedListener(new ReferenceWatcher());
        mLookupListener = new LookupListener(this);

        mForm.sourceSpinner.setOnClickListener(this::onSourceSpinnerClicked);

        if (savedInstanceState != null) {
            // Get previous activity state (e.g., for screen rotation).
            restoreState(savedInstanceState);
            setupFieldCommitted();
        } else {
            // Get extra data passed from another activity.
            onNewIntent(getIntent());
        }

        setRefExample();
    }

    private void onFabClicked(View v) {
        mLookupListener.retrieve();
    }

    private void onSourceSpinnerClicked(View v) {
        displaySelectBibleDialog();
    }

    /**
     * Enable the FAB button for lookup.
     */
    private void displayFab() {

        final View myFab = findViewById(R.id.fab);
        if (myFab.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.abc_grow_fade_in_from_bottom);
            myFab.startAnimation(anim);
            myFab.setVisibility(View.VISIBLE);
            myFab.setOnClickListener(this::onFabClicked);
        }
    }

    /**
     * Paste the passage from the system clipboard.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void pasteFromClipboard() {
        ClipboardManager clipBoard = (ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = clipBoard.getPrimaryClip();
        if (clipData != null) {
            mForm.passage.setText(clipData.getItemAt(0).getText());
        }
    }

    /**
     * Paste verse from the text clipboard.
     */
    private void pasteFromTextClipboard() {
        android.text.ClipboardManager clipBoard = (android.text.
                ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        mForm.passage.setText(clipBoard.getText());
    }

    /**
     * Populate the input fields with the verse data and colour the action
     * bar according to the verse level.
     *
     * @param verse template instance
     */
    private void populateFields(Verse verse) {
        mForm.reference.setText(verse.reference);
        mForm.topic.setText(verse.topic);
        mForm.source.setText(verse.source);
        mForm.passage.setText(verse.passage);
        // Level and date are shown only for committed verses; setupFieldCommitted hides these
        // fields when mCommitted stays null.
        if (verse.committed != null) {
            mForm.level.setText("" + verse.level);
            DateFormat df = DateFormat.getDateInstance();
            mForm.committed.setText(df.format(verse.committed));
            mCommitted = verse.committed;
        }
        Objects.requireNonNull(getSupportActionBar())
                .setBackgroundDrawable(
                        new ColorDrawable(verse.getLevelColorDark()));
        displayFab();
    }

    /**
     * Restore input fields from the activity's previous state.
     *
     * @param map containing the most recent data
     */
    private void restoreState(Bundle map) {
        mAccountId = map.getLong("account_id");
        mRowId = map.getLong("_id");
        mForm.reference.setText(map.getString("reference"));
        mForm.topic.setText(map.getString("topic"));
        mForm.source.setText(map.getString("source"));
        mForm.passage.setText(map.getString("passage"));
        // The key is absent when no commitment date was saved; parseSQL then receives null.
        mCommitted = Tools.parseSQL(map.getString("committed"));
        mForm.level.setText(map.getString("level"));

        // The row id also comes back from the bundle as -1 for a new verse, in which case the
        // action bar keeps its default colour, as it does for a row no longer found.
        Verse verse;
        if (mRowId > -1 && (verse = Verse.find(mRowId)) != null) {
            Objects.requireNonNull(getSupportActionBar())
                    .setBackgroundDrawable(
                            new ColorDrawable(verse.getLevelColorDark()));
        }
    }

    /**
     * Save the current data to the Verse record in the database.
     *
     * @return true if the verse has a valid row id afterwards
     */
    private boolean saveState() {
        // Get the values from the form.
        String reference = mForm.reference.getText().toString().trim();
        String source = mForm.source.getText().toString().trim();
        String topic = mForm.topic.getText().toString().trim();
        String passage = mForm.passage.getText().toString().trim();

        // Get the record from the database.
        Verse verse;
        List<String> labels = null;
        // A row id with no matching record is treated like a new verse, so the edit is saved as a
        // new record instead of being lost.
        if (mRowId != -1 && (verse = Verse.find(mRowId)) != null) {
            // If reference or bible translation changed, drop the old record but keep its labels.
            if (verse.reference.equals(reference)) {
                if (verse.source != null && !verse.source.equals(source)) {
                    labels = verse.getLabels();
                    verse.delete();
                }
            } else {
                labels = verse.getLabels();
                verse.delete();
            }
        } else {
            verse = new Verse(mAccountId);
        }
        // Keep the stored level unless the form holds a valid number.
        int level = verse.level;
        String levelString = mForm.level.getText().toString().trim();
        if (levelString.length() > 0) {
            try {
                level = Integer.parseInt(levelString);
            } catch (NumberFormatException e) {
                Log.v("rm.ZoomActivity", "Level is not a number.");
            }
        }

        // If anything's changed, update the database.
        if (!(reference.equals(verse.reference)
                && source.equals(verse.source)
                && topic.equals(verse.topic)
                && passage.equals(verse.passage)
                && Tools.equalsIncludeNull(mCommitted, verse.committed)
                && level == verse.level)) {
            verse.reference = reference;
            verse.topic = topic;
            verse.source = source;
            verse.passage = passage;
            verse.level = level;
            verse.committed = mCommitted;
            verse.db_modified = System.currentTimeMillis();
            verse.save(true);
            // Labels must be re-added after save(true), because the new record only then has the
            // row id that addLabel needs.
            if (labels != null) {
                for (String label : labels) {
                    verse.addLabel(label);
                }
            }
        }

        // Remember the row id of the saved verse.
        mRowId = verse.db_id;

        return mRowId > -1;
    }

    /**
     * Save State if Back=Key is pressed.
     *
     * @param keyCode pressed key
     * @param event incoming event
     * @return parent call's return value
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Saves before the parent handles back, so the result and broadcast are set before the
        // activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveVerse();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handle intents arriving after the activity was up.
     *
     * @param intent incoming intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle map = intent.getExtras();
        Account account = Account.getCurrent();
        mAccountId = account.rowId;

        // Find out who called us and what to do.
        if (map != null) {
            // Normal Edit
            if (map.containsKey("_id")) {
                mRowId = map.getLong("_id"); // Database ID
                if (mRowId > -1) {
                    Verse verse = Verse.find(mRowId);
                    if (verse != null) {
                        populateFields(verse);
                    }
                }

                // Insert or share
            } else {
                String title = "";
                if (map.containsKey(Intent.EXTRA_TITLE)) {
                    title = map.getString(Intent.EXTRA_TITLE);
                }
                String subject = "";
                if (map.containsKey(Intent.EXTRA_SUBJECT)) {
                    subject = map.getString(Intent.EXTRA_SUBJECT);
                }
                String text = "";
                if (map.containsKey(Intent.EXTRA_TEXT)) {
                    text = map.getString(Intent.EXTRA_TEXT);
                }

                SharedItemParser parser = new SharedItemParser(title,
                        subject, text);
                populateFields(parser.getVerse());
            }
        } else {
            // Preset the source with the stored or the default bible version.
            String preSource = mPrefs.getString("bible_version_"
                            + account.getStrLocale(),
                    BibleVersion.getDefaultBible(account.getStrLocale()));
            mForm.source.setText(preSource);
        }
        // Runs after mRowId and mCommitted are set, since the title and the visibility of the
        // committed fields depend on them.
        setupFieldCommitted();

        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            saveVerse();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Put current data into outgoing state bundle.
     *
     * @param map outgoing bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle map) {
        map.putLong("account_id", mAccountId);
        map.putLong("_id", mRowId);
        map.putString("reference", mForm.reference.getText().toString());
        map.putString("topic", mForm.topic.getText().toString());
        map.putString("source", mForm.source.getText().toString());
        map.putString("passage", mForm.passage.getText().toString());
        map.putString("level", mForm.level.getText().toString());
        if (mCommitted != null) {
            map.putString("committed", Tools.formatSQL(mCommitted));
        }
        super.onSaveInstanceState(map);
    }

    /**
     * Set the reference hint with an example reference for the account's
     * locale.
     */
    protected void setRefExample() {
        Account account = Account.find(mAccountId);
        mForm.reference.setHint((getString(R.string.for_example) + " "
                + BibleVersion.getExample(account.getStrLocale())));
    }

    /**
     * Call the Select Bible dialogue, updating the bible list first if
     * a newer one is available.
     */
    protected void displaySelectBibleDialog() {
        Account account = Account.find(mAccountId);
        String language = account.getStrLanguage();

        // With no stored update number the default of 1 beats the default of 0, so the first
        // selection downloads the list when connected; offline the existing list is shown.
        if (mPrefs.getInt("bibles_update_available", 1)
                > mPrefs.getInt("bibles_update_" + language, 0)
                && Tools.connected()) {
            // withLookup is false, so after the download the select bible dialog is shown instead
            // of a lookup.
            new UpdateBiblesTask(this, language, false).execute();
        } else {
            new SelectBibleDialogFragment().show(this.
                    getSupportFragmentManager(), "selectBible");
        }
    }

    /**
     * Delegate the commitment date to the Dialog Fragment.
     *
     * @param key the field to update
     * @return the supplied date
     */
    @Override
    public Date getDate(String key) {
        if (key.equals("committed")) {
            return mCommitted;
        }
        return null;
    }

    /**
     * Received result from another activity being called. After a successful
     * Bible web lookup the clipboard is pasted into the passage.
     * @param requestCode identifies the Intent sent
     * @param resultCode result status code
     * @param intent to return
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The Bible web lookup pastes the clipboard into the passage; the older text clipboard is
        // used below API 11.
        if (requestCode == Constants.ACTIVITY_BIBLE_WEB && resultCode == RESULT_OK) {
            if (android.os.Build.VERSION.SDK_INT
                    < android.os.Build.VERSION_CODES.HONEYCOMB) {
                pasteFromTextClipboard();
            } else {
                pasteFromClipboard();
            }
        }
    }

    /**
     * Catch the date that comes back from the dialogue.
     *
     * @param key the field to update
     * @param date the new data value
     */
    @Override
    public void onDateChanged(String key, Date date) {
        if (key.equals("committed")) {
            mCommitted = date;
            DateFormat df = DateFormat.getDateInstance();
            mForm.committed.setText(df.format(mCommitted));
        }
    }

    /**
     * Validate and save the verse, then report the result to the caller.
     */
    private void saveVerse() {
        if (valid()) {
            if (saveState()) {
                Account account = Account.find(mAccountId);
                // Labels starting with "#" and the empty label are not attached to the verse.
                if (!account.selectedLabel.equals("")
                        && !account.selectedLabel.startsWith("#")) {
                    Verse.addLabel(mRowId, account.selectedLabel);
                }
                Intent result = new Intent();
                result.putExtra("verse_id", mRowId);
                setResult(RESULT_OK, result);
                Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
            } else {
                Tools.showToast(this, R.string.edit_error);
            }
        } else {
            Tools.showToast(this, R.string.edit_invalid);
        }
    }

    /**
     * Set the proper title. If there is a commitment date, open the detail
     * dialogue on click; otherwise hide the commitment and level fields.
     */
    private void setupFieldCommitted() {
        Objects.requireNonNull(getSupportActionBar())
                .setTitle(mRowId > -1 ? R.string.menu_edit : R.string.menu_insert);
        if (mCommitted != null) {
            mForm.committed.setOnClickListener(this::onCommittedClicked);
        } else {
            mForm.committed.setVisibility(View.GONE);
            mForm.lblCommitted.setVisibility(View.GONE);
            mForm.level.setVisibility(View.GONE);
            mForm.lblLevel.setVisibility(View.GONE);
        }
    }

    private void onCommittedClicked(View v) {
        VerseEditMoreFragment dialog = new VerseEditMoreFragment();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Verses without values aren't valid.
     *
     * @return true if there's a reference and a text
     */
    private boolean valid() {
        return mForm.reference.getText().toString().trim().length() != 0
                && mForm.passage.getText().toString().trim().length() != 0;
    }

    /**
     * Set the new bible version.
     *
     * @param source display and storage value
     * @return adjusted value
     */
    public String updateBible(String source) {
        String locale = Account.getCurrent().getStrLocale();

        // Without a completed bible list, bibles_update_num is 0, and any source falls back to the
        // locale default.
        if (source == null
                || mPrefs.getInt("bibles_update_num", 0) == 0) {
            source = BibleVersion.getDefaultBible(locale);
        } else {
            BibleVersion v = sLookupDb.getVersion(source);
            // A version is kept only when the current locale starts with the version's locale
            // string, e.g. locale "de_DE" keeps a version whose locale is "de".
            if (v == null || !locale.startsWith(v.localeString)) {
                source = BibleVersion.getDefaultBible(locale);
            }
        }

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("bible_version_" + locale, source);
        editor.commit();
        return source;
    }

    /**
     * Expands book abbreviations while the reference is typed.
     */
    private class ReferenceWatcher implements TextWatcher {

        /**
         * -1 means no text seen yet; expansion needs a previous book length, so the first change
         * never expands.
         */
        private int lastBookLength = -1;

        /**
         * Replace a recognised book abbreviation in the reference field by
         * the full book name. For Chinese the abbreviations are read from
         * the English resources.
         *
         * @param s the left over string after the change.
         */
        @Override
        public void afterTextChanged(Editable s) {
            displayFab();
            if (mPrefs.getBoolean("autofill_pref", true)) {
                Account account = Account.getCurrent();
                Locale locale = BibleVersion.
                        createAvailableLocale(account.getStrLocale());
                // Chinese reads abbreviations from the English resources but the values from its
                // own locale; the resource locale is reset to the device default afterwards.
                if (!locale.getLanguage().startsWith("zh")) {
                    Tools.setResourceLocale(locale);
                } else {
                    Tools.setResourceLocale(new Locale("en"));
                }
                String[] abbrs = getResources().getStringArray(R.array.abbreviations);
                if (locale.getLanguage().startsWith("zh")) {
                    Tools.setResourceLocale(locale);
                }
                String[] values = getResources().getStringArray(R.array.abbr_values);
                Tools.setResourceLocale(Locale.getDefault());
                String ref = mForm.reference.getText().toString();
                // Greedily takes everything up to the last character that is not a digit or a
                // separator; ASCII, CJK and dash separators are excluded, e.g. "Gen 1:1" gives
                // "Gen".
                Pattern refPtr = Pattern.compile(
                        "^.*[[^\\d]&&[^ :.,\u3000\u3002\uff1a\u3001\uff0e\u301c\u4e00\u2014-]]");
                Matcher refMatcher = refPtr.matcher(ref);
                if (refMatcher.find()) {
                    String book = refMatcher.group().trim();
                    // Expands only while the book part grows, so deleting characters does not
                    // re-expand an abbreviation just removed.
                    if (book.length() > lastBookLength
                            && lastBookLength > -1) {
                        for (int i = 0; i < abbrs.length; i++) {
                            if (book.toLowerCase()
                                    .matches(abbrs[i]
                                            .toLowerCase())
                                    || book.equalsIgnoreCase(values[i])) {
                                String value = values[i];
                                // For non-Chinese, an optional space after the book is swallowed
                                // and one space added, e.g. "gen1" becomes "Genesis 1".
                                if (!locale.getLanguage().startsWith("zh")) {
                                    book += "\\s?";
                                    value += " ";
                                }
                                // The book text is used as a regex, so a book containing regex
                                // metacharacters matches differently.
                                String newRef = ref.replaceFirst(book, value);
                                // Storing the full name's length keeps the nested setText call
                                // from expanding the name again.
                                lastBookLength = values[i].length();
                                // setText re-enters this watcher; the early return ends the outer
                                // call afterwards.
                                mForm.reference.setText(newRef);
                                mForm.reference.setSelection(newRef.length());
                                Tools.vibrate(VerseEditActivity.this);
                                return;
                            }
                        }
                    }
                    lastBookLength = book.length();
                } else {
                    lastBookLength = 0;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    }
}
