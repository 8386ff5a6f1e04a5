/*
 * Tests faceIDVerification against a local HTTP server that knows one CWR number and records each
 * query string it gets. Each test first runs verifyTemplate, waits for its result log and discards
 * its MainActivity start. It then calls faceIDVerification and reads the second log and the next
 * started Intent.
 */
package hk.com.dalnorix.ussfaceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.LogServiceStandIn;
import standin.VerificationServerStandIn;

/** faceIDVerification (Volley) against the verification server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpVerificationTest {
    private VerificationServerStandIn server;
    private LogServiceStandIn log;
    private MyService.BioTemplateServiceBinder binder;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the real port is read back, then written to the settings before the
        // service is created.
        server = new VerificationServerStandIn(0, "CWR00012345");
        Rig.putSettings("server_ip", "127.0.0.1", "server_port", String.valueOf(server.getPort()),
                "dev_id", "7", "auto_sync_time", "N");
        log = Rig.installLogService();
        binder = Rig.bindMyService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** verifyTemplate for the worker, then faceIDVerification; answers the second result log and message. */
    private String[] verifyOverHttp(String sessionId, String cwrNo) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Rig.verify(binder, sessionId, cwrNo, "AABBCCDD");
        // Only the count matters here; the first log and start belong to verifyTemplate and are
        // skipped.
        Rig.idleUntil(() -> log.resultLogs.size() == 1);
        app.getNextStartedActivity();
        binder.faceIDVerification();
        Rig.idleUntil(() -> log.resultLogs.size() == 2);
        return new String[]{log.resultLogs.get(1), app.getNextStartedActivity().getStringExtra("SubmitResult")};
    }

    @Test
    public void workerTheServerKnowsIsVerified() throws Exception {
        String[] logAndMessage = verifyOverHttp("2001", "CWR00012345");
        // The query carries the session, CWR number and serial given to verifyTemplate, then
        // DARDevID from the dev_id setting.
        assertEquals("SessionID=2001&CWRNO=CWR00012345&SerialNo=AABBCCDD&DARDevID=7", server.queries.get(0));
        assertTrue(logAndMessage[0], logAndMessage[0].contains("\"SessionID\":\"2001\",\"CWRNo\":\"CWR00012345\",\"Result\":\"1\""));
        assertEquals("CWR00012345:\n面形辨識: 成功!", logAndMessage[1]);
    }

    @Test
    public void workerTheServerDoesNotKnowIsNotMatched() throws Exception {
        // CWR00054321 is not the number the server was started with, so the log must show 0.
        String[] logAndMessage = verifyOverHttp("2002", "CWR00054321");
        assertTrue(logAndMessage[0], logAndMessage[0].contains("\"Result\":\"0\""));
        assertTrue(logAndMessage[1], logAndMessage[1].startsWith("CWR00054321:\n面形與工人注冊局讀咭機的結果不匹配!"));
    }

    @Test
    public void noServerIsReportedAsUnreachable() throws Exception {
        // With the server stopped before any request, the connection fails, and the test expects
        // -1 and the same message as for an unreachable controller.
        server.stop();
        String[] logAndMessage = verifyOverHttp("2003", "CWR00012345");
        assertTrue(logAndMessage[0], logAndMessage[0].contains("\"Result\":\"-1\""));
        assertEquals("CWR00012345:\n無法與面形辨識機連接!", logAndMessage[1]);
    }
}
