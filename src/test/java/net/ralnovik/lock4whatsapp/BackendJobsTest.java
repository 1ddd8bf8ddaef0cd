/*
 * Drives feedback sending, the more-apps list and the daily config fetch over HTTP against the
 * local backend TestSupport starts before each test. Failure cases point the http.proxyPort system
 * property elsewhere and restore it in finally, so later tests reach the backend again. Waits go
 * through TestSupport.waitFor, since results arrive asynchronously.
 */
package net.ralnovik.lock4whatsapp;

import static net.ralnovik.lock4whatsapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ralnovik.base.BaseConstants;
import net.ralnovik.base.recommendation.MoreAppActivity;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.feedback.FeedbackActivity;
import net.ralnovik.lock4whatsapp.service.WorkerIntentService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Feedback, more apps and the daily config, against the backend stand-in (stubs/backend).
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    private static String feedbackFile() throws Exception {
        // Returns the whole feedback file, or an empty string before it exists, so a run can
        // compare against what it found first.
        return TestSupport.FEEDBACK.exists()
                ? new String(Files.readAllBytes(TestSupport.FEEDBACK.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void feedbackReachesTheServerThenTheScreenCloses() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) feedback.findViewById(R.id.toolbar);
        String before = feedbackFile();

        toolbar.getMenu().performIdentifierAction(R.id.action_send_feedback, 0);
        // Sending with no content only shows a prompt, and nothing is appended to the file.
        assertEquals(app.getString(R.string.please_input_feedback_content), ShadowToast.getTextOfLatestToast());

        // The nanosecond stamp makes this run's text unique, and &, = and % are characters that
        // form encoding must escape on the way.
        String content = "Works well & fast = 100% " + System.nanoTime();
        ((TextView) feedback.findViewById(R.id.edit_email)).setText("me@example.org");
        ((TextView) feedback.findViewById(R.id.edit_text)).setText(content);
        toolbar.getMenu().performIdentifierAction(R.id.action_send_feedback, 0);
        assertTrue(waitFor(feedback::isFinishing, 5000));
        assertEquals(app.getString(R.string.thank_for_feedback), ShadowToast.getTextOfLatestToast());
        // Each send appends "mail:", then "content:", each on its own line, and a blank line.
        assertEquals(before + "mail: me@example.org\ncontent: " + content + "\n\n", feedbackFile());
    }

    @Test
    public void feedbackWithTheServerDownSaysSoAndStays() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((TextView) feedback.findViewById(R.id.edit_text)).setText("hello");
        String port = System.getProperty("http.proxyPort");
        // With the proxy at 18081 the request fails, the network toast shows and the screen stays
        // open.
        System.setProperty("http.proxyPort", "18081");
        try {
            ((Toolbar) feedback.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send_feedback, 0);
            String failed = app.getString(R.string.network_failed);
            // The failure toast comes asynchronously, so the test polls for it for up to 5 s.
            assertTrue(waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void moreAppsListsTheAppsNotInstalledByIndexAndOpensTheStore() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "net.ralnovik.cleaner";
        // Installed apps are left out of the list, leaving two rows in the server's index order.
        shadowOf(app.getPackageManager()).installPackage(installed);
        MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
        ListView list = (ListView) more.findViewById(R.id.list_view);

        // Rows appear after the fetch, so the test polls up to 5 s for two children.
        assertTrue(waitFor(() -> list.getChildCount() == 2, 5000));
        assertEquals("Quick Notes", ((TextView) list.getChildAt(0).findViewById(R.id.text_app_name)).getText().toString());
        assertEquals("Weather Now", ((TextView) list.getChildAt(1).findViewById(R.id.text_app_name)).getText().toString());
        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.image_app_icon);
        // Row icons load separately, after the rows themselves.
        assertTrue(waitFor(() -> icon.getDrawable() != null, 5000));

        list.performItemClick(list.getChildAt(1), 1, 0);
        // Tapping a row starts a market details link for that row's package.
        assertEquals("market://details?id=net.ralnovik.weather", shadowOf(more).getNextStartedActivity().getDataString());
        // Makes started activities need a resolving handler; none exists, so the next tap shows
        // the store-not-installed toast.
        shadowOf(app).checkActivities(true);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(app.getString(R.string.bb_google_play_not_installed), ShadowToast.getTextOfLatestToast());

        // The home button closes the screen.
        shadowOf(more).clickMenuItem(android.R.id.home);
        assertTrue(more.isFinishing());
    }

    @Test
    public void moreAppsWithAMalformedAnswerStaysEmpty() throws Exception {
        AtomicBoolean served = new AtomicBoolean();
        // A local server that answers every request with a small HTML page.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 18082), 0);
        busy.createContext("/", exchange -> {
            byte[] page = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            served.set(true);
        });
        busy.start();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "18082");
        try {
            MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
            // Waits until the request actually reached this server, then checks for one second
            // that the list stays empty.
            assertTrue(waitFor(served::get, 5000));
            assertFalse(waitFor(() -> ((ListView) more.findViewById(R.id.list_view)).getCount() > 0, 1000));
        } finally {
            System.setProperty("http.proxyPort", port);
            busy.stop(0);
        }
    }

    @Test
    public void dailyConfigIsStoredThenAppliedAtTheNextStart() throws Exception {
        // Building the main activity schedules the config alarm; its saved intent then runs
        // directly through the service, as the alarm would.
        Robolectric.buildActivity(net.ralnovik.lock4whatsapp.modules.main.LockMainActivity.class).setup();
        Intent alarmIntent = shadowOf(TestSupport.scheduledAlarm(WorkerIntentService.class,
                WorkerIntentService.ACTION_GET_APP_CONFIG).operation).getSavedIntent();
        // handleIntent runs the service's work on the test thread, so the stored values can be
        // read right after.
        Robolectric.buildIntentService(WorkerIntentService.class, alarmIntent).create().handleIntent();

        SharedPreferences prefs = Constants.SharedPrefs.get(app);
        // The fetched config is stored in preferences first.
        assertEquals("inmobi-account-0001", prefs.getString(Constants.SharedPrefs.INMOBI_ACCOUNT_ID_KEY, null));
        assertEquals(1234567890L, prefs.getLong(Constants.SharedPrefs.INMOBI_PLACEMENT_ID_KEY, 0));
        assertEquals("2", prefs.getString(Constants.SharedPrefs.AD_DISPLAY_INDEX, null));

        // A second onCreate reads the stored values into the static account fields.
        app.onCreate();
        assertEquals("ca-app-pub-0000000000000000/1111111111", BaseConstants.Accounts.ADMOB_BANNER_AD_UNIT_ID);
        assertEquals("inmobi-account-0001", BaseConstants.Accounts.INMOBI_ACCOUNT_ID);
        assertEquals(1234567890L, BaseConstants.Accounts.INMOBI_PLACEMENT_ID);

        // the InMobi pair is applied only when both halves are set
        prefs.edit().putString(Constants.SharedPrefs.INMOBI_ACCOUNT_ID_KEY, "other")
                .putLong(Constants.SharedPrefs.INMOBI_PLACEMENT_ID_KEY, 0).commit();
        // A placement of 0 counts as unset, so the earlier account stays.
        app.onCreate();
        assertEquals("inmobi-account-0001", BaseConstants.Accounts.INMOBI_ACCOUNT_ID);
    }
}
