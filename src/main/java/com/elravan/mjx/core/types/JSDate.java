package com.elravan.mjx.core.types;

import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.layout.DateFormatter;

/**
 * Scriptable class wrapper for a date instance.
 */
public class JSDate implements Scriptable, Prototypeable
{
    //--------------------------------------------------------------------------
    // Constants:
    //-------------------------------------------------------------------------- 

    private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("GMT");

	//--------------------------------------------------------------------------
	// Private Instance Variables: 
	//--------------------------------------------------------------------------
    
    private Calendar  calendar;
    /**
     * Zone captured when the time is reset; useUtc switches the calendar between this zone and
     * GMT.
     */
    private TimeZone  localZone;
    /**
     * Records which zone the calendar holds, so useUtc only swaps when the mode actually changes.
     */
    private boolean   utcActive;
    
	//--------------------------------------------------------------------------
	// Constructors: 
	//--------------------------------------------------------------------------
    
    /**
     * Constructor for Date objects.
     */
	public JSDate() 
	{
		super();
		// Current time in the default zone.
		resetTime(new Date());
	}
	
	/**
	 * Constructor for Date objects.
	 * 
	 * @param   time  milliseconds since 1/1/1970
	 */
	public JSDate(long time) 
	{
		super();
		resetTime(new Date(time));
	}
	
	public JSDate(Date date) 
	{
		super();
		resetTime(date);
	}
	
	//--------------------------------------------------------------------------
	// Scriptable Interface Implementation:
	//--------------------------------------------------------------------------

	public void invoke(String method, List args, Frame frame)
    {
		// Cases are String.hashCode values of method names; a name with the same hash also
		// matches, and unlisted names throw.
		switch (method.hashCode())
		{
            case -2020003546:
            case -1776922004:       // toString()
            	frame.push(toDateString(args, false));
            	break;
            case -1919317088:   	// getUTCMilliseconds()
            	frame.push(getCalendarField(Calendar.MILLISECOND, true));
            	break;
            case -1672509548:		// setMilliseconds()
                setMilliseconds(args, false);
                break;
            case -1326181948:       // toGMTString()
            case 546336410:         // toUTCString()
            	frame.push(toDateString(args, true));
            	break;
            case -1288010167:		// getSeconds()
                frame.push(getCalendarField(Calendar.SECOND, false));
                break;
            case -1249364890:       // getDay()
            	// Calendar.DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives 0 for Sunday
            	// through 6 for Saturday.
            	frame.push(getCalendarField(Calendar.DAY_OF_WEEK, false) - 1);
            	break;
            case -1031333299:		// setUTCHours()
            	setHours(args, true);
            	break;
            case -1026722370:       // setUTCMonth()
            	setMonth(args, true);
            	break;
            case -999283436:		// setUTCMilliseconds()
            	setMilliseconds(args, true);
            	break;
            case -974463506:		// setFullYear()
                setFullYear(args, false);
                break;
            case -973718674:		// setUTCFullYear()
            	setFullYear(args, true);
            	break;
            case -942753471:		// getUTCHours()
            	frame.push(getCalendarField(Calendar.HOUR_OF_DAY, true));
            	break;
            case -938142542:		// getUTCMonth()
            	frame.push(getCalendarField(Calendar.MONTH, true));
            	break;
            case -905815078:		// setDay()
            	setDayOfWeek(args, false);
            	break;
            case -885883678:		// getFullYear()
            	frame.push(getCalendarField(Calendar.YEAR, false));
            	break;
            case -493762846:		// getTimezoneOffset()
            	frame.push(getTimezoneOffset());
            	break;
            case -256399843:		// setMinutes()
                setMinutes(args, false);
                break;
            case -75605980:			// getDate()
                frame.push(getCalendarField(Calendar.DAY_OF_MONTH, false));
                break;
            case -75121853:			// getTime()
            	// Epoch milliseconds do not depend on which zone the calendar is set to.
            	frame.push(calendar.getTime().getTime());
            	break;
            case -74977101:         // getYear()
            	frame.push(getYear());
            	break;
            case -30544068:			// getUTCDate()
                frame.push(getCalendarField(Calendar.DAY_OF_MONTH, true));
                break;
            case 106437299:			// parse()
            {
            	// Reads the string and an optional format and pushes epoch milliseconds; this date
            	// is left unchanged.
            	if (args.size() == 0 || args.get(0) == null)
            	{
            		throw new CoreException("Invalid value for Date." + method.hashCode() + "() method");
            	}
            	
                String stringValue = TypeUtil.toString(args.get(0));
                String formatValue = (args.size() > 1) ? TypeUtil.toString(args.get(1)) : null;
                Calendar extracted = DateFormatter.of(formatValue).parse(stringValue);
                frame.push(extracted.getTime().getTime());
                break;
            }
            case 216418961:			// getUTCMinutes()
            	frame.push(getCalendarField(Calendar.MINUTE, true));
            	break;
            case 648795069:			// setSeconds()
                setSeconds(args, false);
                break;
            case 798017530:			// getUTCFullYear()
            	frame.push(getCalendarField(Calendar.YEAR, true));
            	break;
            case 830298702:			// getUTCDay()
            	frame.push(getCalendarField(Calendar.DAY_OF_WEEK, true) - 1);
            	break;
            case 990550173:			// setUTCMinutes()
            	setMinutes(args, true);
            	break;
            case 1121613873:		// getUTCSeconds()
            	frame.push(getCalendarField(Calendar.SECOND, true));
            	break;
            case 1394182093:		// setHours()
                setHours(args, false);
                break;
            case 1398793022:		// setMonth()
                setMonth(args, false);
                break;
            case 1711705224:		// getMilliseconds()
                frame.push(getCalendarField(Calendar.MILLISECOND, false));
                break;
            case 1895745085:		// setUTCSeconds()
            	setSeconds(args, true);
            	break;
            case 1906261168:		// setUTCDate()
                setDayOfMonth(args, true);
                break;
            case 1955294553:		// getHours()
            	frame.push(getCalendarField(Calendar.HOUR_OF_DAY, false));
            	break;
            case 1959905482:		// getMonth()
                // Calendar.MONTH is zero-based, so January is 0.
                frame.push(getCalendarField(Calendar.MONTH, false));
                break;
            case 1984503600:		// setDate()
            	setDayOfMonth(args, false);
            	break;
            case 1984987727:		// setTime()
            	// Replaces the instant only; the current zone mode stays as it was.
            	calendar.setTime(new Date(TypeUtil.toLong(args.get(0))));
            	break;
            case 1985132479:		// setYear()
                setTwoDigitYear(args);
                break;
            case 2101762217:		// getMinutes()
                frame.push(getCalendarField(Calendar.MINUTE, false));
                break;
            default:
            	throw new CoreException(method.hashCode() + " is not a supported method for Date.");
        }
	}

