package org.valneren.remember_me.learn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.view.MenuItemCompat;

import java.util.Arrays;
import java.util.Locale;

import org.valneren.remember_me.Broadcast;
import org.valneren.remember_me.R;
import org.valneren.remember_me.edit.VerseEditActivity;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.tts.SpeakerService;
import org.valneren.remember_me.tts.TtsSession;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.ZoomActivity;
import org.valneren.remember_me.view.ZoomViewSwitcher;
import org.valneren.remember_me.view.Zoomable;

/**
 * mPrefs, mZoomViews, loadZoomFactor and getZoomFactor are not declared here and come from
 * ZoomActivity or its superclasses.
 */
public class LearnActivity extends ZoomActivity {
    private static final String TAG = "rm.LearnActivity";
    protected static final int WORD = 1;
    protected static final int ALL = 2;
    protected static final int INCR_REVIEW = 8;
    protected static final int LINE = 0;
    final static int MENU = 0;
    final static int PUZZLE = 1;
    final static int CHUNKS = 2;
    final static int OBFUSCATE = 3;
    final static int TYPING = 5;
    private static final int REVIEW = 7;
    private static final int COMMIT = 6;
    /**
     * Speech stays DISABLED until the engine has initialised with a spoken language, then becomes
     * ON or OFF following the play_tts preference.
     */
    static final int SPEECH_DISABLED = 0;
    private static final int SPEECH_OFF = 1;
    private static final int SPEECH_ON = 2;
    /**
     * Request code for the edit screen, matched in onActivityResult.
     */
    private static final int ACTIVITY_EDIT = 0;
    /**
     * Indexed by the review_size preference to pick the chunk-size toggle icon shown during
     * incremental review.
     */
    private static final int[] REVIEW_ICONS = {
            R.drawable.ic_review_line_24dp,
            R.drawable.ic_review_word_24dp,
            R.drawable.ic_subject_white_24dp,
    };
    /**
     * Assigned only inside setMode, which keeps the reference bar, the model type and the menu in
     * step with it.
     */
    protected int mMode;
    protected ZoomViewSwitcher mSwitcher;
    protected LearnView mLearnView;
    protected TextToSpeech mTts;
    private LearnReceiver mReceiver;
    /**
     * Starts at 0, which is SPEECH_DISABLED, and is saved and restored with the instance state.
     */
    protected int mSpeechState;
    protected LearnModel mModel;
    /**
     * Read once in onCreate from incl_reference and passed to every model built afterwards.
     */
    protected boolean mWithReference;
    protected InfoBar mInfoBar;
    protected SignWatcher mSignWatcher;
    private PanelController mPanelController;
    /**
     * Drawable id for the typed-word box. SignWatcher sets it after each word, and it is saved
     * only in TYPING mode.
     */
    private int mTypedSignBackground = R.drawable.btn_word_normal;
    /**
     * Empty when the screen was not opened from a list. The list-dependent menu items, the up icon
     * and the listen action all test for this.
     */
    private String mListTag = "";
    /**
     * Position of the verse in its list, passed to TtsSession.playOne; -1 when no list was given.
     */
    private int mListPos = -1;
    /**
     * Theme id from Tools.applyCurrentTheme; showTokens tints the level marker only when it is 3
     * or above.
     */
    private int mTheme = 3;
    /**
     * When true, LearnView is asked to show the initial of the next word. It is cleared when a
     * word is accepted, a line is removed or the keyboard opens.
     */
    private boolean mShowNextInitial;

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Saves just enough for restore: mode, switcher page, list tag and position, speech state,
        // pending puzzle words and, in TYPING, the last typed word with its background. The model
        // writes its own state into the same bundle.
        state.putInt("mode", mMode);
        state.putInt("view", mSwitcher.getDisplayedChild());
        state.putString("list", mListTag);
        state.putInt("pos", mListPos);
        state.putInt("speech_state", mSpeechState);
        if (mPanelController.mWordsToGo != null) {
            state.putStringArray("words", mPanelController.mWordsToGo);
        }

        if (mMode == TYPING) {
            state.putInt("typed_sign_bg", mTypedSignBackground);
            state.putCharSequence("typed_sign", ((TextView) findViewById(R.id.sign_output)).getText());
        }
        mModel.save(state);

