package com.cysavik.wansdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void idCardAcceptsFifteenDigitsOrEighteenWithDateAndCheckCharacter() {
        assertTrue(IDCard.IDCardValidate("110101199003071233"));
        assertTrue(IDCard.IDCardValidate("11010119900307002x"));
        assertTrue(IDCard.IDCardValidate("110101900307123"));
        assertFalse(IDCard.IDCardValidate("110101199003071234"));
        assertFalse(IDCard.IDCardValidate("110101199002301236"));
        assertFalse(IDCard.IDCardValidate("11010119900307123"));
        assertFalse(IDCard.IDCardValidate("1101011990030712X4"));
        assertFalse(IDCard.IDCardValidate(""));
    }

    @Test
    public void masksKeepOnlyTheirEnds() {
        assertEquals("138****5678", StringUtils.asteriskMobile("13812345678"));
        assertEquals("张**", StringUtils.asteriskName("张三丰"));
        assertEquals("1101**********1234", StringUtils.asteriskIDNumber("110101199003071234"));
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isEmpty(" "));
    }

    @Test
    public void schedulerCountsDownEachSecondThenFinishes() {
        final List<String> events = new ArrayList<>();
        new Scheduler().start(3, new Scheduler.OnScheduleListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onUpdate(int second) {
                events.add(String.valueOf(second));
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        });
        assertEquals(List.of("start"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("start", "2"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("start", "2", "1", "finish"), events);
    }
}
