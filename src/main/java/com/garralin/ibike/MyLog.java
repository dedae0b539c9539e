/*
 * Thin logging wrappers that send every message through Log.d, so info, warning and error calls
 * all land at debug priority; w and de first fold a throwable's stack trace or message into the
 * text.
 */
package com.garralin.ibike;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MyLog {
	private static final boolean DEBUG = true;
	
	
	
	public static int d(String tag, String msg) {
		 return Log.d(tag, msg);
	 }

	 public static int i(String tag, String msg) {
		 return d(tag, msg);
	 }

	 public static int w(String tag, String msg, Throwable tr) {
		 if (tr != null) {
			 StringWriter sw = new StringWriter();
			 PrintWriter pw = new PrintWriter(sw);
			 tr.printStackTrace(pw);
			 // The stack trace text follows msg with no separator, so a message "open" yields
			 // "open" directly followed by the trace lines.
			 return d(tag, msg + sw);
		 }else{
			 return d(tag, msg);
		 }
	 }
	 
	 public static int de(String tag, String msg, Exception e){
		 if(e!=null){
			 String estr = e.getMessage();
			 // A null exception message turns into the text "null", giving for example
			 // "read|null".
			 return d(tag, msg+ "|" + estr);
		 }else{
			 return d(tag, msg);
		 }
	 }

	 public static int e(String tag, String msg) {
		 return d(tag, msg);
	 }
}
