package extensions

import util.ObservableObserver

/**
 * An observer of a section's messages, under the name the feed updater uses.
 */
typealias SectionObserver<T, M, A> = ObservableObserver<T, M, A>
