// Stand-in for androidx.emoji.widget.EmojiAppCompatTextView (emoji 1.x, not served here). The
// platform's own fonts draw emoji on the host, so this is a plain AppCompatTextView.
package androidx.emoji.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

open class EmojiAppCompatTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr)
