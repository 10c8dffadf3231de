/*
 * Contract for formula classes: take the parsed argument list and return a result.
 */
package com.taldelor.smartforms.formula;

import java.util.List;

/**
* 公式执行器接口
*/
public interface IFormulaExecutor {
	public Object execute(List<Object> params);
}
