/*
 * Tests the "Track info" row entry for asset, file and stream tracks, a screen recreated
 * mid-lookup, an asset that fails to open, a cancelled lookup and the StreamStatus parser. The
 * instance initializer sends AsyncTasks to the lookups list, so each test picks the entry and
 * infoText then runs the queued lookups, runs the host and reads a view of the latest dialog. The
 * host's loopback server answers only /7.html, with PAGE, and counts every request. Tests replace
 * rows in the service's own playlist items before picking them.
 */
package com.cyrevik.anashedmaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The track info jobs: a row's "Track info" looks the track up and shows the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The tests expect this line to give 3 listeners, 2 unique, a bitrate of 128 and the song
     * "Singer - Song".
     */
    private static final String PAGE = "<html><body>3,1,10,100,2,128,Singer - Song</body></html>";

    @Rule
    public final SystemHost host = new SystemHost();
    private final ActivityController<Audio524329> controller = this.host.launch();
    private final Audio524329 activity = this.controller.get();
    /**
     * The playlist's own list, so setting an entry changes the track the lookup finds for that
     * row.
     */
    private final List<AudioItem> items = this.host.service(AudioService.class).getPlaylist().items;
    /** The lookups started, run when the test says, as a background thread would. */
    private final List<Runnable> lookups = new ArrayList<>();
    /**
     * Volatile because the server's threads write it and the test thread reads it.
     */
    private volatile int pageRequests;
    /** The stream server, which serves PAGE as /7.html alone. */
    private final String web = this.host.serve(exchange -> {
        this.pageRequests++;
        byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
        boolean found = "/7.html".equals(exchange.getRequestURI().getPath());
        // Length -1 sends headers with no body, so every other path gets a bare 404.
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            if (found) {
                out.write(body);
            }
        }
    });

    {
        // Runs after the field initializers, so it replaces the executor the host set in its
        // constructor; the launch above has already used the host's thread.
        ShadowPausedAsyncTask.overrideExecutor(this.lookups::add);
    }

    @After
    public void finish() {
        this.controller.pause().stop().destroy();
    }

    /** Picks "Track info" in the row's context menu. */
    private void pickTrackInfo(int position) {
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        this.host.run();
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        // Item 0 of a row's context menu is "Track info".
        this.activity.onContextItemSelected(menu.getItem(0));
        this.host.run();
    }

    /** Lets the started lookups run, then gives the text of the info dialog's view. */
    private String infoText(int id) {
        // Lookups run on the test thread here; the host run then lets their results reach the
        // screen.
        this.lookups.forEach(Runnable::run);
        this.lookups.clear();
        this.host.run();
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // null stands for a hidden view, so assertNull means the view is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** A stream item at this path of the stream server. */
    private AudioItem stream(String path) {
        // Address is the server's base plus the path, so each test chooses what the status request
        // finds.
        return new AudioItem(this.web + path, "Radio", "", AudioItem.Type.STREAM);
    }

    @Test
    public void anAssetTrackShowsItsTitleAndDescription() {
        // Row 0's asset gives its title and description and no stream status.
        this.pickTrackInfo(0);
        assertEquals("Low tone", this.infoText(R.id.title_text));
        assertEquals("A short low placeholder tone.", this.infoText(R.id.description_text));
        assertNull(this.infoText(R.id.shoutcast_text));
    }

    @Test
    public void anAssetLookupGoesOnWhenTheScreenIsRecreatedBeforeItsPlaylistArrives() {
        this.pickTrackInfo(0);
        // The new screen's playlist load runs only when the host runs. The system shows the saved
        // progress dialog again, which Robolectric leaves to the test.
        this.controller.recreate();
        this.controller.get().showDialog(3);
        assertEquals("Low tone", this.infoText(R.id.title_text));
    }

    @Test
    public void aFileTrackShowsItsTitleAndDescription() {
        // A file path in the app's files dir; the dialog shows the item's own title and
        // description.
        this.items.set(1, new AudioItem(this.host.app.getFilesDir() + "/track.mp3", "File track", "On the device.",
                AudioItem.Type.AUDIO));
        this.pickTrackInfo(1);
        assertEquals("File track", this.infoText(R.id.title_text));
        assertEquals("On the device.", this.infoText(R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesTheErrorToast() {
        // An asset name the assets cannot open must end in the error toast.
        this.items.set(0, new AudioItem("missing.wav", "Missing", "", AudioItem.Type.AUDIO));
        this.pickTrackInfo(0);
        assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamShowsItsSongAndStatusFromTheStatusPage() {
        // The status comes from PAGE, which only /7.html serves, so the lookup's request must
        // reach that path.
        this.items.set(4, this.stream("/;"));
        this.pickTrackInfo(4);
        String newLine = System.getProperty("line.separator");
        // The title is the item's title, a blank line and the song from the status line.
        assertEquals("Radio" + newLine + newLine + "Singer - Song", this.infoText(R.id.title_text));
        String status = this.infoText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online" + newLine + "Listeners: 3 (2 unique)"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAloneAndIsNotAskedAgain() {
        // Here the status request finds no page, so only the title shows, after one request.
        this.items.set(4, this.stream("/none/;"));
        this.pickTrackInfo(4);
        assertEquals("Radio", this.infoText(R.id.title_text));
        assertNull(this.infoText(R.id.shoutcast_text));
        assertEquals(1, this.pageRequests);

        // Dismissed so the second pick's dialog is the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        this.pickTrackInfo(4);
        assertEquals("Radio", this.infoText(R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Still one request: the second lookup does not ask for the status page again.
        assertEquals(1, this.pageRequests);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        this.pickTrackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancelled before the lookup runs; the run afterwards must show no info dialog, leaving
        // the progress dialog latest and hidden.
        progress.cancel();
        this.host.run();
        this.lookups.forEach(Runnable::run);
        this.host.run();
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aStatusPageLineIsReadOnlyWithItsSevenValues() {
        // A line with six values or a non-number is rejected.
        assertNull(StreamStatus.parse("3,1,10,100,2,128"));
        assertNull(StreamStatus.parse("<html><body>3,1,ten,100,2,128,Song</body></html>"));
        assertNull(StreamStatus.parse(""));
        // Text after the sixth comma is the song title, commas included, so "Salam, Alaikum" stays
        // whole.
        StreamStatus status = StreamStatus.parse("<html><body>3,0,10,100,2,64,Salam, Alaikum</body></html>");
        assertEquals("Salam, Alaikum", status.getSongTitle());
        assertEquals(0, status.status);
        assertEquals(64, status.bitrate);
    }
}
