/*
 * Creates a shared logger tagged for follow-discovery topic code.
 */
package app.community

import util.Logger

val followDiscoveryTopic = Logger.create("follow_discovery_topic")
