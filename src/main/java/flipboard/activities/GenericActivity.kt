/*
 * Hosts one of two presenters, chosen by an int extra that createIntent writes under EXTRA_TYPE.
 * onCreate maps that value to UpdatePasswordPresenter or ChangeEmailPresenter and picks a layout
 * with or without a toolbar according to hasToolbar. It then adds the presenter's view to the
 * container. An unknown value logs a non-fatal error and finishes the activity. Later, activity
 * results are forwarded to the presenter, and the page type comes from its sourceId.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IntDef
import flipboard.gui.actionbar.FLToolbar
import res.R.id as IdRes
import res.R.layout as LayoutRes
import util.logNonFatal

/**
 * Generic activity that hosts one of a few generic presenters.
 *
 * The [PresenterType] is passed into the intent by its [createIntent] function.
 */
class GenericActivity : FlipboardActivity() {
    private var presenter: Presenter? = null

    override fun getPageType(): String = presenter?.sourceId ?: "unknown_generic"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Yields -1 when the extra is absent, which falls through to the error branch.
        val presenterType = intent.getIntExtra(EXTRA_TYPE, -1)

        presenter = when (presenterType) {
            PresenterType.PASSWORD_CREATION -> UpdatePasswordPresenter(this)
            PresenterType.UPDATE_EMAIL -> ChangeEmailPresenter(this)
            else -> {
                logNonFatal(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                finish()
                // Returning here skips the layout setup, so presenter stays null and the !! calls
                // below are never reached for an unknown type.
                return
            }
        }.also {
            if (it.hasToolbar()) {
                setContentView(LayoutRes.generic_activity_with_toolbar)
                findViewById<FLToolbar>(IdRes.toolbar).let { toolbar ->
                    setToolbar(toolbar)
                    // The title is applied only when it is non-null and non-empty; otherwise the
                    // toolbar keeps its layout default.
                    it.title?.takeIf { it.isNotEmpty() }?.let(toolbar::setTitle)
                }
            } else {
                setContentView(LayoutRes.generic_activity)
            }
        }

        // Non-null at this point, because every branch that leaves presenter unset has already
        // returned.
        isFullscreen = presenter!!.getIsFullscreen()
        findViewById<ViewGroup>(IdRes.generic_activity_container).addView(presenter!!.view)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    companion object {
        fun createIntent(context: Context, @PresenterType presenterType: Int) =
                Intent(context, GenericActivity::class.java).putExtra(EXTRA_TYPE, presenterType)

        fun start(context: Context, @PresenterType presenterType: Int) {
            context.startActivity(createIntent(context, presenterType))
        }
    }

    /**
     * Contract for the hosted screens; hasToolbar and getIsFullscreen default to true unless a
     * presenter overrides them.
     */
    interface Presenter {
        val title: String?
        fun hasToolbar(): Boolean = true
        val view: View?
        fun getIsFullscreen(): Boolean = true
        val sourceId: String?
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }
}

/**
 * Key shared by createIntent when writing the type and by onCreate when reading it.
 */
const val EXTRA_TYPE = "extra_type"

/**
 * Source-retained IntDef, so lint restricts annotated parameters to these two values, but nothing
 * checks them at runtime; onCreate handles any other value itself.
 */
@IntDef(PresenterType.PASSWORD_CREATION, PresenterType.UPDATE_EMAIL)
@Retention(AnnotationRetention.SOURCE)
private annotation class PresenterType {
    companion object {
        const val PASSWORD_CREATION = 0
        const val UPDATE_EMAIL = 1
    }
}
