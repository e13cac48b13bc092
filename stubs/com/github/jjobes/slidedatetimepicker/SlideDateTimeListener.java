package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

/*
 * Stand-in for the SlideDateTimePicker listener, which no registry serves: told the date and time
 * picked, or of a cancel.
 */
public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
