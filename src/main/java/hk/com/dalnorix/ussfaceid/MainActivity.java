/*
 * Shows the text from an Intent's SubmitResult extra in a text view, both when the screen is
 * created and when a later Intent reaches the running instance through onNewIntent. Its settings
 * button starts SettingsActivity.
 */
package hk.com.dalnorix.ussfaceid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Launcher screen: shows the outcome that MyService hands it as the extra "SubmitResult",
 * and opens the settings screen.
 */
public class MainActivity extends Activity {

    private TextView mSubmitResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mSubmitResult = findViewById(R.id.text_submit_result);
        showSubmitResult(getIntent());

        findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new Intent so that later getIntent calls return it rather than the Intent
        // that created the screen.
        setIntent(intent);
        showSubmitResult(intent);
    }

    private void showSubmitResult(Intent intent) {
        String result = intent.getStringExtra("SubmitResult");
        // An Intent without the extra, such as a plain launch, leaves the previous text in place.
        if (result != null) {
            mSubmitResult.setText(result);
        }
    }
}
