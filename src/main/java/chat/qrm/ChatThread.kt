/*
 * Walks messages once in order, emitting a Marker before the first line and before any line after
 * a long gap or a day change, then a Line tagged with its ChatRun. The formatting helpers label
 * timestamps relative to the current clock, in the default time zone and locale.
 */
package chat.qrm

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Turns a message list into thread lines: a marker where more than 30 min pass or the
 * calendar day changes; runs group consecutive lines of the same direction at most 5 min apart.
 */
internal object ChatThread {
  const val MARKER_GAP_MS = 30 * 60 * 1000L
  const val RUN_GAP_MS = 5 * 60 * 1000L

  private val timeFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
  private val dateFormat = SimpleDateFormat("MMM d", Locale.getDefault())
  private val weekdayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
  private val shortWeekdayFormat = SimpleDateFormat("EEE", Locale.getDefault())

  fun items(messages: List<Message>): List<ThreadItem> {
    val list = mutableListOf<ThreadItem>()
    messages.forEachIndexed { i, msg ->
      val prev = messages.getOrNull(i - 1)
      // Inside the loop the list is non-empty, so the first message always gets a marker; the
      // first flag below is true whenever a marker is emitted.
      val marker = if (prev == null) messages.isNotEmpty() else needsMarker(prev, msg)
      if (marker) list.add(ThreadItem.Marker(msg.at))
      val first =
        marker ||
          prev == null ||
          prev.direction != msg.direction ||
          msg.at - prev.at > RUN_GAP_MS
      val next = messages.getOrNull(i + 1)
      // Checking needsMarker on the next pair ends the run where the next line will get a marker:
      // 23:58 then 00:01 is only 3 min apart but crosses midnight, so last is true.
      val last =
        next == null ||
          next.direction != msg.direction ||
          next.at - msg.at > RUN_GAP_MS ||
          needsMarker(msg, next)
      list.add(ThreadItem.Line(msg, ChatRun(first, last)))
    }
    return list
  }

  /**
   * The gap must exceed 30 min, so a gap of exactly 30 min on the same day gets no marker.
   */
  fun needsMarker(previous: Message, message: Message): Boolean =
    !sameDay(previous.at, message.at) || message.at - previous.at > MARKER_GAP_MS

  /** "18:04" / "Yesterday  18:04" / "Tuesday  18:04" / "Jul 4  18:04". */
  fun marker(at: Long): String {
    val time = timeFormat.format(Date(at))
    // Order matters because withinWeek also holds for today and yesterday, so those checks run
    // first.
    return when {
      isToday(at) -> time
      isYesterday(at) -> "Yesterday  $time"
      withinWeek(at) -> "${weekdayFormat.format(Date(at))}  $time"
      else -> "${dateFormat.format(Date(at))}  $time"
    }
  }

  fun time(at: Long): String = timeFormat.format(Date(at))

  /** List stamp: time today, "Yesterday", weekday within a week, then date. */
  fun listStamp(at: Long): String =
    when {
      isToday(at) -> timeFormat.format(Date(at))
      isYesterday(at) -> "Yesterday"
      withinWeek(at) -> shortWeekdayFormat.format(Date(at))
      else -> dateFormat.format(Date(at))
    }

  private fun sameDay(a: Long, b: Long): Boolean {
    val ca = Calendar.getInstance().apply { timeInMillis = a }
    val cb = Calendar.getInstance().apply { timeInMillis = b }
    return ca[Calendar.YEAR] == cb[Calendar.YEAR] &&
      ca[Calendar.DAY_OF_YEAR] == cb[Calendar.DAY_OF_YEAR]
  }

  private fun isToday(at: Long): Boolean = sameDay(at, System.currentTimeMillis())

  private fun isYesterday(at: Long): Boolean =
    sameDay(at, System.currentTimeMillis() - 86_400_000L)

  /**
   * This is a rolling window of six 24-hour spans back from now. At Monday 10:00, Tuesday 11:00 of
   * the previous week counts, but Tuesday 09:00 falls through to the date form.
   */
  private fun withinWeek(at: Long): Boolean =
    at > System.currentTimeMillis() - 6 * 86_400_000L
}
