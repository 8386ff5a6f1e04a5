/*
 * Tests that clock commands reach a local terminal server. Its clockSets list holds each clock
 * value it set, and its unreadable list fills when a command cannot be read. The last test drives
 * the once-a-day sync through MyService's binder and checks both the controller's printed lines
 * and the terminal's record.
 */
package hk.com.dalnorix.ussfaceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hk.com.dalnorix.ussfaceidnopwd.HanvonFaceIDNoPwd;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FaceTerminalStandIn;

/** The face terminal's clock through HanvonFaceID and HanvonFaceIDNoPwd, and the daily sync through MyService. */
@RunWith(RobolectricTestRunner.class)
public class ClockSyncTest {
    private static final String PASSWORD = "abcdef";
    private FaceTerminalStandIn terminal;

    private FaceTerminalStandIn startTerminal(String password) throws Exception {
        terminal = new FaceTerminalStandIn(0, password);
        terminal.start();
        return terminal;
    }

    @After
    public void tearDown() throws Exception {
        terminal.close();
    }

    /** Waits for the n-th clock set of the terminal, and answers it. */
    private String nthClockSet(int n) throws Exception {
        // Polls because the terminal may record the set after the client call returns; n counts
        // from one.
        Rig.idleUntil(() -> terminal.clockSets.size() >= n);
        return terminal.clockSets.get(n - 1);
    }

    private static void assertNearNow(String dateTime) throws Exception {
        long set = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime).getTime();
        // Parsed as local time, a sync just made must land within five seconds of now.
        assertTrue(dateTime, Math.abs(System.currentTimeMillis() - set) < 5000);
    }

    @Test
    public void keyedCommandsSetTheClockOnlyWithTheTerminalsPassword() throws Exception {
        startTerminal(PASSWORD);
        new HanvonFaceID("NIL", "127.0.0.1", terminal.getPort(), PASSWORD).syncTime();
        assertNearNow(nthClockSet(1));
        new HanvonFaceID("NIL", "127.0.0.1", terminal.getPort(), PASSWORD).syncTimeFalse();
        assertEquals("2000-01-01 00:00:00", nthClockSet(2));

        // A wrong password must leave the clock alone: once the terminal reports an unreadable
        // command, the count of sets must still be two.
        new HanvonFaceID("NIL", "127.0.0.1", terminal.getPort(), "wrong1").syncTime();
        Rig.idleUntil(() -> !terminal.unreadable.isEmpty());
        assertEquals(2, terminal.clockSets.size());
    }

    @Test
    public void unkeyedCommandsSetTheClockWithoutAPassword() throws Exception {
        startTerminal("");
        new HanvonFaceID("NIL", "127.0.0.1", terminal.getPort(), "").syncTimeFalse();
        assertEquals("2000-01-01 00:00:00", nthClockSet(1));
        new HanvonFaceIDNoPwd("NIL", "127.0.0.1", terminal.getPort()).syncTime();
        assertNearNow(nthClockSet(2));
        assertTrue(terminal.unreadable.isEmpty());
    }

    @Test
    public void serviceSyncsBothClocksOnceADayWhenSetTo() throws Exception {
        startTerminal(PASSWORD);
        Rig.putSettings("server_ip", Rig.CONTROLLER_IP, "faceid_ip", "127.0.0.1",
                "faceid_port", String.valueOf(terminal.getPort()), "faceid_passwd", PASSWORD, "auto_sync_time", "Y");
        // Clearing the static LastSynDate lets a sync run here even if an earlier test in the same
        // JVM already synced today.
        MyService.LastSynDate = "";
        MyService.BioTemplateServiceBinder binder = Rig.bindMyService();
        Rig.Controller controller = new Rig.Controller();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        binder.faceIDKoViewACSynTime();
        Rig.idleUntil(() -> controller.lines.toString().contains("clock set to " + today));
        assertNearNow(nthClockSet(1));

        // A second call on the same day, and a call with auto sync off after the date is cleared,
        // must both skip the sync.
        binder.faceIDKoViewACSynTime();
        Rig.putSettings("auto_sync_time", "N");
        MyService.LastSynDate = "";
        binder.faceIDKoViewACSynTime();
        // A skipped sync leaves no sign to wait for, so a fixed pause gives any stray sync time to
        // show up.
        Thread.sleep(500);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: one occurrence gives two pieces.
        assertEquals(1, controller.stop().split("clock set to", -1).length - 1);
        assertEquals(1, terminal.clockSets.size());
    }
}
