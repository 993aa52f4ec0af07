/*
 * Drives the single and stack home screen widgets through Robolectric's ShadowAppWidgetManager,
 * sending the broadcasts a launcher would send (update, options changed) and filling the stack
 * from its RemoteViewsFactory the way a launcher's adapter does. Each check reads the rendered
 * views, taps them, and follows the started intent into FlashcardActivity to see which reference
 * its first card shows. The tests create due verses with 0 and known ones with 5 as
 * TestState.verse's last argument.
 */
package org.valneren.remember_me.widget;

import static org.valneren.remember_me.TestState.idle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.StackView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.valneren.remember_me.R;
import org.valneren.remember_me.TestState;
import org.valneren.remember_me.entities.Verse;
import org.valneren.remember_me.flashcards.FlashcardActivity;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.main.VersesList;
import org.valneren.remember_me.utils.Tools;

/**
 * The home screen widgets on the host's AppWidgetManager: what each shows and what its taps open.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The application that widgets render in and that records started activities.
     */
    private Application mApp;
    /**
     * Shadow of the app's AppWidgetManager, which creates widgets and renders their current
     * RemoteViews.
     */
    private ShadowAppWidgetManager mWidgets;

    @Before
    public void setUp() {
        TestState.reset();
        mApp = RuntimeEnvironment.getApplication();
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    }

    @Test
    public void singleWidget() {
        // no verses: a psalm that opens the main screen
        int id = mWidgets.createWidget(SingleWidgetProvider.class, R.layout.appwidget);
        // After reset, with no verses created, the widget shows the ps119 text.
        View widget = mWidgets.getViewFor(id);
        assertEquals(mApp.getString(R.string.ps119), text(widget, R.id.widget_text));
        assertEquals(MainActivity.class.getName(), tap(widget.findViewById(R.id.widget_layout)).getComponent().getClassName());

        // nothing due: a committed verse's passage, opening the quiz at it
        Verse known = TestState.verse("Romans 8:28", "All things work together for good", 5);
        // Resends the update broadcast so the provider rebuilds the widget with the new verse.
        update(id);
        widget = mWidgets.getViewFor(id);
        assertEquals(known.passage, text(widget, R.id.widget_text));
        Intent quiz = tap(widget.findViewById(R.id.widget_layout));
        // The quiz intent carries the committed list, the quiz flag and the shown verse's id as
        // the start.
        assertEquals(VersesList.COMMITTED, quiz.getStringExtra("list"));
        assertTrue(quiz.getBooleanExtra("as_quiz", false));
        assertEquals(known.db_id, quiz.getLongExtra("start_id", 0));
        // Opening FlashcardActivity confirms the first card is the verse the widget showed.
        assertEquals("Romans 8:28", shownReference(quiz));

        // due verses: the first one, opening the due list
        TestState.verse("John 3:16", "For God so loved the world", 0);
        TestState.verse("Genesis 1:1", "In the beginning", 0);
        // the host merges an updated PendingIntent's extras into the old ones; the system replaces them
        ShadowPendingIntent.reset();
        // With the old PendingIntents cleared, the due intent's extras are checked on their own,
        // without those of the earlier quiz intent.
        update(id);
        widget = mWidgets.getViewFor(id);
        // Of the two due verses, Genesis 1:1 is shown even though it was created after John 3:16.
        // The reference goes in the middle text and the bottom text is hidden.
        assertEquals("Genesis 1:1", text(widget, R.id.widget_text_middle));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_text_bottom).getVisibility());
        Intent due = tap(widget.findViewById(R.id.widget_layout));
        assertEquals(FlashcardActivity.class.getName(), due.getComponent().getClassName());
        assertEquals(VersesList.DUE, due.getStringExtra("list"));
        assertFalse(due.getBooleanExtra("as_quiz", true));
        // This flag tells the flashcard screen that the widget launched it.
        assertTrue(due.getBooleanExtra("launched_from_widget", false));
        assertEquals("Genesis 1:1", shownReference(due));
    }

    @Test
    public void eachSingleWidgetOpensTheVerseItShows() {
        Verse romans = TestState.verse("Romans 8:28", "All things work together for good", 5);
        Verse john = TestState.verse("John 3:16", "For God so loved the world", 5);
        int first = mWidgets.createWidget(SingleWidgetProvider.class, R.layout.appwidget);
        int second = mWidgets.createWidget(SingleWidgetProvider.class, R.layout.appwidget);
        // each picks a known verse at random: update the second until the two differ
        for (int i = 0; i < 50 && passage(first).equals(passage(second)); i++)
            update(second);
        for (int id : new int[]{first, second}) {
            // Maps the shown passage back to its verse's id.
            long shown = passage(id).equals(romans.passage) ? romans.db_id : john.db_id;
            assertEquals(shown, tap(mWidgets.getViewFor(id).findViewById(R.id.widget_layout))
                    .getLongExtra("start_id", 0));
        }
    }

    private String passage(int id) {
        return text(mWidgets.getViewFor(id), R.id.widget_text);
    }

    @Test
    public void stackWidget() {
        Verse first = TestState.verse("Genesis 1:1", "In the beginning", 0);
        Verse second = TestState.verse("John 3:16", "For God so loved the world", 0);
        // A verse created with null is left out of the stack, so the count stays 2.
        TestState.verse("Mark 1:1", "The beginning of the gospel", null);
        int id = mWidgets.createWidget(StackWidgetProvider.class, R.layout.stackwidget);
        View widget = mWidgets.getViewFor(id);
        StackView stack = widget.findViewById(R.id.stack_view);
        // until the stack has cards its empty view shows, opening the main screen
        assertEquals(View.VISIBLE, widget.findViewById(R.id.empty_view).getVisibility());
        assertEquals(MainActivity.class.getName(), tap(widget.findViewById(R.id.empty_view)).getComponent().getClassName());
        RemoteViewsService.RemoteViewsFactory factory = factory(id);

        // the due verses, each opening the due list at itself
        assertEquals(2, factory.getCount());
        // The stack renders its cards only once an adapter over the factory is set and laid out.
        host(stack, factory);
        assertEquals("John 3:16", text(item(stack, 1), R.id.widget_text_middle));
        // Due cards show the reference in the middle and hide the passage. Known cards do the
        // reverse, as checked further down.
        assertEquals(View.GONE, item(stack, 1).findViewById(R.id.widget_text).getVisibility());
        Intent tapped = tapItem(stack, 1);
        assertEquals(FlashcardActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(second.db_id, tapped.getLongExtra("start_id", 0));
        assertEquals(VersesList.DUE, tapped.getStringExtra("list"));
        assertTrue(tapped.getBooleanExtra("launched_from_widget", false));
        assertEquals("John 3:16", shownReference(tapped));

        // a verse change tells the widget its data changed; with none due the known passages show
        ShadowLog.clear();
        first.due = Tools.getDate(3);
        // Saving one verse with a future due date makes the verse code notify the widget, which
        // logs one widget.
        first.save(false);
        assertEquals("Widget data changed: 1 widget(s).", ShadowLog.getLogsForTag("rm.Api11").get(0).msg);
        // Moving the second verse to the same date leaves nothing due.
        second.due = first.due;
        second.save(false);
        // The factory reloads first, then the widget view is rebuilt. The stack is looked up again
        // because the old view was replaced.
        factory.onDataSetChanged();
        mWidgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        stack = mWidgets.getViewFor(id).findViewById(R.id.stack_view);
        host(stack, factory);
        // the known verses come in random order
        long[] shown = {factory.getItemId(0), factory.getItemId(1)};
        // Summing the ids checks that both verses are present, whatever their random order, and
        // position picks the card holding John 3:16.
        assertEquals(first.db_id + second.db_id, shown[0] + shown[1]);
        int position = shown[1] == second.db_id ? 1 : 0;
        assertEquals("For God so loved the world", text(item(stack, position), R.id.widget_text));
        assertEquals(View.GONE, item(stack, position).findViewById(R.id.widget_text_middle).getVisibility());
        tapped = tapItem(stack, position);
        assertEquals(second.db_id, tapped.getLongExtra("start_id", 0));
        // verses_array lists the ids in the order the stack shows them, so the quiz walks the same
        // order.
        assertArrayEquals(shown, tapped.getLongArrayExtra("verses_array"));
        assertTrue(tapped.getBooleanExtra("as_quiz", false));
        assertEquals("John 3:16", shownReference(tapped));
    }

    @Test
    public void itemLayoutFollowsWidgetSize() {
        TestState.verse("John 3:16", "For God so loved the world", 0);
        int id = mWidgets.createWidget(StackWidgetProvider.class, R.layout.stackwidget);
        int other = mWidgets.createWidget(StackWidgetProvider.class, R.layout.stackwidget);
        RemoteViewsService.RemoteViewsFactory factory = factory(id);
        // Before any resize, the plain item layout is used.
        assertEquals(R.layout.stackwidget_item, factory.getViewAt(0).getLayoutId());

        // Sizes sit at the edges: 300x130 still gives 1x3, while 250x131 and 120x250 give 2x3.
        // 301x131 gives 2x4, 301x200 stays 2x4, and 310x201 gives 3x4.
        int[][] sizes = {{250, 100}, {300, 130}, {250, 131}, {120, 250}, {300, 150}, {301, 131},
                {301, 200}, {310, 201}};
        int[] chosen = new int[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            resize(id, sizes[i][0], sizes[i][1]);
            chosen[i] = factory.getViewAt(0).getLayoutId();
        }
        assertArrayEquals(new int[]{R.layout.stackwidget_item_1x3, R.layout.stackwidget_item_1x3,
                R.layout.stackwidget_item_2x3, R.layout.stackwidget_item_2x3, R.layout.stackwidget_item_2x3,
                R.layout.stackwidget_item_2x4, R.layout.stackwidget_item_2x4, R.layout.stackwidget_item_3x4},
                chosen);
        // the resized widget still shows its stack; another widget keeps its own size
        assertTrue(mWidgets.getViewFor(id).findViewById(R.id.stack_view) instanceof StackView);
        // The other widget was never resized and keeps the plain layout, so size is tracked per
        // widget id.
        assertEquals(R.layout.stackwidget_item, factory(other).getViewAt(0).getLayoutId());
    }

    /**
     * The system's APPWIDGET_UPDATE broadcast to the widget's provider
     */
    private void update(int id) {
        // Calls the provider's onReceive directly with this id only, as the system broadcast
        // would.
        mWidgets.getAppWidgetProviderFor(id).onReceive(mApp, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /**
     * The launcher telling the provider the widget's new size
     */
    private void resize(int id, int width, int height) {
        // Only the minimum width and height are sent, and the item layout is chosen from these.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        mWidgets.getAppWidgetProviderFor(id).onReceive(mApp,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    /**
     * The factory StackWidgetService hands the widget, for the adapter intent StackWidgetProvider
     * names
     */
    private RemoteViewsService.RemoteViewsFactory factory(int id) {
        // The widget id in the intent lets the factory look up that widget's size. onCreate and
        // onDataSetChanged run before use, in the order a host calls them.
        Intent intent = new Intent(mApp, StackWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(StackWidgetService.class, intent)
                .create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /**
     * Fills the widget's stack from the factory as the launcher's remote adapter does
     */
    private void host(StackView stack, final RemoteViewsService.RemoteViewsFactory factory) {
        stack.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews views = factory.getViewAt(position);
                // Marks the applied views as children of a collection, as a launcher does for
                // collection items, before they are inflated into the stack.
                views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return views.apply(mApp, parent);
            }
        });
        // Measuring and laying out the root at 400x400 makes the StackView build its child views.
        View root = stack.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 400);
    }

    private static View item(StackView stack, int position) {
        // Shows the card at the position and returns its view.
        stack.setDisplayedChild(position);
        return stack.getCurrentView();
    }

    private Intent tapItem(StackView stack, int position) {
        // Clicks the item with the adapter's id for it, then takes the activity the click started
        // from the shadow application.
        stack.performItemClick(item(stack, position), position, stack.getAdapter().getItemId(position));
        return shadowOf(mApp).getNextStartedActivity();
    }

    private Intent tap(View view) {
        view.performClick();
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * Reference on the first card of the flashcard screen the intent starts
     */
    private static String shownReference(Intent intent) {
        // The activity is set up with the intent, and TestState.idle runs before the first child
        // of card_area is read.
        FlashcardActivity cards = Robolectric.buildActivity(FlashcardActivity.class, intent).setup().get();
        idle();
        View card = ((ViewGroup) cards.findViewById(R.id.card_area)).getChildAt(0);
        return text(card, R.id.reference);
    }

    private static String text(View view, int id) {
        // The view with the given id must be a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

}
