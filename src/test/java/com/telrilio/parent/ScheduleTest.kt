/*
 * Checks the timetable screen against the test server, opened from the Me tab or from the home
 * lesson card. Expected lesson days are read straight from the server's JSON and compared with
 * three things: the activity's month cache, the dots the calendar draws and the lessons listed for
 * a tapped day. markedDays and tap share one cell layout, rows of seven dates taken from
 * currentDateList, so a date found by one can be hit by the other. The last test counts month
 * requests in the server log to tell cached months from fetched ones.
 */
package com.telrilio.parent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.necer.calendar.BaseCalendar
import com.necer.calendar.Miui10Calendar
import com.telrilio.parent.module.common.CoursePlanViewHolder
import com.telrilio.parent.module.common.IndexFragment
import com.telrilio.parent.module.common.MainActivity
import com.telrilio.parent.module.study.ClassScheduleActivity
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/** 课程表: the month's lesson days marked on the calendar, a picked day's lessons, from the Me tab or the home card. */
@Config(qualifiers = "w400dp-h1600dp")
class ScheduleTest : AppTest() {


    private fun openFromMe(main: MainActivity): ClassScheduleActivity {
        main.findViewById<View>(R.id.navigation_me).performClick()
        main.findViewById<View>(R.id.layout_class_schedule).performClick()
        return startedActivity(ClassScheduleActivity::class.java)
    }

    private val ClassScheduleActivity.calendar get() = findViewById<Miui10Calendar>(R.id.calenderView)
    private val ClassScheduleActivity.lessons get() = findViewById<RecyclerView>(R.id.recyclerView)

    /** The days of the child's lessons (server data), by start time. */
    private fun lessonDays(): Map<LocalDate, String> {
        // Only classes 1 and 2 are read. Each start second becomes a date in the JVM's default
        // zone and then a Joda LocalDate, the type the cache and calendar pages are compared
        // against. When two lessons fall on one day, the name of the one read last is kept.
        val days = HashMap<LocalDate, String>()
        for (c in server.data().getAsJsonArray("classes").map { it.asJsonObject }.filter { it["id"].asInt in 1..2 })
            for (l in c.getAsJsonArray("lessons").map { it.asJsonObject }) {
                val d = Instant.ofEpochSecond(l["gmtEstimatedStartSec"].asLong).atZone(ZoneId.systemDefault()).toLocalDate()
                days[LocalDate(d.year, d.monthValue, d.dayOfMonth)] = l["courseLessonName"].asString
            }
        return days
    }

