/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that serves a
 * 20000-byte audio file and an HTML page. Each test starts the service through Host, which
 * delivers the recorded start intents and runs the service's workers. It then checks the service's
 * answers, the files written under the app's files directory and the local broadcasts sent.
 * record() turns those broadcasts into short strings in events, so most checks compare the last
 * string or the whole list. Intents started before host.run() are only recorded, so where a test
 * places run() decides which work has happened by each check.
 */
package com.beltalio.djanjingbanget;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String X = "com.beltalio.djanjingbanget.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final byte[] audio = new byte[20000];
    private final LocalHttpServer server = new LocalHttpServer(0)
        .serve("/a.mp3", "audio/mpeg", audio)
        .serve("/page", "text/html", "<html></html>".getBytes());
    private final String url = server.url("/a.mp3");
    private final List<String> events = new ArrayList<>();

    public AudioCacheServiceTest() throws Exception {
        // One non-zero byte, so the content check below cannot pass on a file of zeros of the
        // right length.
        audio[1234] = 7;
    }

    @After
    public void tearDown() {
        host.destroyAll();
        server.close();
    }

    // Starts the service as the app does and records its broadcasts
    private AudioCacheService start() {
        // Recording starts only after run() has handled START, so events holds nothing from the
        // start itself.
        app.startService(command("START"));
        host.run();
        record();
        return host.service(AudioCacheService.class);
    }

    private Intent command(String action) {
        return new Intent(X + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
    }

    // Each broadcast as "NAME value [message]"; PROGRESS as the notification's progress
    private void record() {
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        // Intents sent with the default category match only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED LOADED SAVED ERROR".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // The text after the last dot, e.g. "DOWNLOADED" for X +
                // "AudioCache.broadcast.DOWNLOADED".
                String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                if (name.equals("PROGRESS")) {
                    // A PROGRESS broadcast is recorded from the download notification's current
                    // progress, e.g. "PROGRESS 20000/20000" once the whole file is in.
                    Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                    events.add(name + " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                        + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                    return;
                }
                String value = null;
                // The first non-null of these extras, in this order, becomes the value; a
                // STATUS_CHANGE with STATUS QUEUED gives "STATUS_CHANGE QUEUED", and an intent
                // with none of them gives "null".
                for (String extra : new String[] {"STATUS", "TO_PATH", "FILENAME", "FILE"}) {
                    value = value != null ? value : i.getStringExtra(X + "extra." + extra);
                }
                String message = i.getStringExtra(X + "extra.ERROR_MESSAGE");
                // Only an error message is appended, as in "ERROR <url> Unable to delete file
                // <path>".
                events.add(name + " " + value + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    private String cacheFile(String name) throws Exception {
        // The saved cache file, read whole; the checks below look for tab-separated lines in it.
        return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8");
    }

    @Test
    public void downloadsIntoTheCacheAndPlays() throws Exception {
        AudioCacheService service = start();
        // Given as AUTOPLAY_INTENT; checked below as the first broadcast the app sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        app.startService(command("DOWNLOAD").putExtra(X + "extra.FROM_URI", url)
            .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play));
        host.run();

        String path = service.getItemPath(url);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // The request asked for audio content only.
        assertEquals("audio/*", server.lastHeaders().getFirst("Accept"));
        // Exactly one report of the full 20000 bytes must exist; the rest are dropped, since the
        // test does not pin how many partial reports come.
        assertTrue(events.remove("PROGRESS 20000/20000"));
        events.removeIf(e -> e.startsWith("PROGRESS"));
        // Status goes QUEUED, DOWNLOADING, DOWNLOADED, each change broadcast before the matching
        // event carrying the file's path.
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING " + path,
            "STATUS_CHANGE DOWNLOADED", "DOWNLOADED " + path), events);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A cached URL is still accepted but answered from the cache: ALREADY_IN_CACHE with the
        // same path, and no service is started for it.
        assertTrue(service.requestDownload(url));
        host.run();
        assertEquals("ALREADY_IN_CACHE " + path, last());
        assertNull(shadowOf(app).getNextStartedService());

        // A forced overwrite fetches the file anew
        server.serve("/a.mp3", "audio/mpeg", new byte[5000]);
        app.startService(command("DOWNLOAD").putExtra(X + "extra.FROM_URI", url).putExtra(X + "extra.OVERWRITE", true));
        host.run();
        // The file at the same path now holds the new 5000 bytes.
        assertEquals(5000, new File(path).length());
    }

    @Test
    public void cancelReachesTheDownload() {
        AudioCacheService service = start();

        // The cancel is issued before run() lets the download proceed; the item must end
        // CANCELLED, not cached and without a file.
        service.requestDownload(url);
        service.cancelDownload(url);
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deletesACachedItemOrReportsItsPath() throws Exception {
        AudioCacheService service = start();
        service.requestDownload(url);
        host.run();
        File file = new File(service.getItemPath(url));

        // A directory that is not empty cannot be deleted
        file.delete();
        // The cached file becomes a directory holding a child, so deleting it fails.
        new File(file, "x").mkdirs();
        app.startService(command("DELETE").putExtra(X + "extra.FROM_URI", url));
        host.run();
        assertEquals("ERROR " + url + " Unable to delete file " + file, last());
        // The failed delete leaves the item cached.
        assertTrue(service.isCached(url));

        new File(file, "x").delete();
        // True means the request was taken; the deletion and its DELETED broadcast with the file's
        // path come during run().
        assertTrue(service.deleteItem(url));
        host.run();
        assertEquals("DELETED " + file, last());
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savesAfterTheLastDownloadAndWhenChanged() throws Exception {
        AudioCacheService service = start();
        // From here the cache is kept in the file c4, the name SAVED reports.
        service.switchCache("c4");
        service.requestDownload(url);
        host.run();
        // A save follows the end of the last download without any SAVE_CACHE request.
        assertEquals("SAVED c4", last());
        // A saved line starts with the URL, the file's path and true, separated by tabs.
        assertTrue(cacheFile("c4").contains(url + "\t" + service.getItemPath(url) + "\ttrue"));

        // An answer from the cache starts no download: the end of the next one still saves
        String b = server.serve("/b.mp3", "audio/mpeg", audio).url("/b.mp3");
        service.requestDownload(url);
        service.requestDownload(b);
        host.run();
        assertEquals("SAVED c4", last());
        assertTrue(cacheFile("c4").contains(b + "\t" + service.getItemPath(b) + "\ttrue"));
        // Once no download is left the service is out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        events.clear();
        app.startService(command("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.run();
        // Nothing changed since the last save, so no broadcast at all.
        assertEquals(asList(), events);

        Thread.sleep(2); // the change must come a millisecond after the save
        // An unknown key gets an item; its saved line below is key, empty path, false, count 0 and
        // status ERROR.
        service.setItemStatus("k", CacheItem.Status.ERROR);
        app.startService(command("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.run();
        assertEquals("SAVED c4", last());
        assertTrue(cacheFile("c4").contains("k\t\tfalse\t0\tERROR"));

        // A change made after the saver wrote, before its reply, is still unsaved
        service.onStartCommand(command("SAVE_CACHE"), 0, 0);
        // The saver writes the file now, by hand; delivering its reply waits for the next run().
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(2);
        service.setItemStatus("k2", CacheItem.Status.ERROR);
        host.run();
        app.startService(command("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.run();
        assertTrue(cacheFile("c4").contains("k2\t\tfalse\t0\tERROR"));

        // The save of the file switched from does not cover the new file's changes
        Thread.sleep(2);
        // k3 is set after the switch, so it belongs to c6, and the conditional save below must
        // still write c6.
        service.switchCache("c6");
        service.setItemStatus("k3", CacheItem.Status.ERROR);
        host.run();
        app.startService(command("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.run();
        assertEquals("SAVED c6", last());
    }

    @Test
    public void loadsASavedCacheFile() throws Exception {
        AudioCacheService service = start();
        service.switchCache("c5");
        // Count 2, status DOWNLOADED and the flag set, so the loaded item reads as cached below.
        service.setItemState("k", 2, CacheItem.Status.DOWNLOADED);
        service.setItemFlag("k", true);
        app.startService(command("SAVE_CACHE"));
        host.run();
        host.destroyAll();
        // Cache maps are reached by name through static calls, apart from any service instance;
        // clearing c5 makes the load read the file.
        AudioCacheService.putCacheMap("c5", null);

        service = start();
        // Loaded while another file is current, then made current
        app.startService(command("LOAD_CACHE").putExtra(X + "extra.FILENAME", "c5"));
        host.run();
        service.switchCache("c5");
        assertEquals(2, service.getItem("k").count);
        assertTrue(service.isCached("k"));

        // The file changed: loading it again reads it anew
        Files.write(app.getFileStreamPath("c5").toPath(), "k2\t\tfalse\t5\tREADY\n".getBytes(), StandardOpenOption.APPEND);
        // Without FILENAME the current file, c5, is loaded again.
        app.startService(command("LOAD_CACHE"));
        host.run();
        assertEquals("LOADED c5", last());
        assertEquals(5, service.getItem("k2").count);
    }

    @Test
    public void switchesAndMergesCacheFiles() {
        AudioCacheService service = start();
        service.setItemStatus("k1", CacheItem.Status.READY);
        service.switchCache("old");
        // The first switch keeps the items already held, so k1 is still there.
        assertTrue(service.hasItem("k1"));
        host.run();

        service.switchCache("new");
        host.run();
        // Switching to "new" starts from an empty map, while the file "old" exists on disk.
        assertFalse(service.hasItem("k1"));
        assertTrue(app.getFileStreamPath("old").exists());

        service.setItemStatus("k2", CacheItem.Status.READY);
        // The merge loads "old" into the current cache beside k2, deletes the file and leaves k1
        // in the map of "new".
        service.mergeAndDeleteCache("old");
        host.run();
        assertEquals("LOADED old", last());
        assertTrue(service.hasItem("k1") && service.hasItem("k2"));
        assertFalse(app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.getCacheMap("new").contains("k1"));
    }

    @Test
    public void recordsADownloadForAnotherCacheFile() throws Exception {
        AudioCacheService service = start();
        service.switchCache("a");
        service.requestDownload(url);
        // The download was requested while "a" was current but runs only after this switch.
        service.switchCache("b");
        host.run();

        // The result lands in a's map and file, not in the current cache b.
        String path = AudioCacheService.getCacheMap("a").getPath(url);
        assertTrue(events.contains("DOWNLOADED " + path));
        assertTrue(AudioCacheService.getCacheMap("a").isCached(url));
        assertTrue(cacheFile("a").contains(url + "\t" + path + "\ttrue"));
        assertFalse(service.hasItem(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindsAndSetsItems() {
        // Comes before bindService, so the binder handed back is this instance's ServiceBinder.
        host.bind(AudioCacheService.class);
        AudioCacheService[] bound = new AudioCacheService[1];
        // This intent has no action; Host takes it as the bind and does not deliver it as a start.
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.run();
        record();

        bound[0].setItemState("k", 3, CacheItem.Status.QUEUED);
        bound[0].setItemFlag("k", true);
        host.run();
        // Setting count and status only changes the item: the one broadcast is its status change,
        // with no download after it.
        assertEquals(asList("STATUS_CHANGE QUEUED"), events);
        assertEquals(3, bound[0].getItem("k").count);
        assertTrue(bound[0].isCached("k"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void downloadFailsOffLineOrForARefusedType() {
        AudioCacheService service = start();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the request is refused at once, adds no item and starts no
        // service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(url));
        assertFalse(service.hasItem(url));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        String page = server.url("/page");
        // With the network back the request is accepted and fails only once the server answers
        // with text/html.
        assertTrue(service.requestDownload(page));
        host.run();
        assertEquals("ERROR " + page + " Unacceptable MIME type text/html for " + page, last());
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void missingCacheFileIsAnErrorOrSkipped() {
        AudioCacheService service = start();
        service.switchCache("none");
        host.run();
        // The file "none" was never saved; the ERROR broadcast has an empty value and no message.
        assertEquals("ERROR ", last());

        service.mergeAndDeleteCache("gone");
        host.run();
        // After the first merge of the missing file has run, a second one starts no service.
        service.mergeAndDeleteCache("gone");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
