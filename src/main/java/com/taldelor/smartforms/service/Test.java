/*
 * Standalone console program that prints the current date, a boxed boolean and a shortened string.
 */
package com.taldelor.smartforms.service;

import java.util.Calendar;
import java.util.Date;

public class Test {

	public static void main(String arg[]) throws Exception{
		Calendar cale = null;
		cale = Calendar.getInstance();
		cale.set(Calendar.YEAR, 3000);
		System.out.println(new Date());
		Object o1 = new Object();
		boolean a = false;
		o1 = a;
		System.out.println(o1.toString());
		
		String a1 = "aa,bb,cc";
		// Prints aa,bb; without a comma, lastIndexOf returns -1 and substring throws.
		System.out.println(a1.substring(0,a1.lastIndexOf(",")));
	}
	
}
