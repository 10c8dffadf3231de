/*
 * Holds one Hibernate filter name string.
 */
package com.taldelor.smartforms.constant;

public class HibernateFilterName {
    public static final String EMPLOYEE_TODO_LIST_FILTER = "employeeTodosFilter";    
}
