/*
 * Collects a problem report from five checkboxes, a free-text field and an email field, and sends
 * it as one GET request through Volley. On submit each checkbox becomes the string "true" or
 * "false", empty text fields get placeholder values, the button is disabled, the request is queued
 * and the activity finishes without waiting for a reply. The query carries the device string from
 * getUniqueKey and the encoded report body.
 */
package site.ixmetec.dvpn.ui;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import site.ixmetec.dvpn.R;
import site.ixmetec.dvpn.utils.AppData;
import site.ixmetec.dvpn.utils.Crypto;
import site.ixmetec.dvpn.utils.Utils;

public class ContactusActivity extends AppCompatActivity {

    TextView tv_about_contact_problem , tv_about_contact_other_problems , tv_about_contact_email;
    CheckBox checkbox_about_contact_advertising , checkbox_about_contact_speed ,
            checkbox_about_contact_connecting ,checkbox_about_contact_servers ,checkbox_about_contact_crashed;
    EditText et_about_contact_other_problems , et_about_contact_email;
    Button btn_about_contact_submit;
    TextView tv_contact_title;
    /**
     * Filled only in the submit handler and read afterwards by getContactBodyText, so the body is
     * always built from the latest submit.
     */
    String advertise , speed , connecting , working , crashed , other, email;

    @Override
    public void onBackPressed() {
        // Back closes the screen the same way the arrow_back view does.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactus);

        tv_about_contact_problem=findViewById(R.id.tv_about_contact_problem);
        tv_about_contact_other_problems=findViewById(R.id.tv_about_contact_other_problems);
        tv_about_contact_email=findViewById(R.id.tv_about_contact_email);
        checkbox_about_contact_advertising = findViewById(R.id.checkbox_about_contact_advertising);
        checkbox_about_contact_speed = findViewById(R.id.checkbox_about_contact_speed);
        checkbox_about_contact_connecting = findViewById(R.id.checkbox_about_contact_connecting);
        checkbox_about_contact_servers = findViewById(R.id.checkbox_about_contact_servers);
        checkbox_about_contact_crashed = findViewById(R.id.checkbox_about_contact_crashed);
        et_about_contact_other_problems = findViewById(R.id.et_about_contact_other_problems);
        et_about_contact_email = findViewById(R.id.et_about_contact_email);
        btn_about_contact_submit = findViewById(R.id.btn_about_contact_submit);
        findViewById(R.id.arrow_back).setOnClickListener(v -> finish());

        btn_about_contact_submit.setOnClickListener(view -> {

            if (checkbox_about_contact_advertising.isChecked())
                advertise="true";
            else
                advertise="false";

            if (checkbox_about_contact_speed.isChecked())
                speed="true";
            else
                speed="false";

            if (checkbox_about_contact_connecting.isChecked())
                connecting="true";
            else
                connecting="false";

            if (checkbox_about_contact_servers.isChecked())
                working="true";
            else
                working="false";

            if (checkbox_about_contact_crashed.isChecked())
                crashed="true";
            else
                crashed="false";

            other = et_about_contact_other_problems.getText().toString();
            email = et_about_contact_email.getText().toString();

            // Empty input is replaced with a placeholder so every key in the body has a value,
            // e.g. an empty field sends other:NULL-other.
            if (other==null || other.isEmpty()){
                other = "NULL-other";
            }

            if (email==null || email.isEmpty()){
                email = "NULL-email";
            }

            // Disabling the button stops repeated submits once the request is started.
            btn_about_contact_submit.setText(R.string.submitting);
            btn_about_contact_submit.setEnabled(false);

            sendContactBody();
            // finish() runs right after the request is queued; the reply is not awaited.
            finish();
        });

    }



    /**
     * Joins key:value pairs with "-", e.g. only speed checked and both fields empty gives
     * advertise:false-speed:true-connecting:false-working:false-crashed:false-other:NULL-other-email:NULL-email.
     */
    private String getContactBodyText() {
        return  "advertise:" + advertise + "-" +
                "speed:" + speed + "-" +
                "connecting:"  + connecting  + "-"
                + "working:" + working + "-" +
                "crashed:" + crashed + "-" +
                "other:" + other + "-" +
                "email:" + email +"";
    }

    /**
     * The URL is the string Crypto.DecryptThis returns for AppData.API_LEVEL_1_URL, a "?", the
     * four Utils pieces, then SETLOG with DVCID and BDTT parameters; only an error listener is
     * given.
     */
    private void sendContactBody() {

        // The body holds user text, so it is encoded before going into the query
        StringRequest stringRequestOne = new StringRequest(Request.Method.GET,
                Crypto.DecryptThis(AppData.API_LEVEL_1_URL) + "?" + Utils.p + Utils.p2 + Utils.p3 + Utils.p1
                +"SETLOG&DVCID="+ getUniqueKey() + "&" + "BDTT="+ Uri.encode(getContactBodyText()),
                null,
                error -> {
                 // On failure the error is logged and the button shows the connection error text.
                 Log.e("ContactusVolleyError",error.toString());
                    btn_about_contact_submit.setText(R.string.connection_error);
                });

        // A new Volley request queue is created for each submission.
        Volley.newRequestQueue(this).add(stringRequestOne);

    }

    /**
     * Builds manufacturer-SDK-model plus a fixed suffix, e.g. manufacturer "Maker", SDK 30 and
     * model "X1" give "Maker-30-X1-2.124".
     */
    private String getUniqueKey() {

        String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        String model = Build.MODEL;
        String manufacture = Build.MANUFACTURER;
        return manufacture +"-"+ sdkVersion +"-"+ model +"-2.124";
    }
}
