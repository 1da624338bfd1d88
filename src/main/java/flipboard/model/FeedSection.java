/*
 * Holds a section's server-sent description in public fields that Gson fills by name. A field the
 * data leaves out keeps its Java default (null, false or 0), or true for canAddToFlipboard,
 * canShare and isMember, whose initializers set it. Two fields take other JSON keys through
 * SerializedName. The fields after the divider hold the extra section info that a feed stream's
 * meta item carries.
 */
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
    /**
     * The JSON key is "private", a Java keyword, so the field takes another name and
     * SerializedName maps the key onto it.
     */
    @com.google.gson.annotations.SerializedName("private")
    public boolean _private;
    public String description;
    /**
     * Kept apart from tileImage, which covers tiles and covers; either may be null.
     */
    public Image image;
    /** For boards: the board's id. */
    public String boardId;
    /** The sections inside this one (the topics of a board). */
    public java.util.List<FeedSectionLink> subsections;
    /** For boards: the topic the board was made from. */
    public FeedSectionLink rootTopic;
    /** For boards: the board's version, which an update of the board sends back. */
    public int version;
    /**
     * The masthead logo comes in a light and a dark variant, the avatar only in a light one; each
     * is null when the server sends none.
     */
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image mastheadAvatarImageLight;
    /** Whether the server makes up the section's contents for the user (it can't be removed). */
    public boolean dynamicFeed;

    // ---- Section info sent on the meta item of a feed stream ----

    /** Whether the section's items are shown numbered (a ranked list). */
    public boolean enumerated;
    /** The image that stands for a topic section (its "brick"). */
    public Image brick;
    /**
     * Stays false when the meta item omits it.
     */
    public boolean magazineContributorsCanInviteOthers;
    /** The service the section's content comes from. */
    public String contentService;
    /** For partner sections: the partner's id. */
    public String partnerId;
    /** For sponsored sections: the campaign they belong to. */
    public String campaignTarget;
    /**
     * The author fields describe the section's author; each stays null when absent.
     */
    public String authorDisplayName;
    public String authorUsername;
    public Image authorImage;
    public String authorDescription;
    /** The kind of verification the section's author has; null for unverified authors. */
    public String verifiedType;
    /** For magazines: the target flips go to. */
    public String magazineTarget;
    /** For magazines: "public" or "private"; null when not sent. */
    public String magazineVisibility;
    public boolean magazineBellNotificationsEnabled;
    /**
     * Initialized to true, so a section whose data omits these flags can still be added to
     * Flipboard and shared; only an explicit false turns them off.
     */
    public boolean canAddToFlipboard = true;
    public boolean canShare = true;
    /** For community groups: whether the user is a member. */
    public boolean isMember = true;
    /** For community groups: the target a join request goes to. */
    public String joinTarget;
    /** Why the section is recommended, in full and in short. */
    public Note reason;
    public Note reasonSimple;
    /** The sponsor of a sponsored section. */
    public Author sponsoredAuthor;
    /** Where ads go in the section's feed. */
    @com.google.gson.annotations.SerializedName("adHints")
    public AdHints adhints;
    /** The web page the section stands for. */
    public String sourceURL;
    /** Whether the section is shown with a video icon. */
    public boolean videoIcon;
    /** How the section is shown when it has no content; null when it has some. */
    public String noContentDisplayStyle;
    /** How many users follow the section. */
    public int followers;
    /** For profiles: whether the user blocks its author. */
    public boolean isBlockingAuthor;
    /** For profiles: the account id of the section's owner. */
    public String userid;
}
