/*
 * Holds one cron-like schedule slot: either a month, day, hour and minute pattern where -1 means
 * any value, or a weekday, hour and minute pattern. It keeps the next matching moment in a
 * GregorianCalendar in the default time zone. Each constructor validates its arguments, converts
 * them to Calendar numbering and calls buildNextExecTime once. That method starts from the current
 * time, overwrites the fixed fields and zeroes seconds and milliseconds. It then steps a moment
 * that has already passed to the next match, or resets wildcard fields of a moment still ahead to
 * the start of their range. isTimeForExec and getNextExecTimeInMilliSecs only read the stored
 * moment, so it stays put, and isTimeForExec keeps answering true, until buildNextExecTime is
 * called again.
 */
package jp.norsavia.firecat.ncron;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * NCronの実行日・実行時刻を示すクラスです。
 */

public class NCronJobTimeSlot {

    // variables
    boolean weeklyJob = false;// 毎週の特定曜日に実施されるジョブかどうか

    /**
     * Stored 0-based to match Calendar.MONTH, so month 3 from the constructor becomes 2; -1 means
     * any month and is also the value weekly slots keep.
     */
    int calMonth = -1;// 月 (Calendar形式 0～11)

    /**
     * Kept as given, 1 to 31, or -1 for any day; in a month shorter than this value the lenient
     * calendar rolls the date over into the next month.
     */
    int dayOfMonth = -1;// 月内特定日

    /**
     * Set only by the weekly constructor, in Calendar numbering with 1 for Sunday and 7 for
     * Saturday; stays -1 for other slots.
     */
    int calDayOfWeek = -1;// 曜日 (Calendar形式 1～7)

    int hourOfDay = -1;// 時

    int minuteOfHour = -1;// 分

    /**
     * Replaced by a new calendar on each buildNextExecTime call; null only before the first build
     * finishes inside a constructor.
     */
    GregorianCalendar nextExecutionCalendar = null;// ジョブの次回実行時刻を格納します。

    /**
     * 毎日・毎月・毎年などの定期ジョブのためのコンストラクタです。 月・日・時・分が -1 の場合はワイルドカードとして解釈されます。 例えば month が -1 の場合、毎月の day xx hour hh minute
     * mm にジョブが実行されます。 day が -1 の場合、month xx の毎日 hour hh minute mm に実行されるジョブとなります。
     * 
     * @param month
     *            int
     * @param day
     *            int
     * @param hour
     *            int
     * @param minute
     *            int
     */
    public NCronJobTimeSlot(int month, int day, int hour, int minute) {
        // Months arrive 1-based and are shifted to Calendar's 0-based range, e.g. 12 becomes 11;
        // -1 leaves the field as a wildcard and any other value throws.
        if (month >= 1 && month <= 12)// 毎月のジョブの場合は -1 ワイルドカード カレンダーは0から11までなので
            calMonth = month - 1;
        else if (month == -1) {
        } else
            throw new IllegalArgumentException("Invalid month: " + month);
        // Only the 1 to 31 range is checked here; whether the day exists in the given month is
        // checked below, once both values are known.
        if (day >= 1 && day <= 31)// 毎日のジョブの場合は -1 ワイルドカード
            dayOfMonth = day;
        else if (day == -1) {
        } else
            throw new IllegalArgumentException("Invalid day_of_month: " + day);
        if (hour >= 0 && hour <= 23)// 毎時のジョブの場合は -1 ワイルドカード
            hourOfDay = hour;
        else if (hour == -1) {
        } else
            throw new IllegalArgumentException("Invalid hour: " + hour);
        if (minute >= 0 && minute <= 59)// 毎分のジョブの場合は -1 ワイルドカード
            minuteOfHour = minute;
        else if (minute == -1) {
        } else
            throw new IllegalArgumentException("Invalid minute: " + minute);
        // Runs only when both month and day are fixed, and passes the 1-based month as received,
        // not calMonth. For example 2 and 30 throws, while 2 and 29 passes, so a 29 February slot
        // is accepted and later placed in a leap year.
        if (month != -1 && day != -1 && !isValidDate(month, day))
            throw new IllegalArgumentException("Invalid date: " + month + "/"
                    + day);
        // The slot is usable as soon as construction returns, since the first next time is
        // computed here from the current clock.
        buildNextExecTime();// 最初の次回実行時刻を構築
    }

    // 毎週のジョブのためのコンストラクタです。
    // dayOfWeekが 0 または 7 の場合は日曜日、1=月曜日、2=火曜日、3=水曜日、4=木曜日、5=金曜日、6=土曜日
    // 毎日のジョブの場合は hour が -1 ワイルドカード
    // 毎時のジョブの場合は minute が -1 ワイルドカード
    public NCronJobTimeSlot(int dayOfWeek, int hour, int minute) {
        // Makes buildNextExecTime ignore calMonth and dayOfMonth, which stay -1, and use the
        // weekday logic instead.
        weeklyJob = true;// 毎週のジョブ

        // カレンダーは1から7までなので・・
        if (dayOfWeek >= 0 && dayOfWeek <= 7) {
            // There is no weekday wildcard: 0 and 7 both map to Calendar.SUNDAY (1), and 1 to 6
            // shift up by one, so 1 becomes 2 (Monday) and 6 becomes 7 (Saturday).
            if (dayOfWeek == 7)
                calDayOfWeek = 1;// 7は日曜日として解釈する 1は日曜日 2=月曜、3=火曜、4=水曜、5=木曜、6=金曜、7=土曜
            else
                calDayOfWeek = dayOfWeek + 1;
        } else
            throw new IllegalArgumentException("Invalid day_of_week: "
                    + dayOfWeek);
        // Same hour and minute rules as the other constructor; no date check is needed because
        // every weekday occurs each week.
        if (hour >= 0 && hour <= 23)// 毎時のジョブの場合は -1 ワイルドカード
            hourOfDay = hour;
        else if (hour == -1)// -1ならワイルドカード
        {
        } else
            throw new IllegalArgumentException("Invalid hour: " + hour);
        if (minute >= 0 && minute <= 59)// 毎分のジョブの場合は -1 ワイルドカード
            minuteOfHour = minute;
        else if (minute == -1) // -1ならワイルドカード
        {
        } else
            throw new IllegalArgumentException("Invalid minute: " + minute);
        buildNextExecTime();// 最初の次回実行時刻を構築
    }

    // currTime：判断に使う時刻がミリ秒で渡されます。
    // 戻り値は boolean型で、currTime が次回実行時刻を過ぎていれば true が返ります。
    public boolean isTimeForExec(long currTime) {
        // The comparison is strict, so a currTime equal to the stored moment still gives false;
        // once true, it stays true until buildNextExecTime moves the stored moment.
        if (currTime > nextExecutionCalendar.getTimeInMillis()) {
            return true;
        } else
            return false;
    }

