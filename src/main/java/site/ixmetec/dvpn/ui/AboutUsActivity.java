/*
 * Fills the about screen's version line from the build configuration and lets the back arrow
 * finish the activity; it keeps no state.
 */
package site.ixmetec.dvpn.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import site.ixmetec.dvpn.BuildConfig;
import site.ixmetec.dvpn.R;

/**
 * Shows the app name, its version and a short text about it.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        TextView tv_about_version = findViewById(R.id.tv_about_version);
        // With version name 2.124 this reads "Version 2.124".
        tv_about_version.setText("Version " + BuildConfig.VERSION_NAME);
        findViewById(R.id.arrow_back).setOnClickListener(v -> finish());
    }
}
