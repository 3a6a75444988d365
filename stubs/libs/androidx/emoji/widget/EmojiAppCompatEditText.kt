// Stand-in for androidx.emoji.widget.EmojiAppCompatEditText (emoji 1.x, not served here). The
// platform's own fonts draw emoji on the host, so this is a plain AppCompatEditText.
package androidx.emoji.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

open class EmojiAppCompatEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr)
