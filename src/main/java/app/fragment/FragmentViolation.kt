package app.fragment

import androidx.fragment.app.Fragment

/**
 * Base class for violations raised for a Fragment.
 * @param fragment The Fragment w/ the violation.
 * @param violationMessage The violation's detailed message.
 */
abstract class FragmentViolation(val fragment: Fragment, violationMessage: String) :
    RuntimeException(violationMessage)
