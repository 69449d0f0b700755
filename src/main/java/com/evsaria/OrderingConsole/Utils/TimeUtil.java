/*
 * Converts between epoch values, Date objects and formatted strings, and turns time gaps into
 * Chinese relative or duration text such as 3天前 or 1小时20分钟. Every method is static and
 * independent. Most parsing methods print a failure and return 0, null or their input instead of
 * throwing. customRoundTime and customRoundTime2 also load the round-time setting from MyShared
 * into AppContext.RoundTime.
 */
package com.evsaria.OrderingConsole.Utils;

import android.content.Context;

import com.evsaria.OrderingConsole.managerData.Shared.MyShared;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    /**
     * timestamp is in seconds, not milliseconds. The gap is divided by the largest unit it
     * exceeds, using 365-day years and 30-day months. For example, 90000 seconds exceeds 86400 and
     * gives 1天前. Gaps of 60 seconds or less, including future times, give 1分钟前.
     */
    public static String converTime(long timestamp){

        long currentSeconds = System.currentTimeMillis() / 1000;
        long timeGap = currentSeconds - timestamp;

        String timeStr = null;
        if (timeGap > 365L*24*3600) {
            timeStr = timeGap / (365L*24*3600) + ("年前");
        }else if(timeGap > 30*24*3600){//1个月前
            timeStr = timeGap / (30*24*3600) + ("月前");
        }else if(timeGap>24*3600){//1天以上
            timeStr = timeGap / (24*3600) + ("天前");
        }else if(timeGap>3600){//1小时-24小时
            timeStr = timeGap/3600 + ("小时前");
        }else if(timeGap>60){//1分钟-59分钟
            timeStr = timeGap/60 + ("分钟前");
        }else{//1秒钟-59秒钟
            timeStr = "1分钟前";
        }
        return timeStr;
    }

    /**
     * Unlike converTime, this method takes milliseconds and ignores direction. Whole years and
     * then months are removed before days are counted. For example, 40 days (3456000 s) gives 1月
     * and then 10天. A gap of one day or less gives an empty string.
     */
    public static String countSpaceForNowToFutrue(long timestamp) {
        long currentSeconds = System.currentTimeMillis();
        long timeGap = Math.abs(currentSeconds - timestamp)/1000;
        StringBuilder timeStr = new StringBuilder();
        long year;
        if(timeGap > 365*24*3600){//1年前
            year = timeGap / (365*24*3600);
            timeStr.append(year).append("年");
            timeGap -= year*365*24*3600;
        }
        if(timeGap > 30*24*3600){//1个月前
            long month = timeGap / (30*24*3600);
            timeStr.append(month).append("月");
            timeGap -= month*30*24*3600;
        }
        if(timeGap > 24*3600){//1天以上
            long day = timeGap / (24*3600);
            timeStr.append(day).append("天");
        }
        return timeStr.toString();
    }

    /**
     * An empty form falls back to yyyy-MM-dd HH:mm:ss. The output uses the device's default time
     * zone.
     */
    public static String getCurrentDateTime(String form) {
        if("".equals(form))
            form = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat time = new SimpleDateFormat(form);
        return time.format(new Date());
    }

    /**
     * Parses param with form into epoch milliseconds, where an empty form means yyyy-MM-dd
     * HH:mm:ss. An unparsable value returns 0.
     */
    public static long getCurrentDateTimeToLong(String param, String form) {
        long time = 0;
        try {
            if("".equals(form))
                form = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat dateFormat = new SimpleDateFormat(form);
            Date date = dateFormat.parse(param);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Reformats a yyyy-MM-dd HH:mm string as yy-MM-dd, dropping the century and the time. Returns
     * null when parsing fails.
     */
    public static String timeStrToYMDTime(String param){
        String result = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = dateFormat.parse(param);
            SimpleDateFormat dateFormats = new SimpleDateFormat("yy-MM-dd");
            result = dateFormats.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
    public static long getDateTimeToLong(String param, String form) {
        long time = 0;
        try {
            if("".equals(form))
                form = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat dateFormat = new SimpleDateFormat(form);
            Date date = dateFormat.parse(param);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Elapsed time since dateString, plus oldTimeStr milliseconds, given as hours and minutes. For
     * example, 5400000 ms in total gives 1小时30分钟. If dateString does not parse, the start is taken
     * as epoch 0. A non-numeric oldTimeStr throws NumberFormatException.
     */
    public static String fromCurrentTime(String dateString,String oldTimeStr) {
        long oldTime = Long.parseLong(oldTimeStr);
        String hour, min;
        long Currenttiem, timestamp = 0;
        try {
            Date date = new SimpleDateFormat("yy-MM-dd HH:mm").parse( dateString );
            timestamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Currenttiem = System.currentTimeMillis();
        long time = (Currenttiem-timestamp+oldTime) / 1000;
        hour = time /3600 + "小时";
        min = time%3600/60 + "" + "分钟";
        return hour + min;
    }

    /**
     * Seconds are dropped, and the hour part is omitted when it is zero. For example, 4500000 ms
     * gives 1小时15分钟 and 900000 ms gives 15分钟.
     */
    public static String time2format(long time) {
        long time2 = time / 1000;
        String hour, min;
        hour = time2 /3600 + "小时";
        min = time2%3600/60 + "" + "分钟";
        if(!hour.equals("0小时")){
            min = hour + min;
        }
        return min;
    }

    /**
     * Whole hours, plus one more only when the leftover minutes exceed the stored threshold. With
     * RoundTime 15, 1 h 20 min gives 2 and 1 h 15 min gives 1.
     */
    public static long customRoundTime(long time,Context c) {
        MyShared ms = new MyShared(c);
        AppContext.RoundTime = ms.getRoundTime();
        long time2 = time / 1000;
        long hour = time2/3600;
        if(time2%3600/60 >AppContext.RoundTime)
            hour = hour+1;
        return hour;
    }

    /**
     * Returns whole minutes of a millisecond span, truncating seconds. It also refreshes
     * AppContext.RoundTime from MyShared.
     */
    public static long customRoundTime2(long time,Context c) {
        MyShared ms = new MyShared(c);
        AppContext.RoundTime = ms.getRoundTime();
        long time2 = time / 1000;
        time2 = time2/60;
        return time2;
    }

    public static String dateTime2String(Date dt, String form) {
        if("".equals(form))
            form = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat time = new SimpleDateFormat(form);
        return time.format(dt);
    }

    public static String getTime2String(long ldt, String form) {
        if("".equals(form))
            form = "yyyy-MM-dd HH:mm:ss";
        Date dt = new Date(ldt);
        SimpleDateFormat time = new SimpleDateFormat(form);
        return time.format(dt);
    }

    /**
     * Adds iHouer hours to the time, and a negative value subtracts. Timestamp.toString adds
     * fractional seconds, so only the first 19 characters are kept. On any error the input string
     * is returned unchanged.
     */
    public static String stringDateTimePlus(String strTime, int iHouer) {
        // 将String类型的时间转成Date类型
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        df.setLenient(false);
        try {
            Date timeDate = df.parse(strTime);
            Timestamp dateTime = new Timestamp(timeDate.getTime() + iHouer * 60 * 60
                    * 1000L);
            strTime = dateTime.toString().substring(0, 19);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strTime;
    }

    public static Date ParseStringtoDate(String strTime, String formatString) {
        // 将String类型的时间转成Date类型
        DateFormat df = new SimpleDateFormat(formatString);
        Date date = null;
        try {
            date = df.parse(strTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Pads a number to at least two digits, so 7 becomes 07. DecimalFormat rounds non-integers and
     * throws IllegalArgumentException for an argument that is not a Number.
     */
    public static String Timezerofill(Object num) {
        DecimalFormat df = new DecimalFormat("00");
        return df.format(num);
    }

    /**
     * timestamp is in seconds. Any earlier calendar year gives that year. Two or more days earlier
     * in the same year gives month and day, one day earlier gives 昨天, and otherwise the result is
     * 今天.
     */
    public static String converFromSecondTime(long timestamp){
        long cuurentMillis = System.currentTimeMillis();
        long currentSeconds = cuurentMillis / 1000;
        long timeGap = currentSeconds - timestamp;
        Date date = new Date(cuurentMillis);
        Calendar currentCalender = Calendar.getInstance();
        currentCalender.setTime(date);
        int currentDay = currentCalender.get(Calendar.DAY_OF_YEAR);
        int currentYear = currentCalender.get(Calendar.YEAR);
        // The same Date and Calendar are reused, so the current year and day must be read before
        // this reset.
        date.setTime(timestamp*1000);
        currentCalender.setTime(date);
        int oldDay = currentCalender.get(Calendar.DAY_OF_YEAR);
        int oldYear = currentCalender.get(Calendar.YEAR);
        String timeStr = null;
        if (currentYear-oldYear > 0){//1年前
            timeStr = oldYear + "年";
        } else if(currentDay-oldDay > 1){
            timeStr = getTime2String(timestamp*1000,"M月d日");
        }else if(currentDay-oldDay == 1){
            timeStr = "昨天";
        }else{
            timeStr = "今天";
        }
        return timeStr;
    }
    /*
     *获得n个月以前的日期
     */
    public static String lastMonth(int n){
        Date date=new Date();
        int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(date));
        int month = Integer.parseInt(new SimpleDateFormat("MM").format(date));
        int day = Integer.parseInt(new SimpleDateFormat("dd").format(date));
        // When the month falls to zero or below, the year drops and the month wraps. From month 3
        // with n=5, month becomes -2, yearmore 1 and monthmore 2, giving month 10 of the previous
        // year.
        month -= n;
        if (month <= 0) {
            int yearmore =(-1*month/12 +1);
            int monthmore =(-1*month%12);
            year -=yearmore;
            month =(monthmore*(-1)+12);
        } else {
            // Day clamping is applied only when the month did not wrap. February gets 29 or 28 by
            // the leap-year rule, and a 31st becomes 30 in April, June, September and November.
            if (day > 28) {
                if (month == 2) {
                    if ((year%400) ==0 || (year%4==0 && year %100!=0))
                        day = 29;
                    else
                        day =28;
                } else if ((month==4 || month == 6 ||  month==9 || month==11) && day == 31)
                    day =30;
            }
        }

        String y = "";
        String m = "";
        String d = "";
        y = year +"";

        // Month and day are zero-padded so the result reads yyyy-MM-dd.
        if (month < 10)
            m = "0"+month;
        else
            m = month +"";

        if (day < 10)
            d = "0"+day;
        else
            d = day +"";

        return  y+"-"+m+"-"+d;
    }

    /**
     * Compares now, as yyyyMMdd and HHmm numbers, against inclusive bounds; startDayTime 930 and
     * endDayTime 1800 cover 09:30 to 18:00. The time window is checked separately from the date
     * range, so it cannot span midnight.
     */
    public static boolean isInTime(long startMonthDay, long MonthDay, long startDayTime, long endDayTime) {
        Date now = new Date();
        SimpleDateFormat sdfMonthDay = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfDayTime = new SimpleDateFormat("HHmm");
        long nowMonthDay = Long.parseLong(sdfMonthDay.format(now));
        long nowDayTime = Long.parseLong(sdfDayTime.format(now));
        if(startMonthDay <= nowMonthDay && nowMonthDay <= MonthDay && startDayTime <= nowDayTime && nowDayTime <= endDayTime){
            return true;
        }
        return false;
    }
}
