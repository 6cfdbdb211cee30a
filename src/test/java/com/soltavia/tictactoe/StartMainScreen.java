package com.soltavia.tictactoe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric launches MainActivity as a device's launcher would, and
 * this prints what the main screen shows. Not part of the test run (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainScreen {

    @Test
    public void start() {
        MainActivity main = MainActivityTest.launch().get();
        System.out.println("Started " + main.getLocalClassName() + ", the main screen shows:");
        // The content frame holds the layout set by the activity.
        print(main.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // getResourceEntryName throws for NO_ID, so unnamed views print no id.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of depth adds two spaces.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
