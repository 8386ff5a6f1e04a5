/*
 * Bound service that handles verification requests through an AIDL stub. verifyTemplate stores the
 * caller's card data and reloads the connection settings. It then reads the access controller's
 * last record on the calling thread and sets a result code: "1", "0", "-1" or "3". On a match it
 * opens the configured door, then starts and binds an external log service. When that service
 * connects, the ServiceConnection sends a JSON result log, unbinds, and brings MainActivity to the
 * front with a message for the code. A timer prints a rising counter every 800 ms until the
 * service is destroyed.
 */
package hk.com.dalnorix.ussfaceid;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import hk.raldetec.cwrs.bio.integration.IBioTemplateService;
import hk.raldetec.cwrs.bio.integration.log.IBioService;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {
    /**
     * Day of the last device time sync, as "yyyy-MM-dd". It is static, so it is shared by every
     * binder in the process; empty means no sync has run yet.
     */
    public static String LastSynDate = "";
    private BioTemplateServiceBinder bioTemplateServiceBinder;

    Timer timer = new Timer();
    int counter = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        bioTemplateServiceBinder = new BioTemplateServiceBinder();
        // Runs at once and then every 800 ms on the Timer's own thread, incrementing counter on
        // each tick.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                System.out.println("Service running --------- " + counter++);
            }
        }, 0, 800);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Every client gets the single binder built in onCreate, so all callers share its fields
        // and the result of the latest verification.
        return bioTemplateServiceBinder;
    }

    /**
     * Cancelling the timer stops further ticks once the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Stop the timer
        timer.cancel();
    }

    /**
     * Holds the state of one verification across two steps. verifyTemplate and
     * faceIDVerificationByKoViewAC write the fields, and the conn callback reads them later when
     * the log service connects.
     */
    public class BioTemplateServiceBinder extends IBioTemplateService.Stub {

        private IBioService bioService;
        private String CicDarSessionId = "";
        private String CicDarCWRNo = "";
        private String CicDarSerialNo = "";
        private String CicDarWriteDate = "";
        private String CicDarWriterId = "";
        private String CicDarGreenCardExpire = "";
        /**
         * Eight hex zeros, so the mismatch message can still parse this as hex (value 0) before
         * any record has been read.
         */
        private String strKoView32BitAC = "00000000";
        private String strKoView32BitACFaceUserID = "00000000";
        private String resultLogParams = "";
        /**
         * Result code shared between the verification step and the connection callback: "1" match
         * at the allowed door, "0" card mismatch, "-1" no record read, "3" wrong record type or
         * wrong door.
         */
        private String faceIdVerifiedResult = "0";

        /**
         * Filled from shared preferences by getSettings as strings; the numeric ones are parsed
         * with Integer.parseInt where they are used.
         */
        String mCicDarDevID;
        String mServerSN;
        String mServerIP;
        String mServerPort;
        String mDoorID;
        String mFaceIDIP;
        String mFaceIDPort;
        String mFaceIDPasswd;
        String mAutoSyncTime;

        private ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                bioService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                boolean result = false;
                String faceIdVerifiedResultFinal;

                // Code "3" is logged to the log service as "0", but the message shown to the user
                // below still uses the original "3".
                if (faceIdVerifiedResult.equals("3")) {
                    faceIdVerifiedResultFinal = "0";
                } else {
                    faceIdVerifiedResultFinal = faceIdVerifiedResult;
                }

                bioService = IBioService.Stub.asInterface(service);

                if (bioService != null) {
                    Log.d("onServiceConnected: ", "BioService Bound Successfully!");
                    try {
                        // SessionId must be a decimal int; it is re-printed with %d, so "007" is
                        // sent as "7".
                        resultLogParams = String.format("{\"SessionID\":\"%1$s\",\"CWRNo\":\"%2$s\",\"Result\":\"%3$s\",\"Datetime\":\"%4$s\"}",
                                String.format("%d", Integer.parseInt(CicDarSessionId)),
                                CicDarCWRNo,
                                faceIdVerifiedResultFinal,
                                new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                        bioService.resultLog(resultLogParams);
                        Log.d("onServiceConnected: ", "ResultLog sent: " + resultLogParams);
                        // Unbinding right after the send means each verification binds the log
                        // service afresh, and conn fires again next time.
                        unbindService(conn);

                        // result is true only when the code is "1" and resultLog returned without
                        // a RemoteException.
                        if (faceIdVerifiedResult.equals("1")) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } catch (RemoteException e) {
                        result = false;
                        unbindService(conn);
                        e.printStackTrace();
                    }

                } else {
                    result = false;
                    Log.d(this.getClass().getSimpleName(), "BioService Binding Failed!");
                }

                int msgMode = 1;
                if (msgMode == 1) {
                    if (faceIdVerifiedResult.equals("1")) {
                        openMainActivityWithMsg("SubmitResult", CicDarCWRNo + ":\n面形辨識: " + (result ? "成功!" : "失敗!"));

                    } else if (faceIdVerifiedResult.equals("0")) {
                        // Shows three references: the CWR number without its first three
                        // characters, read as decimal, and both controller IDs read as hex, for
                        // example "0000ABCD" shown as 43981.
                        openMainActivityWithMsg("SubmitResult", CicDarCWRNo + ":\n面形與工人注冊局讀咭機的結果不匹配!" + "\nRef1:" + CicDarCWRNo.substring(3) + ", " + new BigInteger(CicDarCWRNo.substring(3), 10) + "\nRef2: " + strKoView32BitAC + ", " + new BigInteger(strKoView32BitAC, 16) + "\nRef3: " + strKoView32BitACFaceUserID + ", " + new BigInteger(strKoView32BitACFaceUserID, 16));

                    } else if (faceIdVerifiedResult.equals("-1")) {
                        openMainActivityWithMsg("SubmitResult", CicDarCWRNo + ":\n無法與面形辨識機連接!");

                    } else if (faceIdVerifiedResult.equals("3")) {
                        openMainActivityWithMsg("SubmitResult", CicDarCWRNo + ":\n未先作面形辦識!");
                    }

                } else if (msgMode == 2) {
                    if (faceIdVerifiedResult.equals("1")) {
                        Toast.makeText(MyService.this, CicDarCWRNo + ":\n面形辨識及傳送至CIC: " + (result ? "成功!" : "失敗!"), Toast.LENGTH_SHORT).show();

                    } else if (faceIdVerifiedResult.equals("0")) {
                        Toast.makeText(MyService.this, CicDarCWRNo + ":\n面形與工人注冊局讀咭機的結果不匹配! SN: " + strKoView32BitAC, Toast.LENGTH_SHORT).show();

                    } else if (faceIdVerifiedResult.equals("-1")) {
                        Toast.makeText(MyService.this, CicDarCWRNo + ":\n無法與面形辨識機連接!", Toast.LENGTH_SHORT).show();

                    } else if (faceIdVerifiedResult.equals("3")) {
                        Toast.makeText(MyService.this, CicDarCWRNo + "\n未先作面形辦識!", Toast.LENGTH_SHORT).show();
                    }
                } else if (msgMode == 3) {
                    Toast toast = Toast.makeText(MyService.this, "" + (result ? "成功" : "未能") + "辨識面形及傳送結果至CIC!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.FILL, 0, 0);
                    LinearLayout toastLayout = (LinearLayout) toast.getView();
                    TextView toastTV = (TextView) toastLayout.getChildAt(0);
                    toastTV.setTextSize(18);
                    toast.show();
                }
            }
        };


        /**
         * NEW_TASK is needed because this starts an activity from a service context;
         * REORDER_TO_FRONT reuses a running MainActivity instead of stacking a new one.
         */
        public void openMainActivityWithMsg(String key, String keyValue) {
            Intent intentMainActivity = new Intent();
            intentMainActivity.setClass(MyService.this, MainActivity.class);
            intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentMainActivity.putExtra(key, keyValue);
            startActivity(intentMainActivity);
        }

        @Override
        public int setTemplateMode(int templateMode) throws RemoteException {
            // Ignores templateMode and always reports 1.
            return 1;
        }

        @Override
        public String verifyTemplate(String sessionId, String CWRNo, String template, String writeDate, String writerId, String SerialNo, String greenCardExpire) throws RemoteException {
            CicDarSessionId = sessionId;
            CicDarCWRNo = CWRNo;
            CicDarSerialNo = SerialNo;
            CicDarWriteDate = writeDate;
            CicDarWriterId = writerId;
            CicDarGreenCardExpire = greenCardExpire;

            // The returned JSON always carries Result 1 and today's date. The real verification
            // outcome reaches only the log service and the on-screen message.
            int result_code = 1;

            getSettings();

            String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            String result = String.format("{\"CWRNo\":\"%1$s\",\"Result\":\"%2$d\",\"Datetime\":\"%3$s\"}", CWRNo, result_code, date);

            // With an empty CWR number, nothing is verified, logged or shown; the caller still
            // gets the same JSON.
            if (CWRNo.equals("")) {
                Log.d(this.getClass().getSimpleName(), "CWR NO Not Found, pls retry!!");
            } else {
                Log.d(this.getClass().getSimpleName(), String.format("%1$s, %2$s, \nsessionID: %3$s, CWRNO: %4$s, SerialNo: %5$s, writeDate: %6$s, writerId: %7$s, greenCardExpire: %8$s.", dateTime, result, sessionId, CWRNo, SerialNo, writeDate, writerId, greenCardExpire));

                // Runs on the binder thread before returning, including the time sync and the
                // controller query, so the caller waits for them.
                faceIDVerificationByKoViewAC();
            }

            return result;
        }

        @Override
        public String requestTemplate(String sessionId) throws RemoteException {
            // Fixed reply; sessionId is not used.
            return "{'SessionID':'1234567890','Template':'12345689','Status':'1'}";
        }

        /**
         * Reread on every verification, so values saved in SettingsActivity apply from the next
         * request. Missing keys fall back to string-resource defaults.
         */
        public void getSettings() {
            SharedPreferences settings = getSharedPreferences(MyService.this.getString(R.string.preference_setting_name), MODE_PRIVATE);

            mCicDarDevID = settings.getString("dev_id", MyService.this.getString(R.string.settings_default_dev_id));
            mServerSN = settings.getString("server_sn", MyService.this.getString(R.string.settings_default_server_sn));
            mServerIP = settings.getString("server_ip", MyService.this.getString(R.string.settings_default_server_ip));
            mServerPort = settings.getString("server_port", MyService.this.getString(R.string.settings_default_server_port));
            mDoorID = settings.getString("door_id", MyService.this.getString(R.string.settings_default_door_id));
            mFaceIDIP = settings.getString("faceid_ip", MyService.this.getString(R.string.settings_default_faceid_ip));
            mFaceIDPort = settings.getString("faceid_port", MyService.this.getString(R.string.settings_default_faceid_port));
            mFaceIDPasswd = settings.getString("faceid_passwd", MyService.this.getString(R.string.settings_default_faceid_passwd));
            mAutoSyncTime = settings.getString("auto_sync_time", MyService.this.getString(R.string.settings_default_auto_sync_time));
        }

        public void faceIDKoViewACSynTime() {
            getSettings();
            String CurrentSynDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // Comparing "yyyy-MM-dd" strings sorts them in date order. Sync runs at most once per
            // calendar day per process, only after a fixed cutoff day, and only when
            // auto_sync_time is exactly "Y".
            if (CurrentSynDate.compareTo("2017-05-31") > 0 && !CurrentSynDate.equals(LastSynDate) && mAutoSyncTime.equals("Y")) {
                KoView32BitAC koView32BitAC = new KoView32BitAC(Integer.parseInt(mServerSN), mServerIP, Integer.parseInt(mServerPort));
                koView32BitAC.SetControllerTime();

                HanvonFaceID hanvonFaceID = new HanvonFaceID("NIL", mFaceIDIP, Integer.parseInt(mFaceIDPort), mFaceIDPasswd);
                hanvonFaceID.syncTime();

                // Recorded only after both sync calls return; if either throws, the next
                // verification tries again.
                LastSynDate = CurrentSynDate;
            }
        }

        /**
         * Returns true if at least three of the four two-character bytes of the controller ID
         * appear anywhere in the serial, ignoring case. For example, controller "1A2B3C4D" and
         * serial "001a2b3c" match "1a", "2b" and "3c", which gives 3. The controller ID needs at
         * least 8 characters.
         */
        public boolean CompareNew54BitCards(String theCicDarSerialNo, String theKoView32BitAC) {
            boolean result = true;
            int byte_found = 0;
            for (int i = 0; i < 4; i++) {
                if (theCicDarSerialNo.toLowerCase().contains(theKoView32BitAC.toLowerCase().substring(i * 2, (i + 1) * 2))) {
                    byte_found += 1;
                }
            }
            // Fallback for serials longer than 8 characters. The serial's first six characters
            // must equal controller characters 2 to 7, compared case-sensitively; shorter serials
            // fail.
            if (byte_found < 3) {
                if (theCicDarSerialNo.length() > 8) {
                    if (!theCicDarSerialNo.substring(0, 6).equals(theKoView32BitAC.substring(2, 8))) {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
            return result;
        }

        public void faceIDVerificationByKoViewAC() {
            // server_sn and server_port must parse as ints.
            KoView32BitAC koView32BitAC = new KoView32BitAC(Integer.parseInt(mServerSN), mServerIP, Integer.parseInt(mServerPort));
            // Time sync runs before the last record is read.
            faceIDKoViewACSynTime();

            if (!koView32BitAC.GetLastRecord()) {
                faceIdVerifiedResult = "-1";
            } else {
                // Any record type other than 1 is reported as "3".
                if (koView32BitAC.GetTypeOfRecFromRecvBuffer() != 1) {
                    faceIdVerifiedResult = "3";
                } else {
                    strKoView32BitAC = koView32BitAC.GetCicCardIDFromRecvBuffer();
                    strKoView32BitACFaceUserID = koView32BitAC.GetFaceUserIDFromRecvBuffer();
                    BigInteger intKoView32BitAC = new BigInteger(strKoView32BitAC, 16);
                    BigInteger intKoView32BitACFaceUserID = new BigInteger(strKoView32BitACFaceUserID, 16);

                    // Drops the first three characters and reads the rest as decimal. For example,
                    // "ABC1234567" gives 1234567, which equals controller hex "0012D687".
                    BigInteger intCicDarCWRNo = new BigInteger(CicDarCWRNo.substring(3), 10);

                    // Four ways to match: exact ID string, the byte-overlap test, face user ID
                    // equal to the CWR number, or card ID equal to the CWR number.
                    if (strKoView32BitAC.equals(CicDarSerialNo) || CompareNew54BitCards(CicDarSerialNo, strKoView32BitAC) || intKoView32BitACFaceUserID.equals(intCicDarCWRNo) || intKoView32BitAC.equals(intCicDarCWRNo)) {
                        // Door ID "0" accepts a record from any door.
                        if (koView32BitAC.GetDoorIDFromRecvBuffer().toString().equals(mDoorID) || mDoorID.equals("0")) {
                            faceIdVerifiedResult = "1";
                        } else {
                            faceIdVerifiedResult = "3";
                        }
                    } else {
                        faceIdVerifiedResult = "0";
                    }
                }


            }

            if (faceIdVerifiedResult.equals("1")) {
                // With door "0", door 1 is opened.
                if (mDoorID.equals("0")) {
                    koView32BitAC.RemoteOpen(1);
                } else {
                    koView32BitAC.RemoteOpen(Integer.parseInt(mDoorID));
                }
            }

            // Resolves the log service by its action to an explicit component, then starts and
            // binds it; conn.onServiceConnected finishes the flow.
            Intent intent = new Intent();
            intent.setAction("hk.raldetec.cwrs.bio.integration.log.IBioService");
            ServiceInfo logService = getPackageManager().resolveService(intent, 0).serviceInfo;
            intent.setClassName(logService.packageName, logService.name);
            startService(intent);
            bindService(intent, conn, Context.BIND_AUTO_CREATE);
        }

        /**
         * HTTP variant of the verification. It sends a GET with the session, CWR, serial and
         * device ID to the configured server, and the trimmed response body becomes the result
         * code. A network error sets "-1". Both outcomes bind the log service the same way.
         */
        public void faceIDVerification() {
            // A new Volley request queue is built on each call.
            RequestQueue queue = Volley.newRequestQueue(MyService.this.getBaseContext());
            String url = String.format("http://%1$s:%2$s/?SessionID=%3$s&CWRNO=%4$s&SerialNo=%5$s&DARDevID=%6$s", mServerIP, mServerPort, CicDarSessionId, CicDarCWRNo, CicDarSerialNo, mCicDarDevID);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            faceIdVerifiedResult = response.trim();
                            Intent intent = new Intent();
                            intent.setAction("hk.raldetec.cwrs.bio.integration.log.IBioService");
                            ServiceInfo logService = getPackageManager().resolveService(intent, 0).serviceInfo;
                            intent.setClassName(logService.packageName, logService.name);
                            startService(intent);
                            bindService(intent, conn, Context.BIND_AUTO_CREATE);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    faceIdVerifiedResult = "-1";
                    Intent intent = new Intent();
                    intent.setAction("hk.raldetec.cwrs.bio.integration.log.IBioService");
                    ServiceInfo logService = getPackageManager().resolveService(intent, 0).serviceInfo;
                    intent.setClassName(logService.packageName, logService.name);
                    startService(intent);
                    bindService(intent, conn, Context.BIND_AUTO_CREATE);
                }
            });
            queue.add(stringRequest);
        }
    }
}