        super.onSaveInstanceState(state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        mTheme = Tools.applyCurrentTheme(this);

        super.onCreate(savedInstanceState);
        Tools.tweakGraphics(this);

        setContentView(R.layout.activity_learn);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Read before any model is built, because onNewIntent, restore-time setMode and
        // onActivityResult all pass it to new models.
        mWithReference = mPrefs.getBoolean("incl_reference", true);
        mSwitcher = findViewById(R.id.panel_switcher);
        mLearnView = findViewById(R.id.scroller);
        mSignWatcher = new SignWatcher(this, (EditText) findViewById(R.id.sign_input),
                ((TextView) findViewById(R.id.sign_output)));

        // The three keyboard-extension buttons are typing shortcuts: hint toggles the next
        // initial, placeholders toggles placeholder display, and del removes a line.
        findViewById(R.id.typing_hint).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPeriodPressed();
            }
        });
        findViewById(R.id.typing_placeholders).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommaPressed();
            }
        });
        findViewById(R.id.typing_del).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDelPressed();
            }
        });

        // InfoBar and PanelController must exist before restore or onNewIntent run, since both
        // call setMode and setButtons on them.
        mInfoBar = new InfoBar(this);
        mPanelController = new PanelController(this);
        // TTS is started only when MainActivity has reported the engine usable. Otherwise mTts
        // stays null and speak does nothing.
        if (MainActivity.sTtsOk)
            activateTts();
        mReceiver = new LearnReceiver(this);
        mReceiver.register();

        // A non-null bundle means the activity is being recreated, so the saved state takes
        // priority over the launching intent.
        if (savedInstanceState != null)
            restore(savedInstanceState);
        else
            onNewIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Shuts down the engine and unregisters the receiver that onCreate registered.
        stopTts();
        mReceiver.unregister();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In a practice mode, Back ends practice through onBackKeyPressed and the key is consumed.
        // In MENU or a dialog mode it falls through to default handling. Repeats are ignored, so a
        // held key resets only once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mMode != MENU && !inDialogState()) {
                onBackKeyPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Loads the verse named by the _id extra and picks the starting mode from the list extra.
        // NEW opens the commit panel. DUE opens review, or incremental review with everything
        // hidden when incremental is present. KNOWN and ALL open the plain view with the info bar
        // expanded.
        boolean expandInfo = false;

        Bundle extras = intent.getExtras();
        // Requires extras carrying _id; the extras are dereferenced without a null check.
        Verse verse = Verse.find(extras.getLong("_id"));
        mModel = new LearnModel(this, verse, mWithReference);
        // reset clears typing and puzzle state and redraws the whole verse before the
        // list-specific mode is chosen below.
        reset();

        if (extras.containsKey("list")) {
            mListTag = extras.getString("list");
            mListPos = extras.getInt("pos");

            if (mListTag.equals(VersesList.NEW)) {
                setMode(COMMIT);
            } else if (mListTag.equals(VersesList.DUE)) {
                if (extras.containsKey("incremental")) {
                    setMode(INCR_REVIEW);
                    // Incremental review starts with every token hidden; each correct press in the
                    // review panel reveals more.
                    mModel.hideAll();
                    showTokens(mMode);
                } else {
                    setMode(REVIEW);
                }
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tab_box);
            } else if (mListTag.equals(VersesList.KNOWN)) {
                setMode(MENU);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tab_check);
                expandInfo = true;
            } else if (mListTag.equals(VersesList.ALL)) {
                setMode(MENU);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tab_all);
                expandInfo = true;
            }
        }

        // A shared TTS session that is playing is paused when a new verse is shown.
        if (TtsSession.getInstance().isPlaying())
            TtsSession.getInstance().pause();

        // Page 0 of the switcher is used unless a dialog mode sends initUI to page 3.
        initUI(expandInfo, 0);

        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            Intent intent = NavUtils.getParentActivityIntent(this);
            // The list tag, when set, is added to the parent intent before navigating up.
            if (!mListTag.equals(""))
                intent.putExtra("list", mListTag);
            NavUtils.navigateUpTo(this, intent);
            return true;
        } else if (itemId == R.id.menu_edit) {
            Intent intent = new Intent(this, VerseEditActivity.class);
            intent.putExtra("_id", mModel.getVerse().db_id);
            // The edited verse comes back through onActivityResult under ACTIVITY_EDIT.
            startActivityForResult(intent, ACTIVITY_EDIT);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            return true;
        } else if (itemId == R.id.menu_delete) {
            displayDialog(LearnDialogFragment.DIALOG_DELETE);
            return true;
        } else if (itemId == R.id.menu_labels) {
            displayDialog(LearnDialogFragment.DIALOG_SETS);
            return true;
        } else if (itemId == R.id.menu_share) {
            shareVerse(mModel.getVerse().db_id);
            return true;
        } else if (itemId == R.id.menu_practice) {
            // Shows the practice-choice buttons on switcher page 0 and leaves the commit or review
            // panel.
            setMode(MENU);
            mPanelController.setButtons();
            findViewById(R.id.switcher_wrapper).setVisibility(View.VISIBLE);
            mSwitcher.setDisplayedChild(0);
            invalidateOptionsMenu();
            return true;
        } else if (itemId == R.id.menu_chunk_toggle) {
            // Cycles review_size 0, 1, 2, 0; for example, from 2, (2+1)%3 gives 0. The menu is
            // rebuilt for the new icon and the tokens are redrawn at the new chunk size.
            int size = (mPrefs.getInt("review_size", 0) + 1) % 3;
            mPrefs.edit().putInt("review_size", size).commit();
            invalidateOptionsMenu();
            showTokens(mMode);
            return true;
        } else if (itemId == R.id.menu_speech_on) {
            // menu_speech_on is the item shown while speech is on, so choosing it turns speech
            // off, stores that in play_tts and shuts the engine down.
            mPrefs.edit().putBoolean("play_tts", false).commit();
            mSpeechState = SPEECH_OFF;
            stopTts();
            invalidateOptionsMenu();
            return true;
        } else if (itemId == R.id.menu_speech_off) {
            // Re-creates the engine. The state stays SPEECH_DISABLED until onInit sets ON and
            // refreshes the menu.
            mPrefs.edit().putBoolean("play_tts", true).commit();
            activateTts();
            return true;
        } else if (itemId == R.id.menu_listen) {
            // Toggles the shared session: pauses it if playing, otherwise plays this verse from
            // its list position. Playing needs a usable engine and a list tag, and the activity's
            // own engine is shut down first.
            TtsSession session = TtsSession.getInstance();
            if (session.isPlaying()) {
                session.pause();
            } else {
                if (MainActivity.sTtsOk && (!mListTag.equals(""))) {
                    stopTts();
                    session.playOne(mListTag, mListPos);
                }
            }
            return true;
        } else if (itemId == R.id.menu_review) {
            // Starts incremental review from the plain view: hides all tokens, builds the review
            // panel and shows switcher page 3.
            setMode(INCR_REVIEW);
            mModel.hideAll();
            showTokens(mMode);
            invalidateOptionsMenu();
            createDialogPanel();
            mSwitcher.setDisplayedChild(3);
            return true;
        } else if (itemId == R.id.menu_commit) {
            commitVerse();
            return true;
        } else if (itemId == R.id.menu_to_new) {
            // Sends the move as a broadcast with the verse's account and id, then closes the
            // screen.
            Broadcast.send(mModel.getVerse().db_account, mModel.getVerse().db_id, Broadcast.ACTION_MOVE_TO_NEW);
            finish();
            return true;
        } else if (itemId == R.id.menu_to_due) {
            displayDialog(LearnDialogFragment.DIALOG_TODUE);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt from scratch on each invalidateOptionsMenu. During practice it shows the
        // practice menu with speech and chunk toggles; otherwise it shows the verse menu, whose
        // items depend on mMode and mListTag.
        menu.clear();
        if (practiceInProgress()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.practice_menu, menu);

            // In SPEECH_DISABLED neither branch runs, so both speech items keep the visibility
            // given by the menu resource.
            if (mSpeechState == SPEECH_ON) {
                menu.findItem(R.id.menu_speech_on).setVisible(true);
                menu.findItem(R.id.menu_speech_off).setVisible(false);
            }
            if (mSpeechState == SPEECH_OFF) {
                menu.findItem(R.id.menu_speech_on).setVisible(false);
                menu.findItem(R.id.menu_speech_off).setVisible(true);
            }

            MenuItem incr_review = menu.findItem(R.id.menu_chunk_toggle);
            if (mMode == INCR_REVIEW) {
                // The menu_chunk_toggle handler stores only 0, 1 or 2 here, matching the three
                // REVIEW_ICONS entries.
                incr_review.setIcon(REVIEW_ICONS[mPrefs.getInt("review_size", 0)]);
                incr_review.setVisible(true);
            } else
                incr_review.setVisible(false);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);

            menu.findItem(R.id.menu_selectall).setVisible(false);
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_labels), MenuItemCompat.SHOW_AS_ACTION_NEVER);
            MenuItem item = menu.findItem(R.id.menu_listen);
            item.setIcon(TtsSession.getInstance().isPlaying() ?
                    R.drawable.ic_stop_white_36px :
                    R.drawable.ic_play_arrow_white_36px);
            item.setVisible(true);
            // Moving to due is offered only from the known list; moving to new is offered from
            // known or due.
            menu.findItem(R.id.menu_to_due).setVisible(mListTag.equals(VersesList.KNOWN));
            menu.findItem(R.id.menu_to_new).setVisible(
                    mListTag.equals(VersesList.KNOWN) || mListTag.equals(VersesList.DUE));

            MenuItem practice = menu.findItem(R.id.menu_practice);
            // Practice is promoted to the action bar only on the commit or review screen and is
            // hidden otherwise.
            if (mMode == COMMIT || mMode == REVIEW)
                MenuItemCompat.setShowAsAction(practice, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            else
                practice.setVisible(false);

            MenuItem reviewIcon = menu.findItem(R.id.menu_review);
            // The review action appears only for a due verse in the plain view, and the commit
            // action below only for a new one.
            if (mMode == MENU && mListTag.equals(VersesList.DUE))
                MenuItemCompat.setShowAsAction(reviewIcon, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            else
                reviewIcon.setVisible(false);

            MenuItem commitIcon = menu.findItem(R.id.menu_commit);
            if (mMode == MENU && mListTag.equals(VersesList.NEW))
                MenuItemCompat.setShowAsAction(commitIcon, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            else
                commitIcon.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Reapplies the stored zoom factor to every registered zoomable view whenever any child
        // activity returns.
        loadZoomFactor();
        for (Zoomable zv : mZoomViews)
            zv.getZoom().setFactor(getZoomFactor());

        switch (requestCode) {
            case ACTIVITY_EDIT:
                overridePendingTransition(R.anim.hold, R.anim.fade_out);
                // A cancelled edit, or a result without verse_id, leaves the current model
                // untouched. Otherwise the model is rebuilt from the returned id and the info bar
                // is refreshed.
                if (resultCode == RESULT_OK && intent.hasExtra("verse_id")) {
                    long verse_id = intent.getLongExtra("verse_id", -1);
                    Verse verse = Verse.find(verse_id);
                    mModel = new LearnModel(this, verse, mWithReference);
                    reset();
                    mInfoBar.setInfo();
                    mInfoBar.setInfoBackground();
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Puzzle tokens are redrawn whenever the window regains focus while in PUZZLE mode.
        if (hasFocus && mMode == PUZZLE)
            showTokens(mMode);
    }

    protected void onSpanClick(int nr) {
        String word = ((ObfuscateModel) mModel).selectWord(nr);
        if (word != null)
            speak(word);
        showTokens(OBFUSCATE);
    }

    void reset() {
        // Returns to the whole verse scrolled to the top and clears the pending puzzle words,
        // typed text and initial hint. In a dialog mode the mode is kept, so a review or commit
        // panel survives the reset.
        mPanelController.mWordsToGo = null;
        mSignWatcher.reset();
        // Set after mSignWatcher.reset, which stores btn_word_pressed, so the field ends as
        // btn_word_normal.
        mTypedSignBackground = R.drawable.btn_word_normal;
        if (!inDialogState())
            setMode(MENU);
        mModel.showAll();
        mLearnView.scrollTo(0, 0);
        showTokens(MENU);
        mPanelController.setButtons();
        mShowNextInitial = false;
    }

    protected boolean practiceInProgress() {
        // Practice modes hide the reference and switch to the practice menu; MENU and the dialog
        // modes other than INCR_REVIEW are not practice.
        return mMode == OBFUSCATE || mMode == PUZZLE || mMode == CHUNKS || mMode == TYPING || mMode == INCR_REVIEW;
    }

    void showKeyboard() {
        // Hides the switcher panel while typing and starts routing typed text to the SignWatcher.
        findViewById(R.id.switcher_wrapper).setVisibility(View.GONE) ;
        mShowNextInitial = false;
        mSignWatcher.startWatching();
    }

    private void hideKeyboard() {
        // Does nothing when no view has focus, in which case the watcher also keeps running.
        // Otherwise it closes the soft keyboard, stops watching, brings the panel back and moves
        // focus to the verse view.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            mSignWatcher.stopWatching();
            findViewById(R.id.switcher_wrapper).setVisibility(View.VISIBLE);
            mLearnView.requestFocus();
        }
    }

    void toggleNextInitial() {
        mShowNextInitial = !mShowNextInitial;
    }

    private void restore(Bundle state) {
        // The model type is chosen from the saved mode before setMode runs, so setMode finds the
        // right type and keeps the restored model.
        if (state.getInt("mode") == OBFUSCATE)
            mModel = new ObfuscateModel(this, state);
        else
            mModel = new LearnModel(this, state);
        // With no verse there is nothing to show, so the activity closes.
        if (mModel.getVerse() == null)
            finish();
        else {
            mPanelController.mWordsToGo = state.getStringArray("words");
            mSpeechState = state.getInt("speech_state");
            mListTag = state.getString("list");
            mListPos = state.getInt("pos");
            setMode(state.getInt("mode"));
            int view_page = state.getInt("view");

            switch (mMode) {
                case PUZZLE:
                    // A puzzle with words left restores the gallery at the saved page; a finished
                    // one shows the normal buttons.
                    if (mModel.hasNext(PUZZLE))
                        mPanelController.updateGallery(view_page);
                    else
                        mPanelController.setButtons();
                    break;
                case TYPING:
                    if (state.containsKey("typed_sign_bg"))
                        mTypedSignBackground = state.getInt("typed_sign_bg");
                    TextView tv = findViewById(R.id.sign_output);
                    if (state.containsKey("typed_sign"))
                        tv.setText(state.getCharSequence("typed_sign"));
                    // Reapplies the saved background of the typed word; without a saved value the
                    // field default btn_word_normal is used.
                    tv.setBackgroundDrawable(getResources().getDrawable(mTypedSignBackground));
                    showTokens(mMode);
                    // Typing resumes with the keyboard only if words remain to be typed.
                    if (mModel.hasNext(TYPING))
                        showKeyboard();
                    else
                        mPanelController.setButtons();
                    break;
                default:
                    showTokens(mMode);
                    mPanelController.setButtons();
                    break;
            }

            // Animations are off so the restored page appears without a transition.
            mSwitcher.animationOn(false);
            initUI(false, view_page);
        }
    }

    /** Compares {@code word} to the next word to practice, and speaks it if they match. */
    private boolean testSign(String word) {
        // A non-null result is the word the model accepted, and that word is spoken in full rather
        // than the typed text.
        String nextWord = mModel.nextWordIfStartsWith(word);
        boolean ok = (nextWord != null);
        if (ok) {
            speak(nextWord);
            mShowNextInitial = false;
            showTokens(TYPING);
            Log.v(TAG, "Correct word: " + word);
        } else {
            Log.v(TAG, "Wrong word: " + word);
        }
        // Once nothing is left to type, practice ends here whether or not this word was right: the
        // keyboard closes and the end-of-practice buttons appear.
        if (!mModel.hasNext(TYPING)) {
            hideKeyboard();
            mPanelController.setButtons();
        }
        return ok;
    }

    void feedbackCorrect() {
        // Eerie silence
    }

    void feedbackIncorrect() {
        // Called only for a single wrong word in non-Korean input; it shakes the verse view and
        // vibrates.
        mLearnView.shake();
        Tools.vibrate(this);
    }

    /**
     * Sets the learning mode, updating the reference display and the model type.
     *
     * @return The learning mode
     */
    int setMode(int mode) {
        mMode = mode;
        // During practice with the reference included, the info bar hides the reference; otherwise
        // it is shown.
        if (practiceInProgress() && mWithReference)
            mInfoBar.hideRef();
        else
            mInfoBar.showRef();

        if (mode == OBFUSCATE) {
            if (!(mModel instanceof ObfuscateModel))
                mModel = new ObfuscateModel(this, mModel.getVerse(), mWithReference);
        } else {
            if (mModel instanceof ObfuscateModel)
                mModel = new LearnModel(this, mModel.getVerse(), mWithReference);
        }

        invalidateOptionsMenu();
        return mMode;
    }

    private boolean inDialogState() {
        // Dialog modes show the commit or review panel on switcher page 3, and onKeyDown does not
        // intercept Back in them.
        return mMode == COMMIT || mMode == REVIEW || mMode == INCR_REVIEW;
    }

    private void createDialogPanel() {
        // Fills switcher page 3 for the current mode: a single commit button in COMMIT, or wrong
        // and correct buttons in REVIEW and INCR_REVIEW. Listeners are attached again on each
        // call; other modes change nothing.
        if (mMode == COMMIT) {
            findViewById(R.id.btn_wrong).setVisibility(View.GONE);
            findViewById(R.id.btn_correct).setVisibility(View.GONE);
            findViewById(R.id.btn_commit).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_commit).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    commitVerse();
                }
            });
        } else if (mMode == REVIEW || mMode == INCR_REVIEW) {
            findViewById(R.id.btn_commit).setVisibility(View.GONE);
            final View wrongBtn = findViewById(R.id.btn_wrong);
            wrongBtn.setVisibility(View.VISIBLE);
            wrongBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A short press records a wrong review, shows the whole verse, returns to the
                    // plain view and broadcasts that verse data changed.
                    mModel.getVerse().reviewWrong();
                    mModel.showAll();
                    mInfoBar.setInfoBackground();
                    setMode(MENU);
                    showTokens(MENU);
                    mLearnView.setVisibility(View.VISIBLE);
                    mPanelController.setButtons();
                    mSwitcher.animationOn(true);
                    mSwitcher.setDisplayedChild(0);
                    Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
                }
            });
            wrongBtn.setOnLongClickListener(v -> {
                // A long press records the wrong review and closes the screen directly.
                mModel.getVerse().reviewWrong();
                Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
                finish();
                return true;
            });
            final ImageButton correctBtn = findViewById(R.id.btn_correct);
            correctBtn.setVisibility(View.VISIBLE);
            // While incremental review still has tokens to reveal, the correct button shows the
            // reveal icon. Before the first reveal there is no previous chunk, so wrong is
            // disabled and the button loses its highlight.
            if(mMode == INCR_REVIEW && mModel.hasNext(INCR_REVIEW)) {
                correctBtn.setImageResource(R.drawable.ic_review_white);
                if(!mModel.hasPrevious()) {
                    wrongBtn.setEnabled(false);
                    correctBtn.setBackgroundResource(R.drawable.btn_normal);
                }
            } else {
                correctBtn.setImageResource(R.drawable.ic_checkmark_amber);
                wrongBtn.setEnabled(true);
            }
            correctBtn.setOnClickListener(v -> {
                wrongBtn.setEnabled(true);
                correctBtn.setBackgroundResource(R.drawable.btn_highlight);
                // In plain REVIEW, or once incremental review has nothing left, a correct answer
                // is broadcast and the screen closes. Otherwise the next chunk of review_size is
                // revealed and spoken. For example, if this press reveals the last chunk, the mode
                // becomes REVIEW and the next press records the answer and closes.
                if(mMode == REVIEW || !mModel.hasNext(mMode)) {
                    Broadcast.send(mModel.getVerse().db_account, mModel.getVerse().db_id, Broadcast.ACTION_REVIEW_CORRECT);
                    finish();
                } else {
                    int sz = mPrefs.getInt("review_size", 0);
                    speak(mModel.revealNext(sz));
                    if(!mModel.hasNext(mMode)) {
                        setMode(REVIEW);
                        correctBtn.setImageResource(R.drawable.ic_checkmark_amber);
                    }

                    showTokens(mMode);
                }
            });
        }
    }

    /**
     * expandInfo expands the info bar. onNewIntent uses it for the known and all lists. view_page is
     * the switcher child restored outside dialog modes.
     */
    private void initUI(boolean expandInfo, final int view_page) {
        // Animation is off so the initial page is shown without a transition.
        mSwitcher.animationOn(false);
        // Dialog modes always go to page 3 and ignore view_page.
        if (inDialogState()) {
            createDialogPanel();
            mSwitcher.setDisplayedChild(3);
        } else {
            mPanelController.setButtons();
            mSwitcher.setDisplayedChild(view_page);
        }

        // Each list tag gets its own up icon; with no tag the default up arrow enabled in onCreate
        // stays.
        if (!mListTag.equals("")) {
            if (mListTag.equals(VersesList.NEW))
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tab_inbox);
            else if (mListTag.equals(VersesList.DUE))
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tab_box);
            else if (mListTag.equals(VersesList.KNOWN))
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tab_check);
            else if (mListTag.equals(VersesList.ALL))
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tab_dots);
        }

        mInfoBar.setInfo();
        mInfoBar.setInfoBackground();
        if (expandInfo)
            mInfoBar.expand();
    }

    public void displayDialog(int id) {
        // Shows a LearnDialogFragment for the given dialog id and this verse's database id under
        // the tag dialog_learn.
        Verse verse = mModel.getVerse();
        LearnDialogFragment.newInstance(id, verse.db_id).show(getSupportFragmentManager(), "dialog_learn");
    }

    private void commitVerse() {
        // Marks the verse committed, then relabels the screen as part of the due list and
        // refreshes the info bar for the new state.
        mModel.getVerse().commit();
        mListTag = VersesList.DUE;
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_tab_box);
        mInfoBar.setInfoBackground();
        mInfoBar.setInfo();
        // After committing, the verse belongs to the due list, so the screen returns to the plain
        // view with that tab's icon.
        setMode(MENU);
        mPanelController.setButtons();
        mSwitcher.animationOn(true);
        mSwitcher.setDisplayedChild(0);
        // Broadcasts that verse data changed.
        Broadcast.send(Broadcast.ACTION_DATA_VERSES_CHANGED);
    }

    private void onBackKeyPressed() {
        // Leaves practice: a puzzle goes back to page 0 and typing closes the keyboard, then reset
        // restores the whole verse in MENU.
        if (mMode == PUZZLE)
            mSwitcher.setDisplayedChild(0);
        else if (mMode == TYPING)
            hideKeyboard();
        reset();
    }

    private void onCommaPressed() {
        // Acts only during TYPING with words left: flips show_placeholders, updates the hint
        // button and redraws.
        if (mModel.hasNext(TYPING) && mMode == TYPING) {
            togglePlaceholders();
            mPanelController.initHintButton();
            showTokens(TYPING);
        }
    }

    private void togglePlaceholders() {
        // A missing value counts as true, so the first call stores false.
        SharedPreferences.Editor editor = mPrefs.edit();
        if (mPrefs.getBoolean("show_placeholders", true))
            editor.putBoolean("show_placeholders", false);
        else
            editor.putBoolean("show_placeholders", true);
        editor.commit();
    }

    private void onDelPressed() {
        // Removes one line of progress. setMode(TYPING) is applied again so the model type and
        // menu match, and the keyboard reopens when the watcher reports it is not watching, for
        // example after the last word had been typed.
        if (mMode == TYPING) {
            mShowNextInitial = false;
            setMode(TYPING);
            mModel.removeLine(mMode);
            showTokens(mMode);
            if (!mSignWatcher.isWatching())
                showKeyboard();
        }
    }

    private void onPeriodPressed() {
        // Acts only during TYPING with words left and flips the next-initial hint.
        if (mModel.hasNext(TYPING) && mMode == TYPING) {
            toggleNextInitial();
            showTokens(mMode);
        }
    }

    protected void activateTts() {
        // The engine initialises asynchronously. mSpeechState stays SPEECH_DISABLED until onInit
        // runs, so speak does nothing in between.
        mSpeechState = SPEECH_DISABLED;

        mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                Locale loc = Account.getCurrent().getLocale();

                // mTts may already be null if stopTts ran before initialisation finished, and that
                // case is treated as a failure.
                if (status == TextToSpeech.SUCCESS && mTts != null) {
                    try {
                        // A language the engine cannot speak throws LanguageNotSpokenException and
                        // disables speech.
                        SpeakerService.setTtsLanguage(mTts, loc);
                        // Even with a working engine, play_tts off means it is shut down at once
                        // and only the OFF state is kept for the menu.
                        if (mPrefs.getBoolean("play_tts", true))
                            mSpeechState = SPEECH_ON;
                        else {
                            mSpeechState = SPEECH_OFF;
                            stopTts();
                        }
                    } catch (SpeakerService.LanguageNotSpokenException e) {
                        mSpeechState = SPEECH_DISABLED;
                        stopTts();
                    }
                } else {
                    mSpeechState = SPEECH_DISABLED;
                    stopTts();
                }
                // Refreshes the menu so the speech on/off item matches the new state.
                invalidateOptionsMenu();
            }
        });
    }

    protected void speak(String phrase) {
        // Speaks only when play_tts is on, speech is not disabled and an engine exists. The
        // model's verbose form is spoken, and QUEUE_FLUSH replaces anything still being said.
        if (mPrefs.getBoolean("play_tts", true))
            if (mSpeechState != SPEECH_DISABLED && mTts != null) {
                phrase = mModel.verbose(phrase);
                mTts.speak(phrase, TextToSpeech.QUEUE_FLUSH, null);
            }
    }

    protected void stopTts() {
        // Releases the engine and nulls mTts so later speak calls and a pending onInit see no
        // engine; repeated calls do nothing.
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
            mTts = null;
        }
    }

    protected void showTokens(int mode) {
        if (mModel instanceof ObfuscateModel)
            mLearnView.showTokens(
                    mModel.getTokens(),
                    ((ObfuscateModel) mModel).getWordsToShow(),
                    ((ObfuscateModel) mModel).getDivulgedWords());
        else {
            // The level colour marker is applied only for theme ids 3 and up.
            if(mTheme >= 3) {
                mLearnView.setMarkerColor(mModel.getVerse().getLevelColor());
            }
            mLearnView.showTokens(mode, mModel.getTokens(), mModel.getCurrentLength(), mShowNextInitial);
            // In typing, delete is enabled only when the model has something before the current
            // position.
            if(mode == TYPING) {
                findViewById(R.id.typing_del).setEnabled(mModel.hasPrevious());
            }
        }
    }

    /**
     * Turns text typed into the hidden EditText into words for testSign and echoes the latest word
     * in the output TextView. It is attached as a listener only between startWatching and
     * stopWatching, and mIsChangeAware also mutes it while it clears its own input.
     */
    protected static class SignWatcher implements TextWatcher {
        private EditText mTypedInput;
        private TextView mTypedOutput;
        private LearnActivity learnActivity;
        private boolean mIsChangeAware;

        SignWatcher(LearnActivity learnActivity, EditText in, TextView out) {
            mTypedInput = in;
            mTypedOutput = out;
            // The input accepts focus but hides its cursor; the output view is where typed words
            // appear.
            mTypedInput.setFocusableInTouchMode(true);
            mTypedInput.setCursorVisible(false);
            this.learnActivity = learnActivity;
        }

        public boolean isWatching() {
            // Reports the output view's visibility, not whether the listener is attached.
            return mTypedOutput.getVisibility() == View.VISIBLE;
        }

        @Override
        public void afterTextChanged(Editable edt) {
        }

        @Override
        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s,
                                  int start, int before, int count) {
            // Only the inserted range s[start, start+count) is examined. It is processed when it
            // holds non-blank text, or, for Korean, on a pure deletion (count 0, before > 0).
            if (!mIsChangeAware)
                return;

            Log.v(TAG, "text: ***" + s + "***");
            Log.v(TAG, "start: " + start);
            Log.v(TAG, "before: " + before);
            Log.v(TAG, "count: " + count);
            boolean correct_word = false;
            boolean clear = false;

            if (s.subSequence(start, start + count).toString().trim().length() > 0 ||
                    (count == 0 && before > 0 && learnActivity.mModel.getLanguage().equals("ko"))) {
                // For a Korean deletion this range is empty, so the split gives a single empty
                // string: nothing is tested, and the output is set to an empty word.
                String newtext = s.subSequence(start, start + count).toString();

                // Split the new input into words on whitespace and punctuation
                String[] newWords = newtext.trim().split("(\\s+|[:,.])");
                // Empty pieces are skipped, such as the leading one produced from ", and".
                // correct_word keeps only the last tested word's result; for example, pasting "in
                // the" tests "in" then "the", and the outcome for "the" decides the colour.
                for (int i = 0; i < newWords.length; i++) {
                    if (newWords[i].length() > 0) {
                        correct_word = learnActivity.testSign(newWords[i]);
                    }
                }

                if (correct_word) {
                    learnActivity.mTypedSignBackground = R.drawable.btn_word_pressed_correct;
                    learnActivity.feedbackCorrect();
                } else {
                    learnActivity.mTypedSignBackground = R.drawable.btn_word_pressed;
                    // Only signal a wrong word when a single word was entered (not for Korean)
                    if (newWords.length == 1 && !learnActivity.mModel.getLanguage().equals("ko")) {
                        learnActivity.feedbackIncorrect();
                        Log.v(TAG, "Feedback incorrect: " + newWords[0]);
                    }
                }

                // Clear the input after a single character, or after a correct word in Korean
                if ((newWords.length == 1 && newWords[0].length() == 1 &&
                        !learnActivity.mModel.getLanguage().equals("ko")) ||
                        (correct_word && learnActivity.mModel.getLanguage().equals("ko"))) {
                    clear = true;
                }

                // For example, typing "a" into an empty field gives start 0, count 1 and newWords
                // ["a"], so the field is cleared and "a" is shown. mIsChangeAware is dropped
                // around setText so that clearing is not handled again as new input.
                if (clear) {
                    mIsChangeAware = false;
                    mTypedInput.setText("");
                    mIsChangeAware = true;
                }

                // The output is updated for single-piece input or a correct word and shows the
                // last piece.
                if (newWords.length == 1 || correct_word) {
                    mTypedOutput.setBackgroundDrawable(learnActivity.getResources().getDrawable(learnActivity.mTypedSignBackground));
                    mTypedOutput.setText(newWords[newWords.length - 1]);
                }
                Log.v(TAG, "newText: " + Arrays.deepToString(newWords));
            }
            Log.v(TAG, "---");
        }

        public void reset() {
            // Clears input and output and stores btn_word_pressed as the shared background.
            mTypedInput.setText("");
            mTypedOutput.setText("");
            learnActivity.mTypedSignBackground = R.drawable.btn_word_pressed;
            mTypedOutput.setBackgroundDrawable(learnActivity.getResources().getDrawable(learnActivity.mTypedSignBackground));
        }

        public void startWatching() {
            // Shows the extension buttons, focuses the input, attaches the listener and forces the
            // soft keyboard, enabling processing only after all of that is set up.
            learnActivity.findViewById(R.id.keyboard_extension).setVisibility(View.VISIBLE);
            mTypedInput.requestFocus();
            mTypedInput.addTextChangedListener(this);
            InputMethodManager imm = (InputMethodManager) learnActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mTypedInput, InputMethodManager.SHOW_FORCED);
            mIsChangeAware = true;
        }

        public void stopWatching() {
            // Mutes and detaches the listener and hides the extension buttons; hideKeyboard closes
            // the soft keyboard itself.
            mIsChangeAware = false;
            mTypedInput.removeTextChangedListener(this);
            learnActivity.findViewById(R.id.keyboard_extension).setVisibility(View.GONE);
        }
    }
}
