/*
 * Activity that edits the nine connection settings used by the verification service. It fills each
 * field from the shared preferences file named by preference_setting_name, or from string-resource
 * defaults, and writes all of them back as strings on Save. The keys here must match those read in
 * MyService.getSettings.
 */
package hk.com.dalnorix.ussfaceid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SettingsActivity extends AppCompatActivity {

    // UI references.
    private EditText mDarDevID;
    private EditText mServerSN;
    private EditText mServerIP;
    private EditText mServerPort;
    private EditText mDoorID;
    private EditText mFaceIDIP;
    private EditText mFaceIDPort;
    private EditText mFaceIDPasswd;
    private EditText mAutoSyncTime;
    private View mProgressView;
    private View mLoginFormView;
    /**
     * Opened in onCreate and reused by attemptSave for writing.
     */
    private SharedPreferences settings;

    /**
     * Dummy credentials to interact with.
     */
    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mDarDevID = findViewById(R.id.settings_dev_id);
        mServerSN = findViewById(R.id.settings_server_sn);
        mServerIP = findViewById(R.id.settings_server_ip);
        mServerPort = findViewById(R.id.settings_server_port);
        mDoorID = findViewById(R.id.settings_door_id);
        mFaceIDIP = findViewById(R.id.settings_faceid_ip);
        mFaceIDPort = findViewById(R.id.settings_faceid_port);
        mFaceIDPasswd = findViewById(R.id.settings_faceid_passwd);
        mAutoSyncTime = findViewById(R.id.settings_auto_sync_time);

        // Same file name and MODE_PRIVATE as the service uses, so both see the same values.
        settings = getSharedPreferences(getString(R.string.preference_setting_name), MODE_PRIVATE);

        // Each field shows the stored value, or the resource default when the key is absent.
        mDarDevID.setText(settings.getString("dev_id", getString(R.string.settings_default_dev_id)));
        mServerSN.setText(settings.getString("server_sn", getString(R.string.settings_default_server_sn)));
        mServerIP.setText(settings.getString("server_ip", getString(R.string.settings_default_server_ip)));
        mServerPort.setText(settings.getString("server_port", getString(R.string.settings_default_server_port)));
        mDoorID.setText(settings.getString("door_id", getString(R.string.settings_default_door_id)));
        mFaceIDIP.setText(settings.getString("faceid_ip", getString(R.string.settings_default_faceid_ip)));
        mFaceIDPort.setText(settings.getString("faceid_port", getString(R.string.settings_default_faceid_port)));
        mFaceIDPasswd.setText(settings.getString("faceid_passwd", getString(R.string.settings_default_faceid_passwd)));
        mAutoSyncTime.setText(settings.getString("auto_sync_time", getString(R.string.settings_default_auto_sync_time)));

        Button mButtonSave = findViewById(R.id.button_setting_save);

        mButtonSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });
    }

    /**
     * Stores the entered settings and closes the screen.
     */
    private void attemptSave() {
        // Values are stored exactly as typed, with no checks; the service parses server_sn,
        // server_port and faceid_port with Integer.parseInt.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("dev_id", mDarDevID.getText().toString());
        editor.putString("server_sn", mServerSN.getText().toString());
        editor.putString("server_ip", mServerIP.getText().toString());
        editor.putString("server_port", mServerPort.getText().toString());
        editor.putString("door_id", mDoorID.getText().toString());
        editor.putString("faceid_ip", mFaceIDIP.getText().toString());
        editor.putString("faceid_port", mFaceIDPort.getText().toString());
        editor.putString("faceid_passwd", mFaceIDPasswd.getText().toString());
        editor.putString("auto_sync_time", mAutoSyncTime.getText().toString());
        // commit writes to storage before finish, so a verification that starts right after sees
        // the new values.
        editor.commit();
        finish();
    }
}
