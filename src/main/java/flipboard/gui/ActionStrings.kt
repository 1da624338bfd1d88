package flipboard.gui

import android.content.Context
import app.R
import flipboard.model.ConfigService

/** The words of the item actions, as the menus and buttons show them. */
object ActionStrings {
    /**
     * The word for liking an item of [service]. Every service's likes are shown with the app's
     * own word, since likes are kept by the app for all of them.
     */
    @JvmStatic
    fun getLikeText(context: Context, service: ConfigService): String = context.getString(R.string.like_button)
}
