/*
 * Gives two reserved label strings their own meaning: "#today" stands for the verses reviewed
 * today and the empty string for all verses. Any other string is an ordinary label, counted
 * through LabelDAO and shown unchanged.
 */
package org.valneren.remember_me.entities;

import org.valneren.remember_me.App;
import org.valneren.remember_me.R;
import org.valneren.remember_me.db.LabelDAO;
import org.valneren.remember_me.db.VerseDAO;

/**
 * Handles special labels in the db. Regular labels are just saved as string. see LabelDAO
 */
public class Label {
    public static final String LABEL_TODAY = "#today";
    public static final String LABEL_ALL = "";

    public static int count(String label) {
        VerseDAO verseDAO = VerseDAO.getInstance();

        // The label must not be null, because equals is called on it directly.
        if (label.equals(LABEL_TODAY)) return verseDAO.countReviewedToday();
        if (label.equals(LABEL_ALL)) return verseDAO.countAll();
        return LabelDAO.getInstance().count(label);
    }

    public static String toString(String label) {
        if (label.equals(LABEL_TODAY)) {
            String res = App.getRes().getString(R.string.today);
            // Capitalises only the first letter of the localised word, for example "today" becomes
            // "Today".
            return res.substring(0, 1).toUpperCase() + res.substring(1);
        }
        if (label.equals(LABEL_ALL)) return App.getRes().getString(R.string.all_verses);
        return label;
    }
}
