/*
 * Draws each calendar day directly on the canvas instead of through inflated views. Every kind of
 * day funnels into drawSolar, which picks an alpha: full, the calendar's faded value for adjacent
 * months, or its disabled value. It then draws a filled circle behind selected days, writes the
 * day number or the today label centred in the cell, and adds a dot for dates in the plan list.
 * Both paints are shared by all cells, so each drawing step sets the colour and alpha it needs
 * before it draws.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.telrilio.parent.R
import com.necer.calendar.ICalendar
import com.necer.painter.CalendarPainter
import com.necer.utils.Attrs
import com.necer.view.ICalendarView
import org.joda.time.LocalDate

class CoursePlanCalenderPainter(val context: Context, calendarView: ICalendar) : CalendarPainter {
    /**
     * Full opacity for Paint alpha, which ranges from 0 to 255.
     */
    private val noAlphaColor = 255
    private val mAttrs: Attrs = calendarView.attrs
    private val mTextPaint: Paint = getPaint()
    private val mCirclePaint: Paint = getPaint()
    /**
     * Dates that get a plan dot; setCoursePlanList replaces the whole list, and null means no
     * dots.
     */
    private var mPointList: List<LocalDate>? = null
    fun setCoursePlanList(coursePlanList: List<LocalDate>?) {
        mPointList = coursePlanList
    }

    override fun onDrawCalendarBackground(iCalendarView: ICalendarView?, canvas: Canvas?, rectF: RectF?, localDate: LocalDate?, totalDistance: Int, currentDistance: Int) {}

    private fun getPaint(): Paint {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER
        // Loads the font from assets each time it is called, so once for each paint.
        val typeface = Typeface.createFromAsset(context.assets, context.getString(R.string.font_hyzhengyuan_85w))
        paint.typeface = typeface
        return paint
    }

    /*******************************绘制今天*************************************/

    override fun onDrawToday(canvas: Canvas, rectF: RectF, localDate: LocalDate, selectedDateList: List<LocalDate>) {
        drawCalenderDay(canvas, rectF, localDate, selectedDateList, false,true)
    }

    /*******************************绘制整个月时的日期*************************************/

    override fun onDrawCurrentMonthOrWeek(canvas: Canvas, rectF: RectF, localDate: LocalDate, selectedDateList: List<LocalDate>) {
        drawCalenderDay(canvas, rectF, localDate, selectedDateList, false,false)
    }

    override fun onDrawLastOrNextMonth(canvas: Canvas, rectF: RectF, localDate: LocalDate, selectedDateList: List<LocalDate>) {
        drawCalenderDay(canvas, rectF, localDate, selectedDateList, true,false)
    }

    private fun drawCalenderDay(canvas: Canvas, rectF: RectF, localDate: LocalDate, selectedDateList: List<LocalDate>, isLastOrNextMonth: Boolean, isToday: Boolean){
        // Selection is tested by LocalDate equality, so only the exact date gets the circle.
        drawSolar(canvas, rectF, localDate, if (isLastOrNextMonth) mAttrs.alphaColor else noAlphaColor, selectedDateList.contains(localDate),isToday)
    }
    /*******************************绘制禁用日期*************************************/
    override fun onDrawDisableDate(canvas: Canvas, rectF: RectF, localDate: LocalDate) {
        drawSolar(canvas, rectF, localDate, mAttrs.disabledAlphaColor, false, false)
    }

    // 绘制阳历数字
    private fun drawSolar(canvas: Canvas, rectF: RectF, date: LocalDate, alphaColor: Int, isSelect: Boolean, isToday: Boolean) {
        mTextPaint.color = mAttrs.solarTextColor
        if (isSelect) {
            drawSelectBg(canvas, rectF)
        }
        // Set after the colour because assigning a colour also replaces the paint's alpha.
        mTextPaint.alpha = alphaColor
        mTextPaint.textSize = mAttrs.solarTextSize
        canvas.drawText(if (isToday) "今" else date.dayOfMonth.toString(), rectF.centerX(), getBaseLineY(rectF), mTextPaint)
        drawPoint(canvas, rectF, alphaColor, date)
    }

    //重新画点位置
    private fun drawPoint(canvas: Canvas, rectF: RectF, alphaColor: Int, date: LocalDate) {
        // 绘制点
        if (mPointList != null && mPointList!!.contains(date)) {
            mCirclePaint.style = Paint.Style.FILL
            mCirclePaint.color = mAttrs.pointColor
            mCirclePaint.alpha = alphaColor
            // Places the dot near the top right of the selection circle, moved inward by its size
            // plus the gap: centre (100,100), radius 40, size 4 and gap 2 give (134,66).
            canvas.drawCircle(rectF.centerX() + mAttrs.selectCircleRadius - mAttrs.pointSize - mAttrs.pointDistance, rectF.centerY() - mAttrs.selectCircleRadius + mAttrs.pointSize + mAttrs.pointDistance, mAttrs.pointSize, mCirclePaint)
        }
    }

    // 绘制选中日期的实心圆形背景
    private fun drawSelectBg(canvas: Canvas, rectF: RectF) {
        mCirclePaint.style = Paint.Style.FILL
        // No alpha is set here, so the circle uses the alpha carried by hollowCircleColor itself.
        mCirclePaint.color = mAttrs.hollowCircleColor
        canvas.drawCircle(rectF.centerX(), rectF.centerY(), mAttrs.selectCircleRadius, mCirclePaint)
    }

    private fun getBaseLineY(rectF: RectF): Float {
        val fontMetrics = mTextPaint.fontMetrics
        val fontTotalHeight = fontMetrics.bottom - fontMetrics.top
        // top is negative, so this centres the glyph box vertically: centerY 50, top -30 and
        // bottom 10 give a height of 40 and a baseline of 50 - 20 + 30 = 60.
        return rectF.centerY() - fontTotalHeight / 2 - fontMetrics.top
    }
}