	public void initialize(List args)  
	{
		// With no arguments the time set at construction is kept.
		if (args.size() > 0)
		{
			Object argument = args.get(0);
			
			// single string argument represents formatted date string
			//
			if (argument instanceof String)
			{
				String  stringValue = (String) argument;
                String  formatValue = null;
                
                if (args.size() > 1)
                {
                   if (args.get(1) instanceof String)
                   {
                	   formatValue = (String) args.get(1);
                   }
                }
			    // The parsed calendar replaces the current one.
			    calendar = DateFormatter.of(formatValue).parse(stringValue);
			}
			else if (argument instanceof JSDate)
			{
				JSDate date = (JSDate) argument;
                // Copies only the instant of the other date.
                calendar.setTime(new Date(date.getMilliseconds()));
			}
			else  // (year, month, day, hour, minute, second, millisecond)
			{
				// Each setter shifts its value off the front of args and chains to the next field,
				// so values are taken in the order year, month, day, then hour, minute, second,
				// millisecond. Trailing values that are absent leave those fields unchanged; e.g.
				// (2010, 0, 15) keeps the current time of day.
				setFullYear(args, false);
			    setHours(args, false);
			}
		}
	}
	
	public void initialize(Prototypeable prototype) {}

	/**
	 * Return the most appropriate Java representation of the named field.
	 */
	public Object get(String name)
	{
		return null;
	}
	
	/**
	 * Date converted into numeric millisecond value.
	 */
    public long getMilliseconds()
    {
    	return calendar.getTime().getTime();
    }
    
	/**
	 * Set an individual field on this object.
	 */
	public void set(String name, Object value)
	{
		throw new CoreException("Date." + name + " is not a supported field");
	}
	
	/**
	 * String representation of this object.
	 */
	public String toString()
	{
		return toDateString(null, false);
	}
	
	//--------------------------------------------------------------------------
	// Private Methods:
	//--------------------------------------------------------------------------
	
	/**
	 * Get a calendar field for timezone path(s).
	 * 
	 * @param    field      index of field ([y][m][d].[h][m][s][ms])
	 * @param    utc        flag indicating UTC timezone
	 * @return              value of field
	 */
	private int getCalendarField(int field, boolean utc)
	{
        // The zone is switched before the read so the field is reported in the requested zone.
        useUtc(utc);
		return calendar.get(field);
	}
	
