/*
 * Tests WelcomeInput on a bare Activity with a three-item picker list. The selected index must
 * follow the text whether it is set by index or by value. Both a choice in the picker and setInput
 * must call their listeners. Each listener appends to calls, so one string records the order of
 * every call.
 */
package com.obtania.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class WelcomeInputTest {

    private WelcomeInput input;
    private final StringBuilder calls = new StringBuilder();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        input = new WelcomeInput(activity);
        input.setPickerList(Arrays.asList("January", "February", "March"));
    }

    @Test
    public void selectedIndexFollowsTheInput() {
        input.setIndex(1);
        assertEquals("February", input.getInput());
        assertEquals(1, input.getSelectedIndex());

        input.setInput("March");
        assertEquals(2, input.getSelectedIndex());
        // An empty input matches no list entry, so the index becomes -1.
        input.setInput("");
        assertEquals(-1, input.getSelectedIndex());
        // 12 is past the end of a three-item list, so the index becomes -1 instead of failing.
        input.setIndex(12);
        assertEquals(-1, input.getSelectedIndex());

        input.setInput("March");
        // Clearing the list drops the selection to -1 even though the text still reads "March".
        input.setPickerList(null);
        assertEquals(-1, input.getSelectedIndex());
    }

    @Test
    public void choosingFromThePickerAndSetInputCallTheListeners() {
        input.setOnInputChanged(new WelcomeInput.OnInputChangedListener() {
            @Override
            public void onInputChanged(WelcomeInput source, String newValue) {
                calls.append("input ").append(newValue).append(';');
            }
        });
        input.setOnPickerChanged(new WelcomeInput.OnPickerChangedListener() {
            @Override
            public void onPickerChanged(WelcomeInput source, String selectedString, int selectedIndex) {
                calls.append("picker ").append(selectedString).append(' ').append(selectedIndex).append(';');
            }
        });

        // Tapping the first child opens the picker as an AlertDialog, and item 2 is "March".
        input.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        input.setInput("");

        // A picker choice calls the input listener before the picker listener. setInput("") calls
        // only the input listener, with an empty value.
        assertEquals("input March;picker March 2;input ;", calls.toString());
        assertEquals(-1, input.getSelectedIndex());
    }
}
