package site.ixmetec.dvpn.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import site.ixmetec.dvpn.R;

/**
 * Shows the questions and answers kept in the string resources.
 */
public class FaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // The back arrow only finishes this activity, so the screen that opened it shows again.
        findViewById(R.id.arrow_back).setOnClickListener(v -> finish());
    }
}
