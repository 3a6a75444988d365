// Stand-in for MaterialShowcaseView's ShowcaseConfig (uk.co.deanwild.materialshowcaseview, not
// served here): settings shared by the items of a sequence.
package uk.co.deanwild.materialshowcaseview

class ShowcaseConfig {
    internal var delay: Long = 0

    /**
     * Wait before each item of a sequence is shown, in milliseconds.
     */
    fun setDelay(delay: Long) {
        this.delay = delay
    }
}
