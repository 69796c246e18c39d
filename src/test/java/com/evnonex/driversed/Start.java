package com.evnonex.driversed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part of launching the app. It starts DriversEdActivity as Android
 * would, waits for its loading to finish, then prints each screen the app opened with its
 * visible texts. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Activity main = Robolectric.buildActivity(DriversEdActivity.class,
                new Intent(Intent.ACTION_MAIN)).create().start().resume().visible().get();
        View mainScreen = main.findViewById(R.id.main_screen);
        for (int i = 0; i < 100 && mainScreen.getVisibility() != View.VISIBLE; i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        print(main);
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null)
        {
            Class<?> screen = Class.forName(next.getComponent().getClassName());
            print(Robolectric.buildActivity(screen.asSubclass(Activity.class), next).setup().get());
        }
    }

    private static void print(Activity activity)
    {
        System.out.println("=== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view)
    {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
