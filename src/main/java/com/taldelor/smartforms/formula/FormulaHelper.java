/*
 * Evaluates formula text. FormulaParser picks a registered class and collects its quoted
 * arguments, and the class's execute(List) is then called reflectively on a new instance.
 */
package com.taldelor.smartforms.formula;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
* 公式助手
*/
public class FormulaHelper {
	public static Object executeFormula(String code) throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		List<Object> params = new ArrayList<>();
		Class<?> cls = FormulaParser.parseFormula(AbstractFormula.getRegisterFormulas(), code, params);
		// If no registered name matched, cls is null and this line throws NullPointerException.
		Object obj = cls.newInstance();
		Method method = cls.getDeclaredMethod("execute", List.class);
		return method.invoke(obj, params);
	}
}
