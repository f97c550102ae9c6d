package com.beltalio.djanjingbanget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * One body run on each of the seven player activities, as the app runs them: the test is the
 * host (Host runs the services the screen starts and hands over the cache's binder) and serves
 * the playlist's tracks on 127.0.0.1:8089, the address the app's arrays name. The third track is
 * not served, so its download fails.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerActivityTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() {
        return Arrays.asList(new Object[][] {
            {"1602480918_6e12552544", "failedItemId"}, {"1602480918_8be59744aa", "errorMessage"},
            {"1602480919_5536c2466a", "errorMessage"}, {"1602480920_c9c5ec2f49", "mErrorMessage"},
            {"1602480921_c7b96a35b8", "errorMessage"}, {"1602480922_8c144d51c4", "failedUri"},
            {"1602480922_993697f396", "trackInfoMessage"}});
    }

    private static final byte[] SOUND = "ID3 some sound".getBytes();

    private final String stamp;
    private final String errorField;
    private final Host host = new Host();
    private LocalHttpServer server;
    private PlayerActivity activity;

    public PlayerActivityTest(String stamp, String errorField) {
        this.stamp = stamp;
        this.errorField = errorField;
    }

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer(8089).serve("/morning.mp3", "audio/mpeg", SOUND)
            .serve("/river.mp3", "audio/mpeg", SOUND);
        // Every file the app plays is a playable one
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Nothing is cached from an earlier test
        AudioCacheService.putCacheMap(PlayerActivity.CACHE_FILENAME, null);
        host.bind(AudioCacheService.class);
        activity = Robolectric.buildActivity(
            Class.forName("com.beltalio.djanjingbanget.Audioplayer_" + stamp).asSubclass(PlayerActivity.class)).setup().get();
        host.run();
    }

    @After
    public void tearDown() {
        host.destroyAll();
        server.close();
    }

    @Test
    public void theScreenShowsThePlaylist() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.trackGrid.getChildCount(); i++) {
            titles.add(((TextView) activity.trackGrid.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.playlist_titles)), titles);
    }

    @Test
    public void choosingATrackPlaysItsDownloadedFile() throws Exception {
        String path = play(0);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(activity.mediaPlayer).getDataSource());
    }

    @Test
    public void infoShowsDialog3ThenDialog2WithTheTags() throws Exception {
        String path = play(0);
        // No genre or year tag
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sekar");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pagi Album");

        // An earlier request for a track not resolved yet is replaced
        cell(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        cell(0).performLongClick();
        assertTrue(dialog(3).isShowing());
        awaitOnMainThread(() -> infoDialogShown());

        String message = shadowOf((AlertDialog) dialog(2)).getMessage().toString();
        assertTrue(message, message.contains("Pagi Album"));
        assertFalse("a tag the file lacks stays empty: " + message, message.contains("null"));
        // The answer cancelled the fallbacks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals(message, shadowOf((AlertDialog) dialog(2)).getMessage().toString());
    }

    @Test
    public void noAnswerInTimeShowsDialog2FromTheFallback() {
        // The track is not cached and its download is never run
        cell(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerActivity.TRACK_INFO_TIMEOUT_MILLIS - 1));
        assertFalse(infoDialogShown());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(infoDialogShown());
    }

    @Test
    public void aFailureShowsTheToast() throws Exception {
        String path = play(0);
        ShadowMediaMetadataRetriever.addException(
            DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));

        cell(0).performLongClick();
        awaitOnMainThread(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        assertNull(dialog(2));
    }

    @Test
    public void resolveErrorsMinus1AndMinus3AreRecordedAnd0IsNot() throws Exception {
        // The third track's download fails: -1 from the cache
        cell(2).performClick();
        host.run();
        assertEquals(activity.tracks.get(2).url, recordedError());
        assertNull(activity.mediaPlayer);

        TrackResolver.ItemListener listener = activity.createItemListener(activity.tracks.get(0));
        listener.onError("minus three", -3);
        assertEquals("minus three", recordedError());
        listener.onError("zero", 0);
        assertEquals("minus three", recordedError());
    }

    private View cell(int position) {
        return activity.trackGrid.getChildAt(position);
    }

    // Taps the track and runs its download; the path of the file it plays
    private String play(int position) {
        cell(position).performClick();
        host.run();
        return activity.tracks.get(position).path;
    }

    // Robolectric's removeDialog forgets a dialog without dismissing it
    private Dialog dialog(int id) {
        return shadowOf(activity).getDialogById(id);
    }

    // Dialog 2 shows in place of dialog 3
    private boolean infoDialogShown() {
        return dialog(3) == null && dialog(2) != null && dialog(2).isShowing()
            && activity.getString(R.string.track_info).equals(shadowOf((AlertDialog) dialog(2)).getTitle().toString());
    }

    // The tags are read on another thread: waits for its answer on the main looper
    private static void awaitOnMainThread(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Object recordedError() throws Exception {
        return activity.getClass().getDeclaredField(errorField).get(activity);
    }
}
