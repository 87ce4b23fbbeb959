/*
 * Robolectric tests check that the app's four home-screen widgets show the playing track, that
 * their buttons drive playback, and that the queue widget's rows play the tapped song. setUp seeds
 * the songs and places the widgets through the shadow AppWidgetManager before anything plays. It
 * then starts the list and drains the main looper. Tests render WidgetManager's current
 * RemoteViews into live views and click them. Each command Robolectric records as a started
 * service is handed by hand to the service built in setUp, then idle() runs so posted updates land
 * before the assertions.
 */
package com.selnenix.cartunes.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.StartScreenshot;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.engine.MediaKeyAction;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.remotecontrol.WidgetManager;
import com.selnenix.cartunes.remotecontrol.WidgetProviderLarge;
import com.selnenix.cartunes.remotecontrol.WidgetProviderQueue;
import com.selnenix.cartunes.remotecontrol.WidgetProviderSimple;
import com.selnenix.cartunes.remotecontrol.WidgetProviderSmall;
import com.selnenix.cartunes.remotecontrol.WidgetQueueService;
import com.selnenix.cartunes.remotecontrol.WidgetRemoteViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The four home-screen widgets under Robolectric's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    CarTunesApp app;
    /**
     * Ids returned by StartScreenshot.addSongs, in play order; the tests expect songs[0], songs[1]
     * and songs[2] as the first, second and third queue entries.
     */
    long[] songs;
    org.robolectric.android.controller.ServiceController<MediaPlaybackService> service;
    ServiceController player;
    /**
     * Start-id counter for onStartCommand, raised on each tap so every delivered command gets a
     * new id.
     */
    int commands;
    /**
     * Root views built for the widgets at placement, in the same Simple, Small, Large, Queue order
     * that widgets() returns.
     */
    View[] placed = new View[4];

    @Before
    public void setUp() throws Exception {
        app = (CarTunesApp) RuntimeEnvironment.getApplication();
        songs = StartScreenshot.addSongs(app);
        // Granted before the service starts and the list plays, since Robolectric denies
        // permissions that were not granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // create() runs only onCreate; commands reach the service through tap, not through
        // Android's start path.
        service = Robolectric.buildService(MediaPlaybackService.class).create();
        player = new ServiceController(app, null, false);
        // Placed before anything plays, as a launcher adds them.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Each widget is created before playback, so these views show only what the providers draw
        // with nothing playing.
        int[] ids = {shadowOf(manager).createWidget(WidgetProviderSimple.class, R.layout.widget_basic),
                shadowOf(manager).createWidget(WidgetProviderSmall.class, R.layout.widget_small),
                shadowOf(manager).createWidget(WidgetProviderLarge.class, R.layout.widget_large),
                shadowOf(manager).createWidget(WidgetProviderQueue.class, R.layout.widget_queue)};
        for (int i = 0; i < ids.length; i++) {
            placed[i] = shadowOf(manager).getViewFor(ids[i]);
        }
        // Every test begins with songs[0] playing; idle() applies the widget updates the service
        // posts for it.
        player.playList(app, songs, 0);
        idle();
    }

    @After
    public void tearDown() {
        // Destroys the service built in setUp, once for each test.
        service.destroy();
    }

    static void idle() {
        // Runs every task queued on the main looper so far, including ones those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    WidgetRemoteViews[] widgets() {
        WidgetManager widgets = app.getWidgetManager();
        return new WidgetRemoteViews[] {widgets.getSimpleWidget(), widgets.getSmallWidget(), widgets.getLargeWidget(),
                widgets.getQueueWidget()};
    }

    /** What the home screen shows for these views. */
    View show(RemoteViews views) {
        // apply() inflates a fresh view from the current RemoteViews. The result is a snapshot
        // that later playback changes do not update, so tests call show again after each change.
        return views.apply(app, new FrameLayout(app));
    }

    String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Taps a button and hands the command it sends to the service. */
    String tap(View widget, int id) {
        // Clears earlier starts so getNextStartedService returns the intent from this click.
        shadowOf(app).clearStartedServices();
        widget.findViewById(id).performClick();
        Intent command = shadowOf(app).getNextStartedService();
        // The click only records the start; delivering it here is what changes playback.
        service.get().onStartCommand(command, 0, ++commands);
        idle();
        return command.getAction();
    }

    /** Every button shows an icon. */
    static void assertIcons(View widget) {
        for (int id : new int[] {R.id.control_voicesearch, R.id.control_prev, R.id.control_play, R.id.control_next}) {
            assertNotNull(((ImageView) widget.findViewById(id)).getDrawable());
        }
    }

    @Test
    public void eachWidgetShowsTheTrackAndItsButtonsWork() {
        // Icons must already show on widgets placed before playback.
        for (View widget : placed) {
            assertIcons(widget);
        }
        for (WidgetRemoteViews views : widgets()) {
            View widget = show(views.getViews());
            assertIcons(widget);
            assertEquals("Open Road", text(widget, R.id.trackname));
            assertEquals("The Drivers", text(widget, R.id.artistname));
            assertNotNull(((ImageView) widget.findViewById(R.id.icon)).getDrawable());

            // setUp left the track playing, so the first toggle pauses and the second resumes.
            assertEquals(MediaKeyAction.TOGGLE_PAUSE.getActionName(), tap(widget, R.id.control_play));
            assertFalse(player.isPlaying());
            tap(widget, R.id.control_play);
            assertTrue(player.isPlaying());
            // Next then previous returns to songs[0] while playing, so each widget in the loop
            // starts from the same state.
            assertEquals(MediaKeyAction.NEXT.getActionName(), tap(widget, R.id.control_next));
            assertEquals(songs[1], player.getCurrentTrackId());
            assertEquals(MediaKeyAction.PREVIOUS.getActionName(), tap(widget, R.id.control_prev));
            assertEquals(songs[0], player.getCurrentTrackId());

            // Voice search launches an activity, not a service command, so it is read from started
            // activities.
            widget.findViewById(R.id.control_voicesearch).performClick();
            Intent voice = shadowOf(app).getNextStartedActivity();
            assertEquals(VoiceSearch.class.getName(), voice.getComponent().getClassName());
            assertEquals(Intent.ACTION_SEARCH, voice.getAction());
            widget.findViewById(R.id.icon).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Only the simple widget's close button is tapped, after the loop; EXIT leaves nothing
        // playing.
        View widget = show(widgets()[0].getViews());
        assertEquals(MediaKeyAction.EXIT.getActionName(), tap(widget, R.id.notification_close));
        assertFalse(player.isPlaying());
    }

    Bitmap playIcon(WidgetRemoteViews views) {
        // The play button's icon must be a BitmapDrawable for this cast to succeed.
        return ((BitmapDrawable) ((ImageView) show(views.getViews()).findViewById(R.id.control_play)).getDrawable()).getBitmap();
    }

    @Test
    public void widgetsFollowTrackChangesAndPlayPause() {
        player.doNext();
        idle();
        for (WidgetRemoteViews views : widgets()) {
            assertEquals("Night Drive", text(show(views.getViews()), R.id.trackname));
        }
        // sameAs compares pixels, so the assertion below holds only if pausing swaps the play
        // button's image.
        Bitmap playing = playIcon(widgets()[0]);
        player.doPauseResume();
        idle();
        assertFalse(player.isPlaying());
        assertFalse(playing.sameAs(playIcon(widgets()[0])));
    }

    /** Marks a row as the list host does, so that its fill-in intent is kept. */
    static RemoteViews listItem(RemoteViews row) {
        try {
            // Called reflectively; a failed lookup or call is rethrown unchecked so the test
            // fails.
            RemoteViews.class.getMethod("addFlags", int.class).invoke(row, 2);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return row;
    }

    @Test
    public void queueWidgetListsTheQueueAndTappingARowPlaysIt() {
        // The factory is taken straight from the service, playing the launcher's part.
        final RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetQueueService.class).create().get()
                .onGetViewFactory(new Intent(app, WidgetQueueService.class));
        rows.onCreate();
        rows.onDataSetChanged();
        // Reads the factory's private cursor so the test can check that the next refresh closes
        // it.
        Cursor first = ReflectionHelpers.getField(rows, "cursor");
        rows.onDataSetChanged();
        assertTrue(first.isClosed());
        // One row per queued song, three here.
        assertEquals(3, rows.getCount());
        View row = show(rows.getViewAt(2));
        assertEquals("Homeward", text(row, R.id.text1));
        assertEquals("Solo Act", text(row, R.id.text2));
        // Only the playing row, row 0 with songs[0], shows the play indicator.
        assertEquals(View.GONE, row.findViewById(R.id.play_indicator).getVisibility());
        assertEquals(View.VISIBLE, show(rows.getViewAt(0)).findViewById(R.id.play_indicator).getVisibility());

        // The launcher fills the widget's list from the factory and sends the row's tap.
        ListView list = (ListView) show(widgets()[3].getViews()).findViewById(R.id.play_queue);
        // Each row is the factory's view, marked by listItem and then inflated, so a row click can
        // merge its fill-in intent.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return rows.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                return listItem(rows.getViewAt(position)).apply(app, parent);
            }
        });
        // Measuring and laying out lets the list create its child rows; getChildAt(2) needs row 2
        // present.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(app).clearStartedServices();
        // The row click sends the list's intent with row 2's fill-in, recorded as a started
        // service.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        // A fixed start id of 1 is used here; this test never calls tap.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
        // Tapping row 2 switches playback to songs[2].
        assertEquals(songs[2], player.getCurrentTrackId());
    }
}
