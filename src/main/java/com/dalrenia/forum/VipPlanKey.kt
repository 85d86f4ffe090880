/*
 * Turns a list index into key's result for the VipPlan stored there.
 */
package com.dalrenia.forum

class VipPlanKey(val key: (VipPlan) -> Any, val items: List<VipPlan>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
