package app.feed.actionbar

/**
 * Header of another user's profile feed: the profile's name, avatar, bio and followers, all read
 * from the section.
 */
class ProfileHeaderItem : PackageItem(ItemType.Types.ViewType.FEED_HEADER_PROFILE, false, false, false), CoverItem
