/*
 * Inflates the welcome profile layout under a Material Light theme and checks its WelcomeRadio
 * gender control. It reads the two options' labels, expects no option active at first, and clicks
 * the second option. That click must make index 1 active and leave the two options showing
 * different image drawables.
 */
package com.obtania.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application keeps the app's own application start-up out of this layout check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WelcomeRadioTest {

    @Test
    public void genderChoiceFromTheProfileLayout() {
        // With no parent, the layout is inflated detached and never measured, so only the views'
        // own state is read.
        View profile = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_Material_Light)).inflate(R.layout.activity_welcome_profile, null);
        WelcomeRadio gender = (WelcomeRadio) profile.findViewById(R.id.radioGender);
        View female = gender.findViewById(R.id.layoutOption1);
        View male = gender.findViewById(R.id.layoutOption2);

        assertEquals("Female", ((TextView) female.findViewById(R.id.textOption)).getText().toString());
        assertEquals("Male", ((TextView) male.findViewById(R.id.textOption)).getText().toString());
        // -1 is what getActive reports before any option has been picked.
        assertEquals(-1, gender.getActive());

        male.performClick();
        // The second option maps to index 1, so option indices count from 0.
        assertEquals(1, gender.getActive());
        // After the click, the two options hold different drawable objects.
        assertNotSame(((ImageView) female.findViewById(R.id.imageOption)).getDrawable(),
                ((ImageView) male.findViewById(R.id.imageOption)).getDrawable());
    }
}
