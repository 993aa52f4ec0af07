package org.valneren.remember_me;

import static org.robolectric.Shadows.shadowOf;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.ResourcesManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.valneren.remember_me.db.DataCache;
import org.valneren.remember_me.flashcards.RecordButton;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.db.VersesDbAdapter;
import org.valneren.remember_me.entities.Account;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.utils.Tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: Robolectric gives every test a new application and new files, while the app keeps
 * its database, DAOs and current account in static fields. reset() drops them so that each test
 * starts on an empty database; verse() stores a verse through the app's own classes.
 */
public class TestState {

    /**
     * The names are relative to org.valneren.remember_me. A name with no class behind it makes
     * reset throw IllegalStateException. Only static fields whose type is the class itself are
     * cleared.
     */
    private static final String[] SINGLETONS = {
            "db.VersesDbAdapter", "db.VerseDAO", "db.AccountDAO", "db.LabelDAO", "db.ScoreDAO",
            "db.SyncItemDAO", "db.BookCodeGenerator", "db.DataCache", "sync.SyncQueue",
            "edit.LookupDbAdapter", "tts.TtsSession"};

    public static void reset() {
        try {
            for (String name : SINGLETONS) {
                Class<?> cls = Class.forName("org.valneren.remember_me." + name);
                for (Field field : cls.getDeclaredFields()) {
                    // Final fields cannot be set this way. Statics of other types, such as caches
                    // or constants, are kept.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType() == cls) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            // Account caches the DataCache instance it was loaded with.
            Field cache = Account.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            // This must follow the loop above, so that getInstance builds a fresh cache and
            // Account uses that one.
            cache.set(null, DataCache.getInstance());
            // The broadcast manager would still deliver to the receivers of earlier tests' screens
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            // This rests on the private field mInstance. If it is absent, reset throws
            // IllegalStateException.
            broadcasts.set(null, null);
            // The framework's resources cache outlives the test, whose asset managers are destroyed
            Object resources = ResourcesManager.getInstance();
            Field impls = ResourcesManager.class.getDeclaredField("mResourceImpls");
            impls.setAccessible(true);
            ((Map<?, ?>) impls.get(resources)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // RecordButton keeps its chimes in statics; MediaPlayer.create needs media info on the host
        ReflectionHelpers.setStaticField(RecordButton.class, "sStartRecSound", null);
        ReflectionHelpers.setStaticField(RecordButton.class, "sStopRecSound", null);
        // Every media source reports a duration of 50 ms and no preparation delay, so the chimes
        // can be created on the host.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        // commit is synchronous, so the preferences are empty before the test reads them.
        App.getPrefs().edit().clear().commit();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A verse of the current account: dueOffset null for a new verse, else its due date in days from today. */
    public static Verse verse(String reference, String passage, Integer dueOffset) {
        // With a dueOffset the verse is at level 1, committed 10 days ago and last reviewed
        // yesterday. For example, an offset of 0 puts it in the due list and 3 puts it in the
        // known list.
        Verse verse = new Verse(Account.getCurrent().rowId);
        verse.reference = reference;
        verse.passage = passage;
        if (dueOffset != null) {
            verse.level = 1;
            verse.committed = Tools.getDate(-10);
            verse.review = Tools.getDate(-1);
            verse.due = Tools.getDate(dueOffset);
        }
        verse.save(true);
        return verse;
    }

    /** The references a main screen list shows, in order. */
    public static List<String> references(MainActivity main, String tag) {
        VersesList list = main.getListNavigator().getListViewByTag(tag);
        List<String> refs = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a new row each time. Each row must show
            // the reference in android.R.id.text1.
            View row = list.getAdapter().getView(i, null, list);
            refs.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return refs;
    }

    /** The row of a list that shows the item with this id. */
    public static int position(ListView list, long id) {
        // A missing id fails the test here instead of returning a position the caller would use.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == id)
                return i;
        throw new AssertionError("no row " + id);
    }

    /** Every view of the class in the tree under root, in drawing order. */
    public static <T extends View> List<T> findAll(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        // The root comes first, then each child's subtree in child index order.
        if (cls.isInstance(root))
            found.add(cls.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), cls));
        return found;
    }
}
