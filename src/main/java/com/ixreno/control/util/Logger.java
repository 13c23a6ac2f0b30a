package com.ixreno.control.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "Logger";
	private static boolean PRINT_LOG = true;

	private static String logFormat(String messages) {
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
		return "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")#" + ste.getMethodName() + ":" + messages;
	}

	/**
	*send VERBOSE log formatted
	*@param messages log content you want to print
	*/
	public static void v(String messages){
		if (PRINT_LOG){
			Log.v(TAG, logFormat(messages));
		}
	}

	/**
	*send VERBOSE log formatted
	*@param tag log tag name you want to set
	*@param messages log content you want to print
	*/
	public static void v(String tag, String messages){
		if (PRINT_LOG){
			Log.v(tag, logFormat(messages));
		}
	}

	/**
	*send DEBUG log formatted
	*@param messages log content you want to print
	*/
	public static void d(String messages){
		if (PRINT_LOG){
			Log.d(TAG, logFormat(messages));
		}
	}

	/**
	*send DEBUG log formatted
	*@param tag log tag name you want to set
	*@param messages log content you want to print
	*/
	public static void d(String tag, String messages){
		if (PRINT_LOG){
			Log.d(tag, logFormat(messages));
		}
	}

	/**
	*send INFO log formatted
	*@param messages log content you want to print
	*/
	public static void i(String messages){
		if (PRINT_LOG){
			Log.i(TAG, logFormat(messages));
		}
	}

	/**
	*send INFO log formatted
	*@param tag log tag name you want to set
	*@param messages log content you want to print
	*/
	public static void i(String tag, String messages){
		if (PRINT_LOG){
			Log.i(tag, logFormat(messages));
		}
	}

	/**
	*send ERROR log formatted
	*@param messages log content you want to print
	*/
	public static void e(String messages){
		if (PRINT_LOG){
			Log.e(TAG, logFormat(messages));
		}
	}

	/**
	*send ERROR log formatted
	*@param tag log tag name you want to set
	*@param messages log content you want to print
	*/
	public static void e(String tag, String messages){
		if (PRINT_LOG){
			Log.e(tag, logFormat(messages));
		}
	}

	/**
	*send WARNING log formatted
	*@param messages log content you want to print
	*/
	public static void w(String messages){
		if (PRINT_LOG){
			Log.w(TAG, logFormat(messages));
		}
	}

	/**
	*send WARNING log formatted
	*@param tag log tag name you want to set
	*@param messages log content you want to print
	*/
	public static void w(String tag, String messages){
		if (PRINT_LOG){
			Log.w(tag, logFormat(messages));
		}
	}
}
