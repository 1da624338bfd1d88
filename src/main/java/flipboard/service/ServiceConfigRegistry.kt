/*
 * Keeps the services from services.json in two lookups, by id and by content domain, built when
 * the object is first used and rebuilt whenever the file changes. Each rebuild fills fresh maps
 * and then swaps the references, so readers never see a map still being filled; an unreadable or
 * unparsable file leaves the previous maps in place. Until a parse succeeds, the getters return
 * empty maps.
 */
package flipboard.service

import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import java.util.LinkedHashMap
import ui.CoreActionConfig

object ServiceConfigRegistry {
    private object ServicesReloadAction : (ConfigFile) -> Unit {
        override fun invoke(configFile: ConfigFile) {
            ServiceConfigRegistry.parseServices(configFile)
        }
    }

    private var cachedServicesById: Map<String, ConfigService>? = null
    private var cachedServicesByDomain: Map<String, ConfigService>? = null
    /**
     * Services with these ids are left out of both maps on every parse.
     */
    private val excludedIds: List<String> = listOf("apple", "facebook", "googleplus")

    @JvmStatic
    val servicesByDomain: Map<String, ConfigService>
        get() = cachedServicesByDomain ?: emptyMap()

    @JvmStatic
    val excludedServiceIds: List<String>
        get() = excludedIds

    @JvmStatic
    val servicesById: Map<String, ConfigService>
        get() = cachedServicesById ?: emptyMap()

    init {
        val configFile = AppManager.getInstance().getRemoteFile("services.json")

        parseServices(configFile)
        // The first parse runs before subscribing, so the maps are filled before any change event
        // arrives.
        configFile.observeChanges().doOnNext(ServicesReloadAction).subscribe()
    }

    private fun parseServices(configFile: ConfigFile) {
        val fileBytes = configFile.readBytes() ?: return
        val services = CoreActionConfig.parseBytes(fileBytes, ConfigServices::class.java) ?: return

        val newServicesById = LinkedHashMap<String, ConfigService>()
        val newServicesByDomain = LinkedHashMap<String, ConfigService>()
        for (service in services.services) {
            if (this.excludedServiceIds.contains(service.id)) continue

            newServicesById[service.id] = service
            val urls = service.contentDomainURLs
            if (urls != null) {
                for (url in urls) {
                    // If two services list the same domain, the later one in the file wins;
                    // duplicate ids behave the same way in the id map.
                    newServicesByDomain[url] = service
                }
            }
        }

        this.cachedServicesById = newServicesById
        this.cachedServicesByDomain = newServicesByDomain
    }
}
