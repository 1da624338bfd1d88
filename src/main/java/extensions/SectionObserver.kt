package extensions

import util.ObservableObserver

/**
 * An observer of a section's messages, under the name the feed updater uses. The argument type is
 * projected, so observers declared for a nullable argument (Any?) are accepted as well.
 */
typealias SectionObserver<T, M, A> = ObservableObserver<T, M, out A?>
