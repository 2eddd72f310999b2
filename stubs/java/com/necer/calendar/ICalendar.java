// Stand-in for NCalendar (com.necer): what a calendar view offers its painter.
package com.necer.calendar;

import com.necer.utils.Attrs;

public interface ICalendar {

    Attrs getAttrs();
}
