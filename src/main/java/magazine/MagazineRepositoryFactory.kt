/*
 * Builds a new MagazineRepository on each call, so separate instances share no subscribed-ID
 * state.
 */
package magazine

import networking.FlapService

class MagazineRepositoryFactory {
    fun create(flapService: FlapService): MagazineRepository {
        return MagazineRepository(flapService)
    }
}
