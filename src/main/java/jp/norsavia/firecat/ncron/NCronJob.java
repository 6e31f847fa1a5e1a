/*
 * Holds a cron-style schedule as two arrays of time slots and reports whether any slot is due.
 * configure turns five field strings into slots. Day-of-week slots pair each weekday with every
 * hour and minute, and normal slots combine month, day of month, hour and minute. isTimeForExec
 * answers for a given time, and executeJob makes each slot due at that time build its next
 * execution time, so both should receive the same time for the slots that fired to advance.
 */
package jp.norsavia.firecat.ncron;

import java.io.PrintStream;

import jp.norsavia.util.GenUtils;

public class NCronJob
{
	/**
	 * Filled only by configure; norm_time_slot_count is set to its length.
	 */
	NCronJobTimeSlot[] norm_time_slot_arr = null;
	int norm_time_slot_count = 0;
	int norm_time_slot_exec_ptr = 0;
	
	NCronJobTimeSlot[] dow_time_slot_arr = null;
	int dow_time_slot_count = 0;
	int dow_time_slot_exec_ptr = 0;
	
	String registration_timestamp = null;
	
	//-------------------------------------------------------------------------
	
	public NCronJob()
	{
		}
	
	//-------------------------------------------------------------------------
	
	public boolean isTimeForExec(final long curr_time)
	{
		// An unconfigured job never fires. After configure one of the two arrays is set.
		if(norm_time_slot_arr == null && dow_time_slot_arr == null)
		{return false;}
		 
		 // Normal slots are tried first, and the day-of-week loop runs only when none of them
		 // matched, so one due slot in either array is enough.
		 boolean ret_bool = false;
		 
		 if(norm_time_slot_arr != null)
		 {
			 for(int i = 0; i < norm_time_slot_arr.length; i++)
				{
					if(norm_time_slot_arr[i].isTimeForExec(curr_time))
					{ret_bool = true; break;}
					}
			 }
		 
		if(!ret_bool && dow_time_slot_arr != null)
		{
			for(int i = 0; i < dow_time_slot_arr.length; i++)
			{
				if(dow_time_slot_arr[i].isTimeForExec(curr_time))
				{ret_bool = true; break;}
				}
				
			}
		 
		return ret_bool;
		}//isTimeForExec
		
	//-------------------------------------------------------------------------
	
	public void executeJob(final long curr_time)
	{
		// Unlike isTimeForExec, this does not stop at the first match: every due slot in both
		// arrays advances, so slots that share a time all move on together.
		if(norm_time_slot_arr != null)
		{
			for(int i = 0; i < norm_time_slot_arr.length; i++)
			{
				if(norm_time_slot_arr[i].isTimeForExec(curr_time))
				{norm_time_slot_arr[i].buildNextExecTime();}
				}
			}
			
		if(dow_time_slot_arr != null)
		{
			for(int i = 0; i < dow_time_slot_arr.length; i++)
			{
				if(dow_time_slot_arr[i].isTimeForExec(curr_time))
				{dow_time_slot_arr[i].buildNextExecTime();}
				}
			}
		}
	
	//-------------------------------------------------------------------------
	
