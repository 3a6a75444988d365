// Stand-in for MaterialShowcaseSequence (uk.co.deanwild.materialshowcaseview, not served here):
// shows its showcase views one after the other. With an id (constructor or singleUse) the
// progress is saved per id, so a sequence that was finished or skipped never shows again and an
// interrupted one resumes at its next item.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class MaterialShowcaseSequence @JvmOverloads constructor(
    private val activity: Activity,
    private var sequenceId: String? = null
) {
    private val items = mutableListOf<MaterialShowcaseView>()
    private var config: ShowcaseConfig? = null
    private var position = 0

    fun singleUse(sequenceId: String): MaterialShowcaseSequence {
        this.sequenceId = sequenceId
        return this
    }

    fun setConfig(config: ShowcaseConfig) {
        this.config = config
    }

    fun addSequenceItem(targetView: View, content: String, dismissText: String): MaterialShowcaseSequence {
        return addSequenceItem(
            MaterialShowcaseView.Builder(activity)
                .setTarget(targetView)
                .setContentText(content)
                .setDismissText(dismissText)
                .build()
        )
    }

    fun addSequenceItem(sequenceItem: MaterialShowcaseView): MaterialShowcaseSequence {
        items.add(sequenceItem)
        return this
    }

    fun start() {
        position = storedPosition()
        if (position == FINISHED) return
        showNext()
    }

    private fun showNext() {
        if (position >= items.size || activity.isFinishing) {
            store(FINISHED)
            return
        }
        val item = items[position]
        item.onHidden = { skipped ->
            if (skipped) {
                store(FINISHED)
            } else {
                position++
                store(position)
                showNext()
            }
        }
        // Only the config's delay reaches the item in this stub, while the library's sequence also
        // hands each item the config's other display settings.
        val delay = config?.delay ?: 0L
        Handler(Looper.getMainLooper()).postDelayed({ if (!activity.isFinishing) item.show() }, delay)
    }

    private fun storedPosition(): Int {
        val id = sequenceId ?: return 0
        return prefs().getInt(KEY_PREFIX + id, 0)
    }

    private fun store(value: Int) {
        val id = sequenceId ?: return
        prefs().edit().putInt(KEY_PREFIX + id, value).apply()
    }

    private fun prefs() = activity.getSharedPreferences(MaterialShowcaseView.PREFS_NAME, Context.MODE_PRIVATE)

    private companion object {
        const val KEY_PREFIX = "status_"
        const val FINISHED = -1
    }
}
