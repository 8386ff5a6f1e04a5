/*
 * Drives verifyTemplate through the bound MyService binder while the access-controller program
 * answers on the network. Each test then checks the binder's returned string, the JSON result log
 * that the log service receives, the Intent that starts MainActivity, and what the controller
 * printed. Each test starts the controller with the swipes it should hold, and the last swipe is
 * the record compared with the request. In the log, result 1 is a match, 0 is a mismatch or a
 * missing swipe, and -1 is an unreachable controller.
 */
package hk.com.dalnorix.ussfaceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LogServiceStandIn;

/** verifyTemplate through MyService's binder, against the controller and log-service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ControllerVerificationTest {
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    private LogServiceStandIn log;
    private MyService.BioTemplateServiceBinder binder;
    private Rig.Controller controller;

    @Before
    public void setUp() {
        Rig.putSettings("server_ip", Rig.CONTROLLER_IP, "auto_sync_time", "N");
        log = Rig.installLogService();
        binder = Rig.bindMyService();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.stop();
        }
    }

    /** Waits for the n-th result log; answers it and the message that MainActivity was started with. */
    private String[] logAndMessage(int n) throws Exception {
        Rig.idleUntil(() -> log.resultLogs.size() >= n);
        // getNextStartedActivity removes the Intent it returns, so successive calls answer the
        // MainActivity starts in order.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return new String[]{log.resultLogs.get(n - 1), started.getStringExtra("SubmitResult")};
    }

    @Test
    public void matchingFaceOpensTheDoorLogsAndShowsSuccess() throws Exception {
        controller = new Rig.Controller("12345:1");
        String answer = Rig.verify(binder, "1001", "CWR00012345", "AABBCCDD");
        // The binder answers at once; the log and the MainActivity start come later, hence the
        // wait on the main looper.
        assertTrue(answer, answer.startsWith("{\"CWRNo\":\"CWR00012345\",\"Result\":\"1\""));

        Rig.idleUntil(() -> !log.resultLogs.isEmpty());
        assertEquals("{\"SessionID\":\"1001\",\"CWRNo\":\"CWR00012345\",\"Result\":\"1\",\"Datetime\":\"" + TODAY + "\"}",
                log.resultLogs.get(0));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("CWR00012345:\n面形辨識: 成功!", started.getStringExtra("SubmitResult"));
        // Building MainActivity from the captured Intent checks that the screen shows the text the
        // service sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals("CWR00012345:\n面形辨識: 成功!", ((TextView) main.findViewById(R.id.text_submit_result)).getText().toString());
        // stop ends the process first, so the printed lines are complete when searched.
        assertTrue(controller.stop().contains("opened door 1"));
    }

    @Test
    public void anotherWorkersSwipeIsNotMatchedAndOpensNoDoor() throws Exception {
        controller = new Rig.Controller("99999:1");
        Rig.verify(binder, "1002", "CWR00012345", "AABBCCDD");
        String[] logAndMessage = logAndMessage(1);
        assertTrue(logAndMessage[0], logAndMessage[0].contains("\"Result\":\"0\""));
        assertTrue(logAndMessage[1], logAndMessage[1].startsWith("CWR00012345:\n面形與工人注冊局讀咭機的結果不匹配!"));
        // Ref3 shows the swiped card 99999 as eight hex digits, 0001869F, then in decimal.
        assertTrue(logAndMessage[1], logAndMessage[1].endsWith("Ref3: 0001869F, 99999"));
        assertFalse(controller.stop().contains("opened door"));
    }

    @Test
    public void cardSerialMatchesOnlyAtTheDoorSet() throws Exception {
        // The test expects a match only when the swipe's door equals this door_id setting.
        Rig.putSettings("door_id", "2");
        controller = new Rig.Controller("305419896:2"); // 0x12345678, read back byte by byte as 78563412
        Rig.verify(binder, "1003", "CWR00000001", "78563412");
        String[] logAndMessage = logAndMessage(1);
        assertTrue(logAndMessage[0], logAndMessage[0].contains("\"Result\":\"1\""));
        assertEquals("CWR00000001:\n面形辨識: 成功!", logAndMessage[1]);

        // A new swipe of the same card at door 1 becomes the last record, so the next request
        // fails on the door alone.
        controller.swipe("305419896:1");
        Rig.verify(binder, "1004", "CWR00000001", "78563412");
        logAndMessage = logAndMessage(2);
        assertTrue(logAndMessage[0], logAndMessage[0].contains("\"Result\":\"0\""));
        assertEquals("CWR00000001:\n未先作面形辦識!", logAndMessage[1]);
        String printed = controller.stop();
        assertTrue(printed, printed.contains("opened door 2") && !printed.contains("opened door 1"));
    }

    @Test
    public void controllerWithNoSwipeAsksForAFaceScanFirst() throws Exception {
        // With no swipe, the last-record reply leaves its record fields at zero, and the message
        // is the same as for a wrong-door swipe.
        controller = new Rig.Controller();
        Rig.verify(binder, "1005", "CWR00012345", "AABBCCDD");
        String[] logAndMessage = logAndMessage(1);
        assertTrue(logAndMessage[0], logAndMessage[0].contains("\"Result\":\"0\""));
        assertEquals("CWR00012345:\n未先作面形辦識!", logAndMessage[1]);
    }

    @Test
    public void unreachableControllerIsReported() throws Exception {
        // No controller runs here, so the request gets no answer.
        Rig.verify(binder, "1006", "CWR00012345", "AABBCCDD");
        String[] logAndMessage = logAndMessage(1);
        assertTrue(logAndMessage[0], logAndMessage[0].contains("\"Result\":\"-1\""));
        assertEquals("CWR00012345:\n無法與面形辨識機連接!", logAndMessage[1]);
    }

    @Test
    public void emptyCwrNumberOnlyLogs() throws Exception {
        controller = new Rig.Controller("12345:1");
        String answer = Rig.verify(binder, "1007", "", "AABBCCDD");
        assertTrue(answer, answer.startsWith("{\"CWRNo\":\"\",\"Result\":\"1\""));
        // Idling once runs any queued main-looper work, so a log or start posted for the empty
        // number would show before these checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.resultLogs.isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The controller never printed a last-record line, so the empty number was not even looked
        // up.
        assertFalse(controller.stop().contains("last record"));
    }

    @Test
    public void controllerClientReadsTheLastRecordFromTheReply() throws Exception {
        controller = new Rig.Controller("12345:1", "305419896:2");
        // Uses the controller client directly, with the serial, address and port the process was
        // started with; the later of the two swipes is the record read back.
        KoView32BitAC client = new KoView32BitAC(223100269, Rig.CONTROLLER_IP, 60000);
        assertTrue(client.GetLastRecord());
        // The record number is the controller's swipe count, which is 2 here.
        assertEquals(2L, (long) client.GetNumberOfRecFromRecvBuffer());
        assertEquals(305419896L, (long) client.GetCardIDFromRecvBuffer());
        // The face user id is the card number in hex: 305419896 gives 12345678.
        assertEquals("12345678", client.GetFaceUserIDFromRecvBuffer());
        assertEquals(2L, (long) client.GetDoorIDFromRecvBuffer());
        // The swipe time was taken when the controller started, so only the day is checked.
        assertTrue(client.GetTimestampFromRecvBuffer(), client.GetTimestampFromRecvBuffer().startsWith(TODAY + " "));
    }
}
