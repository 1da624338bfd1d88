package mapper

/**
 * The mapper that the dependency graph (app.config2.AppComponent) hands the magazine info screen.
 * That screen reads its section directly, so nothing is mapped through it yet.
 */
class MagazineMapper
