package com.elvitix.hlksw16nb;

import android.app.Activity;

import com.aliyun.iot.ilop.demo.page.ilopmain.FirstActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android would, under Robolectric: the manifest's DemoApplication and its launcher
 * activity, with the stand-ins of stubs/ running on loopback (AppTestBase), and prints what the first
 * screen and its dialog show. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        await(() -> !dialogTexts().isEmpty(), 3000);
        System.out.println("screen: " + first.getClass().getName() + " " + texts(first.getWindow().getDecorView()));
        System.out.println("dialog: " + dialogTexts());
    }
}
