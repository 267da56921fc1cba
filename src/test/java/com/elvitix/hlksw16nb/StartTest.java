package com.elvitix.hlksw16nb;

import com.aliyun.iot.ilop.demo.page.ilopmain.FirstActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void firstLaunchShowsPrivacyDialog() {
        ActivityController<FirstActivity> c = Robolectric.buildActivity(FirstActivity.class).setup();
        assertTrue(await(() -> !dialogTexts().isEmpty(), 3000));
        System.out.println("dialog: " + dialogTexts());
    }
}
