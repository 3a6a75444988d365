/*
 * Four placeholder tokens, each holding its literal marker text wrapped in *| and |*.
 */
package com.taltaza.io.views.activities

enum class ManagerTag(val tag: String){
    NEW_HIRE_NAME("*|newhire_name|*"),
    MANAGER_NAME("*|manager_name|*"),
    JOB_TILE("*|job_title|*"),
    COMPANY_NAME("*|company_name|*")
}
