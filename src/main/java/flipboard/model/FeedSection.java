package flipboard.model;

/**
 * The section a feed item belongs to or links to, as the server describes it.
 */
public class FeedSection {
    public String remoteid;
    /** Sent on a meta item when a contributor invite to this section could not be used: why. */
    public String inviteMessage;
    public String title;
    public String feedType;
    public String service;
    /** The image that stands for the section on tiles and covers. */
    public Image tileImage;

    /**
     * For nearby (local) sections: 1 for the closest to the user's location, then 2, 3... 0 when
     * not ranked.
     */
    public int proximityRank;

    /** The id under which the server keeps the section's social activity. */
    public String socialId;

    /** For the Today feed: the id of the section it shows; null for other sections. */
    public String todayFeed;
    @com.google.gson.annotations.SerializedName("private")
    public boolean _private;
    public String description;
    public Image image;
    /** For boards: the board's id. */
    public String boardId;
    /** The sections inside this one (the topics of a board). */
    public java.util.List<FeedSectionLink> subsections;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image mastheadAvatarImageLight;
    /** Whether the server makes up the section's contents for the user (it can't be removed). */
    public boolean dynamicFeed;
}
