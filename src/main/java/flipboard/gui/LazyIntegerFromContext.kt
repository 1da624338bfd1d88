package flipboard.gui

import android.content.Context
import androidx.annotation.IntegerRes

/**
 * An integer resource, read from the owning Context (an Activity for example) the first time the
 * property is read, once the owner has been attached.
 */
fun <T : Context> lazyIntegerFromContext(@IntegerRes integerRes: Int): LazyProperty<T, Int> =
    LazyProperty { owner, _ -> owner.resources.getInteger(integerRes) }
