package flipboard.service

import flipboard.jira.JiraClient

/**
 * What the developer tools of the settings reach through the app manager: the issue tracker
 * client they look issues and their attachments up with.
 */
class SettingsProvider(val jiraClient: JiraClient)
