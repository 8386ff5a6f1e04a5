/*
 * Stand-in for the card-reader app's log service (another app): an IBioService that keeps and prints each
 * call it is sent. A test installs it as a service of another package that answers the log action.
 */
package standin;

import hk.raldetec.cwrs.bio.integration.log.IBioService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogServiceStandIn extends IBioService.Stub {
    public final List<String> resultLogs = new CopyOnWriteArrayList<>();
    public final List<String> templates = new CopyOnWriteArrayList<>();

    @Override
    public void resultLog(String logDetail) {
        System.out.println("resultLog: " + logDetail);
        resultLogs.add(logDetail);
    }

    @Override
    public void writeTemplate(String sessionId, String template, int result) {
        System.out.println("writeTemplate: " + sessionId + ", " + template + ", " + result);
        templates.add(sessionId + "," + template + "," + result);
    }
}
