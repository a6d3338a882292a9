package com.example.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    private Fragment select(int position) {
        ((Spinner) activity.findViewById(R.id.spinner_simple)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.head);
    }

    @Test
    public void spinnerSwitchesFragments() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(select(0) instanceof WechatApi1);
        assertEquals("已切换至WeChatSingleOneApi", ShadowToast.getTextOfLatestToast());
        assertTrue(select(1) instanceof WechatApi2);
        assertEquals("已切换至WeChatSingleTwoApi", ShadowToast.getTextOfLatestToast());
        assertTrue(select(2) instanceof WechatApi3);
        assertEquals("已切换至WeChatAutoOneApi", ShadowToast.getTextOfLatestToast());
        assertTrue(select(3) instanceof WechatApi3);
        assertEquals("WeChatAutoTwoApi正在研发", ShadowToast.getTextOfLatestToast());
        assertTrue(select(4) instanceof WechatApi3);
        assertEquals("暂未开放", ShadowToast.getTextOfLatestToast());
    }
}
