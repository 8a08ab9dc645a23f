/*
 * Turns an ISO-8601 instant string into a localized relative-time phrase built from string
 * resources of the held Context. The distance from now is taken as an absolute value, so future
 * and past times give the same phrase. Needs API 26 for java.time.
 */
package com.landador.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.landador.app.R;

import java.time.Instant;
import java.util.Date;

public class TimeAgo {
    public Context context;

    public TimeAgo(Context context) {
        this.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public String timeAgo(String date){
        // Text not in ISO-8601 instant form makes Instant.parse throw DateTimeParseException.
        Instant instant = Instant.parse(date);
        long time = instant.toEpochMilli();
        Date now = new Date();
        long duration = now.getTime() - time;
        // Math.abs makes a time ten minutes ahead read the same as ten minutes ago.
        double seconds = Math.abs(duration) / 1000.0;
        double minutes = seconds / 60;
        double hours = minutes / 60;
        double days = hours / 24;
        double years = days / 365;
        String words = "";

        Resources resources = context.getResources();

        // Each unit switches early to the next: 50 minutes fails minutes < 45 but passes minutes <
        // 90, giving the one-hour phrase; 30 hours passes hours < 42 and gives one day.
        if (seconds < 45) {
            words = resources.getString(R.string.time_ago_seconds, Math.round(seconds));
        } else if (seconds < 90) {
            words = resources.getString(R.string.time_ago_minute);
        } else if (minutes < 45) {
            words = resources.getString(R.string.time_ago_minutes, Math.round(minutes));
        } else if (minutes < 90) {
            words = resources.getString(R.string.time_ago_hour);
        } else if (hours < 24) {
            words = resources.getString(R.string.time_ago_hours, Math.round(hours));
        } else if (hours < 42) {
            words = resources.getString(R.string.time_ago_day);
        } else if (days < 30) {
            words = resources.getString(R.string.time_ago_days, Math.round(days));
        } else if (days < 45) {
            words = resources.getString(R.string.time_ago_month);
        } else if (days < 365) {
            // Months are taken as 30 days, so 100 days gives Math.round(3.33) = 3.
            words = resources.getString(R.string.time_ago_months, Math.round(days / 30));
        } else if (years < 1.5) {
            words = resources.getString(R.string.time_ago_year);
        } else {
            // 1.6 years rounds to 2.
            words = resources.getString(R.string.time_ago_years, Math.round(years));
        }
        // The space is added and then removed again by trim, which also strips any whitespace the
        // resource text carries.
        words += " ";
        return words.trim();
    }
}