    // 次回ジョブ実行時刻をミリ秒で返します
    public long getNextExecTimeInMilliSecs() {
        // Reads the stored moment only; the value changes only after buildNextExecTime runs.
        return nextExecutionCalendar.getTimeInMillis();
    }

    // 現在時刻を基準に次回ジョブ実行時刻を構築します
    public void buildNextExecTime() {
        // Captured once and used as the reference for every comparison below, so all branch
        // choices in this call see the same instant.
        GregorianCalendar nowCalendar = new GregorianCalendar(); // デフォルトのタイムゾーンでの現在時刻
        // Starts from the current time as well, so every wildcard field begins at its current
        // value and only the fixed fields are overwritten.
        nextExecutionCalendar = new GregorianCalendar();
        // Out-of-range combinations such as day 31 in a 30-day month are rolled into the next
        // month instead of throwing; several steps below rely on this and then correct the day.
        nextExecutionCalendar.setLenient(true);// 範囲外の月や日を繰り上げて解釈させる

        // Setting only DAY_OF_WEEK places the day inside the calendar's current week, so it can
        // land before today; the before-now branch then moves it forward.
        if (weeklyJob)// 毎週の処理
            // 毎週のジョブでは月日は不要で曜日のみを設定します 日曜日は１、土曜は７としてカレンダーではとります。
            nextExecutionCalendar.set(Calendar.DAY_OF_WEEK, calDayOfWeek);
        else// そうでない場合は月日を設定
        {
            // -1 (ワイルドカード) の場合は現在月のまま
            if (calMonth > -1) {
                // With the day a wildcard and another month chosen, the range starts at day 1.
                // Setting day 1 also keeps today's 31st from turning calMonth 3 (April) into 1 May
                // once the fields resolve.
                if (dayOfMonth == -1 && calMonth != nowCalendar.get(Calendar.MONTH))
                    nextExecutionCalendar.set(Calendar.DAY_OF_MONTH, 1);// 月が違えばひとまず日付は１
                nextExecutionCalendar.set(Calendar.MONTH, calMonth);
            }
            // -1 (ワイルドカード) の場合は現在日のまま
            // Minimum: 1, Maximum: 31
            if (dayOfMonth > -1)
                nextExecutionCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        }
        // 時と分を設定する -1はワイルドカード指定で現在の時・分のまま
        // HOUR_OF_DAY:Minimum: 0, Maximum: 23
        if (hourOfDay > -1)
            nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        // MINUTE:Minimum: 0, Maximum: 59
        if (minuteOfHour > -1)
            nextExecutionCalendar.set(Calendar.MINUTE, minuteOfHour);
        // Zeroing seconds and milliseconds puts every slot on a whole minute; with all four fields
        // as wildcards the result is the start of the current minute, which has already passed and
        // is then moved one minute on.
        nextExecutionCalendar.set(Calendar.SECOND, 0);
        // MILLISECOND:Minimum: 0, Maximum: 999
        nextExecutionCalendar.set(Calendar.MILLISECOND, 0);

        // 次回実行時刻が現在時刻よりも過去である場合は次の実行時刻まで進める
        if (nextExecutionCalendar.before(nowCalendar)) {
            // The weekday is always fixed, so the weekly case is chosen only by which of hour and
            // minute are fixed.
            if (weeklyJob) {
                // With both hour and minute fixed the only later match is the same weekday next
                // week, e.g. Monday 09:00 seen on Tuesday becomes Monday 09:00 seven days on.
                if (hourOfDay > -1 && minuteOfHour > -1) // xx曜日xx時xx分の場合
                    // 翌週に期限を伸ばす
                    nextExecutionCalendar.add(Calendar.DAY_OF_WEEK, 7);
                else if (hourOfDay > -1)// xx曜日xx時の場合
                {
                    // The hour is fixed and the minute is still the current one, so on the
                    // matching weekday and hour the next match is one minute on.
                    int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);
                    int nowDayOfWeek = nowCalendar.get(Calendar.DAY_OF_WEEK);

                    // Weekly job with a fixed hour and every minute. If the current weekday and
                    // hour match, try the next minute. For example, 14:59 plus 1 minute is 15:00,
                    // which leaves hour 14, so the step is undone and the slot moves a week ahead
                    // at minute 0.
                    if (calDayOfWeek == nowDayOfWeek && hourOfDay == nowHour)// 同じ曜日・時か確認
                    {
                        nextExecutionCalendar.add(Calendar.MINUTE, 1);// 1分のばしてチェック
                        int nextHour = nextExecutionCalendar
                                .get(Calendar.HOUR_OF_DAY);
                        if (hourOfDay != nextHour)// 時が変ったら翌週に期限を伸ばす
                        {
                            nextExecutionCalendar.add(Calendar.MINUTE, -1);// 1分のばしていたのでもどして
                            nextExecutionCalendar
                                    .add(Calendar.DAY_OF_WEEK, 7);// 翌週に期限を伸ばす
                            nextExecutionCalendar.set(Calendar.MINUTE, 0);// 翌週の分＝0
                        }
                    } else {
                        // Here the weekday or the hour did not match now, so the moment lies on an
                        // earlier weekday this week or an earlier hour today; a week on at minute
                        // 0 is the first minute of that hour.
                        nextExecutionCalendar.add(Calendar.DAY_OF_WEEK, 7);// 翌週に期限を伸ばす
                        nextExecutionCalendar.set(Calendar.MINUTE, 0);// 翌週の分＝0
                    }
                }// xx曜日の毎時xx分の場合
                else if (minuteOfHour > -1) {
                    // The minute is fixed and the hour is still the current one, so on the
                    // matching weekday one hour on is tried first.
                    int nowDayOfWeek = nowCalendar.get(Calendar.DAY_OF_WEEK);

                    if (calDayOfWeek == nowDayOfWeek)// 同じ曜日か確認
                    {
                        // Example: minute 30 seen at 10:45, so 10:30 has passed and one hour on
                        // gives 11:30. At 23:45 the step reaches the next weekday, so the branch
                        // below undoes it and jumps a week to 00:30.
                        nextExecutionCalendar.add(Calendar.HOUR_OF_DAY, 1);// 1時間延ばしてチェック
                        int nextDayOfWeek = nextExecutionCalendar
                                .get(Calendar.DAY_OF_WEEK);
                        if (calDayOfWeek != nextDayOfWeek)// 曜日が変ったら翌週に期限を伸ばす
                        {
                            nextExecutionCalendar.add(Calendar.HOUR_OF_DAY, -1);// 1時間延ばしていたのでもどして
                            nextExecutionCalendar
                                    .add(Calendar.DAY_OF_WEEK, 7);// 翌週に期限を伸ばす
                            nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);// 翌週の時＝0時
                        }
                    } else {
                        // The weekday is an earlier one this week; its hour 0 one week on, with
                        // the fixed minute, is the first match.
                        nextExecutionCalendar.add(Calendar.DAY_OF_WEEK, 7);// 翌週に期限を伸ばす
                        nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);// 翌週の時＝0時
                    }
                }// xx曜日の毎時毎分の場合
                else {
                    // Both hour and minute are wildcards, so the moment is the current minute with
                    // seconds cleared; on the matching weekday the next match is one minute on.
                    int nowDayOfWeek = nowCalendar.get(Calendar.DAY_OF_WEEK);

                    if (calDayOfWeek == nowDayOfWeek)// 同じ曜日か確認
                    {
                        nextExecutionCalendar.add(Calendar.MINUTE, 1);// 1分延ばしてチェック
                        int nextDayOfWeek = nextExecutionCalendar
                                .get(Calendar.DAY_OF_WEEK);
                        // Only a step past 23:59 changes the weekday, after which the slot waits
                        // for 00:00 of the same weekday a week later.
                        if (calDayOfWeek != nextDayOfWeek)// 曜日が変ったら翌週に期限を伸ばす
                        {
                            nextExecutionCalendar
                                    .add(Calendar.MINUTE, -1);// 1分延ばしていたのでもどして
                            nextExecutionCalendar
                                    .add(Calendar.DAY_OF_WEEK, 7);// 翌週に期限を伸ばす
                            nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);// 翌週の0時
                            nextExecutionCalendar.set(Calendar.MINUTE, 0);// 0分
                        }
                    } else {
                        // Another weekday, earlier this week: the first match is 00:00 of that
                        // weekday next week.
                        nextExecutionCalendar.add(Calendar.DAY_OF_WEEK, 7);// 翌週に期限を伸ばす
                        nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);// 翌週の0時
                        nextExecutionCalendar.set(Calendar.MINUTE, 0);
                    }
                }
            }// 毎週ジョブの場合の処理 end.
            else if (calMonth > -1 && dayOfMonth > -1 && hourOfDay > -1
                    && minuteOfHour > -1)// 毎年XX月XX日XX時XX分の場合
                {
                // Every field is fixed, so the next match is the same moment a year later.
                nextExecutionCalendar.add(Calendar.YEAR, 1);// 年を1年あげる
                // add(YEAR, 1) from 29 February lands on 28 February, because GregorianCalendar
                // pins the day to the shorter month. The loop keeps adding years until a leap year
                // and then sets the month and 29 again, so a passed 29 February slot next fires in
                // the following leap year.
                if (calMonth == Calendar.FEBRUARY && dayOfMonth == 29) // 1年後は閏年とは限らない
                // 例）2000年2月29日は閏年で、1年後の2001年2月29日は存在しない
                {
                    // 閏年になるまで年を進めて2月29日を設定し直す
                    while (!nextExecutionCalendar
                            .isLeapYear(nextExecutionCalendar
                                    .get(Calendar.YEAR)))
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                    nextExecutionCalendar.set(Calendar.MONTH, calMonth);
                    nextExecutionCalendar.set(Calendar.DAY_OF_MONTH,
                            dayOfMonth);
                }
            }
            else if (calMonth == -1 && dayOfMonth > -1 && hourOfDay > -1
                    && minuteOfHour > -1)// 毎月XX日XX時XX分の場合 翌月の同日に進める
                {
                // Starting from day 1 keeps add(MONTH, 1) from pinning the day to the last day
                // of a shorter month.
                nextExecutionCalendar.set(Calendar.DATE, 1);
                nextExecutionCalendar.add(Calendar.MONTH, 1);
                // Months shorter than dayOfMonth are skipped. For example, day 31 after January
                // becomes March 31.
                while (nextExecutionCalendar.getActualMaximum(Calendar.DATE) < dayOfMonth)
                    nextExecutionCalendar.add(Calendar.MONTH, 1);
                // Setting the day only after the loop keeps it from overflowing; the hour and
                // minute set earlier carry over unchanged.
                nextExecutionCalendar.set(Calendar.DATE, dayOfMonth);
            }
            else if (calMonth == -1 && dayOfMonth == -1
                    && hourOfDay > -1 && minuteOfHour > -1)// 毎日XX時XX分の場合 翌日に進める
                nextExecutionCalendar.add(Calendar.DATE, 1);

            else if (calMonth == -1 && dayOfMonth == -1
                    && hourOfDay == -1 && minuteOfHour > -1)// 毎時XX分の場合 1時間後に進める
                {
                // Only the minute is fixed and the hour is the current one, so one hour on is the
                // next match; e.g. minute 15 seen at 10:40 gives 11:15.
                nextExecutionCalendar.add(Calendar.HOUR_OF_DAY, 1);
            }
            // 毎月XX日の毎時XX分の場合
            else if (calMonth == -1 && dayOfMonth > -1 && hourOfDay == -1
                    && minuteOfHour > -1) {
                // The day is fixed and the hour is the current one with the fixed minute; hourly
                // steps apply only while today is that day.
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);

                if (dayOfMonth == nowDayOfMonth)// 同じ日なので時刻まで絞り込んで特定
                {
                    // Example: day 10, minute 30, now the 10th at 14:45: 14:30 has passed and one
                    // hour on gives 15:30. At 23:45 the step reaches the 11th, so the month jump
                    // below runs and gives 00:30 on the 10th of the next month.
                    nextExecutionCalendar.add(Calendar.HOUR_OF_DAY, 1);// 1時間進める
                    int nextDayOfMonth = nextExecutionCalendar
                            .get(Calendar.DATE);
                    if (dayOfMonth != nextDayOfMonth)// 日が変ったら翌月に
                    {
                        // The undo matters when dayOfMonth is the month's last day: without it the
                        // moment would already sit in the next month and the jump below would skip
                        // a whole month.
                        nextExecutionCalendar.add(Calendar.HOUR_OF_DAY, -1);// 進めた時刻を元に戻して
                        nextExecutionCalendar.set(Calendar.DATE, 1);
                        nextExecutionCalendar.add(Calendar.MONTH, 1);
                        while (nextExecutionCalendar.getActualMaximum(Calendar.DATE) < dayOfMonth)
                            nextExecutionCalendar.add(Calendar.MONTH, 1);
                        // Hour 0 is the first hour of the target day; the minute stays the fixed
                        // one.
                        nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        nextExecutionCalendar.set(Calendar.DATE, dayOfMonth);
                    }
                } else// 違う日なので翌月に
                {
                    // The fixed day has passed this month, e.g. day 5 seen on the 20th, so the
                    // slot moves to the 5th of the next month that has one, at hour 0.
                    nextExecutionCalendar.set(Calendar.DATE, 1);
                    nextExecutionCalendar.add(Calendar.MONTH, 1);
                    while (nextExecutionCalendar.getActualMaximum(Calendar.DATE) < dayOfMonth)
                        nextExecutionCalendar.add(Calendar.MONTH, 1);
                    nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    nextExecutionCalendar.set(Calendar.DATE, dayOfMonth);
                }
            }
            else if (calMonth > -1 && dayOfMonth > -1 && hourOfDay == -1
                    && minuteOfHour > -1)// 毎年XX月XX日の毎時XX分の場合
                {
                // Month and day are fixed and the hour is the current one; hourly steps apply only
                // while today is that date.
                int nowMonth = nowCalendar.get(Calendar.MONTH);
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);

                if (calMonth == nowMonth && dayOfMonth == nowDayOfMonth)// 同じ月日なので時刻まで絞り込んで特定
                {
                    nextExecutionCalendar.add(Calendar.HOUR_OF_DAY, 1);// 1時間進める
                    int nextDayOfMonth = nextExecutionCalendar
                            .get(Calendar.DATE);
                    if (dayOfMonth != nextDayOfMonth)// 日が変ったら翌年に
                    {
                        nextExecutionCalendar.add(Calendar.HOUR_OF_DAY, -1);// 進めた時刻を元に戻して
                        // The undone moment is still on the fixed date, so adding a year and
                        // setting hour 0 gives the first hour of that date next year.
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                        nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        if (calMonth == Calendar.FEBRUARY && dayOfMonth == 29) // 1年後は閏年とは限らない
                        // 例）2000年2月29日は閏年で、1年後の2001年2月29日は存在しない
                        {
                            // 閏年になるまで年を進めて2月29日を設定し直す
                            while (!nextExecutionCalendar
                                    .isLeapYear(nextExecutionCalendar
                                            .get(Calendar.YEAR)))
                                nextExecutionCalendar.add(Calendar.YEAR, 1);
                            nextExecutionCalendar.set(Calendar.MONTH, calMonth);
                            nextExecutionCalendar.set(Calendar.DAY_OF_MONTH,
                                    dayOfMonth);
                        }
                    }
                } else// 違う月日なので翌年に
                {
                    // Today is another date, and the fixed date has passed this year, so its hour
                    // 0 next year is the first match.
                    nextExecutionCalendar.add(Calendar.YEAR, 1);// １年空ける
                    nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    if (calMonth == Calendar.FEBRUARY && dayOfMonth == 29) // 1年後は閏年とは限らない
                    // 例）2000年2月29日は閏年で、1年後の2001年2月29日は存在しない
                    {
                        // 閏年になるまで年を進めて2月29日を設定し直す
                        while (!nextExecutionCalendar
                                .isLeapYear(nextExecutionCalendar
                                        .get(Calendar.YEAR)))
                            nextExecutionCalendar.add(Calendar.YEAR, 1);
                        nextExecutionCalendar.set(Calendar.MONTH, calMonth);
                        nextExecutionCalendar
                                .set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    }
                }
            }
            else if (calMonth > -1 && dayOfMonth == -1 && hourOfDay == -1
                    && minuteOfHour > -1)
            // 毎年XX月の毎日毎時XX分の場合
            {
                // Only the month and minute are fixed and the day and hour are current, so inside
                // that month the next match is one hour on.
                int nowMonth = nowCalendar.get(Calendar.MONTH);

                if (calMonth == nowMonth)// 同じ月なので時刻まで絞り込んで特定
                {
                    nextExecutionCalendar.add(Calendar.HOUR_OF_DAY, 1);// 1時間進める
                    int nextMonth = nextExecutionCalendar
                            .get(Calendar.MONTH);
                    // The month changes only when the step crosses midnight on the month's last
                    // day; the slot then waits for the 1st at hour 0, with the fixed minute, next
                    // year.
                    if (calMonth != nextMonth)// XX月を越えたら翌年に
                    {
                        nextExecutionCalendar.add(Calendar.HOUR_OF_DAY, -1);// 進めた時刻を元に戻して
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                        nextExecutionCalendar.set(Calendar.DATE, 1);// 日の指定無しなので１日と補正
                        nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    }
                } else// 違う月なので翌年に
                {
                    // Another month than now, and it has passed this year, so the start of that
                    // month next year is the first match.
                    nextExecutionCalendar.add(Calendar.YEAR, 1);
                    nextExecutionCalendar.set(Calendar.DATE, 1);// 日の指定無しなので１日と補正
                    nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                }
            }
            else if (calMonth > -1 && dayOfMonth == -1 && hourOfDay > -1
                    && minuteOfHour > -1)
            // 毎年XX月の毎日XX時XX分の場合
            {
                // Month, hour and minute are fixed with the day current: inside that month the
                // same time tomorrow is next.
                int nowMonth = nowCalendar.get(Calendar.MONTH);

                if (calMonth == nowMonth)// 同じ月なので翌日に進めて特定
                {
                    nextExecutionCalendar.add(Calendar.DAY_OF_MONTH, 1);// 1日進める
                    int nextMonth = nextExecutionCalendar
                            .get(Calendar.MONTH);
                    if (calMonth != nextMonth)// XX月を越えたら翌年に
                    {
                        // After the undo the moment is on the month's last day; adding a year and
                        // setting day 1 gives the first day of that month next year at the fixed
                        // time.
                        nextExecutionCalendar.add(Calendar.DAY_OF_MONTH, -1);// 進めた日を元に戻して
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                        nextExecutionCalendar.set(Calendar.DATE, 1);// 日の指定無しなので１日と補正
                    }
                } else// 違う月なので翌年に
                {
                    nextExecutionCalendar.add(Calendar.YEAR, 1);
                    nextExecutionCalendar.set(Calendar.DATE, 1);// 日の指定無しなので１日と補正
                }
            }
            else if (calMonth > -1 && dayOfMonth > -1 && hourOfDay > -1
                    && minuteOfHour == -1)
            // 毎年XX月XX日XX時の毎分の場合
            {
                // Month, day and hour are fixed with the minute current: during that exact hour
                // the slot fires minute by minute.
                int nowMonth = nowCalendar.get(Calendar.MONTH);
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);
                int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);

                if (calMonth == nowMonth && dayOfMonth == nowDayOfMonth
                        && hourOfDay == nowHour)// 同じ月日・時なので分まで絞り込んで特定
                {
                    nextExecutionCalendar.add(Calendar.MINUTE, 1);// 1分進める
                    int nextHour = nextExecutionCalendar
                            .get(Calendar.HOUR_OF_DAY);
                    // Example: for hour 14 the step from 14:59 reaches 15:00, which ends the hour,
                    // so the slot moves to 14:00 on the same date next year.
                    if (hourOfDay != nextHour)// 時が変ったら翌年に
                    {
                        nextExecutionCalendar.add(Calendar.MINUTE, -1);// 進めた時刻を元に戻して
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                        nextExecutionCalendar.set(Calendar.MINUTE, 0);
                        if (calMonth == Calendar.FEBRUARY && dayOfMonth == 29) // 1年後は閏年とは限らない
                        // 例）2000年2月29日は閏年で、1年後の2001年2月29日は存在しない
                        {
                            // 閏年になるまで年を進めて2月29日を設定し直す
                            while (!nextExecutionCalendar
                                    .isLeapYear(nextExecutionCalendar
                                            .get(Calendar.YEAR)))
                                nextExecutionCalendar.add(Calendar.YEAR, 1);
                            nextExecutionCalendar.set(Calendar.MONTH, calMonth);
                            nextExecutionCalendar.set(Calendar.DAY_OF_MONTH,
                                    dayOfMonth);
                        }
                    }
                } else// 違う月日・時なので翌年に
                {
                    // Now is not inside the fixed hour of the fixed date, so that hour has passed
                    // this year and minute 0 of it next year is the first match.
                    nextExecutionCalendar.add(Calendar.YEAR, 1);
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                    if (calMonth == Calendar.FEBRUARY && dayOfMonth == 29) // 1年後は閏年とは限らない
                    // 例）2000年2月29日は閏年で、1年後の2001年2月29日は存在しない
                    {
                        // 閏年になるまで年を進めて2月29日を設定し直す
                        while (!nextExecutionCalendar
                                .isLeapYear(nextExecutionCalendar
                                        .get(Calendar.YEAR)))
                            nextExecutionCalendar.add(Calendar.YEAR, 1);
                        nextExecutionCalendar.set(Calendar.MONTH, calMonth);
                        nextExecutionCalendar.set(Calendar.DAY_OF_MONTH,
                                dayOfMonth);
                    }
                }
            }
            else if (calMonth == -1 && dayOfMonth > -1 && hourOfDay > -1
                    && minuteOfHour == -1)
            // 毎月XX日XX時の毎分の場合
            {
                // Day and hour are fixed with the minute current; minute steps apply only while
                // now is inside that hour of that day.
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);
                int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);

                if (dayOfMonth == nowDayOfMonth && hourOfDay == nowHour)// 同じ日・時なので分まで絞り込んで特定
                {
                    nextExecutionCalendar.add(Calendar.MINUTE, 1);// 1分進める
                    int nextHour = nextExecutionCalendar
                            .get(Calendar.HOUR_OF_DAY);
                    // When the hour ends, the first match is minute 0 of the same hour on that day
                    // in the next month that has it.
                    if (hourOfDay != nextHour) {
                        nextExecutionCalendar.add(Calendar.MINUTE, -1);// 進めた時刻を元に戻して
                        // With hour 23 on a month's last day the minute step would have crossed
                        // into the next month, so it is undone before setting day 1 and stepping
                        // the month.
                        nextExecutionCalendar.set(Calendar.DATE, 1);
                        nextExecutionCalendar.add(Calendar.MONTH, 1);
                        while (nextExecutionCalendar.getActualMaximum(Calendar.DATE) < dayOfMonth)
                            nextExecutionCalendar.add(Calendar.MONTH, 1);
                        nextExecutionCalendar.set(Calendar.MINUTE, 0);
                        nextExecutionCalendar.set(Calendar.DATE, dayOfMonth);
                    }
                } else// 違う日・時なので翌月に
                {
                    nextExecutionCalendar.set(Calendar.DATE, 1);
                    nextExecutionCalendar.add(Calendar.MONTH, 1);
                    while (nextExecutionCalendar.getActualMaximum(Calendar.DATE) < dayOfMonth)
                        nextExecutionCalendar.add(Calendar.MONTH, 1);
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                    nextExecutionCalendar.set(Calendar.DATE, dayOfMonth);
                }
            }
            // 毎日XX時の毎分の場合
            else if (calMonth == -1 && dayOfMonth == -1
                    && hourOfDay > -1 && minuteOfHour == -1) {
                // Only the hour is fixed, so during that hour each minute matches, and otherwise
                // the next match is minute 0 of that hour tomorrow.
                int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);

                if (hourOfDay == nowHour)// 同じ時なので分まで絞り込んで特定
                {
                    nextExecutionCalendar.add(Calendar.MINUTE, 1);// 1分進める
                    int nextHour = nextExecutionCalendar
                            .get(Calendar.HOUR_OF_DAY);
                    if (hourOfDay != nextHour) {
                        nextExecutionCalendar.add(Calendar.MINUTE, -1);// 進めた時刻を元に戻して
                        nextExecutionCalendar.add(Calendar.DATE, 1);
                        nextExecutionCalendar.set(Calendar.MINUTE, 0);
                    }
                } else// 違う時なので翌日に
                {
                    nextExecutionCalendar.add(Calendar.DATE, 1);
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                }
            }
            // 毎年XX月の毎日XX時の毎分の場合 次回時刻はXX月の範囲でとまらねばならない
            else if (calMonth > -1 && dayOfMonth == -1 && hourOfDay > -1
                    && minuteOfHour == -1) {
                // Month and hour are fixed with the day and minute current: matches run minute by
                // minute through that hour on each day of the month.
                int nowMonth = nowCalendar.get(Calendar.MONTH);
                int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);

                if (calMonth == nowMonth && hourOfDay == nowHour)// 同じ月・時なので分まで絞り込んで特定
                {
                    nextExecutionCalendar.add(Calendar.MINUTE, 1);// 1分進める
                    int nextHour = nextExecutionCalendar
                            .get(Calendar.HOUR_OF_DAY);
                    int nextMonth = nextExecutionCalendar
                            .get(Calendar.MONTH);
                    // A one-minute step leaves the month only from 23:59 on its last day with hour
                    // 23; checking the month first sends that case straight to the 1st next year.
                    if (calMonth != nextMonth) {
                        nextExecutionCalendar.add(Calendar.MINUTE, -1);// 進めた時刻を元に戻して
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                        nextExecutionCalendar.set(Calendar.DATE, 1);// 日の指定無しなので１日と補正
                        nextExecutionCalendar.set(Calendar.MINUTE, 0);
                    } else if (hourOfDay != nextHour)// 時が変ったら翌日に
                    {
                        // The hour ended but the month did not; the same hour tomorrow at minute 0
                        // is next, unless tomorrow is already outside the month.
                        nextExecutionCalendar.add(Calendar.MINUTE, -1);// 進めた時刻を元に戻して
                        nextExecutionCalendar.add(Calendar.DATE, 1);
                        nextExecutionCalendar.set(Calendar.MINUTE, 0);
                        nextMonth = nextExecutionCalendar
                                .get(Calendar.MONTH);
                        // 翌日がXX月を越えたら翌年に
                        if (calMonth != nextMonth) {
                            nextExecutionCalendar
                                    .add(Calendar.DATE, -1);// 進めた日を元に戻して
                            nextExecutionCalendar.add(Calendar.YEAR, 1);
                            nextExecutionCalendar.set(Calendar.DATE, 1);// 日の指定無しなので１日と補正
                            nextExecutionCalendar.set(Calendar.MINUTE, 0);
                        }
                    }
                } else if (calMonth == nowMonth && hourOfDay != nowHour)// 同じ月だが時が違うので翌日に
                {
                    // The hour has passed today, e.g. hour 8 seen at 10:20, so tomorrow at 08:00
                    // is tried, falling back to the 1st next year when tomorrow leaves the month.
                    nextExecutionCalendar.add(Calendar.DATE, 1);
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                    int nextMonth = nextExecutionCalendar
                            .get(Calendar.MONTH);
                    // 翌日がXX月を越えたら翌年に
                    if (calMonth != nextMonth) {
                        nextExecutionCalendar.add(Calendar.DATE, -1);// 加算を元に戻して
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                        nextExecutionCalendar.set(Calendar.DATE, 1);// 日の指定無しなので１日と補正
                        nextExecutionCalendar.set(Calendar.MINUTE, 0);
                    }
                } else// 違う月なので翌年に
                {
                    // Another month than now, already passed this year.
                    nextExecutionCalendar.add(Calendar.YEAR, 1);
                    nextExecutionCalendar.set(Calendar.DATE, 1);// 日の指定無しなので１日と補正
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                }
            }
            else if (calMonth > -1 && dayOfMonth > -1 && hourOfDay == -1
                    && minuteOfHour == -1) {
                // 毎年XX月XX日の毎時毎分の場合
                int nowMonth = nowCalendar.get(Calendar.MONTH);
                // Month and day are fixed with hour and minute current: every minute of that date
                // matches.
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);

                if (calMonth == nowMonth && dayOfMonth == nowDayOfMonth) {
                    // 同じ日なので分単位で進める
                    nextExecutionCalendar.add(Calendar.MINUTE, 1);// 1分進める
                    int nextDayOfMonth = nextExecutionCalendar
                            .get(Calendar.DATE);
                    if (dayOfMonth != nextDayOfMonth)// 日が変ったら翌年に
                    {
                        nextExecutionCalendar.add(Calendar.MINUTE, -1);// 進めた時刻を元に戻して
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                        // The date ended, so the first match is 00:00 on that date next year.
                        nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        nextExecutionCalendar.set(Calendar.MINUTE, 0);

                        if (calMonth == Calendar.FEBRUARY
                                && dayOfMonth == 29) // 1年後は閏年とは限らない
                        // 例）2000年2月29日は閏年で、1年後の2001年2月29日は存在しない
                        {
                            // 閏年になるまで年を進めて2月29日を設定し直す
                            while (!nextExecutionCalendar
                                    .isLeapYear(nextExecutionCalendar
                                            .get(Calendar.YEAR)))
                                nextExecutionCalendar.add(Calendar.YEAR, 1);
                            nextExecutionCalendar.set(Calendar.MONTH, calMonth);
                            nextExecutionCalendar.set(Calendar.DAY_OF_MONTH,
                                    dayOfMonth);
                        }
                    }
                }
                else {
                    // 合わないので１年後に
                    nextExecutionCalendar.add(Calendar.YEAR, 1);
                    // The fixed date has passed this year, so 00:00 on it next year is the first
                    // match.
                    nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                    if (calMonth == Calendar.FEBRUARY && dayOfMonth == 29) // 1年後は閏年とは限らない
                    // 例）2000年2月29日は閏年で、1年後の2001年2月29日は存在しない
                    {
                        // 閏年になるまで年を進めて2月29日を設定し直す
                        while (!nextExecutionCalendar
                                .isLeapYear(nextExecutionCalendar
                                        .get(Calendar.YEAR)))
                            nextExecutionCalendar.add(Calendar.YEAR, 1);
                        nextExecutionCalendar.set(Calendar.MONTH, calMonth);
                        nextExecutionCalendar.set(Calendar.DAY_OF_MONTH,
                                dayOfMonth);
                    }
                }
            }
            else if (calMonth == -1 && dayOfMonth > -1 && hourOfDay == -1
                    && minuteOfHour == -1) {
                // 毎月XX日の毎時毎分の場合
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);

                // Only the day is fixed: every minute of that day matches, after which the slot
                // moves to 00:00 of that day in the next month that has it.
                if (dayOfMonth == nowDayOfMonth) {
                    // 同じ日なので分単位で進める
                    nextExecutionCalendar.add(Calendar.MINUTE, 1);// 1分進める
                    int nextDayOfMonth = nextExecutionCalendar
                            .get(Calendar.DATE);
                    if (dayOfMonth != nextDayOfMonth) {
                        nextExecutionCalendar.add(Calendar.MINUTE, -1);// 進めた時刻を元に戻して
                        nextExecutionCalendar.set(Calendar.DATE, 1);
                        nextExecutionCalendar.add(Calendar.MONTH, 1);
                        while (nextExecutionCalendar.getActualMaximum(Calendar.DATE) < dayOfMonth)
                            nextExecutionCalendar.add(Calendar.MONTH, 1);
                        nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        nextExecutionCalendar.set(Calendar.MINUTE, 0);
                        nextExecutionCalendar.set(Calendar.DATE, dayOfMonth);
                    }
                } else {
                    // 合わないので翌月に
                    nextExecutionCalendar.set(Calendar.DATE, 1);
                    nextExecutionCalendar.add(Calendar.MONTH, 1);
                    while (nextExecutionCalendar.getActualMaximum(Calendar.DATE) < dayOfMonth)
                        nextExecutionCalendar.add(Calendar.MONTH, 1);
                    nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                    nextExecutionCalendar.set(Calendar.DATE, dayOfMonth);
                }
            }
            else if (calMonth > -1 && dayOfMonth == -1 && hourOfDay == -1
                    && minuteOfHour == -1)
            // 毎年XX月の毎日毎時毎分の場合
            {
                // Only the month is fixed: every minute in it matches, and leaving it moves the
                // slot to the 1st at 00:00 next year.
                int nowMonth = nowCalendar.get(Calendar.MONTH);

                if (calMonth == nowMonth)// 同じ月なので分単位で進める
                {
                    nextExecutionCalendar.add(Calendar.MINUTE, 1);// 1分進める
                    int nextMonth = nextExecutionCalendar
                            .get(Calendar.MONTH);
                    if (calMonth != nextMonth) { // XX月を越えたら翌年に
                        nextExecutionCalendar.add(Calendar.MINUTE, -1);// 進めた時刻を元に戻して
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                        nextExecutionCalendar.set(Calendar.DATE, 1);
                        nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        nextExecutionCalendar.set(Calendar.MINUTE, 0);
                    }
                } else// 違う月なので翌年に
                {
                    nextExecutionCalendar.add(Calendar.YEAR, 1);
                    nextExecutionCalendar.set(Calendar.DATE, 1);
                    nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                }
            } else// その他 (毎分) は1分後に進める
                nextExecutionCalendar.add(Calendar.MINUTE, 1);
        } else if (weeklyJob)// 次回実行時刻が未来の場合:毎週のジョブの補正
        {
            // The weekly moment is still ahead, so it lies on a later weekday or later today;
            // wildcard fields below a fixed one still hold current values and are reset to the
            // start of their range.
            int nowDayOfWeek = nowCalendar.get(Calendar.DAY_OF_WEEK);
            int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);

            // Example: Friday, every hour at minute 30, seen on Wednesday at 10:45: the moment is
            // Friday 10:30, and this sets it to Friday 00:30.
            if (calDayOfWeek != nowDayOfWeek && hourOfDay == -1)// 違う曜日なら0時から
                nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
            // Minute 0 applies on another weekday, or when a fixed hour is not the current one; on
            // the matching weekday and hour the minute is left as it is.
            if (minuteOfHour == -1 && (calDayOfWeek != nowDayOfWeek
                    || hourOfDay > -1 && hourOfDay != nowHour))// 違う曜日・時なら0分から
                nextExecutionCalendar.set(Calendar.MINUTE, 0);
        } else if (!weeklyJob)// 次回実行時刻が未来の場合:毎週ではないジョブの補正
        {
            // XX月XX日XX時XX分
            if (calMonth > -1 && dayOfMonth > -1 && hourOfDay > -1
                    && minuteOfHour > -1) {
                // Every field is fixed and the moment is still ahead. 29 February set in a year
                // that is not a leap year rolled to 1 March; the loop finds the next leap year and
                // the month and day are set again.
                if (calMonth == Calendar.FEBRUARY && dayOfMonth == 29) {
                    // 閏年になるまで年を進めて2月29日を設定し直す
                    while (!nextExecutionCalendar
                            .isLeapYear(nextExecutionCalendar
                                    .get(Calendar.YEAR)))
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                    nextExecutionCalendar.set(Calendar.MONTH, calMonth);
                    nextExecutionCalendar.set(Calendar.DAY_OF_MONTH,
                            dayOfMonth);
                }
            }
            else if (calMonth == -1 && dayOfMonth > -1 && hourOfDay > -1
                    && minuteOfHour > -1)// 毎月XX日XX時XX分
            {
                // A day this month lacks has rolled into the next month, which has that day.
                if (nextExecutionCalendar.get(Calendar.DATE) != dayOfMonth)
                    nextExecutionCalendar.set(Calendar.DATE, dayOfMonth);
            }
            else if (calMonth == -1 && dayOfMonth > -1 && hourOfDay == -1
                    && minuteOfHour > -1)
            // 毎月XX日の毎時XX分
            {
                // Day and minute are fixed with the hour current, and the moment is still ahead.
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);

                // Example: day 20, minute 15, now the 5th at 09:40: the moment is the 20th at
                // 09:15 and is moved to 00:15.
                if (dayOfMonth != nowDayOfMonth)// 違う日なら0時から
                    {
                        nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    }
                // Same rollover repair as in the fixed-time monthly case: the 31st set in April
                // became 1 May, and setting the day again gives 31 May.
                if (nextExecutionCalendar.get(Calendar.DATE) != dayOfMonth)
                    nextExecutionCalendar.set(Calendar.DATE, dayOfMonth);
            }
            else if (calMonth > -1 && dayOfMonth > -1 && hourOfDay == -1
                    && minuteOfHour > -1)
            // 毎年XX月XX日の毎時XX分
            {
                int nowMonth = nowCalendar.get(Calendar.MONTH);
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);

                if (calMonth != nowMonth || dayOfMonth != nowDayOfMonth)// 違う月日なら0時から
                    {
                        nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        // 分はそのままで
                    }
                // Same leap-year handling as for a fully fixed date, applied after the hour has
                // been reset.
                if (calMonth == Calendar.FEBRUARY && dayOfMonth == 29) // 指定年が閏年とは限らない
                // 例）2000年2月29日は閏年で、1年後の2001年2月29日は存在しない
                {
                    // 閏年になるまで年を進めて2月29日を設定し直す
                    while (!nextExecutionCalendar
                            .isLeapYear(nextExecutionCalendar
                                    .get(Calendar.YEAR)))
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                    nextExecutionCalendar.set(Calendar.MONTH, calMonth);
                    nextExecutionCalendar.set(Calendar.DAY_OF_MONTH,
                            dayOfMonth);
                }
            }
            else if (calMonth > -1 && dayOfMonth == -1 && hourOfDay == -1
                    && minuteOfHour > -1)// 毎年XX月の毎日毎時XX分
            {
                // Month and minute are fixed with the day and hour current; when that month is
                // ahead, its first match is the 1st at hour 0.
                int nowMonth = nowCalendar.get(Calendar.MONTH);

                if (calMonth != nowMonth)// 違う月なら1日の0時から
                {
                    nextExecutionCalendar.set(Calendar.DATE, 1);// 月が違えばひとまず日付は１
                    nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                }
            }
            else if (calMonth > -1 && dayOfMonth == -1 && hourOfDay > -1
                    && minuteOfHour > -1)// 毎年XX月の毎日XX時XX分
            {
                // Month, hour and minute are fixed: when the month is ahead the first match is its
                // 1st at the fixed time; inside the month the current day is kept.
                int nowMonth = nowCalendar.get(Calendar.MONTH);

                if (calMonth != nowMonth)// 違う月なら1日から
                {
                    nextExecutionCalendar.set(Calendar.DATE, 1);// 月が違えばひとまず日付は１
                }
            }
            else if (calMonth > -1 && dayOfMonth > -1 && hourOfDay > -1
                    && minuteOfHour == -1) {
                // 毎年XX月XX日XX時の毎分
                int nowMonth = nowCalendar.get(Calendar.MONTH);
                // Month, day and hour are fixed with the minute current; the moment is ahead, so
                // only the minute and a 29 February date may need adjusting.
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);
                int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);

                // On another date or hour the first match is minute 0 of hourOfDay.
                if (calMonth != nowMonth || dayOfMonth != nowDayOfMonth
                        || hourOfDay != nowHour)// 違う月日・時なら0分から
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                if (calMonth == Calendar.FEBRUARY && dayOfMonth == 29) // 指定年が閏年とは限らない
                // 例）2000年2月29日は閏年で、1年後の2001年2月29日は存在しない
                {
                    // 閏年になるまで年を進めて2月29日を設定し直す
                    while (!nextExecutionCalendar
                            .isLeapYear(nextExecutionCalendar
                                    .get(Calendar.YEAR)))
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                    nextExecutionCalendar.set(Calendar.MONTH, calMonth);
                    nextExecutionCalendar.set(Calendar.DAY_OF_MONTH,
                            dayOfMonth);
                }
            }
            else if (calMonth == -1 && dayOfMonth > -1 && hourOfDay > -1
                    && minuteOfHour == -1) {
                // 毎月XX日XX時の毎分
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);
                // Day and hour are fixed with the minute current; the minute reset is followed by
                // the same short-month rollover repair as above.
                int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);

                if (dayOfMonth != nowDayOfMonth || hourOfDay != nowHour)// 違う日・時なら0分から
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                if (nextExecutionCalendar.get(Calendar.DATE) != dayOfMonth)
                    nextExecutionCalendar.set(Calendar.DATE, dayOfMonth);
            }
            // 毎日XX時の毎分
            else if (calMonth == -1 && dayOfMonth == -1
                    && hourOfDay > -1 && minuteOfHour == -1) {
                // Only the hour is fixed; a later hour today starts at its minute 0.
                int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);

                if (hourOfDay != nowHour)// 違う時なら0分から
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
            } else if (calMonth > -1 && dayOfMonth == -1 && hourOfDay > -1
                    && minuteOfHour == -1) {
                // 毎年XX月の毎日XX時の毎分
                int nowMonth = nowCalendar.get(Calendar.MONTH);
                // Month and hour are fixed with the day and minute current.
                int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);

                // When the month lies ahead the first match is its 1st at the fixed hour, minute
                // 0; inside the month with a later hour today only the minute is reset.
                if (calMonth != nowMonth)// 違う月なら1日の0分から
                {
                    nextExecutionCalendar.set(Calendar.DATE, 1);// 月が違えばひとまず日付は１
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                } else if (hourOfDay != nowHour)// 違う時なら0分から
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
            } else if (calMonth > -1 && dayOfMonth > -1 && hourOfDay == -1
                    && minuteOfHour == -1) {
                // 毎年XX月XX日の毎時毎分
                int nowMonth = nowCalendar.get(Calendar.MONTH);
                // Month and day are fixed with the rest current; a later date starts at 00:00.
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);

                if (calMonth != nowMonth || dayOfMonth != nowDayOfMonth) {
                    // 違う月日なら0時0分から
                    nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                }
                if (calMonth == Calendar.FEBRUARY && dayOfMonth == 29) // 指定年が閏年とは限らない
                // 例）2000年2月29日は閏年で、1年後の2001年2月29日は存在しない
                {
                    // 閏年になるまで年を進めて2月29日を設定し直す
                    while (!nextExecutionCalendar
                            .isLeapYear(nextExecutionCalendar
                                    .get(Calendar.YEAR)))
                        nextExecutionCalendar.add(Calendar.YEAR, 1);
                    nextExecutionCalendar.set(Calendar.MONTH, calMonth);
                    nextExecutionCalendar.set(Calendar.DAY_OF_MONTH,
                            dayOfMonth);
                }
            } else if (calMonth == -1 && dayOfMonth > -1 && hourOfDay == -1
                    && minuteOfHour == -1) {
                // 毎月XX日の毎時毎分
                int nowDayOfMonth = nowCalendar.get(Calendar.DATE);

                // The fixed day is later this month, so it starts at 00:00; the check after it
                // repeats the short-month rollover repair.
                if (dayOfMonth != nowDayOfMonth) {
                    // 違う日なら0時0分から
                    nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                }
                if (nextExecutionCalendar.get(Calendar.DATE) != dayOfMonth)
                    nextExecutionCalendar.set(Calendar.DATE, dayOfMonth);
            } else if (calMonth > -1 && dayOfMonth == -1 && hourOfDay == -1
                    && minuteOfHour == -1) {
                // 毎年XX月の毎日毎時毎分
                int nowMonth = nowCalendar.get(Calendar.MONTH);

                // Only the month is fixed; when it lies ahead the first match is its 1st at 00:00.
                if (calMonth != nowMonth)// 違う月なら1日の0時0分から
                {
                    nextExecutionCalendar.set(Calendar.DATE, 1);// 月が違えばひとまず日付は１
                    nextExecutionCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    nextExecutionCalendar.set(Calendar.MINUTE, 0);
                }
            }
        }
    }

    // toString 相当 デバッグ用
    public void printDebugInfo(PrintStream out) {
        // Prints Date.toString of the stored moment, which is shown in the default time zone.
        out.println("next execution time: " + nextExecutionCalendar.getTime());
    }

    /**
     * Takes the 1-based month as passed to the constructor, not calMonth; any month outside 1 to
     * 12 matches no branch and gives false.
     */
    public boolean isValidDate(int month, int day) {
        boolean result = false;
        // Example: 4 and 31 fails the 30-day branch and gives false, while 2 and 29 gives true in
        // any year, because no year is known here.
        if ((month == 1 || month == 3 || month == 5 || month == 7 || month == 8
                || month == 10 || month == 12)
                && (day >= 1 && day <= 31))
            result = true;
        else if ((month == 4 || month == 6 || month == 9 || month == 11)
                && (day >= 1 && day <= 30))
            result = true;
        else if ((month == 2) && (day >= 1 && day <= 29))// うるう年判定はしない
            result = true;
        return result;
    }

}
