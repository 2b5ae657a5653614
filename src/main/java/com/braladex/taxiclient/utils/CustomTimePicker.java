/*
 * TimePicker that, below API 21, turns the minute wheel into twelve five-minute steps and converts
 * between wheel index and real minutes; from 21 on it behaves like the stock picker. The wheel is
 * reshaped when attached to a window, and getCurrentMinute/setCurrentMinute translate in both
 * directions.
 */
package com.braladex.taxiclient.utils;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

public class CustomTimePicker extends TimePicker {

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs,  android.R.attr.timePickerStyle);
    }

    @Override
    public Integer getCurrentMinute() {
        if (Build.VERSION.SDK_INT >= 21) {
            return super.getCurrentMinute();
        } else {
            // Below 21 the wheel holds an index 0..11, so index 7 reads as 35 minutes.
            return super.getCurrentMinute()*5;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            return;
        }
        try {
            // The internal minute NumberPicker id is found by reflection; if that lookup fails the
            // exception is printed and the wheel keeps its normal 0..59 range.
            NumberPicker minutePicker = findViewById(Class.forName("com.android.internal.R$id").getField("minute").getInt(null));
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(11);
            List<String> values = new ArrayList<>();
            // Builds the 12 labels "00", "05" … "55", one per index 0..11.
            for (int i=0; i<60; i +=5) {
                values.add(String.format("%02d", i));
            }
            String[] array = values.toArray(new String[0]);
            minutePicker.setDisplayedValues(array);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCurrentMinute(Integer currentMinute) {
        if (Build.VERSION.SDK_INT >= 21) {
            super.setCurrentMinute(currentMinute);
        } else {
            // Rounds up to the next five-minute slot: 32 minutes gives ceil(6.4) = 7, which reads
            // back as 35; 30 gives exactly 6.
            super.setCurrentMinute((int)Math.ceil(((double)currentMinute)/5.0));
        }
    }
}