	/**
	 * Get timezone offset in minutes. 
	 */
	private int getTimezoneOffset()
	{
		// Era 1 is AD; the last argument is the milliseconds of the day. The offset comes back in
		// milliseconds; e.g. 3600000 divided by 60000 gives 60 minutes.
		int value = localZone.getOffset(1, 
				                        calendar.get(Calendar.YEAR), 
				                        calendar.get(Calendar.MONTH), 
				                        calendar.get(Calendar.DAY_OF_MONTH), 
				                        calendar.get(Calendar.DAY_OF_WEEK), 
				                        ((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60
				                         + calendar.get(Calendar.SECOND)) * 1000 + calendar.get(Calendar.MILLISECOND));
		return value / (60 * 1000);
	}
	
	/**
	 * Get year value (local code from 1900 -> 2000).
	 */
	private int getYear()
	{
		int value = calendar.get(Calendar.YEAR);
        // Years in 1900..1999 are returned as two digits: 1985 gives 85, while 2010 and 1899 are
        // returned unchanged.
        return (value >= 1900) && (value < 2000) ? value - 1900 : value; 
	}	
	
	/**
	 * Reset the underlying time, its associated timezone and settings.
	 * @param time  new time value
	 */
	private void resetTime(Date time)
	{
		// A fresh calendar each time, so the zone mode returns to local and no state carries over.
		calendar = Calendar.getInstance();
		calendar.setTime(time);
		localZone = calendar.getTimeZone();
		utcActive = false;
	}
	
	/**
	 * Set day of the month of this date in timezone path.
	 * @param args  method invocation arguments
	 * @param utc   flag indicating UTC timezone
	 */
	private void setDayOfMonth(List args, boolean utc)
	{
		if (args.size() > 0)
		{
            useUtc(utc);
            int value = TypeUtil.toInt(args.shift());
            // Days 1..28 exist in every month and are set directly. Other values are counted from
            // day 1, so they roll over: 31 in a 30-day month gives day 1 plus 30 days, the first
            // of the next month, and 0 gives the last day of the previous month. A local offset
            // that changes on the way (daylight saving) is taken back, so the time of day stays.
            if ((value > 0) && (value < 29))
            {
                calendar.set(Calendar.DATE, value);
            }
            else
            {
                calendar.set(Calendar.DATE, 1);
                Date date = calendar.getTime();
                int offset = utc ? 0 : getTimezoneOffset();
                date.setTime(date.getTime() + (value - 1) * 86400000L);
                calendar.setTime(date);
                date.setTime(date.getTime() + (offset - (utc ? 0 : getTimezoneOffset())) * 60000L);
                calendar.setTime(date);
            }
		}
	}
	
	/**
	 * Set day of the week for this date in timezone path.
	 * @param args  method invocation arguments
	 * @param utc   flag indicating UTC timezone
	 */
	private void setDayOfWeek(List args, boolean utc)
	{
		if (args.size() > 0)
		{
            int value = TypeUtil.toInt(args.shift());
            // The argument goes straight to Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to
            // 7 for Saturday.
            if ((value >= 1) && (value <= 7))
            {
                useUtc(utc);
                calendar.set(Calendar.DAY_OF_WEEK, value);
            }
            else
            {
                throw new CoreException("Day of week must be in the range [1..7]");
            }
		}
	}
	
	/**
	 * Set full year for this date in timezone path.
	 * @param args  method invocation arguments
	 * @param utc   flag indicating UTC timezone
	 */
	private void setFullYear(List args, boolean utc)
	{
        if (args.size() > 0)
        {
            int value = TypeUtil.toInt(args.shift());
            // Zero is accepted. A negative year throws before any field changes.
            if (value >= 0) 
            {
                useUtc(utc);
                calendar.set(Calendar.YEAR, value);
                // Chains on so that setFullYear(y, m, d) also sets the month and day from the
                // remaining args.
                setMonth(args, utc);
            }
            else
            {
                throw new CoreException("Year must be a positive value");
            }
        }
	}
	
	/**
	 * Set hour for this date in timezone path.
	 * @param args  method invocation arguments
	 * @param utc   flag indicating UTC timezone
	 */
    private void setHours(List args, boolean utc)
    {
    	if (args.size() > 0)
    	{
            useUtc(utc);
            int hour = TypeUtil.toInt(args.shift());
            // Out-of-range hours are added to midnight: 25 gives 01:00 the next day, and -1 gives
            // 23:00 the previous day.
            if ((hour >= 0) && (hour <= 23))
            {
            	calendar.set(Calendar.HOUR_OF_DAY, hour);
            }
            else
            {
            	calendar.set(Calendar.HOUR_OF_DAY, 0);
            	Date date = calendar.getTime();
            	date.setTime(date.getTime() + hour * 3600000L);
            	calendar.setTime(date);
            }
            setMinutes(args, utc);
    	}
    }
    
	/**
	 * Set the milliseconds for this date in timezone path.
	 * @param args  method invocation arguments
	 * @param utc   flag indicating UTC timezone
	 */
    private void setMilliseconds(List args, boolean utc)
    {
    	if (args.size() > 0)
    	{
            useUtc(utc);
            int millisecond = TypeUtil.toInt(args.shift());
            // There is no range check. A lenient Calendar, which is the default, rolls values
            // outside 0..999 into the seconds.
            calendar.set(Calendar.MILLISECOND, millisecond);
    	}
    }
    
	/**
	 * Set the minute for this date in timezone path.
	 * @param args  method invocation arguments
	 * @param utc   flag indicating UTC timezone
	 */
    private void setMinutes(List args, boolean utc)
    {
    	if (args.size() > 0)
    	{
            useUtc(utc);
            int minute = TypeUtil.toInt(args.shift());
            if ((minute >= 0) && (minute <= 59))
            {
            	calendar.set(Calendar.MINUTE, minute);
            }
            else
            {
            	calendar.set(Calendar.MINUTE, 0);
            	Date date = calendar.getTime();
            	// e.g. 90 minutes counts from the start of the hour and gives hh:30 of the
            	// following hour.
            	date.setTime(date.getTime() + minute * 60000L);
            	calendar.setTime(date);
            }
            setSeconds(args, utc);
    	}
    }
    
    /**
     * Set month for this date in timezone path.
     * @param args  method invocation arguments
     * @param utc   flag indicating UTC timezone
     */
    private void setMonth(List args, boolean utc)
    {
        if (args.size() > 0)
        {
            useUtc(utc);
            int month = TypeUtil.toInt(args.shift());
            if ((month >= 0) && (month <= 11))
            {
                calendar.set(Calendar.MONTH, month);
            }
            else
            {
                int year = calendar.get(Calendar.YEAR);
                int yearDelta = 0;
                int monthDelta = 0;
                if (month < 0)
                {
                    // e.g. -1 gives December of the year before; -12 gives month 12 of two years
                    // before, which the lenient calendar rolls to January of the year before.
                    yearDelta = month / 12;
                    monthDelta = month % 12;
                    year += yearDelta - 1;
                    month = 12 + monthDelta;
                }
                else
                {
                    // e.g. 14 moves one year ahead and sets month 2, which is March.
                    yearDelta = month / 12;
                    monthDelta = month % 12;
                    year += yearDelta;
                    month = monthDelta;
                }
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
            }
            // Chains on to the day of month, so setMonth(m, d) sets both.
            setDayOfMonth(args, utc);
        }
    }
    
	/**
	 * Set seconds for this date in timezone path.
	 * @param args  method invocation arguments
	 * @param utc   flag indicating UTC timezone
	 */
    private void setSeconds(List args, boolean utc)
    {
    	if (args.size() > 0)
    	{
            useUtc(utc);
            int seconds = TypeUtil.toInt(args.shift());
            if ((seconds >= 0) && (seconds <= 59))
            {
            	calendar.set(Calendar.SECOND, seconds);
            }
            else
            {
            	calendar.set(Calendar.SECOND, 0);
            	Date date = calendar.getTime();
            	// e.g. 75 seconds counts from the start of the minute and gives one minute and 15
            	// seconds later.
            	date.setTime(date.getTime() + (seconds * 1000L));
            	calendar.setTime(date);
            }
            setMilliseconds(args, utc);
    	}
    }
    
    /**
     * Set the two-digit year for this date.
     * @param args  method invocation arguments
     */
    private void setTwoDigitYear(List args)
    {
    	// The argument must be a String, or the cast throws. Two-character values get "19"
    	// prepended, so "85" becomes 1985; any other length is parsed as given.
    	String  yearString = (String) args.get(0);
    	if (yearString.length() == 2)
    	{
    		yearString = "19" + yearString;
    	}
    	calendar.set(Calendar.YEAR, TypeUtil.toInt(yearString));
    }

    /**
     * Set UTC flag and adjust timezone display.
     * 
     * @param active  flag indicating UTC display
     */
    private void useUtc(boolean active)
    {
    	// The instant is kept and the fields are recomputed, so later get and set calls work in the
    	// newly selected zone.
    	if(active != utcActive)
    	{
    		utcActive = active;
    		Date time = calendar.getTime();
    		calendar.setTimeZone(active ? UTC_ZONE : localZone);
    		calendar.setTime(time);
    	}
    }
    
    /**
     * Format the date and time portion of a date object.
     * 
     * @param args  optional format argument
     * @param utc   flag indicating local/utc timezone
     */
    private String toDateString(List args, boolean utc)
    {
        useUtc(utc);
        String format = null;
        
    	if ((args != null) && (args.size() > 0))
        {
            format = TypeUtil.toString(args.get(0));
        }
        
        return DateFormatter.of(format).format(calendar);
    }
}
