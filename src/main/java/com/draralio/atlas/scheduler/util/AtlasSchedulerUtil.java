/*
 * Builds a five-field cron string "minute hour day-of-month month day-of-week" from a ScheduleType
 * and a java.sql.Timestamp. Time parts are read in the JVM default time zone, and always-matching
 * fields are "*".
 */
package com.draralio.atlas.scheduler.util;

import com.draralio.atlas.scheduler.enums.ScheduleType;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

public class AtlasSchedulerUtil {

  /**
   * Passes no day list, so CUSTOM_DAYS yields an empty string through this overload.
   */
  public String getScheduleFromType(ScheduleType type, Timestamp nextInterval) {
    return getScheduleFromType(type, nextInterval, null);
  }

  public String getScheduleFromType(ScheduleType type, Timestamp nextInterval, List<Integer> scheduleDays) {
    // A null type throws NullPointerException.
    switch (type) {
      case ONCE:
        // For example, a timestamp at 09:30 on day 15 of month 3 gives "30 9 15 3 *".
        return getCronExpression(nextInterval, String.valueOf(nextInterval.getHours()),
          String.valueOf(nextInterval.toLocalDateTime().getDayOfMonth()),
          String.valueOf(nextInterval.toLocalDateTime().getMonthValue()),
          "*");
      case DAILY:
        return getCronExpression(nextInterval, String.valueOf(nextInterval.getHours()),
          "*", "*", "*");
      case MONTHLY:
        return getCronExpression(nextInterval, String.valueOf(nextInterval.getHours()),
          String.valueOf(nextInterval.getDate()), "*", "*");
      // Every hour is listed, starting from the timestamp's hour, so the job fires each hour at
      // the timestamp's minute.
      case HOURLY:
        String hours = getHours(nextInterval);
        return getCronExpression(nextInterval, hours, "*", "*", "*");
      // getDay counts 0 for Sunday through 6 for Saturday, matching cron's day-of-week numbering.
      case WEEKLY:
        return getCronExpression(nextInterval, String.valueOf(nextInterval.getHours()),
          "*", "*", String.valueOf(nextInterval.getDay()));
      case CUSTOM_DAYS:
        return getCustomDaysCronExpression(nextInterval, scheduleDays);
      // Any type not handled above yields an empty schedule string.
      default:
        return "";
    }
  }

  private String getCustomDaysCronExpression(Timestamp nextInterval, List<Integer> scheduleDays) {
    // A null or empty list gives an empty string rather than a cron expression.
    if (scheduleDays == null || scheduleDays.isEmpty())
      return "";
    // cron uses 0 for Sunday, the request may send 7
    String cronDays = scheduleDays.stream()
      .map(d -> d == 7 ? 0 : d)
      .map(String::valueOf)
      .collect(Collectors.joining(","));
    // For example, days [1,3,7] at 08:15 give "15 8 * * 1,3,0".
    return getCronExpression(nextInterval, String.valueOf(nextInterval.getHours()),
      "*", "*", cronDays);
  }

  private String getCronExpression(Timestamp nextInterval, String hours, String dayOfMonth, String month, String dayOfWeek) {
    String minutes = String.valueOf(nextInterval.getMinutes());
    return generateCronExpression(minutes, hours, dayOfMonth, month, dayOfWeek);
  }

  public String generateCronExpression(String minutes, String hours, String dayOfMonth, String month, String dayOfWeek) {
    // Fields are joined with single spaces in the given order.
    return String.format("%1$s %2$s %3$s %4$s %5$s", minutes, hours, dayOfMonth, month, dayOfWeek);
  }

  /**
   * For example, hour 5 gives "5-23,0-4", hour 23 gives "23,0-22" and hour 0 gives "0-23".
   */
  private String getHours(Timestamp nextInterval) {
    String hours = "";
    int hour = nextInterval.getHours();
    if (hour == 23) {
      hours = "23,0-22";
    } else if (hour == 0) {
      hours = "0-23";
    } else {
      hours = hour + "-23,0-" + (hour - 1);
    }
    return hours;
  }

}