	public void configure(final String day_of_week_arr_str, final String month_arr_str, final String day_of_month_arr_str, final String hr_arr_str, final String min_arr_str)
	{
		// A field left null means any value; it becomes -1 in the slots built below.
		String[] month_arr = (String[])null;
		String[] day_of_month_arr = (String[])null;
		String[] day_of_week_arr = (String[])null;
		String[] hr_arr = (String[])null;
		String[] min_arr = (String[])null;
		
		//---
		
		if(isSpecified(month_arr_str) && !month_arr_str.equals("*"))
		{
			month_arr = GenUtils.parseCommaDelimitedToStrArray(month_arr_str);
			
			if(month_arr_str.indexOf('-') != -1)
			{//range. must be expanded.
				month_arr = GenUtils.expandDashDelimitedNumRange(month_arr);
				}//if
				
			GenUtils.sortStrArrByLexicalPrecision(month_arr, true);
			}//if
		
		if(isSpecified(day_of_month_arr_str) && !day_of_month_arr_str.equals("*"))
		{
			day_of_month_arr = GenUtils.parseCommaDelimitedToStrArray(day_of_month_arr_str);
			
			if(day_of_month_arr_str.indexOf('-') != -1)
			{//range. must be expanded.
				day_of_month_arr = GenUtils.expandDashDelimitedNumRange(day_of_month_arr);
				}//if

			GenUtils.sortStrArrByLexicalPrecision(day_of_month_arr, true);
			}//if
		
		if(isSpecified(day_of_week_arr_str) && !day_of_week_arr_str.equals("*"))
		{
			day_of_week_arr = GenUtils.parseCommaDelimitedToStrArray(day_of_week_arr_str);
			
			if(day_of_week_arr_str.indexOf('-') != -1)
			{//range. must be expanded.
				day_of_week_arr = GenUtils.expandDashDelimitedNumRange(day_of_week_arr);
				}//if

			GenUtils.sortStrArrByLexicalPrecision(day_of_week_arr, true);
			}//if
			
		if(isSpecified(hr_arr_str) && !hr_arr_str.equals("*"))
		{
			hr_arr = GenUtils.parseCommaDelimitedToStrArray(hr_arr_str);
			
			if(hr_arr_str.indexOf('-') != -1)
			{//range. must be expanded.
				hr_arr = GenUtils.expandDashDelimitedNumRange(hr_arr);
				}//if

			GenUtils.sortStrArrByLexicalPrecision(hr_arr, true);
			}//if
		
		if(isSpecified(min_arr_str) && !min_arr_str.equals("*"))
		{
			min_arr = GenUtils.parseCommaDelimitedToStrArray(min_arr_str);
			
			if(min_arr_str.indexOf('-') != -1)
			{//range. must be expanded.
				min_arr = GenUtils.expandDashDelimitedNumRange(min_arr);
				}//if

			GenUtils.sortStrArrByLexicalPrecision(min_arr, true);
			}//if
		
		//---
		
		if(day_of_week_arr != null)
		{
			// Slot count is the product of the value counts, with an unrestricted or empty hour or
			// minute counting as one. In main, weekday "0" with three hours and no minute gives 1
			// × 3 × 1 = 3 slots, each with minute -1.
			int temp_time_slot_ptr = 0;
			
			int day_of_week = -1;
			int hr = -1;
			int min = -1;
			
			int hr_val_count = 1; if(hr_arr != null) hr_val_count = Math.max(hr_arr.length, 1);
			int min_val_count = 1; if(min_arr != null) min_val_count = Math.max(min_arr.length, 1);
			
			dow_time_slot_count = day_of_week_arr.length * hr_val_count * min_val_count;
			dow_time_slot_arr = new NCronJobTimeSlot[dow_time_slot_count];
			
			for(int day_of_week_index = 0; day_of_week_index < day_of_week_arr.length; day_of_week_index++)
			{
				// A value that is not an integer makes Integer.parseInt throw
				// NumberFormatException out of configure.
				day_of_week = Integer.parseInt(day_of_week_arr[day_of_week_index]);
				
				for(int hr_index = 0; hr_index < hr_val_count; hr_index++)
				{
					// The length check keeps hr at -1 for an empty array, since the loop still
					// runs once in that case.
					if(hr_arr != null && hr_arr.length > 0)
					{hr = Integer.parseInt(hr_arr[hr_index]);}
					
					for(int min_index = 0; min_index < min_val_count; min_index++)
					{
						if(min_arr != null && min_arr.length > 0)
						{min = Integer.parseInt(min_arr[min_index]);}
						
						// Slots are laid out weekday first, then hour, then minute, so
						// temp_time_slot_ptr ends equal to dow_time_slot_count.
						dow_time_slot_arr[temp_time_slot_ptr] = new NCronJobTimeSlot(day_of_week, hr, min);
						temp_time_slot_ptr++;
						}//loop
					}//loop
				}//loop
			}//if
		
		// Normal slots are built when month or day is given, or hour or minute without a day of
		// week (with one, hour and minute belong to the day-of-week slots only).
		if((month_arr != null && month_arr.length != 0) ||
		(day_of_month_arr != null && day_of_month_arr.length != 0) ||
		(day_of_week_arr == null && hr_arr != null && hr_arr.length != 0) ||
		(day_of_week_arr == null && min_arr != null && min_arr.length != 0))
		{//create records.
			int temp_time_slot_ptr = 0;
			
			int month = -1;
			int day_of_month = -1;
			int hr = -1;
			int min = -1;
	
			int month_val_count = 1; if(month_arr != null) month_val_count = Math.max(month_arr.length, 1);
			int day_of_month_val_count = 1; if(day_of_month_arr != null) day_of_month_val_count = Math.max(day_of_month_arr.length, 1);
			int hr_val_count = 1; if(hr_arr != null) hr_val_count = Math.max(hr_arr.length, 1);
			int min_val_count = 1; if(min_arr != null) min_val_count = Math.max(min_arr.length, 1);
			
			// In main, month 2, day 29, three hours and no minute give 1 × 1 × 3 × 1 = 3 normal
			// slots, built alongside the three day-of-week slots because month and day of month
			// are given.
			norm_time_slot_count = month_val_count * day_of_month_val_count * hr_val_count * min_val_count;
			norm_time_slot_arr = new NCronJobTimeSlot[norm_time_slot_count];
			
			for(int month_index = 0; month_index < month_val_count; month_index++)
			{
				// Unrestricted fields keep the -1 marker, the same one the day-of-week slots use.
				if(month_arr != null && month_arr.length > 0)
				{month = Integer.parseInt(month_arr[month_index]);}
				
				for(int day_of_month_index = 0; day_of_month_index < day_of_month_val_count; day_of_month_index++)
				{
					if(day_of_month_arr != null && day_of_month_arr.length > 0)
					{day_of_month = Integer.parseInt(day_of_month_arr[day_of_month_index]);}
					
					for(int hr_index = 0; hr_index < hr_val_count; hr_index++)
					{
						if(hr_arr != null && hr_arr.length > 0)
						{hr = Integer.parseInt(hr_arr[hr_index]);}
						
						for(int min_index = 0; min_index < min_val_count; min_index++)
						{
							if(min_arr != null && min_arr.length > 0)
							{min = Integer.parseInt(min_arr[min_index]);}
							
							norm_time_slot_arr[temp_time_slot_ptr] = new NCronJobTimeSlot(month, day_of_month, hr, min);
							temp_time_slot_ptr++;
							}//loop
						}//loop
					}//loop
				}//loop
			}//if
			
		else if(day_of_week_arr == null)
		{
			norm_time_slot_count = 1;
			norm_time_slot_arr = new NCronJobTimeSlot[1];
			norm_time_slot_arr[0] = new NCronJobTimeSlot(-1, -1, -1, -1);
			}
		}//configure
		
