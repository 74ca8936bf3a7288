/*
 * Tests the main screen, each case starting from a fresh launch through SystemHost: the idle
 * state, playing by tapping rows, the transport controls, seeking, the shuffle and repeat modes
 * and their storage, what happens at a track's end, refresh, sharing, the row context menu, the
 * current-track item and AspectRatioImageView's measuring. Helpers click views, rows or toolbar
 * items and then run the host, so started service intents and posted work finish before each
 * assertion. The service field is the AudioService instance the host built and answers binds with,
 * so tests read and change its state and playlist directly. restart() replaces the screen with a
 * new launch, letting tests check what is stored and what a second start sends.
 */
package com.cyrevik.anashedmaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen's jobs, each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Prefix of the playlist actions the host records in its actions list.
     */
    private static final String PREFIX = "com.cyrevik.anashedmaherzain.Audio524329.PlaylistManager.action.";

    @Rule
    public final SystemHost host = new SystemHost();
    /**
     * Not final, because restart() replaces both fields.
     */
    private ActivityController<Audio524329> controller = this.host.launch();
    private Audio524329 activity = this.controller.get();
    /**
     * The host's constructor registers this instance's binder for the bind actions, so the screen
     * talks to this same object.
     */
    private final AudioService service = this.host.service(AudioService.class);

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return this.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        // Scrolls and runs the host first, since findViewByPosition gives null for a row not laid
        // out.
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        this.host.run();
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        this.host.run();
    }

    private Menu menu() {
        return ((Toolbar) this.activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        // Acts as if the toolbar item were picked, then runs the host so what it starts completes.
        this.menu().performIdentifierAction(id, 0);
        this.host.run();
    }

    private void tap(int position) {
        this.row(position).performClick();
        this.host.run();
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so each call reads the next activity started
        // since the last one.
        Intent sent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void restart() {
        // The host run lets work left by the old screen finish, and clearing actions makes later
        // checks see only the new start.
        this.controller.pause().stop().destroy();
        this.host.run();
        this.host.actions.clear();
        this.controller = this.host.launch();
        this.activity = this.controller.get();
    }

    /** Ends the screen, so its receivers leave the process-wide broadcast manager. */
    @After
    public void finish() {
        this.controller.pause().stop().destroy();
    }

    @Test
    public void startShowsIdleScreenThenLoadsTheSavedPlaylist() {
        assertEquals("Nasheeds", this.activity.getActionBar().getTitle());
        assertEquals(5, ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Middle tone", ((TextView) this.row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.GONE, this.row(1).findViewById(R.id.row_description).getVisibility());
        assertTrue(this.shown(R.id.play));
        assertFalse(this.shown(R.id.pause));
        assertEquals("0:00", this.text(R.id.time_current));
        assertEquals("0:00", this.text(R.id.time_total));
        assertEquals("No track", this.text(R.id.track_title));
        assertTrue(this.host.actions.contains(PREFIX + "EXPAND"));

        this.restart();
        assertTrue(this.host.actions.contains(PREFIX + "LOAD"));
        assertFalse(this.host.actions.contains(PREFIX + "EXPAND"));
        assertEquals(5, ((RecyclerView) this.activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysIt() {
        this.tap(1);
        assertEquals(AudioService.State.Playing, this.service.getState());
        assertEquals("Middle tone", this.text(R.id.track_title));
        assertEquals("0:05", this.text(R.id.time_total));
        assertEquals(SystemHost.TRACK_MS, ((SeekBar) this.activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(this.shown(R.id.pause));
        assertFalse(this.shown(R.id.play));
    }

    @Test
    public void controlsActOnTheServiceOrOnlyOnTheSelection() {
        // The service starts on the screen's list; giving it another list shows that next moves
        // only the screen's selection.
        Playlist screenList = this.service.getPlaylist();
        Playlist other = new Playlist.Builder(this.activity).build();
        this.service.setPlaylist(other);
        this.click(R.id.next);
        this.click(R.id.next);
        // Two nexts leave the selection at index 1 while the service stays stopped.
        assertEquals(1, screenList.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, this.service.getState());
        // Play then starts the selected track, row 1's "Middle tone".
        this.click(R.id.play);
        assertEquals("Middle tone", this.service.getCurrentItem().title);
        this.click(R.id.pause);
        assertEquals(AudioService.State.Paused, this.service.getState());
        assertTrue(this.shown(R.id.play));
        this.click(R.id.play);
        assertEquals(AudioService.State.Playing, this.service.getState());
        this.click(R.id.next);
        assertEquals("High tone", this.service.getCurrentItem().title);
        this.click(R.id.prev);
        assertEquals("Middle tone", this.service.getCurrentItem().title);
        this.menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, this.service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        this.tap(0);
        SeekBar seekBar = this.activity.findViewById(R.id.seekbar);
        // fromUser is true, as in a drag; 2000 ms must reach the service and read "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        this.host.run();
        assertEquals(2000, this.service.getCurrentPosition());
        assertEquals("0:02", this.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreStoredAndSurviveARestart() {
        this.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        this.click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        this.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        this.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The menu sets the same modes; after a restart the stored values must be the checked
        // items.
        this.menu(R.id.repeat_mode_all);
        this.menu(R.id.shuffle_mode_off);
        this.restart();
        // Called directly so the check marks reflect the stored modes before they are read.
        this.activity.onPrepareOptionsMenu(this.menu());
        assertTrue(this.menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(this.menu().findItem(R.id.shuffle_mode_off).isChecked());
        // The indicator's change must be stored too, turning shuffle on across the next restart.
        this.click(R.id.indicator_shuffle);
        this.restart();
        this.activity.onPrepareOptionsMenu(this.menu());
        assertTrue(this.menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void atATracksEndPlaybackFollowsTheModes() {
        this.tap(0);
        this.host.idleFor(SystemHost.TRACK_MS + 100);
        assertEquals("Middle tone", this.service.getCurrentItem().title);
        this.click(R.id.indicator_repeat);
        this.host.idleFor(SystemHost.TRACK_MS + 100);
        assertEquals("Middle tone", this.service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, this.service.getState());
        this.menu(R.id.repeat_mode_all);
        this.tap(4);
        this.host.idleFor(SystemHost.TRACK_MS + 100);
        assertEquals("Low tone", this.service.getCurrentItem().title);
        this.menu(R.id.repeat_mode_off);
        this.click(R.id.indicator_shuffle);
        Playlist playlist = this.service.getPlaylist();
        // With shuffle on and repeat off, the next track is the one after the current in
        // shuffleOrder.
        int position = playlist.shuffleOrder.indexOf(playlist.getCurrentIndex());
        // For example, with shuffleOrder 2, 0, 4, 1, 3 and current index 4, the position is 2 and
        // index 1 is expected; with current 3 at the last position, -1 means playback must stop.
        int expected = position + 1 < playlist.size() ? playlist.shuffleOrder.get(position + 1) : -1;
        this.host.idleFor(SystemHost.TRACK_MS + 100);
        if (expected == -1) {
            assertEquals(AudioService.State.Stopped, this.service.getState());
        } else {
            assertEquals(playlist.getItem(expected), this.service.getCurrentItem());
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndStopsTheSpinner() {
        this.host.actions.clear();
        MenuItem refresh = this.menu().findItem(R.id.refresh);
        this.menu().performIdentifierAction(R.id.refresh, 0);
        // The spinner shows at once, before the host runs the refresh.
        assertTrue(refresh.isActionViewExpanded());
        this.host.run();
        assertTrue(this.host.actions.contains(PREFIX + "EXPAND"));
        // After the run EXPAND has been sent and the spinner is gone.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void shareSendsThePlayingOrSelectedTrackOrTheScreen() {
        this.menu(R.id.share);
        assertEquals("Listening to Nasheeds", this.sharedText());
        // With the service's playlist cleared, next changes only the selection, which share then
        // uses.
        this.service.setPlaylist(null);
        this.click(R.id.next);
        this.menu(R.id.share);
        assertEquals("Listening to Low tone", this.sharedText());
        this.tap(2);
        this.menu(R.id.share);
        assertEquals("Listening to High tone", this.sharedText());
    }

    @Test
    public void rowContextMenuOffersTheEntriesAndSharesTheTrack() {
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        this.row(3).createContextMenu(menu);
        assertEquals("Salam (web file)", menu.getHeaderTitle().toString());
        // Item 0 is "Track info" and item 4 is share in group 4; picking share sends the title
        // followed by the track's address.
        assertEquals(5, menu.size());
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        MenuItem share = menu.getItem(4);
        assertEquals(4, share.getGroupId());
        assertTrue(this.activity.onContextItemSelected(share));
        assertEquals("Listening to Salam (web file) http://audio.example.org/nasheeds/salam.mp3", this.sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // With nothing playing, the item only shows the toast.
        this.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        // With scaleToFit set to width, a 100 by 50 drawable in an exact 300 width gives a height
        // of 300 * 50 / 100 = 150, under the 1000 limit.
        AspectRatioImageView view = new AspectRatioImageView(this.activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.scaleToFit, "width").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
