/*
 * Helpers that put the app in a known state for Robolectric tests: settings in the app's shared
 * preferences, a log service that bindService resolves, a fresh MyService binder, and binder calls
 * made the way a remote client makes them. Controller runs the access-controller program as a
 * child process in a network namespace. It gathers the program's output lines on a thread for
 * tests to wait on and search. idleUntil, the shared wait, runs queued main-looper work and polls
 * a condition.
 */
package hk.com.dalnorix.ussfaceid;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import hk.raldetec.cwrs.bio.integration.IBioTemplateService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.LogServiceStandIn;

/** What the tests set around the app: its settings, the card-reader app's side, and the controller stand-in. */
final class Rig {
    /** The controller's side of the namespace that stubs/controller-netns.sh makes. */
    static final String CONTROLLER_IP = "10.211.0.2";
    /**
     * The bind mapping and the intent filter below both use this action, so a bind by this action
     * resolves to the returned log object.
     */
    static final String LOG_ACTION = "hk.raldetec.cwrs.bio.integration.log.IBioService";

    private Rig() {
    }

    static void putSettings(String... keysAndValues) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = app.getSharedPreferences(app.getString(R.string.preference_setting_name), Context.MODE_PRIVATE).edit();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // commit writes synchronously, so the values are in place before any later read.
        editor.commit();
    }

    /** Installs the log stand-in as Android would see the card-reader app's log service. */
    static LogServiceStandIn installLogService() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("hk.raldetec.cwrs", "hk.raldetec.cwrs.LogService");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The package manager must know the component and its filter for an Intent with this
        // action to resolve. The shadow then hands back the log object's binder when that Intent
        // is bound.
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(LOG_ACTION));
        LogServiceStandIn log = new LogServiceStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(LOG_ACTION).setComponent(component), component, log);
        return log;
    }

    static MyService.BioTemplateServiceBinder bindMyService() {
        // Each call creates a new MyService and calls onBind directly, with the interface name as
        // the action.
        return (MyService.BioTemplateServiceBinder) Robolectric.buildService(MyService.class).create().get()
                .onBind(new Intent(IBioTemplateService.Stub.DESCRIPTOR));
    }

    /** Calls the binder as the card-reader app does: a Parcel through transact. Answers the reply, read past its exception. */
    static Parcel call(IBinder binder, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token goes first because enforceInterface reads it before any argument.
        data.writeInterfaceToken(IBioTemplateService.Stub.DESCRIPTOR);
        for (Object arg : args) {
            // Arguments that are not Integer are cast to String: any other type throws
            // ClassCastException, and null is written as a null string.
            if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else {
                data.writeString((String) arg);
            }
        }
        assertTrue(binder.transact(code, data, reply, 0));
        // Rewinds before reading; readException rethrows an exception the service wrote, and
        // otherwise leaves the position at the result.
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    static String verify(IBinder binder, String sessionId, String cwrNo, String serialNo) throws RemoteException {
        return call(binder, IBioTemplateService.Stub.TRANSACTION_verifyTemplate,
                sessionId, cwrNo, "template", "2026-12-01", "W01", serialNo, "2030-12-31").readString();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets work the service posted to the main thread finish before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The access controller stand-in, run in its namespace at the default port and serial; keeps what it prints. */
    static final class Controller {
        final List<String> lines = new CopyOnWriteArrayList<>();
        private final Process process;
        private final Thread reader;

        Controller(String... swipes) throws Exception {
            List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "koview-ac",
                    System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                    "standin.AccessControllerStandIn", CONTROLLER_IP, "60000", "223100269"));
            command.addAll(Arrays.asList(swipes));
            // Standard error is merged in, so a failure's output also lands in lines.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception ignored) {
                    // the process ended
                }
            });
            reader.start();
            // Returns only once the process prints that it is listening, so no request is sent
            // before its socket is bound.
            idleUntil(() -> lines.toString().contains("listening on"));
        }

        void swipe(String cardColonDoor) throws Exception {
            // Waiting for any new line after this count confirms the process read the swipe before
            // the test sends a request.
            int before = lines.size();
            process.getOutputStream().write((cardColonDoor + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
            idleUntil(() -> lines.size() > before);
        }

        /** Ends the stand-in; answers all that it printed. */
        String stop() throws Exception {
            // destroy, waitFor and the bounded join let the reader drain the output before lines
            // is returned.
            process.destroy();
            process.waitFor();
            reader.join(5000);
            return lines.toString();
        }
    }
}
