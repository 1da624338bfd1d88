/*
 * Formats timestamps given in epoch seconds as relative or absolute text from string resources.
 * Each formatter converts the receiver to milliseconds with toMillis and measures its age against
 * the current time with ageMillis. That age is clamped at 0, so future times count as age 0. Each
 * formatter then picks a resource by age bucket, and timeAgo switches to a plain date once the age
 * passes seven days.
 */
package ui.util

import android.content.Context
import android.text.format.DateUtils
import java.util.concurrent.TimeUnit
import ui.R

/**
 * With useShortStrings, a 3-day-old time gives the day string from relativeTimeCompact, while an
 * 8-day-old time gives the date alone whatever the flag.
 */
@Suppress("MagicNumber")
fun Long.timeAgo(context: Context, useShortStrings: Boolean): String {
    val ageInMillis = ageMillis
    return when {
        ageInMillis > 7 * millisInDay -> this.formatDateTime(context, showTime = false)

        useShortStrings -> this.relativeTimeCompact(context)

        else -> this.relativeTime(context)
    }
}

@Suppress("MagicNumber")
fun Long.relativeTimeCompact(context: Context): String {
    val ageInMillis = ageMillis
    return when {
        // Buckets use whole units rounded down: an age of 90,000 ms is under an hour and gives 1
        // minute, while 5,400,000 ms gives 1 hour.
        ageInMillis < millisInHour -> {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(ageInMillis)
            context.getString(R.string.minutes_ago_abbreviated, minutes)
        }

        ageInMillis < millisInDay -> {
            val hours = TimeUnit.MILLISECONDS.toHours(ageInMillis)
            context.getString(R.string.hours_ago_abbreviated, hours)
        }

        else -> {
            val days = TimeUnit.MILLISECONDS.toDays(ageInMillis)
            context.getString(R.string.num_days_ago, days)
        }
    }
}

@Suppress("MagicNumber")
fun Long.relativeTime(context: Context): String {
    val ageInMillis = ageMillis
    return when {
        // Ages below twice a unit get their own singular strings, so 90,000 ms reads as the
        // one-minute text and 10,800,000 ms as 3 hours.
        ageInMillis < millisInMinute ->
            context.getString(R.string.just_now)

        ageInMillis < 2 * millisInMinute ->
            context.getString(R.string._1_minute_ago)

        ageInMillis < millisInHour -> {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(ageInMillis)
            context.getString(R.string.minutes_ago, minutes)
        }

        ageInMillis < 2 * millisInHour ->
            context.getString(R.string._1_hour_ago)

        ageInMillis < millisInDay -> {
            val hours = TimeUnit.MILLISECONDS.toHours(ageInMillis)
            context.getString(R.string.hours_ago, hours)
        }

        // Ages from one to two days read as yesterday; from 2 days on, the day count is used.
        ageInMillis < 2 * millisInDay ->
            context.getString(R.string.yesterday)

        else -> {
            val days = TimeUnit.MILLISECONDS.toDays(ageInMillis)
            context.getString(R.string.days_ago, days)
        }
    }
}

/**
 * Uses the same buckets as relativeTime, with the shorter unit strings.
 */
@Suppress("MagicNumber")
fun Long.relativeTimeShort(context: Context): String {
    val ageInMillis = ageMillis
    return when {
        ageInMillis < millisInMinute ->
            context.getString(R.string.just_now)

        ageInMillis < 2 * millisInMinute ->
            context.getString(R.string._1_min)

        ageInMillis < millisInHour -> {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(ageInMillis)
            context.getString(R.string.mins, minutes)
        }

        ageInMillis < 2 * millisInHour ->
            context.getString(R.string._1_hour)

        ageInMillis < millisInDay -> {
            val hours = TimeUnit.MILLISECONDS.toHours(ageInMillis)
            context.getString(R.string.hrs, hours)
        }

        ageInMillis < 2 * millisInDay ->
            context.getString(R.string.yesterday)

        else -> {
            val days = TimeUnit.MILLISECONDS.toDays(ageInMillis)
            context.getString(R.string.days, days)
        }
    }
}

// System dates are timestamped in seconds but they need to be timestamped in milliseconds to be
// compatible with System time ; plus we want to avoid negative dates (in case date is in the future
// compared to system time)
val Long.ageMillis: Long
    get() = (System.currentTimeMillis() - toMillis()).coerceAtLeast(0)

// System dates are timestamped in seconds but they need to be timestamped in milliseconds to be
// compatible with System time
fun Long.toMillis() = this * 1000

// As the opposite of the [toMillis] function, converts the milliseconds back to seconds.
fun Long.toSeconds() = this / 1000

/**
 * The receiver is in seconds; DateUtils gets milliseconds and shows the date, plus the time when
 * showTime is set.
 */
fun Long.formatDateTime(context: Context, showTime: Boolean): String {
    val flags = if (showTime) {
        DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE
    } else {
        DateUtils.FORMAT_SHOW_DATE
    }

    return DateUtils.formatDateTime(context, toMillis(), flags)
}

/**
 * A day is 86,400,000 ms, well within Int range, and these constants compare against Long ages by
 * widening.
 */
private const val millisInMinute = 60 * 1000
private const val millisInHour = 60 * millisInMinute
private const val millisInDay = 24 * millisInHour
