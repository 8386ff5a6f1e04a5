/*
 * Tests the two screens and the bound service without any network. MainActivity's text follows
 * each Intent's result, and its button starts SettingsActivity. SettingsActivity shows default
 * values, saves edited ones and shows them again, and MyService's binder reads the same values
 * through getSettings. The binder also answers setTemplateMode and requestTemplate through Parcel
 * transactions.
 */
package hk.com.dalnorix.ussfaceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.TextView;

import hk.raldetec.cwrs.bio.integration.IBioTemplateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensAndServiceTest {

    /**
     * The order of these ids matches the defaults, saved and read arrays below, which are compared
     * by position.
     */
    private static final int[] SETTING_IDS = {R.id.settings_dev_id, R.id.settings_server_sn, R.id.settings_server_ip,
            R.id.settings_server_port, R.id.settings_door_id, R.id.settings_faceid_ip, R.id.settings_faceid_port,
            R.id.settings_faceid_passwd, R.id.settings_auto_sync_time};

    private static Intent mainWith(String result) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SubmitResult", result);
    }

    @Test
    public void mainScreenShowsEachResultAndOpensSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, mainWith("CWR0001:\nfirst")).setup();
        TextView text = controller.get().findViewById(R.id.text_submit_result);
        assertEquals("CWR0001:\nfirst", text.getText().toString());

        // newIntent reaches the running activity, so the same TextView must now show the second
        // result.
        controller.newIntent(mainWith("CWR0002:\nsecond"));
        assertEquals("CWR0002:\nsecond", text.getText().toString());

        controller.get().findViewById(R.id.button_settings).performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void settingsShowDefaultsThenSavedValuesWhichTheServiceReads() {
        SettingsActivity first = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The defaults show because each Robolectric test starts with empty preferences.
        String[] defaults = {"1", "223100269", "127.0.0.1", "60000", "0", "127.0.0.1", "9922", "", "Y"};
        String[] saved = {"7", "123456789", "10.1.2.3", "61000", "2", "10.1.2.4", "9933", "secret", "N"};
        for (int i = 0; i < SETTING_IDS.length; i++) {
            EditText field = first.findViewById(SETTING_IDS[i]);
            assertEquals(defaults[i], field.getText().toString());
            field.setText(saved[i]);
        }
        first.findViewById(R.id.button_setting_save).performClick();
        // Saving closes the screen, and a new instance must load every saved value back.
        assertTrue(first.isFinishing());

        SettingsActivity second = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < SETTING_IDS.length; i++) {
            assertEquals(saved[i], ((EditText) second.findViewById(SETTING_IDS[i])).getText().toString());
        }

        MyService.BioTemplateServiceBinder binder = Rig.bindMyService();
        // getSettings fills the binder's public fields, and read lists them in SETTING_IDS order.
        binder.getSettings();
        String[] read = {binder.mCicDarDevID, binder.mServerSN, binder.mServerIP, binder.mServerPort, binder.mDoorID,
                binder.mFaceIDIP, binder.mFaceIDPort, binder.mFaceIDPasswd, binder.mAutoSyncTime};
        for (int i = 0; i < saved.length; i++) {
            assertEquals(saved[i], read[i]);
        }
    }

    @Test
    public void boundServiceAnswersTemplateModeAndRequestOverTransact() throws Exception {
        IBinder binder = Rig.bindMyService();
        assertEquals(1, Rig.call(binder, IBioTemplateService.Stub.TRANSACTION_setTemplateMode, 2).readInt());
        // requestTemplate is expected to answer a fixed string whose SessionID differs from the 42
        // passed.
        assertEquals("{'SessionID':'1234567890','Template':'12345689','Status':'1'}",
                Rig.call(binder, IBioTemplateService.Stub.TRANSACTION_requestTemplate, "42").readString());
    }
}
