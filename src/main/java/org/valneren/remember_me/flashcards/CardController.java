package org.valneren.remember_me.flashcards;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import org.valneren.remember_me.Constants;
import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.utils.Tools;
import org.valneren.remember_me.view.FontCacheSpan;

/**
 * Keeps track of the displayed card
 */

public class CardController implements CardView.OnHeadingChangedListener {
	/**
	 * Reference to flashcard activity
	 */
	private FlashcardActivity activity;

    /**
     * Last loaded card
     */
    private CardView frame;

    /**
     * Item to position to track current card (such as home-card, question-card, answer-card)
     */
    private int pos;

    /**
     * Current direction for the card
     */
    private boolean refFirst;

    private View imgPrev, imgNext, imgWrong, imgCorrect;

    View[] all, marks, skips;

    /**
     * View which is currently highlighted
     */
    private View highlighted;

    private long id;

    /**
     * Text to display on the reference card, and include with the passage card
     */
    private String txtRef, txtTop, txtPas, txtSrc, txtBeg;
    private boolean displayBeginningEnabled = false;

    /**
     * Constructor
     *
     * @param activity - flashcard activity
     * @param verse    object to represent card text
     * @param refFirst show reference side of the card first
     */
    public CardController(FlashcardActivity activity, Verse verse,
                          boolean refFirst) {
        this.activity = activity;
        imgPrev = this.activity.findViewById(R.id.img_prev);
        imgNext = this.activity.findViewById(R.id.img_next);
        imgWrong = this.activity.findViewById(R.id.img_wrong);
        imgCorrect = this.activity.findViewById(R.id.img_correct);

        all = new View[]{imgPrev, imgNext, imgWrong, imgCorrect};
        marks = new View[]{imgWrong, imgCorrect};
        skips = new View[]{imgPrev, imgNext};

        this.refFirst = refFirst;

        // A null verse marks the end of the deck; id -1 makes getState() report finished (2) and
        // hides the record button.
        if (verse == null) {
            txtRef = activity.getString(R.string.finished);
            id = -1;

        } else {
            // reference - home side
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(this.activity);
            if (sp.getBoolean("topic_first_pref", false)) {
                txtRef = verse.topic;
                txtTop = verse.reference;
            } else {
                txtRef = verse.reference;
                txtTop = verse.topic;
            }

            // passage - question / answer side
            txtPas = verse.passage; // passage card, question and answer side
            // Reference and source are appended to the passage only when the passage is the answer
            // side, so the question side never gives away the reference.
            if (refFirst && sp.getBoolean("incl_reference", true)) {
                txtPas += "\n\n" + verse.reference;
                if (verse.source != null
                        && !verse.source.equals("")) {
                    txtPas += "\n" + verse.source;
                }
            }

            txtSrc = verse.source;
            // Ellipsis is appended after the passage beginning so it reads as truncated.
            txtBeg = Tools.beginning(Account.getCurrent().getStrLocale(),
                    verse.passage) + "\u2026";
            // With no topic, the top field shows the passage beginning instead; hasTopic() stays
            // false so toggleTopic keeps showing txtBeg text path consistent.
            if (txtTop == null || txtTop.equals(""))
                displayBeginningEnabled = true;
            id = verse.db_id;
        }
    }

