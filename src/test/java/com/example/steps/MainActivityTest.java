/*
 * Drives MainActivity under Robolectric against one MockWebServer, which answers both the start-up
 * version check and the step requests. Each test starts with launch, which points the steps.server
 * property at the server and queues the version reply, so that reply is the first one consumed.
 * submit queues one more reply for each click. Work from other threads is awaited by polling and
 * idling the main looper, and any exception that no thread catches is recorded and fails the test
 * in the @After check.
 */
package com.example.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * As a rule, the server starts before each test and shuts down after it; queued responses are
     * served in order.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    private MainActivity activity;

    /**
     * Copy-on-write because the handler adds from whichever thread crashed while the test thread
     * reads the list.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    /** An exception that no thread catches ends the app on a device. */
    @Before
    public void recordCrashes() {
        // The default handler is process-wide, so it also sees crashes on threads the app starts;
        // it is set again before each test so it fills that test's list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void noCrash() {
        // Comparing with an empty list puts the recorded exceptions into the failure message.
        assertEquals(List.of(), crashes);
    }

    /** Starts the activity with the server answering its update check with the given version. */
    private void launch(String version) throws InterruptedException {
        // Set before the activity is built; the first request, checked below, has to reach this
        // server.
        System.setProperty("steps.server", "http://" + server.getHostName() + ":" + server.getPort());
        // Queued first, so it answers the update check: tests pass "1" where no update should be
        // offered and "2" where one should.
        server.enqueue(new MockResponse().setBody(version));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // takeRequest returns null after 5 s without a request, which fails here with
        // NullPointerException; taking this request also keeps it out of submit's later
        // takeRequest.
        assertEquals("/api", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    private Fragment select(int position) {
        ((Spinner) activity.findViewById(R.id.spinner_simple)).setSelection(position);
        // The selection callback and the fragment change run on the main looper, so idle is needed
        // before the fragment is in R.id.head.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.head);
    }

    /** Types the id and steps, clicks the button and returns the request that it sends, or null. */
    private RecordedRequest submit(int idField, int stepsField, int button, String id, String steps, MockResponse reply) throws InterruptedException {
        ((EditText) activity.findViewById(idField)).setText(id);
        ((EditText) activity.findViewById(stepsField)).setText(steps);
        // Queued before the click, because the request may leave at once from another thread.
        server.enqueue(reply);
        activity.findViewById(button).performClick();
        // Returns null if nothing arrives within 2 s, which is how shortIdSendsNothing shows that
        // no request was sent.
        return server.takeRequest(2, TimeUnit.SECONDS);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds 50 ms apart, about 5 s, each running posted main-looper tasks; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the toast and for the fragments' request threads to end. */
    private static void awaitToast(String text) throws InterruptedException {
        // Also requires that no live thread has a frame in a class whose name starts with
        // com.example.steps.Wechat, so an earlier toast cannot end the wait while a request is
        // still running and might crash after the test.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()) && Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(frame -> frame.getClassName().startsWith("com.example.steps.Wechat")));
    }

    private AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The cast assumes the AndroidX AlertDialog, which the button lookups in the dialog tests
        // rely on.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("检测到一个重要更新！", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void spinnerSwitchesFragments() throws InterruptedException {
        launch("1");
        assertTrue(select(0) instanceof WechatApi1);
        assertEquals("已切换至WeChatSingleOneApi", ShadowToast.getTextOfLatestToast());
        assertTrue(select(1) instanceof WechatApi2);
        assertEquals("已切换至WeChatSingleTwoApi", ShadowToast.getTextOfLatestToast());
        // Positions 2, 3 and 4 all show WechatApi3; only the toast tells them apart.
        assertTrue(select(2) instanceof WechatApi3);
        assertEquals("已切换至WeChatAutoOneApi", ShadowToast.getTextOfLatestToast());
        assertTrue(select(3) instanceof WechatApi3);
        assertEquals("WeChatAutoTwoApi正在研发", ShadowToast.getTextOfLatestToast());
        assertTrue(select(4) instanceof WechatApi3);
        assertEquals("暂未开放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameVersionShowsNoticePopup() throws InterruptedException {
        launch("1");
        // With the same version, 1, the app shows a popup window and no dialog.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedCheckShowsNoticePopup() throws InterruptedException {
        // A body that is not a number also ends in the notice popup; the @After check makes sure
        // it causes no crash.
        launch("<html>error</html>");
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
    }

    @Test
    public void newerVersionWithNewlineShowsDialog() throws InterruptedException {
        // The trailing newline must not stop "2" from being read as newer.
        launch("2\n");
        awaitDialog();
    }

    @Test
    public void newerVersionDialogExitFinishes() throws InterruptedException {
        launch("2");
        awaitDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(activity::isFinishing);
    }

    @Test
    public void newerVersionDialogUpdateOpensLink() throws InterruptedException {
        launch("2");
        // The negative button both finishes the activity and starts a VIEW intent, whose host is
        // checked.
        awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("steps-update.example", intent.getData().getHost());
    }

    @Test
    public void singleOneSendsStepsOrMaxAndToastsMessage() throws InterruptedException {
        launch("1");
        // The reply key is spelled "messsage", and its value is what the toast must show.
        RecordedRequest request = submit(R.id.inputid, R.id.inputsnum, R.id.btn2, "1234", "500", new MockResponse().setBody("{\"messsage\":\"ok 500\"}"));
        assertEquals("/update.ashx", request.getPath());
        assertEquals("zyid=1234&steps=500", request.getBody().readUtf8());
        awaitToast("ok 500");
        // With empty steps, the max button fills the field with text containing 88800 but sends
        // -1.
        request = submit(R.id.inputid, R.id.inputsnum, R.id.getMAX, "1234", "", new MockResponse().setBody("{\"messsage\":\"max\"}"));
        assertEquals("默认拉满88800", ((EditText) activity.findViewById(R.id.inputsnum)).getText().toString());
        assertEquals("zyid=1234&steps=-1", request.getBody().readUtf8());
        awaitToast("max");
    }

    @Test
    public void singleTwoSendsQueryAndToastsMsgOrFailure() throws InterruptedException {
        launch("1");
        select(1);
        RecordedRequest request = submit(R.id.inputapi2id, R.id.inputsapi2num, R.id.btnapi2, "ab 12", "700", new MockResponse().setBody("{\"msg\":\"ok 700\"}"));
        // The space in the id arrives as "+" in the query string.
        assertEquals("/API/YunDong.php?type=wx&id=ab+12&step=700", request.getPath());
        awaitToast("ok 700");
        submit(R.id.inputapi2id, R.id.inputsapi2num, R.id.btnapi2, "ab 12", "700", new MockResponse().setResponseCode(500));
        awaitToast("get请求失败");
    }

    @Test
    public void autoOneRegistersAndToastsMsg() throws InterruptedException {
        launch("1");
        select(2);
        // The form-encoded body keeps the order method, username, walk.
        RecordedRequest request = submit(R.id.inputapi3id, R.id.inputsapi3num, R.id.btnapi3, "user1", "9000", new MockResponse().setBody("{\"msg\":\"registered\"}"));
        assertEquals("/api-wechat-operation", request.getPath());
        assertEquals("method=register&username=user1&walk=9000", request.getBody().readUtf8());
        awaitToast("registered");
        // Two more clicks: a body that is not JSON, whose only check is that nothing crashes, and
        // then a reply delayed by 500 ms.
        submit(R.id.inputapi3id, R.id.inputsapi3num, R.id.btnapi3, "user1", "9000", new MockResponse().setBody("Server error"));
        submit(R.id.inputapi3id, R.id.inputsapi3num, R.id.btnapi3, "user1", "9000", new MockResponse().setBody("{\"msg\":\"late\"}").setBodyDelay(500, TimeUnit.MILLISECONDS));
        // Switches fragments while the delayed reply is pending; the toast must still appear, and
        // no crash may follow.
        select(0);
        awaitToast("late");
    }

    @Test
    public void shortIdSendsNothing() throws InterruptedException {
        launch("1");
        // A 3-character id is rejected before sending, so submit waits 2 s and gets null.
        assertNull(submit(R.id.inputid, R.id.inputsnum, R.id.btn2, "123", "500", new MockResponse()));
        assertEquals("请检查卓易id是否合法", ShadowToast.getTextOfLatestToast());
        select(1);
        assertNull(submit(R.id.inputapi2id, R.id.inputsapi2num, R.id.btnapi2, "123", "500", new MockResponse()));
        assertEquals("请检查卓易id/步数是否合法", ShadowToast.getTextOfLatestToast());
        select(2);
        assertNull(submit(R.id.inputapi3id, R.id.inputsapi3num, R.id.btnapi3, "123", "500", new MockResponse()));
        assertEquals("请检查卓易id/步数是否合法", ShadowToast.getTextOfLatestToast());
    }
}
