/*
 * Maps the integer codes 0 and 1 to the Confirmed and Pending hire states, with a reverse lookup
 * from code to constant.
 */
package com.taltaza.io.views.activities

/***********************************************************************************************************************
 **  Description:
 **  HireType class represents the different states of a hire
 ***********************************************************************************************************************/
enum class HireType(val type: Int) {
    Confirmed(0),

    Pending(1);

    companion object {
        /**
         * Keyed by type, so codes must stay unique; with a duplicate code, the later constant
         * would replace the earlier one.
         */
        private val map = HireType.values().associateBy(HireType::type)
        /**
         * Returns null for any unknown code, for example fromInt(2).
         */
        fun fromInt(type: Int) = map[type]
    }
}
