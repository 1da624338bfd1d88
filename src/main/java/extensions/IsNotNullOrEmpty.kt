/*
 * A null-or-empty check that smart-casts the receiver to non-null after a true result.
 */
package extensions

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** Whether the collection exists and has at least one element. */
@OptIn(ExperimentalContracts::class)
fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean {
    // The contract lets callers use the collection without ?. after a true check.
    contract {
        returns(true) implies (this@isNotNullOrEmpty != null)
    }
    return this != null && isNotEmpty()
}