    /** The days the shown calendar page marks with a dot, drawn through the app's painter. */
    private fun markedDays(page: BaseCalendar, pointSize: Float): Set<LocalDate> {
        val marked = HashSet<LocalDate>()
        // The canvas records rather than paints: each circle whose radius equals the point size is
        // mapped back to the date under its centre. On a 400 x 300 page of 42 dates there are 6
        // rows of 50 px and columns of about 57.1 px, so a dot at (130, 120) is row 2, column 2,
        // index 2 * 7 + 2 = 16.
        val canvas = object : Canvas(Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)) {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
                val rows = page.currentDateList.size / 7
                if (radius == pointSize) marked.add(page.currentDateList[(cy / (page.height / rows)).toInt() * 7 + (cx / (page.width / 7f)).toInt()])
            }
        }
        page.draw(canvas)
        return marked
    }

    /**
     * A down and then an up at the same point 50 ms later, so the view's touch handling sees a
     * complete tap.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun timetableMarksTheMonthsLessonDaysAndListsAPickedDaysLessons() {
        // a lesson at 10:00 on the month's last day is marked too
        synchronized(server) {
            // Adds a deep copy of the first class's first lesson with a new id, starting at 10:00
            // local time on this month's last day. The copy shares no JSON nodes with the
            // original, and the edit is made while holding the server's monitor.
            val lessons = (server.data().getAsJsonArray("classes")[0] as JsonObject).getAsJsonArray("lessons")
            lessons.add(lessons[0].deepCopy().asJsonObject.apply {
                addProperty("instClassLessonId", 5199)
                addProperty("gmtEstimatedStartSec", LocalDate().dayOfMonth().withMaximumValue().toDateTime(LocalTime(10, 0)).millis / 1000)
            })
        }
        val schedule = openFromMe(signIn())
        val today = LocalDate()
        val month = today.toString("yyyy-MM")
        waitFor("month $month") { schedule.lruCache[month] != null }
        assertEquals(month, schedule.findViewById<TextView>(R.id.tv_current_day).text.toString())
        val inMonth = lessonDays().keys.filter { it.toString("yyyy-MM") == month }.toSet()
        assertEquals(inMonth, schedule.lruCache[month]!!.toSet())

        // After collapsing and 100 ms of main-looper time, the calendar's first child is the
        // visible page. Dates of neighbouring months shown on it are filtered out before
        // comparing.
        schedule.findViewById<View>(R.id.btn_collapse_calender).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val page = schedule.calendar.getChildAt(0) as BaseCalendar
        assertEquals(View.VISIBLE, page.visibility)
        assertEquals(inMonth, markedDays(page, schedule.calendar.attrs.pointSize).filter { it.toString("yyyy-MM") == month }.toSet())

        // today always has a lesson (Lesson 3 Review); pick another lesson day when the month has one
        val day = inMonth.firstOrNull { it != today } ?: today
        // Taps the centre of the day's cell, with six rows taken for the page: for index 16, x =
        // 2.5 * width / 7 and y = 2.5 * height / 6.
        val index = page.currentDateList.indexOf(day)
        tap(page, (index % 7 + 0.5f) * page.width / 7f, (index / 7 + 0.5f) * page.height / 6f)
        val name = lessonDays()[day]!!
        waitFor("lessons of $day") { texts(schedule.lessons).any { it.startsWith(name) } }
        assertTrue(texts(schedule.lessons).any { it.startsWith("Room ") })
        assertTrue(texts(schedule.lessons).any { it == "Emma+李老师" || it == "Jack+张老师" })
    }

    @Test
    fun theHomeLessonCardOpensTheTimetableOnThatLessonsDay() {
        val main = signIn()
        val cards = main.supportFragmentManager.fragments.filterIsInstance<IndexFragment>().first()
                .requireView().findViewById<RecyclerView>(R.id.recyclerView)
        var card: View? = null
        waitFor("lesson card") {
            card = (0 until cards.childCount).map { cards.getChildAt(it) }
                    .firstOrNull { cards.getChildViewHolder(it) is CoursePlanViewHolder && texts(it).size > 2 }
            card != null
        }
        // The card's day is the first lessonDays entry whose name starts one of the card's texts,
        // taken in the HashMap's iteration order.
        val next = lessonDays().entries.first { e -> texts(card!!).any { it.startsWith(e.value) } }
        card!!.performClick()
        val schedule = startedActivity(ClassScheduleActivity::class.java)
        waitFor("lessons of ${next.key}") { texts(schedule.lessons).any { it.startsWith(next.value) } }
        assertEquals(next.key.toString("yyyy-MM"), schedule.findViewById<TextView>(R.id.tv_current_day).text.toString())
    }

    @Test
    fun monthsAreCachedUpToTwelveAndADayIsAskedFromMidnightToMidnight() {
        val schedule = openFromMe(signIn())
        val start = LocalDate().withDayOfMonth(1)
        fun calendarRequests() = server.requests().count { it.startsWith("GET /inst/class/lesson/calendar") }
        fun shown(m: LocalDate) = waitFor("month $m") { schedule.lruCache[m.toString("yyyy-MM")] != null }
        shown(start)
        // the day asked for is the picked day from local midnight to the second before the next
        val midnight = LocalDate().toDate().time / 1000
        waitFor("schedule request") { server.requests().any { it.startsWith("GET /inst/class/lesson/schedule") } }
        val dayRequest = server.requests().last { it.startsWith("GET /inst/class/lesson/schedule") }
        assertTrue(dayRequest, dayRequest.contains("gmtEstimatedStartStartSec=$midnight"))
        assertTrue(dayRequest, dayRequest.contains("gmtEstimatedStartEndSec=${midnight + 86399}"))

        schedule.findViewById<View>(R.id.btn_collapse_calender).performClick()
        // Twelve forward clicks show thirteen months counting the start, one request each. With
        // twelve kept, the eleven steps back cost nothing, and only the start month, the oldest,
        // must be fetched again.
        for (i in 1..12) {
            schedule.findViewById<View>(R.id.btn_next_month).performClick()
            shown(start.plusMonths(i))
        }
        assertEquals(13, calendarRequests())
        for (i in 11 downTo 1) {
            schedule.findViewById<View>(R.id.btn_previous_month).performClick()
            // Waits on the page's pagerInitialDate, because a cached month's key is already
            // present and would not show that the page has turned.
            waitFor("month ${start.plusMonths(i)} shown") { schedule.calendar.getChildAt(0).let { (it as BaseCalendar).pagerInitialDate } == start.plusMonths(i) }
        }
        assertEquals(13, calendarRequests())   // the last twelve months came from the cache
        schedule.findViewById<View>(R.id.btn_previous_month).performClick()
        shown(start)
        assertEquals(14, calendarRequests())   // the thirteenth was dropped and is asked again
    }
}
