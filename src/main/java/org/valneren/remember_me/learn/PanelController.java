/*
 * Binds the learn screen's buttons to LearnActivity and keeps their labels and visibility in step
 * with the activity's current mode and model. Each click handler changes the mode or advances the
 * model, asks the activity to redraw with showTokens, then usually calls setButtons to refresh
 * which buttons appear. Puzzle mode draws a sample of candidate words into mWordsToGo and lays
 * them out on cards held by the activity's mSwitcher. A click on one of those word items checks it
 * against the model's current word. Hint flags live in the activity's SharedPreferences, and
 * initHintButton reads them back to label the hint button.
 */
package org.valneren.remember_me.learn;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.valneren.remember_me.R;
import org.valneren.remember_me.view.FontCacheSpan;

/**
 * Wires up and updates the button panel of the learn screen
 */
class PanelController {

    private final String DEBUG_TAG = "rm.PanelController";
    /**
     * Candidate words on the current puzzle card, filled by updateWordsToGo; null until the puzzle
     * button is first used, and setButtons hides the back button once it is non-null.
     */
    String[] mWordsToGo;
    private LearnActivity activity;

    /**
     * next_word and next_line share a NextListener class, which tells them apart by the clicked
     * view; initHintButton runs here so the hint label matches the stored preferences before first
     * display.
     */
    protected PanelController(LearnActivity activity) {
        this.activity = activity;
        activity.findViewById(R.id.next_word).setOnClickListener(new NextListener());
        activity.findViewById(R.id.next_line).setOnClickListener(new NextListener());
        Button hint = activity.findViewById(R.id.hint);
        initHintButton();
        hint.setOnClickListener(this::onHintButtonClick);
        hint.setOnLongClickListener(this::onHintButtonLongClick);
        activity.findViewById(R.id.puzzle).setOnClickListener(this::onPuzzleButtonClick);
        activity.findViewById(R.id.typing).setOnClickListener(this::onTypingButtonClick);
        activity.findViewById(R.id.obfuscate).setOnClickListener(this::onObfuscateButtonClick);
        activity.findViewById(R.id.obfuscate).setOnLongClickListener(this::onObfuscateButtonLongClick);
        activity.findViewById(R.id.ok).setOnClickListener(this::onOkButtonClick);
        activity.findViewById(R.id.next).setOnClickListener(this::onNextButtonClick);
        activity.findViewById(R.id.back).setOnClickListener(this::onBackButtonClick);
    }

    /**
     * Cycles the two hint flags through four states in a fixed order: both on, initials only,
     * placeholders only, none, then both on again. For example, initials=true and
     * placeholders=true turns placeholders off; the next press hits the initials-only branch and
     * swaps to placeholders only. Missing keys count as true.
     */
    private void changeHints() {
        SharedPreferences.Editor editor = activity.mPrefs.edit();
        boolean initials = activity.mPrefs.getBoolean("show_initials", true);
        boolean dashes = activity.mPrefs.getBoolean("show_placeholders", true);
        if (initials && dashes) {
            editor.putBoolean("show_placeholders", false);
        }
        else if (initials) {
            editor.putBoolean("show_placeholders", true);
            editor.putBoolean("show_initials", false);
        }
        else if (dashes) {
            editor.putBoolean("show_placeholders", false);
        }
        else {
            editor.putBoolean("show_placeholders", true);
            editor.putBoolean("show_initials", true);
        }
        // commit writes synchronously, so initHintButton and the following showTokens already read
        // the new values.
        editor.commit();
        initHintButton();
    }

