/*
 * Uses reflection to find the component's inject method for the target's class. It calls that
 * method if found and otherwise does nothing.
 */
package core

/**
 * Has the dependency graph's [component] fill [target]'s injected members, through the
 * component's inject method for the target's class (injectPushNotificationsFragment for a
 * PushNotificationsFragment, and so on), as declared by the injector interfaces the component
 * implements. A class the graph has no injector for has nothing to inject.
 */
fun injectMembers(component: Any, target: Any) {
    // The name comes from the simple class name, so a subclass looks up its own name and not its
    // parent's.
    val name = "inject" + target.javaClass.simpleName
    // Every method of every collected interface is searched. isInstance also accepts a parameter
    // of a supertype, and the first match wins.
    injectorInterfaces(component.javaClass)
        .flatMap { it.methods.asList() }
        .firstOrNull { it.name == name && it.parameterTypes.size == 1 && it.parameterTypes[0].isInstance(target) }
        ?.invoke(component, target)
}

/** Every interface [type] implements, through its superclasses and superinterfaces. */
private fun injectorInterfaces(type: Class<*>): Set<Class<*>> {
    // LinkedHashSet drops repeats and keeps discovery order, so it decides which match comes
    // first.
    val found = LinkedHashSet<Class<*>>()
    fun collect(c: Class<*>) {
        // An interface that is already in the set is not walked again, which stops repeated
        // traversal.
        c.interfaces.forEach { if (found.add(it)) collect(it) }
        // The walk ends at Object, whose superclass is null.
        c.superclass?.let { collect(it) }
    }
    collect(type)
    return found
}
