/*
 * Finds which registered formula name appears in a piece of text and pulls out its quoted string
 * arguments.
 */
package com.taldelor.smartforms.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* 公式解析器
*/
public class FormulaParser {
	
	public static Class<?> parseFormula(Map<String,Class<?>> formulas,String code, List<Object> arguments){
		Class<?> resultCls = null;
		for(String key : formulas.keySet()) {
			// The key is used as a regex, so name(...) matches anywhere in the code. When several
			// keys match, the HashMap's iteration order decides which one wins.
			Pattern pattern = Pattern.compile(key+"\\(.*\\)");
			Matcher matcher = pattern.matcher(code);
			if(matcher.find()) {
				resultCls = formulas.get(key);
				List<Object> tmplist = parseArguments(matcher.group());
				arguments.addAll(tmplist);
				break;
			}
		}
		return resultCls;
	}
	
	public static List<Object> parseArguments(String code){
		List<Object> paramList = new ArrayList<>();
		// Greedy lookarounds capture everything between the first "(" and the last ")".
		Pattern pattern = Pattern.compile("(?<=\\()(.*)(?=\\))");
		Matcher matcher = pattern.matcher(code);
		if(matcher.find())
		{
			String args = matcher.group();
			// Each comma-separated piece keeps only the text between its first and last double
			// quote. Unquoted pieces are dropped, and a comma inside quotes splits the value. For
			// example, ("a","b") yields [a, b].
			pattern = Pattern.compile("(?<=\").*(?=\")");
			String[] tmpArgs = args.split(",");
			for(String param : tmpArgs) {
				matcher = pattern.matcher(param);
				if(matcher.find()) {
					paramList.add(matcher.group());
				}
			}
			return paramList;
		}
		return paramList;
	}
	
	public boolean isFormula(Map<String,Class<?>> formulas,String code) {
		boolean result = false;
		for(String key : formulas.keySet()) {
			Pattern pattern = Pattern.compile(key+"\\(.*\\)");
			Matcher matcher = pattern.matcher(code);
			if(matcher.find()) {
				result = true;
				break;
			}
		}
		return result;
	}
}
