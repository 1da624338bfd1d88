/*
 * Base of the sign-in screens, whose view model factory builds view models by reflection. It
 * injects FlipboardManager's Branch repository when a view model's constructor takes exactly that.
 * It also exposes the inherited progress indicator and dialog display to callers.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.flipboard.branch.BranchRepository
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.FlipboardManager

/**
 * Base of the sign-in screens. Their view models are made with the app's Branch repository (to
 * tell installs that came from a Branch link), and they show progress and dialogs through the
 * helpers here.
 */
abstract class BaseLoginActivity : FlipboardActivity() {

    /**
     * Makes the screen's view models: a view model class taking a [BranchRepository] gets the
     * app's; any other is made with its no-argument constructor.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = LoginViewModelFactory()

    /** The screen's progress dialog, set up and shown by the caller. */
    fun progressIndicator(): ProgressIndicator = progressIndicator

    /** Shows the dialog of [builder] tied to this screen (it goes away with the screen). */
    fun displayDialog(builder: MaterialAlertDialogBuilder) {
        showDialog(builder)
    }

    private class LoginViewModelFactory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Looks only at public constructors and needs exactly one parameter whose type is
            // exactly BranchRepository; a parameter of a subtype does not match.
            val withBranch = modelClass.constructors.firstOrNull { constructor ->
                constructor.parameterTypes.size == 1 && constructor.parameterTypes[0] == BranchRepository::class.java
            }
            return if (withBranch != null) {
                // A missing repository fails with the view model's class name instead of passing
                // null.
                val repository = FlipboardManager.instance.branchRepository
                    ?: throw IllegalStateException("No Branch repository for ${modelClass.name}")
                modelClass.cast(withBranch.newInstance(repository))!!
            } else {
                // Otherwise a no-argument constructor is required, and reflection throws when
                // there is none.
                modelClass.getDeclaredConstructor().newInstance()
            }
        }
    }
}
