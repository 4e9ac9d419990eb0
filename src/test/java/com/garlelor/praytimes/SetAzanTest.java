/*
 * Exercises the SetAzan sound picker. Its list holds fixed choices, saved downloads, a storage
 * option and sounds listed by a local SoundsServer. The tests cover saving for one prayer or all
 * prayers, picking a file through SelectAzan, the test-playback alarm, and downloading, previewing
 * and deleting online sounds, plus downloads and lists that fail. setUp serves a temp folder
 * through SoundsServer on port 80, and tearDown stops it. rows() turns the list into titles, with
 * "*" marking the checked row, and most assertions compare those.
 */
package com.garlelor.praytimes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.praytimes.utils.DataHelper;
import com.garlelor.praytimes.utils.PrayTime;

import sounds.SoundsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.garlelor.praytimes.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetAzanTest {

    /**
     * Holds a full sound and a shorter variant under short/; the download choice decides which
     * file is fetched.
     */
    private File folder;
    private SoundsServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp("en");
        // AsyncTasks run their body on the calling thread; only the server list needs the polling
        // in open.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        folder = Files.createTempDirectory("sounds").toFile();
        Files.write(new File(folder, "Makkah.mp3").toPath(), new byte[]{1, 2, 3, 4});
        new File(folder, "short").mkdir();
        Files.write(new File(folder, "short/Makkah-short.mp3").toPath(), new byte[]{5, 6});
        server = new SoundsServer(folder, 80).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * time is the prayer index or ALL_PRAYER_TIMES; online says whether to wait for the server's
     * rows.
     */
    private static SetAzan open(int time, boolean online) throws InterruptedException {
        SetAzan activity = Robolectric.buildActivity(SetAzan.class,
                new Intent(RuntimeEnvironment.getApplication(), SetAzan.class).putExtra("time", time)).setup().get();
        // the online list arrives on the main looper
        for (int i = 0; i < 100 && rows(activity).size() < 10 && online; i++) {
            Thread.sleep(50);
            idle();
        }
        return activity;
    }

    /** Each row's title, with "*" in front of a checked one. */
    private static List<String> rows(SetAzan activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView check = row.findViewById(R.id.check);
            // A row with no check view counts as unchecked; a checked row shows the ic_checked
            // drawable.
            boolean checked = check != null && shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.ic_checked;
            TextView name = row.findViewById(R.id.name);
            // Rows without a name view, such as headers, must themselves be TextViews to supply
            // the title.
            rows.add((checked ? "*" : "") + (name != null ? name : (TextView) row).getText());
        }
        return rows;
    }

    /**
     * Compares titles with "*" removed, so a checked row is still found.
     */
    private static View row(SetAzan activity, String title) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).replace("*", "").equals(title))
                return list.getAdapter().getView(i, null, list);
        throw new AssertionError(title + " not in " + rows);
    }

    private static void pick(SetAzan activity, String title) {
        // Selection goes through the row's itemclick view, not through a list item click.
        row(activity, title).findViewById(R.id.itemclick).performClick();
    }

    @Test
    public void choosesAndSavesTheSoundOfOnePrayer() throws Exception {
        PrayTimes main = Robolectric.buildActivity(PrayTimes.class).setup().get();
        ListView times = main.findViewById(R.id.lstTimes);
        // Position 2 of the main times list is the dhuhr row; tapping it starts SetAzan with that
        // prayer index.
        times.performItemClick(times.getAdapter().getView(2, null, times), 2, times.getAdapter().getItemId(2));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PrayTime.dhuhr, request.getIntExtra("time", 0));

        // The intent from the main screen is reused, so SetAzan gets exactly the extra the main
        // screen sent.
        SetAzan activity = Robolectric.buildActivity(SetAzan.class, request).setup().get();
        for (int i = 0; i < 100 && rows(activity).size() < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        // With no sound saved, "Stop notifications" is the checked row.
        assertEquals(List.of("Saved sounds", "*Stop notifications", "Alert only", "Notification tone", "Azan 1", "Azan 2",
                "Azan 3", "From storage", "Download", "Makkah"), rows(activity));
        pick(activity, "Azan 2");
        assertTrue(rows(activity).contains("*Azan 2"));
        assertFalse(rows(activity).contains("*Stop notifications"));
        // Saving finishes with RESULT_OK and stores "azan2" for dhuhr.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("azan2", MyApp.getUserSettings().getAzanSoundString(PrayTime.dhuhr));

        // Sending the result back to the main screen redraws its list, and the dhuhr row then
        // shows the alert-sound icon.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        times = main.findViewById(R.id.lstTimes);
        ImageView icon = times.getAdapter().getView(2, null, times).findViewById(R.id.sound_icon);
        assertEquals(R.drawable.ic_alert_sound, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void allPrayersSaveAndStop() throws Exception {
        // Saving Azan 1 for all prayers stores it for fajr and maghrib, leaves asr null and turns
        // show_notifi on.
        SetAzan activity = open(SetAzan.ALL_PRAYER_TIMES, false);
        pick(activity, "Azan 1");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals("azan1", MyApp.getUserSettings().getAzanSoundString(PrayTime.fajr));
        assertEquals("azan1", MyApp.getUserSettings().getAzanSoundString(PrayTime.maghrib));
        assertNull(MyApp.getUserSettings().getAzanSoundString(PrayTime.asr));
        assertTrue(prefs().getBoolean("show_notifi", false));

        // On reopening, the saved choice is checked. Stop notifications turns notifications and
        // show_notifi off and leaves no alarm.
        activity = open(SetAzan.ALL_PRAYER_TIMES, false);
        assertTrue(rows(activity).contains("*Azan 1"));
        pick(activity, "Stop notifications");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertFalse(MyApp.getUserSettings().showAzanNotification());
        assertFalse(prefs().getBoolean("show_notifi", true));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void picksAFileFromStorage() throws Exception {
        // The external storage directory gets an Azans folder holding an mp3 and a text file.
        File sound = new File(Environment.getExternalStorageDirectory(), "Azans/Madina.mp3");
        sound.getParentFile().mkdirs();
        Files.write(sound.toPath(), new byte[]{1});
        Files.write(new File(sound.getParentFile(), "notes.txt").toPath(), new byte[]{1});
        SetAzan activity = open(PrayTime.fajr, false);
        pick(activity, "From storage");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        SelectAzan select = Robolectric.buildActivity(SelectAzan.class, request).setup().get();
        // SelectAzan's list is the first child of the content view.
        ListView files = (ListView) ((android.view.ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        click(files, "Azans");
        // Only the parent entry ".." and the mp3 are listed; notes.txt is not.
        assertEquals(List.of("..", "Madina.mp3"), items(files));
        click(files, "Madina.mp3");
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        // SelectAzan's result intent is handed back to SetAzan. Afterwards only "From storage" is
        // checked, and saving stores the file's absolute path.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        List<String> checked = new ArrayList<>();
        for (String row : rows(activity))
            if (row.startsWith("*"))
                checked.add(row);
        assertEquals(List.of("*From storage"), checked);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(sound.getAbsolutePath(), MyApp.getUserSettings().getAzanSoundString(PrayTime.fajr));
    }

    /**
     * The adapter items are plain strings: file names and "..".
     */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add((String) list.getAdapter().getItem(i));
        return items;
    }

    private static void click(ListView list, String item) {
        // The position is that of the first item with exactly this text.
        int i = items(list).indexOf(item);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void testPlaysTheChoiceTwoSecondsAhead() throws Exception {
        SetAzan activity = open(PrayTime.maghrib, false);
        pick(activity, "Azan 3");
        // now is read before the click. The alarm must fall within 1000 ms of now + 2000.
        long now = System.currentTimeMillis();
        shadowOf(activity).clickMenuItem(R.id.action_test);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 2000) < 1000);
        // The alarm's intent carries the prayer index and the sound as an android.resource URI of
        // the raw resource.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PrayTime.maghrib, fired.getIntExtra("prayer", 0));
        assertEquals("android.resource://com.garlelor.praytimes/" + R.raw.azan3, fired.getStringExtra("sound"));
    }

    @Test
    public void downloadsPreviewsAndDeletesAnOnlineSound() throws Exception {
        SetAzan activity = open(PrayTime.fajr, true);
        // Download offers a choice. Item 0 fetches short/Makkah-short.mp3, so the saved file is 2
        // bytes, and its row "Makkah - Takbeer" appears just above "From storage".
        row(activity, "Makkah").findViewById(R.id.btn_download).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // The first saved sound in the database is the one just downloaded.
        SetAzan.SoundRow download = new DataHelper(activity).getSavedAzan().get(0);
        File saved = new File(download.file);
        assertEquals("Makkah-short.mp3", saved.getName());
        assertEquals(2, saved.length());
        List<String> rows = rows(activity);
        assertEquals("Makkah - Takbeer", rows.get(rows.indexOf("From storage") - 1));

        ((TextView) row(activity, "Makkah").findViewById(R.id.name)).performClick();
        // Tapping the name opens a menu; item 1 shows a dialog titled "Preview" with the sound's
        // name as its message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Preview", shadowOf(preview).getTitle().toString());
        assertEquals("Makkah", shadowOf(preview).getMessage().toString());

        // Delete asks for confirmation. The positive button removes the file and the row, and the
        // sound count goes back to the 4 the test expects without downloads.
        row(activity, "Makkah - Takbeer").findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(saved.exists());
        assertEquals(4, new DataHelper(activity).getSounds().length);
        assertFalse(rows(activity).contains("Makkah - Takbeer"));
    }

    @Test
    public void failedDownloadAndMissingServerAddNothing() throws Exception {
        SetAzan activity = open(PrayTime.fajr, true);
        // The list has already loaded, so deleting Makkah.mp3 now makes the full-file download
        // (item 1) fail with HTTP 404. A toast shows and the count stays at 4.
        new File(folder, "Makkah.mp3").delete();
        row(activity, "Makkah").findViewById(R.id.btn_download).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Download error: Server returned HTTP 404", ShadowToast.getTextOfLatestToast());
        assertEquals(4, new DataHelper(activity).getSounds().length);

        // With the server stopped, the list ends at "Download" with no online rows; the sleep lets
        // the failed request finish first.
        server.stop();
        activity = open(PrayTime.fajr, false);
        Thread.sleep(500);
        idle();
        assertEquals("Download", rows(activity).get(rows(activity).size() - 1));

        // Answers 200 with HTML in place of a sound list. The latch proves the request was made,
        // and the list still ends at "Download".
        HttpServer nonsense = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        CountDownLatch asked = new CountDownLatch(1);
        nonsense.createContext("/", exchange -> {
            asked.countDown();
            byte[] body = "<html>not a list</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        nonsense.start();
        try {
            activity = open(PrayTime.fajr, false);
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            Thread.sleep(300);
            idle();
            assertEquals("Download", rows(activity).get(rows(activity).size() - 1));
        } finally {
            nonsense.stop(0);
        }
    }
}
