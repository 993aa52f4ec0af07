package org.valneren.remember_me.learn;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;

import org.valneren.remember_me.R;
import org.valneren.remember_me.entities.Verse;

/**
 * Manages the action bar title and subtitle and a collapsible panel below it with the verse's
 * source, sets and commit date.
 */
public class InfoBar {

    private LearnActivity activity;

    // true when topic is displayed as title
    private boolean mTopicFirst;

    // clears action bar background, reads the title order preference and sets the toggle listener
    InfoBar(final LearnActivity activity) {
        this.activity = activity;
        // Sets the toolbar background to null, it is redefined for each level with the level color
        activity.getSupportActionBar().setBackgroundDrawable(null);
        // When true the topic is the title and the reference is the subtitle; otherwise the two
        // swap.
        mTopicFirst = this.activity.mPrefs.getBoolean("topic_first_pref", false);
        // Toggle the information bar contents between collapsed and expanded
        // when clicked on the tool bar or the content bar
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both bars share one listener, so a tap on either one toggles the same panel.
                if (activity.findViewById(R.id.info_content).getVisibility() == View.GONE) {
                    expand();
                } else {
                    collapse();
                }
            }
        };
        activity.findViewById(R.id.toolbar).setOnClickListener(toggle);
        activity.findViewById(R.id.info_content).setOnClickListener(toggle);
    }

    /**
     * Colors the bar with the level color because the constructor cleared its background.
     */
    private void collapse() {
        View info = activity.findViewById(R.id.info_content);
        // Sets the toolbar background to the level color
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(activity
            .mModel.getVerse().getLevelColorDark()));
        info.setVisibility(View.GONE);
        // Make the shadow under the bar visible (when the text isn't, beneath the last line)
        activity.findViewById(R.id.shade_bottom).setVisibility(View.VISIBLE);
    }

    public void expand() {
        View info = activity.findViewById(R.id.info_content);
        // The check keeps repeated calls from resetting the background and shadow.
        if (info.getVisibility() != View.VISIBLE) {
            // Sets the toolbar background to the level color
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(activity
                .mModel.getVerse().getLevelColorDark()));
            info.setVisibility(View.VISIBLE);
            // Hide the shadow under the bar
            activity.findViewById(R.id.shade_bottom).setVisibility(View.GONE);
        }
    }

    /**
     * Blanks whichever line currently holds the reference, according to mTopicFirst.
     */
    void hideRef() {
        if (mTopicFirst) {
            activity.getSupportActionBar().setSubtitle("");
        } else {
            activity.getSupportActionBar().setTitle("");
        }
    }

    public void setInfo() {
        // Sets the text of the information bar and hide the reference
        // if option selected and practice in progress
        Verse verse = activity.mModel.getVerse();
        // No verse is loaded yet, so the bar is left as it is.
        if (verse == null) return;

        TextView text = activity.findViewById(R.id.info_text);
        String info = "";

        if (mTopicFirst) {
            activity.getSupportActionBar().setTitle(verse.topic);
            activity.getSupportActionBar().setSubtitle(verse.reference);
        }
        else {
            activity.getSupportActionBar().setTitle(verse.reference);
            activity.getSupportActionBar().setSubtitle(verse.topic);
        }

        // Hide reference when practice in progress and option chosen
        if (activity.practiceInProgress() && activity.mWithReference ) hideRef();

        if (verse.source != null && verse.source.length() > 0)
            info = activity.getString(R.string.source) + ": " + verse.source;

        List<String> labels = verse.getLabels();
        if (labels != null && labels.size() > 0) {
            String sets = "";
            for (String label: labels) {
                if (!sets.equals("")) sets += ", ";
                sets += label;
            }
            // The prefix is added only when at least one label exists, so the length check below
            // always passes.
            sets = activity.getString(R.string.menu_sets) + ": " + sets;
            if (sets.length() > 0) {
                if (info.length() > 0) info += "\n";
                info += sets;
            }
        }

        // Each part starts on a new line only when something precedes it, so there are no leading
        // blank lines.
        if (verse.committed != null) {
            if (info.length() > 0) info += "\n";
            info += activity.getString(R.string.committed_on) + " " +
                    DateFormat.getDateInstance().format(verse.committed);
        }

        if (info.length() > 0) {
            text.setText(info);
            // The toolbar accepts the toggle tap only when there is text to show. With no info the
            // old text stays but cannot be opened.
            activity.findViewById(R.id.toolbar).setClickable(true);
        }
        else {
            activity.findViewById(R.id.toolbar).setClickable(false);
        }
    }

    /**
     * Collapses the panel and gives it the level color. It requires a loaded verse.
     */
    public void setInfoBackground() {
        // Hides information and sets background color according to level
        int color = activity.mModel.getVerse().getLevelColorDark();
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        View infoContent = activity.findViewById(R.id.info_content);
        infoContent.setVisibility(View.GONE);
        infoContent.setBackgroundColor(color);
    }

    /**
     * Undoes hideRef by writing the reference back to the line it blanked.
     */
    void showRef() {
        Verse verse = activity.mModel.getVerse();

        if (mTopicFirst) {
            activity.getSupportActionBar().setSubtitle(verse.reference);
        }
        else {
            activity.getSupportActionBar().setTitle(verse.reference);
        }

    }
}
