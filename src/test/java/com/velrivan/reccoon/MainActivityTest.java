package com.velrivan.reccoon;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Record", ((Button) activity.findViewById(R.id.recordButton)).getText().toString());
    }
}
