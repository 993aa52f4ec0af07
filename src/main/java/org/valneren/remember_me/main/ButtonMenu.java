/*
 * Runs the floating action button panel on the main screen and reacts to ViewPager tab changes. On
 * each page selection it rebuilds buttonsToShow for that tab and recolors buttons to accent the
 * suggested action. It keeps the panel hidden while the TTS player panel is visible. The click
 * handlers start verse creation, flashcards (normal or inverse) for the current list's tag, or TTS
 * playback of the current list. showControls reads buttonsToShow, so initButtonsToShow must have
 * run before its first call.
 */
package org.valneren.remember_me.main;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashSet;
import java.util.Set;

import org.valneren.remember_me.R;
import org.valneren.remember_me.utils.Tools;

public class ButtonMenu implements ViewPager.OnPageChangeListener {

    /**
     * Replaced by a new set on each page selection; null before the first one.
     */
    Set<FloatingActionButton> buttonsToShow;
    private MainActivity rm;
    private LinearLayout panel;
    private ListNavigator listNav;

    // Buttons
    private FloatingActionButton btnAdd;
    private FloatingActionButton btnListen;
    private FloatingActionButton btnCards;
    private FloatingActionButton btnCardsInverse;

    public ButtonMenu(MainActivity rm) {
        this.rm = rm;
        listNav = rm.getListNavigator();
        panel = rm.findViewById(R.id.button_menu);
        btnAdd = rm.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rm.startCreateVerse();
            }
        });

        btnCards = rm.findViewById(R.id.btn_flashcards);
        btnCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rm.startFlashcardActivity(false, listNav.getCurrentListView().tag);
            }
        });

        btnCardsInverse = rm.findViewById(R.id.btn_flashcards_inverse);
        btnCardsInverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rm.startFlashcardActivity(true, listNav.getCurrentListView().tag);
            }
        });

        btnListen = rm.findViewById(R.id.btn_listen);
        btnListen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing without a current list; playback starts at index 0 when TTS is
                // available, otherwise a toast is shown.
                VersesList verses = listNav.getCurrentListView();
                if (verses != null) {
                    if (MainActivity.sTtsOk) {
                        rm.mTtsPlayer.play(verses, 0);
                    } else {
                        Tools.showToast(rm, R.string.no_tts);
                    }
                }
            }
        });
    }

    // Check which dashboard relevant button must be shown
    private void initButtonsToShow(int position) {
        // The three recolorable buttons are reset to neutral colors first so an accent from the
        // previous tab doesn't carry over.
        tintFab(btnAdd, R.color.blue_grey_800, R.color.blue_grey_900);
        tintFab(btnCards, R.color.blue_grey_800, R.color.blue_grey_900);
        tintFab(btnCardsInverse, R.color.blue_grey_800, R.color.blue_grey_900);

        buttonsToShow = new HashSet<>();
        // Add shows on NEW and ALL, accented on NEW; listen shows when TTS works and the list has
        // items; both flashcard buttons show on any non-NEW tab with items, accenting normal on
        // DUE and inverse on KNOWN. For example, DUE with 4 verses and TTS available shows listen
        // and both flashcard buttons, with normal accented.
        if (position == TabsAdapter.NEW || position == TabsAdapter.ALL) {
            buttonsToShow.add(btnAdd);
            if (position == TabsAdapter.NEW) { // suggest to add
                tintFab(btnAdd, R.color.accent, R.color.accent_dark);
            }
        }
        if (MainActivity.sTtsOk && (listNav.getCurrentListView().count() > 0)) {
            buttonsToShow.add(btnListen);
        }
        if ((position != TabsAdapter.NEW) && listNav.getCurrentListView().count() > 0) {
            buttonsToShow.add(btnCards);
            buttonsToShow.add(btnCardsInverse);
            if (position == TabsAdapter.DUE) {
                tintFab(btnCards, R.color.accent, R.color.accent_dark);
            } else if (position == TabsAdapter.KNOWN) {
                tintFab(btnCardsInverse, R.color.accent, R.color.accent_dark);
            }
        }
    }

    // Assigns color to a Floating Action Button
    private void tintFab(FloatingActionButton fab, int backgroundColor, int rippleColor) {
        // The arguments are color resource ids, resolved here into color values.
        fab.setBackgroundTintList(ColorStateList.valueOf(rm.getResources().getColor(backgroundColor)));

        fab.setRippleColor(rm.getResources().getColor(rippleColor));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Ends any action mode and records the newly visible list's tag in the TTS session before
        // the buttons are rebuilt for this page.
        rm.finishActionMode();
        rm.mTtsPlayer.mTtsSession.setLastVisibleListTag(rm.getListNavigator().getCurrentListTag());
        initButtonsToShow(position);
        // Keeps the panel hidden while the player panel is visible; neither branch animates.
        if (rm.mTtsPlayer.mPlayerPanel.getVisibility() != View.VISIBLE) {
            showControls(true, false);
        } else {
            showControls(false, false);
        }
    }

    public void showControls(boolean visible, boolean animate) {
        // Each button's visibility comes from buttonsToShow; the panel animates only when animate
        // is true and its visibility actually changes.
        btnAdd.setVisibility(buttonsToShow.contains(btnAdd) ? View.VISIBLE : View.GONE);
        btnListen.setVisibility(buttonsToShow.contains(btnListen) ? View.VISIBLE : View.GONE);
        btnCards.setVisibility(buttonsToShow.contains(btnCards) ? View.VISIBLE : View.GONE);
        btnCardsInverse.setVisibility(buttonsToShow.contains(btnCardsInverse) ? View.VISIBLE : View.GONE);
        if (visible) {
            if (panel.getVisibility() != View.VISIBLE && animate) {
                panel.startAnimation(AnimationUtils.loadAnimation(rm, R.anim.slide_up_in));
            }
            panel.setVisibility(View.VISIBLE);
        } else {
            if (panel.getVisibility() == View.VISIBLE && animate) {
                panel.startAnimation(AnimationUtils.loadAnimation(rm, R.anim.slide_down_out));
            }
            panel.setVisibility(View.GONE);
        }
    }

}
