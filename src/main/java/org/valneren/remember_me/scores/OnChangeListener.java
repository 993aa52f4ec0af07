/*
 * Callback through which ScoreActivity.refresh tells each registered page to reload.
 */
package org.valneren.remember_me.scores;

interface OnChangeListener {

    void onChange();

}
