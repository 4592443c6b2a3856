/*
 * Decides once, when constructed, whether to show a configured custom dialog or the in-app review
 * flow from the Play Core review library, and then shows it. The constructor runs the whole check
 * at once. It reads a usage counter from settings_data, reads the last-shown time and the
 * shown-dialog IDs from CustomDialogPrefsV2, and reads its settings from
 * AppData.CustomDialogDetailsMap. Each dialog or review request stores the current time in
 * seconds, and a completed review is recorded so that the review path is skipped afterwards.
 */
package site.ixmetec.dvpn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Objects;
import java.util.Random;

import site.ixmetec.dvpn.ui.CustomDialog;

public class CustomDialogUtils {

    private final Context context;
    private final Activity activity;

    public CustomDialogUtils(Context context, Activity activity) {

        this.context = context;
        this.activity = activity;
        setCustomDialog();
    }

    /**
     * Four gates must pass in order: the usage count must exceed the step threshold, the roll must
     * be even, the status must name a dialog type, and at least customdialogtime hours must have
     * passed since the last show.
     */
    private void setCustomDialog() {
        SharedPreferences AppUsePrefs;
        AppUsePrefs = context.getSharedPreferences("settings_data", Context.MODE_PRIVATE);
        SharedPreferences CustomDialogPrefs;
        CustomDialogPrefs = context.getSharedPreferences("CustomDialogPrefsV2", Context.MODE_PRIVATE);
        String showedDialogID;
        long lastShowedTime;
        // The default "0" contains no S-delimited ID, so on a fresh install no dialog counts as
        // already shown.
        showedDialogID = CustomDialogPrefs.getString("showed_dialogs_ids", "0");
        // The default of 0 makes the elapsed time the whole epoch, which is hundreds of thousands
        // of hours, so the hours check passes on first run.
        lastShowedTime = CustomDialogPrefs.getLong("lastDialogShowedTime", 0);
        int CSAT, SSAT; // CSAT = Current Show Again time, SSAT = Should Show Again time
        int showCustomDialog,
                maxRandomNumber = 9;
        int UseSteps = AppUsePrefs.getInt("UseSteps", 0);
        // The comparison is strict: with customdialogusesteps 3, UseSteps must be at least 4.
        if (UseSteps > Integer.parseInt(Objects.requireNonNull(AppData.CustomDialogDetailsMap.get("customdialogusesteps")))) {
            // In random mode nextInt(9) gives 0 to 8, of which 0, 2, 4, 6 and 8 are even, so the
            // gate opens 5 times in 9. Any other setting forces an even value, so the gate always
            // opens.
            if (AppData.CustomDialogDetailsMap.get("forceshowcustomdialog").equals("random"))
                showCustomDialog = new Random().nextInt(maxRandomNumber);
            else
                showCustomDialog = 2; // can set any even number

            Log.e("CustomDialogInfo", showCustomDialog + ", showed :" + showedDialogID + ", last Showed Time :" + lastShowedTime);
            if (showCustomDialog % 2 == 0) {

                long showAgainTimeDif = System.currentTimeMillis() / 1000 - lastShowedTime; // convert to second
                // Counts whole hours, truncated. For example, 7,199 seconds gives 1, so with
                // customdialogtime 2 nothing is shown until 7,200 seconds have passed.
                CSAT = (int) (showAgainTimeDif / 3600);
                SSAT = Integer.parseInt(Objects.requireNonNull(AppData.CustomDialogDetailsMap.get("customdialogtime")));

                Log.e("CustomDialogStatus", "CSAT:" + CSAT + " SSAT:" + SSAT);
                if (Objects.requireNonNull(AppData.CustomDialogDetailsMap.get("customdialogstatus")).equals("ShowCustomDialog")) {
                    // The ID is wrapped in S on both sides so that, for example, ID 1 does not
                    // match inside a stored S12S.
                    if (!showedDialogID.contains("S" + Objects.requireNonNull(AppData.CustomDialogDetailsMap.get("customdialogid")) + "S")) {
                        if (CSAT >= SSAT) {
                            // The time is saved before the dialog is built, so the cooldown
                            // restarts even if showing the dialog throws.
                            CustomDialogPrefs.edit().putLong("lastDialogShowedTime", System.currentTimeMillis() / 1000).apply();
                            Log.e("Timming", "currentShowAgainTime : " + CSAT + " shouldShowAgainTime : " + SSAT + " showAgainTimeDif : " + showAgainTimeDif);
                            CustomDialog customDialog = new CustomDialog(activity);
                            customDialog.setContent(Objects.requireNonNull(AppData.CustomDialogDetailsMap.get("customdialogtitle")), Objects.requireNonNull(AppData.CustomDialogDetailsMap.get("customdialogdescription")), Objects.requireNonNull(AppData.CustomDialogDetailsMap.get("customdialogbuttontext")), Objects.requireNonNull(AppData.CustomDialogDetailsMap.get("customdialogbuttonlink")), Objects.requireNonNull(AppData.CustomDialogDetailsMap.get("customdialogid")));
                            customDialog.showCustomDialog();
                        }
                    }
                } else if (Objects.requireNonNull(AppData.CustomDialogDetailsMap.get("customdialogstatus")).equals("ShowGoogleRateDialog")) {
                    // After a review flow has once completed successfully, this branch never
                    // starts another.
                    if (!CustomDialogPrefs.getBoolean("isUserReviewedInGooglePlay", false)) {
                        if (CSAT >= SSAT) {
                            // The time is saved before the asynchronous request, so a failed
                            // request still waits out the full customdialogtime before the next
                            // try.
                            CustomDialogPrefs.edit().putLong("lastDialogShowedTime", System.currentTimeMillis() / 1000).apply();
                            Log.e("Timming", "currentShowAgainTime : " + CSAT + " shouldShowAgainTime : " + SSAT + " showAgainTimeDif : " + showAgainTimeDif);
                            ReviewManager reviewManager = ReviewManagerFactory.create(context);
                            Review(reviewManager, CustomDialogPrefs);
                        }
                    }
                }
            }
        }
    }

    private void Review(ReviewManager reviewManager, SharedPreferences CustomDialogPrefs) {
        // Both steps are asynchronous. The flag is written only if requestReviewFlow succeeds and
        // launchReviewFlow then succeeds too.
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                reviewManager.launchReviewFlow(activity, reviewInfo).addOnFailureListener(e -> {
                    Log.e("reviewInfo", "UnSuccess Info : " + e.toString());
                }).addOnCompleteListener(task1 -> {
                    // The complete listener runs on failure as well; the failure listener above
                    // reports that, and the flag is written only on success.
                    if (task1.isSuccessful()) {
                        Log.e("reviewInfo", "Success Info : " + task1.getResult());
                        CustomDialogPrefs.edit().putBoolean("isUserReviewedInGooglePlay", true).apply();
                    }
                });
            }
        }).addOnFailureListener(e -> {
            Log.e("reviewInfo", "FailInfo : " + e.toString());
        });
    }
}