    /**
     * Inflates a word item with no parent, inserts it at index, then edits the LinearLayout params
     * that addView gave it; any item added when the row already has a child gets a 1dp left margin
     * as a gap, and every item fills the row's height.
     */
    @NonNull
    private TextView createPuzzleItem(LinearLayout layout, int index) {
        TextView item = (TextView) LayoutInflater.from(activity).inflate(R.layout.gallery_item, null);
        item.setTypeface(FontCacheSpan.get(FontCacheSpan.FONT_REGULAR, activity));
        layout.addView(item, index);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
        if (layout.getChildCount() > 1) {
            params.setMargins(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics()),
                    0, 0, 0);
        }
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        item.setLayoutParams(params);
        item.setOnClickListener(view -> onPuzzleItemClick(view));
        return item;
    }

    private void onPuzzleItemClick(View v) {
        // The item's position in its row maps directly to mWordsToGo because updateGallery fills
        // items in array order; the checks ignore items past the current sample and clicks after
        // puzzle mode has no next word.
        int index = ((ViewGroup) v.getParent()).indexOfChild(v);
        if (activity.mModel.hasNext(LearnActivity.PUZZLE) && index < mWordsToGo.length) {
            testWord(mWordsToGo[index]);
        }
    }

    private void onOkButtonClick(View v) {
        activity.reset();
    }

    /**
     * Removes the last revealed line in the current mode and redraws; typing mode reopens the
     * keyboard instead of refreshing the panel.
     */
    private void onBackButtonClick(View v) {
        activity.mModel.removeLine(activity.mMode);
        activity.showTokens(activity.mMode);
        if (activity.mMode == LearnActivity.TYPING) {
            activity.showKeyboard();
        }
        else {
            setButtons();
        }
    }

    /**
     * Only acts in CHUNKS mode, while the long press below toggles all_hints in any mode.
     */
    private void onHintButtonClick(View v) {
        if (activity.mMode == LearnActivity.CHUNKS) {
            changeHints();
            activity.showTokens(LearnActivity.CHUNKS);
        }
    }

    /**
     * Returns true so the long press is consumed.
     */
    private boolean onHintButtonLongClick(View v) {
        toggleHints();
        initHintButton();
        return true;
    }

    /**
     * Restarts chunk mode: every token is hidden, the view redrawn and the learn view scrolled
     * back to the top.
     */
    private void onNextButtonClick(View v) {
        activity.setMode(LearnActivity.CHUNKS);
        activity.mModel.hideAll();
        activity.showTokens(LearnActivity.CHUNKS);
        activity.mLearnView.scrollTo(0, 0);
        setButtons();
    }

    private void onObfuscateButtonClick(View v) {
        activity.setMode(LearnActivity.OBFUSCATE);
        ((ObfuscateModel) activity.mModel).hideAnother(sampleSize());
        activity.showTokens(LearnActivity.OBFUSCATE);
        setButtons();
    }

    private boolean onObfuscateButtonLongClick(View v) {
        activity.setMode(LearnActivity.OBFUSCATE);
        ((ObfuscateModel) activity.mModel).hideAnother(1);
        activity.showTokens(LearnActivity.OBFUSCATE);
        setButtons();
        return true;
    }

    /**
     * When words remain, card 1 of mSwitcher is filled with a fresh sample and shown with
     * animation; otherwise only the buttons are refreshed.
     */
    private void onPuzzleButtonClick(View v) {
        activity.setMode(LearnActivity.PUZZLE);
        activity.mModel.hideAll();
        activity.showTokens(LearnActivity.PUZZLE);
        if (activity.mModel.hasNext(LearnActivity.PUZZLE)) {
            updateWordsToGo();
            updateGallery(1);
            activity.mSwitcher.animationOn(true);
            activity.mSwitcher.setDisplayedChild(1);
        }
        else {
            setButtons();
        }
    }

    private void onTypingButtonClick(View v) {
        activity.mModel.hideAll();
        activity.showTokens(LearnActivity.TYPING);
        activity.setMode(LearnActivity.TYPING);
        activity.showKeyboard();
    }

    /**
     * Reads puzzle_items_pref as a string and parses it; a missing value falls back to 5, and a
     * non-numeric one such as "abc" logs the exception and also gives 5, while "8" gives 8.
     */
    private int sampleSize() {
        try {
            String str = activity.mPrefs.getString("puzzle_items_pref", null);
            if (str != null) {
                return Integer.valueOf(str);
            }
        }
        catch (NumberFormatException e) {
            Log.v(DEBUG_TAG, e.toString());
        }
        return 5;
    }

    /**
     * Matching ignores case. A correct pick reveals and speaks the next word, then either loads a
     * new sample onto the other card or, once nothing is left, returns the switcher to card 0 and
     * refreshes the buttons; a wrong pick only triggers the incorrect-answer feedback.
     */
    private void testWord(String voc) {
        if (activity.mModel.getCurrentWord().equalsIgnoreCase(voc)) {
            String str = activity.mModel.revealNext(false);
            activity.speak(str);
            activity.showTokens(LearnActivity.PUZZLE);
            activity.mSwitcher.animationOn(true);
            if (activity.mModel.hasNext(LearnActivity.PUZZLE)) {
                updateWordsToGo();
                // Alternates between cards 1 and 2 so the switcher always animates to a different
                // card: shown 1 gives 1 + 1 % 2 = 2, shown 2 gives 1 + 0 = 1.
                final int nextCard = 1 + activity.mSwitcher.getDisplayedChild() % 2;
                updateGallery(nextCard);
                activity.mSwitcher.setDisplayedChild(nextCard);
            }
            else {
                setButtons();
                activity.mSwitcher.setDisplayedChild(0);
            }
        }
        else {
            activity.feedbackIncorrect();
        }
    }

    private void updateWordsToGo() {
        // Must run before updateGallery, which reads mWordsToGo.
        mWordsToGo = activity.mModel.getSample(sampleSize());
    }

    protected void initHintButton() {
        // The label shows which hint kinds are on: both give two stacked symbols, one gives just
        // its symbol, none gives "?"; all_hints swaps each symbol for its alternate form, so
        // initials on, placeholders off and all_hints off gives "A".
        Button button = activity.findViewById(R.id.hint);
        boolean initials = activity.mPrefs.getBoolean("show_initials", true);
        boolean dashes = activity.mPrefs.getBoolean("show_placeholders", true);
        boolean all = activity.mPrefs.getBoolean("all_hints", false);
        String initial = all ? "Ä" : "A";
        String dash = all ? "…" : "_";
        if (initials && dashes) {
            button.setText(initial + "\n" + dash);
        }
        else if (initials) {
            button.setText(initial);
        }
        else if (dashes) {
            button.setText(dash);
        }
        else {
            button.setText("?");
        }
    }

    protected void setButtons() {
        // Recomputes the panel buttons from mode and model state, so it is called after each mode
        // change or reveal in the handlers above.
        activity.findViewById(R.id.next).setVisibility(activity.mMode == LearnActivity.MENU ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.puzzle).setVisibility(activity.mMode == LearnActivity.MENU ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.obfuscate).setVisibility((activity.mMode == LearnActivity.MENU || (activity.mMode == LearnActivity.OBFUSCATE && activity.mModel.hasNext(LearnActivity.OBFUSCATE))) ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.back).setEnabled(activity.mModel.hasPrevious());
        activity.findViewById(R.id.back)
                .setVisibility(!(activity.mMode == LearnActivity.OBFUSCATE || mWordsToGo != null || activity.mMode == LearnActivity.MENU || activity.mMode == LearnActivity.TYPING) ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.next_chunk).setVisibility((activity.mMode == LearnActivity.CHUNKS && activity.mModel.hasNext(LearnActivity.CHUNKS)) ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.hint).setVisibility((activity.mMode == LearnActivity.CHUNKS && activity.mModel.hasNext(LearnActivity.CHUNKS)) ? View.VISIBLE : View.GONE);
        // ok appears once the current mode has nothing left to reveal, but never in the menu.
        activity.findViewById(R.id.ok).setVisibility((!activity.mModel.hasNext(activity.mMode) && activity.mMode != LearnActivity.MENU) ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.typing).setVisibility(activity.mMode == LearnActivity.MENU ? View.VISIBLE : View.GONE);
    }

    protected void toggleHints() {
        // Flips all_hints and redraws the tokens; refreshing the hint label is left to the caller,
        // as the long-click handler does.
        final boolean all = activity.mPrefs.getBoolean("all_hints", false);
        SharedPreferences.Editor editor = activity.mPrefs.edit();
        editor.putBoolean("all_hints", !all);
        editor.commit();
        activity.showTokens(activity.mMode);
    }

    // Updates gallery card
    protected void updateGallery(int s) {
        // Card s is a child of mSwitcher whose first child is the word row. Items are reused: all
        // are hidden, then the first mWordsToGo.length are filled and shown, creating new ones
        // only when the row is too short; going from 5 words to 3 leaves items 3 and 4 gone.
        View card = activity.mSwitcher.getChildAt(s);
        LinearLayout layout = (LinearLayout) (((ViewGroup) card).getChildAt(0));
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setVisibility(View.GONE);
        }
        for (int i = 0; i < mWordsToGo.length; i++) {
            TextView item = (TextView) layout.getChildAt(i);
            if (item == null) {
                item = createPuzzleItem(layout, i);
                item.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // The item holding the current word gets a distinct background.
            final int backgroundRes = (activity.mModel.getCurrentWord().equalsIgnoreCase(mWordsToGo[i]) ? R.drawable.btn_word_correct : R.drawable.btn_word);
            item.setBackgroundDrawable(activity.getResources().getDrawable(backgroundRes));
            item.setVisibility(View.VISIBLE);
            item.setText(mWordsToGo[i]);
        }
    }

    /**
     * Reveals the next piece in chunk mode, passing true to revealNext only for next_line, and
     * speaks the revealed text only when it is non-empty.
     */
    private class NextListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            activity.setMode(LearnActivity.CHUNKS);
            String str = activity.mModel.revealNext(v == activity.findViewById(R.id.next_line));
            if (!TextUtils.isEmpty(str)) {
                activity.speak(str);
            }
            activity.showTokens(LearnActivity.CHUNKS);
            setButtons();
        }

    }

}
