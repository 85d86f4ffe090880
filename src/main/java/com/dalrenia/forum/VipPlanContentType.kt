/*
 * Turns a list index into contentType's result for the VipPlan stored there.
 */
package com.dalrenia.forum

class VipPlanContentType(val contentType: (VipPlan) -> Any?, val items: List<VipPlan>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