    private void fade(View view, float from, float to) {
        view.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(from, to);
        anim.setDuration(200);
        // Fill-after keeps the end alpha once the animation stops; without it the view snaps back
        // to full opacity.
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    private void fadeIn(View img) {
        // Idle indicators fade only to 10% opacity, so they stay faintly visible as hints;
        // highlight() then takes them from 0.1 to full.
        fade(img, 0.0f, 0.1f);
    }

    private void fadeOut() {
        if (highlighted != null)
            fadeOutHighlighted(highlighted);
        else if (getState() == CardView.CENTER)
            for (View v : marks)
                fadeOut(v);
    }

    private void fadeOut(View img) {
        fade(img, 0.1f, 0.0f);
    }

    private void fadeOutHighlighted(View img) {
        fade(img, 1.0f, 0.0f);
        highlighted = null;
    }

    /**
     * Called on UNDECIDED: mark icons only appear on the answer side (CENTER state), and a
     * highlighted skip icon is fully hidden rather than dimmed.
     */
    private void fadeToFeable() {
        if (getState() == CardView.CENTER)
            for (View img : marks)
                if (img.equals(highlighted))
                    unhighlight(img);
                else
                    fadeIn(img);
        for (View img : skips)
            if (img.equals(highlighted))
                fadeOutHighlighted(img);
    }

    /**
     * Loads a passage card
     *
     * @return view of the passage card
     */
    private View getPasPage() {
        // Passage page is the answer (pos 1) when the reference side comes first, otherwise it is
        // the question (pos 0); set before getState() is passed to the new frame.
        pos = (refFirst) ? 1 : 0;
        frame = (CardView) View.inflate(activity, R.layout.flashcard_passage,
                null);
        // set listener
        frame.setOnHeadingChangedListener(this, getState());
        frame.setOnLeavingListener(activity);
        // set background
        int background = R.drawable.background_card1;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        switch (prefs.getString("color_pref", "red")) {
            case "blue":
                background = R.drawable.background_card1_blue;
                break;
            case "green":
                background = R.drawable.background_card1_green;
                break;
            case "blue_dark":
                background = R.drawable.background_card0_blue_dark;
                break;
        }
        Drawable dr = activity.getResources().getDrawable(background);
        dr.setDither(true);
        frame.findViewById(R.id.layout).setBackgroundDrawable(dr);

        // set text
        TextView txt = frame.findViewById(R.id.passage);

        int selFont = prefs.getInt("font", 0);
        // Modulo keeps a stored font index in range if the font list shrinks, e.g. index 5 with 4
        // fonts picks font 1.
        txt.setTypeface(FontCacheSpan.get(Constants.FONTS[selFont
                % Constants.FONTS.length], activity));
        // The text is wrapped in one newline on each side, shrunk to half size, giving a small top
        // and bottom gap; span indexes assume exactly this wrapping, e.g. passage of length 10
        // gives spans [0,1) and [11,12).
        Spannable txtSp = new SpannableString("\n" + txtPas + "\n");
        txtSp.setSpan(new RelativeSizeSpan(0.5f), 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtSp.setSpan(new RelativeSizeSpan(0.5f), txtPas.length() + 1,
                txtPas.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt.setText(txtSp);
        txt.setMovementMethod(ScrollingMovementMethod.getInstance());

        frame.setDrawingCacheEnabled(true);
        return frame;
    }

    /**
     * Loads a reference card, possibly displaying the answer side
     *
     * @param isAnswer show the answer?
     * @return view of the reference card
     */
    private View getRefPage(boolean isAnswer) {
        // Mirror of getPasPage: reference page is pos 0 only when it is shown first.
        pos = (!refFirst) ? 1 : 0;
        frame = (CardView) View.inflate(activity, R.layout.flashcard_reference,
                null);
        // set listener
        frame.setOnHeadingChangedListener(this, getState());
        frame.setOnLeavingListener(activity);
        // initialize
        TextView source = frame.findViewById(R.id.source);
        TextView ref = frame.findViewById(R.id.reference);
        TextView top = frame.findViewById(R.id.topic);
        // set background
        int background = R.drawable.background_card0;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        switch (prefs.getString("color_pref", "red")) {
            case "blue":
                background = R.drawable.background_card0_blue;
                break;
            case "green":
                background = R.drawable.background_card0_green;
                break;
            case "blue_dark":
                background = R.drawable.background_card0_blue_dark;
                break;
        }
        Drawable dr = activity.getResources().getDrawable(background);
        dr.setDither(true);
        frame.findViewById(R.id.layout).setBackgroundDrawable(dr);

        // set values
        ref.setText(txtRef);
        top.setText(displayBeginningEnabled ? txtBeg : txtTop);
        source.setText(txtSrc);
        // show topic only if necessary
        if (isAnswer
                || PreferenceManager.getDefaultSharedPreferences(this.activity)
                .getBoolean("show_topic_pref", false)) {
            if (top.getText().equals(""))
                top.setVisibility(View.INVISIBLE);
            else
                top.setVisibility(View.VISIBLE);
        } else
            top.setVisibility(View.INVISIBLE);
        // hide source if empty
        if (source.getText().equals(""))
            source.setVisibility(View.INVISIBLE);
        else
            source.setVisibility(View.VISIBLE);
        // hide record-button unless the reference card comes first
        if (!refFirst || id == -1)
            frame.findViewById(R.id.btn_record).setVisibility(View.GONE);
        frame.setDrawingCacheEnabled(true);
        return frame;
    }

    private void highlight(View v) {
        // Highlights v and clears the previous highlight; on the answer side other mark icons also
        // fade out so only the chosen one shows.
        for (View w : all)
            if (w.equals(v)) {
                fade(v, 0.1f, 1.0f);
                highlighted = w;
            } else if (w.equals(highlighted))
                fadeOutHighlighted(w);
            else if (getState() == CardView.CENTER)
                if (w.equals(imgCorrect) || w.equals(imgWrong))
                    fadeOut(w);
    }

    private void unhighlight(View img) {
        fade(img, 1.0f, 0.1f);
        highlighted = null;
    }

    /**
     * Retrieves the answer card
     *
     * @return view of the answer card
     */
    public View getAnswer() {
        if (refFirst)
            return getPasPage();
        else
            return getRefPage(true);
    }

    /**
     * Retrieves the currently displayed card
     *
     * @return view of the current card
     */
    public View getCurrent() {
        if (pos == 0)
            return getQuestion();
        else
            return getAnswer();
    }

    /**
     * Retrieves verse id of that card
     *
     * @return id of the verse
     */
    public long getId() {
        return id;
    }

    /**
     * Retrieves the card after the current card
     *
     * @return view of the next card
     */
    public View getNext() {
        // pos alternates 0 and 1, so the next card after the answer is the question again.
        if ((pos + 1) % 2 == 0)
            return getQuestion();
        else
            return getAnswer();
    }

    /**
     * Retrieves the question card
     *
     * @return view of the question card
     */
    public View getQuestion() {
        if (refFirst)
            return getRefPage(false);
        else
            return getPasPage();
    }

    /**
     * State of the card: 0 question side, 1 answer side, 2 finished
     */
    public int getState() {
        // Finished takes precedence over pos so the end card never reacts as question or answer.
        if (id == -1)
            return 2;
        if (pos == 0)
            return 0;
        if (pos == 1)
            return 1;
        return 2;
    }

    /**
     * Checks if current verse has topic
     *
     * @return verse has topic?
     */
    public boolean hasTopic() {
        return txtTop != null && !txtTop.equals("");
    }

    /**
     * Reacts to heading changes,
     *
     * @see CardView.OnHeadingChangedListener
     */
    @Override
    public void onHeadingChanged(int newHeading) {
        // Up is previous, down is next, right marks correct, left marks wrong.
        switch (newHeading) {
            case CardView.UNDECIDED:
                fadeToFeable();
                break;
            case CardView.CENTER:
                fadeOut();
                break;
            case CardView.TOP:
                highlight(imgPrev);
                break;
            case CardView.RIGHT:
                highlight(imgCorrect);
                break;
            case CardView.BOTTOM:
                highlight(imgNext);
                break;
            case CardView.LEFT:
                highlight(imgWrong);
                break;
        }
    }

    /**
     * Checks whether reference-side is currently displayed
     *
     * @return displays reference side?
     */
    public boolean showsRefPage() {
        // Reference page sits at pos 0 when shown first, otherwise at pos 1.
        return (pos == 0 && refFirst) || (pos == 1 && !refFirst);
    }

    /**
     * Switches the topic of the verse between beginning and whole topic
     */
    public void toggleTopic() {
        displayBeginningEnabled = !displayBeginningEnabled;
        // set topic
        TextView view = frame.findViewById(R.id.topic);

        // A verse lacking a topic keeps showing the beginning whatever the toggle.
        if (displayBeginningEnabled || !hasTopic())
            view.setText(txtBeg);
        else
            view.setText(txtTop);
    }
}