	//-------------------------------------------------------------------------
	
	public void printDebugInfo(final PrintStream out)
	{
		 // Lists normal slots, then day-of-week slots, each through the slot's own printDebugInfo,
		 // and prefixes the slot at the matching exec pointer with "(Up Next)=> ".
		 out.println("Execution times: ");
		 
		 if(norm_time_slot_arr != null)
		 {out.println("norm: ");
			 for(int i = 0; i < norm_time_slot_arr.length; i++)
			{
				if(i==norm_time_slot_exec_ptr){out.print("(Up Next)=> ");}
				norm_time_slot_arr[i].printDebugInfo(out);
				}
			}
		 
		 if(dow_time_slot_arr != null)
		 {out.println("dow: ");
			 for(int i = 0; i < dow_time_slot_arr.length; i++)
			{
				if(i==dow_time_slot_exec_ptr){out.print("(Up Next)=> ");}
				dow_time_slot_arr[i].printDebugInfo(out);
				}
			}
			
		}//printDebugInfo
	
	//-------------------------------------------------------------------------
	
	public boolean isSpecified(final String str)
	{
		boolean result = false;
		// Null, the empty string and the literal text "null" count as unspecified; "*" is not
		// handled here, so configure tests for it separately.
		if(!(str == null || str.equals("") || str.equals("null")))
		{result = true;}
		
		return result;
		}//isSpecified
		
	//-------------------------------------------------------------------------
	
	public static void main(final String[] args)
	{
		// Configures a sample schedule and prints its slots to System.out.
		NCronJob nCronJob = new NCronJob();
		
		String month_arr_str = "2";
		String day_of_month_arr_str = "29";
		String day_of_week_arr_str = "0";
		String hr_arr_str = "16, 04, 22";
		String min_arr_str = null;
		
		nCronJob.configure(day_of_week_arr_str, month_arr_str, day_of_month_arr_str, hr_arr_str, min_arr_str);
		nCronJob.printDebugInfo(System.out);
		
		}//main
	
	}//NCronJob
