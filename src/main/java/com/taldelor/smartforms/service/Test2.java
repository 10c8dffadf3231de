/*
 * Prints each entry of a fixed directory with its path prefix, then prints a float-to-double
 * comparison and the text before a decimal point.
 */
package com.taldelor.smartforms.service;

import java.io.File;

public class Test2 {

	public static void main(String[] args) {
		String url = "D:\\wassharejar";
		File file = new File(url);
		File[] files = file.listFiles();
		String path = "D:\\wassharejar\\";  
		for(File f : files){
				System.out.println(path + f.getName());  
		}
		Double d = 1.01;
		float f = 1.01f;
		// The float 1.01f widens to about 1.0099999905, which is below the double 1.01, so
		// compareTo prints 1.
		Double d2 = (double) f;
		System.out.println(d.compareTo(d2));
		String aaa = "123.01";
		System.out.println(aaa.substring(0, aaa.indexOf(".")));
	}

}
