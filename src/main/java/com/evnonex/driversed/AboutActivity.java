/*
 * Shows the app's About screen. onCreate builds a non-cancelable dialog holding a logo and a
 * centred text of version, credits and the release notes read from the raw about resource.
 * onResume starts a 45-second countdown that scrolls that text. Pressing Ok keeps the dialog
 * handle and starts a 100 ms Timer. Its ticks count timerCount down off the UI thread and post UI
 * work that holds and then fades the video view's background, dismisses the dialog and finally
 * finishes the activity. onPause cancels any stored dialog and finishes, so leaving the screen
 * ends it.
 */
package com.evnonex.driversed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The "About" activity for the Drivers Ed App. Shows the app version and release notes in an
 * auto-scrolling dialog, then fades out the video view background and finishes.
 */
public class AboutActivity extends Activity {
    private static final String TAG = "AboutActivity";

    /**
     * Number of 100 ms timer ticks left. It is decremented before each check, so the first 9 ticks
     * keep the background opaque, the next 30 fade it, and the 40th reaches zero, about four
     * seconds after Ok.
     */
    private int timerCount = 40;
    /**
     * Set only when Ok is pressed. updateGUITimer uses whether it is null to tell its dismiss step
     * from its finish step.
     */
    private DialogInterface dialog;
    private VideoView videoView;
    private ScrollView scrollView;
    private TextView textView;
    private Timer myTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        videoView = (VideoView)findViewById(R.id.video_view);
        String versionName = AboutActivity.getAppVersion(getPackageManager(), getPackageName());
        setTitle(getResources().getString(R.string.app_name) + " v" + versionName + " - ABOUT");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AboutActivity.this.dialog = dialog;
                setupTimer();
            }
        });
        // The full-size attributes below are applied to this blank dialog's window only. It is
        // dismissed further down, before builder.show creates the dialog that stays on screen.
        Dialog blankDialog = builder.setView(new View(this)).create();
        WindowManager.LayoutParams dialogLayoutParams = new WindowManager.LayoutParams();
        dialogLayoutParams.copyFrom( blankDialog.getWindow().getAttributes());
        dialogLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        blankDialog.show();
        blankDialog.getWindow().setAttributes(dialogLayoutParams);

        scrollView = new ScrollView(this);
        textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        String aboutText = "\n*\n\n*\n\n*\n\n\n" +
                "\n\n" +
                "DriversEd  v" + versionName + "\n\n" +
                "\n"+
                "\u00a9 2012-2023\n\n"+
                "\n" +
                "Sample Softworks\n\n" +
                "\n" +
                "http://samplesoftworks.example\n\n" +
                "\n" +
                "*\n\n*\n\n*\n\n" +
                "\n" +
                "\n" +
                "RELEASE NOTES\n" +
                "=============" +
                "\n\n\n" +
                "" + this.parseAboutFile() +
                "*\n\n*\n\n*\n\n";

        textView.setText(aboutText);
        textView.setTextColor(Color.WHITE);
        textView.requestLayout();

        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams matchParentWrapContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        matchParentWrapContent.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(matchParentWrapContent);
        // The drawable id is looked up by its full resource name at run time. getIdentifier
        // returns 0 when no such drawable exists.
        int drawableID = getResources().getIdentifier("com.evnonex.driversed:drawable/drivers_ed", null, null);
        imageView.setImageResource(drawableID);

        LinearLayout linearLayout = new LinearLayout(this);

        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(imageView);
        linearLayout.addView(textView);

        scrollView.addView(linearLayout);

        // Blue at alpha 127 of 255, so the view behind the dialog stays partly visible.
        scrollView.setBackgroundColor(Color.argb(127, 0, 0, 127));
        builder.setView(scrollView);
        blankDialog.dismiss();
        // Not cancelable, so the dialog closes only through Ok, the timer's dismiss step or
        // onPause.
        builder.setCancelable(false);
        builder.show();
    }// onCreate


    /**
     * Parse the "about" raw resource.
     *
     * @return string based on the inputStream
     */
    private String parseAboutFile() {
        StringBuilder builder = new StringBuilder();
        InputStream inputStream = getResources().openRawResource(R.raw.about);
        byte[] buffer = new byte[10000];

        try {
            // Only one read call is made into the 10000-byte buffer, so at most that many bytes
            // are used. On an empty resource read returns -1, copyOfRange throws, and the catch
            // leaves the builder empty, so an empty string is returned.
            int numBytes = inputStream.read(buffer);
            byte[] copyBuffer = Arrays.copyOfRange(buffer, 0, numBytes);
            String text = new String(copyBuffer, "UTF-8");
            String[] lines = text.split("\n");
            for (String line: lines) {
                // Each line gets three newlines after it, e.g. "a\nb" becomes "a\n\n\nb\n\n\n",
                // which spreads the notes out in the scrolling text.
                builder.append(line + "\n" + "\n" + "\n");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while parsing StatesCSV file: ", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {}
        }
        return builder.toString();
    }//parseAboutFile


    /**
     * Returns the installed versionName for packageName, or the literal "?.?" when the package
     * manager cannot find it. The other activities also call it to build their titles.
     */
    public static String getAppVersion(PackageManager packageManager, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException cannotOccur) {
            Log.v(TAG, cannotOccur.toString());
            return "?.?"; }
        return packageInfo.versionName;
    }//getAppVersion()

    @Override
    protected void onPause() {
        super.onPause();
        // dialog is null here if Ok was never pressed. Finishing means the About screen is never
        // resumed after being left.
        if (dialog != null) {
            dialog.cancel(); }
        finish();
    }//onPause


    @Override
    protected void onResume() {
        super.onResume();
        // textView and scrollView were set in onCreate, which runs before the first onResume.
        autoScroll(textView, scrollView);
    }// onResume


    /**
     * Scroll the TextView automatically
     */
    private void autoScroll(final TextView textView, final ScrollView scrollView) {
        // Ticks every millisecond for 45 s. The first 1.5 s, until millisUntilFinished drops below
        // 43500, leave the text unscrolled.
        new CountDownTimer(45000L, 1) {

            public void onTick(long millisUntilFinished) {
                // percentTime is the per-mille of time elapsed. At 22500 ms left it is 1000 −
                // 22500/45 = 500, so the text scrolls to 500 × 0.9 / 1000 = 45% of its own height.
                // At the end the 0.9 factor stops the offset at 90%.
                if (textView != null  && millisUntilFinished < 43500) {
                    //what per-mille of the time are we at?
                    int percentTime = (int) (1000-millisUntilFinished/45);
                    //scroll to that part of the distance
                    textView.scrollTo(
                            0, (int) (percentTime*0.9 * textView.getHeight()/1000));
                }
            }

            public void onFinish() {
                // When the countdown ends, the text goes back to the top.
                if (textView != null) {
                    textView.scrollTo(0, 0); }
            }
         }.start();
    }//autoScroll

    /**
     * Runs updateStateTimer off the UI thread at once and then every 100 ms, until updateGUITimer
     * cancels myTimer.
     */
    private void setupTimer() {
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateStateTimer();
            }
        }, 0, 100);
    }


    private void updateStateTimer() {
        final int timerDownTo = 0;
        Log.w(TAG, "timerCount=" + timerCount);

        timerCount = timerCount-1;
        // While timerCount runs from 30 down to 1, the alpha is timerCount*255/30; e.g. 15 gives
        // 127, a linear fade. Each runnable reads timerCount when it runs on the UI thread, after
        // the decrement.
        if (timerCount <= timerDownTo) {
            runOnUiThread(updateGUITimer);
        } else if (timerCount <= 30) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoView.getBackground().setAlpha(timerCount*255/30);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoView.getBackground().setAlpha(255);
                }
            });
        }
    }//updateStateTimer();

    /**
     * The first call at zero dismisses the dialog and clears the field. The next tick, with
     * timerCount at −1, takes the else branch, cancels the timer and finishes the activity, one
     * 100 ms period after the dismiss.
     */
    private Runnable updateGUITimer = new Runnable() {
        public void run() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            } else {
                myTimer.cancel();
                AboutActivity.this.finish();
            }
          }
    };
}
