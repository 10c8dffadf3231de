/*
 * Holds a static registry, shared across the process, from formula name to implementing class; the
 * first registration of a name wins.
 */
package com.taldelor.smartforms.formula;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFormula implements IFormulaExecutor{

	private static Map<String,Class<?>> formulas = new HashMap<>();
	public static void registerFormula(String fname, Class<?> cls) {
		if(!formulas.containsKey(fname)) {
			formulas.put(fname, cls);
		}
	}
	
	public static Map<String,Class<?>> getRegisterFormulas(){
		return formulas;
	}
}
