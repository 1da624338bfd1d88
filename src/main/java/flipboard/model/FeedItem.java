package flipboard.model;

/**
 * One item of a feed as the server sends it: an article, video, status, section link, ad...
 */
public class FeedItem {
    /** The server's id of the item, unique within the feeds of a user. */
    public String id;
    /** What the item is: "post", "video", "mraid", "mraid-adx", "section"... */
    public String type;
    /** The item this one wraps, e.g. the content item an ad or a share points at. */
    public FeedItem refersTo;
    /** The section the item comes from or links to. */
    public FeedSection section;
    /** Referrer to send when the item's page is opened, when the server gives one. */
    public String referrer;
    /** Set by the server on banner (MRAID) ads that take the whole page. */
    public boolean fullBleed;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Whether this is an MRAID banner ad ("mraid", "mraid-adx"...). */
    public boolean isMraid() {
        return type != null && type.startsWith("mraid");
    }

    /** An MRAID ad that is drawn over the whole page, edge to edge. */
    public boolean isMraidFullBleed() {
        return isMraid() && fullBleed;
    }

    /** The id of the remote object the item stands for, e.g. a section's or a collection's id. */
    public String remoteid;
    /** The member items of a group (a collection, a package...); null for plain items. */
    public java.util.List<FeedItem> items;
    /** Greater than 0 when the item is marked not safe for work. */
    public int nsfw;
    /** The URL of the article on the publisher's site. */
    public String sourceURL;
    /**
     * The host of the item's {@link #sourceURL} without a leading "www." (e.g. "example.com"),
     * as mutes name sources; null when the item has no valid URL.
     */
    public String getSourceDomain() {
        if (sourceURL == null) {
            return null;
        }
        try {
            String host = new java.net.URI(sourceURL).getHost();
            if (host == null) {
                return null;
            }
            return host.startsWith("www.") ? host.substring(4) : host;
        } catch (java.net.URISyntaxException e) {
            return null;
        }
    }

    /** The item's main image. */
    public Image image;
    /** Whether the publisher lets readers save the item's images; absent means allowed. */
    private Boolean canSaveImage;

    /** A group of items (a promoted collection, a package...). */
    public boolean isGroup() {
        return "group".equals(type);
    }

    /** A link to a section (a magazine, topic, profile or storyboard). */
    public boolean isSection() {
        return "section".equals(type);
    }

    public boolean getCanSaveImage() {
        return canSaveImage == null || canSaveImage;
    }

    public void setCanSaveImage(boolean canSaveImage) {
        this.canSaveImage = canSaveImage;
    }

    /**
     * The image to show for the item: its own image when it has a URL, else the image of the item
     * it refers to; null when neither has one.
     */
    public Image getAvailableImage() {
        if (image != null && image.hasUrl()) {
            return image;
        }
        return refersTo != null && refersTo != this ? refersTo.getAvailableImage() : null;
    }

    /** The same item as posted in other places; their activity is fetched along with this one. */
    public java.util.List<FeedItem> crossPosts;
    /** The id under which the server keeps the item's social activity (likes, comments...). */
    public String socialActivityId;
    /** The item's social activity, as last fetched. */
    public CommentaryResult.Item<FeedItem> commentary;
    /** When the fetched activity expires, in milliseconds since the epoch; 0 before any fetch. */
    private transient long activityExpiresAt;

    /** Only items that have a social activity id have activity to fetch. */
    public boolean canFetchActivity() {
        return socialActivityId != null;
    }

    /** Whether the activity was never fetched or has expired by [now] (milliseconds). */
    public boolean shouldFetchActivity(long now) {
        return now >= activityExpiresAt;
    }

    /** Stores freshly fetched activity, valid until [expiresAt] (milliseconds since the epoch). */
    public void setActivity(CommentaryResult.Item<FeedItem> activity, long expiresAt) {
        this.commentary = activity;
        this.activityExpiresAt = expiresAt;
        notifyCommentaryChanged();
    }

    /** Told when the item's social activity (likes, comments, flips) changes. */
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    public FeedItem() {
    }

    /** An item built on the device, of the given {@link #type}. */
    public FeedItem(String type) {
        this.type = type;
    }

    /** The ad this item shows, when the item is an ad's content; set on the device. */
    public transient flipboard.service.AdService.AdHolder adHolder;
    /** The group item this item was taken out of when its group was split into pages. */
    public transient FeedItem parentGroup;
    /** The kind of a group item ("storyboard", "discoMod", "recommendedTopics"...). */
    public String groupType;
    /** The video's H.264 stream, for video items. */
    public String h264URL;
    /** How a magazine's curator laid the item out (gallery, video URL). */
    public FeedItemCustomizer customizer;

    public boolean isImage() {
        return "image".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    /** A storyboard: a group shown as one scrolling package. */
    public boolean isStoryBoard() {
        return isGroup() && "storyboard".equals(groupType);
    }

    /** A discovery module: a group of suggestions shown as a grid or carousel. */
    public boolean isDiscoMod() {
        return isGroup() && "discoMod".equals(groupType);
    }

    /** The video URL the curator set for the item; null when none was set. */
    public String getCustomizerVideoUrl() {
        return customizer != null ? customizer.getUrl() : null;
    }

    private final transient java.util.List<CommentaryChangedObserver> commentaryObservers = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void addObserver(CommentaryChangedObserver observer) {
        if (!commentaryObservers.contains(observer)) {
            commentaryObservers.add(observer);
        }
    }

    public void removeObserver(CommentaryChangedObserver observer) {
        commentaryObservers.remove(observer);
    }

    /** Tells the observers that the item's social activity changed. */
    public void notifyCommentaryChanged() {
        for (CommentaryChangedObserver observer : commentaryObservers) {
            observer.onCommentaryChanged(this);
        }
    }

    /** The ad of the app's own ad server (Flint) this item shows, for ad items. */
    public Ad flintAd;
    /** Tracking URLs of the item's own events (expand, collapse...), for ad items. */
    public AdMetricValues metricValues;
    /** The URL to request when the ad is clicked, for ad items. */
    public String clickValue;
    /** More URLs to request when the ad is clicked. */
    public java.util.List<String> clickTrackingUrls;
    /** The Google Ad Manager custom-format ad this item shows, when the ad came from there. */
    public transient Object dfpNativeCustomTemplateAd;
    /** The size of an MRAID ad's creative, in dp. */
    public DfpAdSize size;
    /** The MRAID creative (HTML and script) of an ad item. */
    public String script;
    /** When the item was made, in milliseconds since the epoch. */
    public long dateCreated;

    /** The server's rating of the item's content ("high" for the best publishers), or null. */
    public String contentQuality;

    /** For videos: the running time in seconds; 0 when unknown. */
    public int duration;

    /** The author's own section (profile), when the server links it. */
    public FeedSectionLink authorSectionLink;

    /** The tracking URLs of the Flint ad this item shows; null for other items. */
    public AdMetricValues getAdMetricValues() {
        return flintAd != null ? flintAd.metric_values : null;
    }
    public String getSocialActivityId() {
        return socialActivityId;
    }

    public java.util.List<FeedItem> getCrossPosts() {
        return crossPosts;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public FeedSection getSection() {
        return section;
    }

    public Ad getFlintAd() {
        return flintAd;
    }

    /** The service the item comes from ("flipboard", "twitter"...). */
    public String service;

    public String getService() {
        return service;
    }

    /** Whether the user likes the item. */
    public boolean liked;

    public boolean isLiked() {
        return liked;
    }

    /** Sets whether the user likes the item and tells the observers of its activity. */
    public void setLiked(boolean liked) {
        if (this.liked != liked) {
            this.liked = liked;
            notifyCommentaryChanged();
        }
    }

    /**
     * The section to name when the item (or a comment on it) is flagged, when it differs from the
     * section it is shown in; null to name the section it is shown in.
     */
    public String sectionIdToReportWhenFlagged;

    public String getSectionIdToReportWhenFlagged() {
        return sectionIdToReportWhenFlagged;
    }

    /**
     * Stores social activity that came with another request (such as the commentary of cross
     * posts). When [isNew] the observers are told, as for a fresh fetch.
     */
    public void setNewCommentary(CommentaryResult.Item<FeedItem> item, boolean isNew) {
        this.commentary = item;
        if (isNew) {
            notifyCommentaryChanged();
        }
    }

    /** The feed type of the section the item stands for ("magazine", "topic"...), for section items. */
    public String feedType;
    /** The item's headline. */
    public String title;
    /** The avatar of the item's author. */
    public Image authorImage;
    /** The author's username on the item's service. */
    public String authorUsername;
    /** Whether the item is pinned to the top of its magazine. */
    public boolean pinned;
    /** Items like this one, shown after it. */
    public java.util.List<FeedItem> similarItems;
    /** For sidebar items: the id of the sidebar group the item updates. */
    public String groupId;
    /** The value to report when the item is seen. */
    public String impressionValue;
    /** For sidebar items: "sidebar" (all groups), "group" (one group) or "EOS" (end of sidebar). */
    public String sidebarType;
    /** For sidebar items of type "sidebar": the section's sidebar groups. */
    public java.util.List<SidebarGroup> groups;
    /** For sidebar items: the link to the profile the section belongs to. */
    public FeedSectionLink profileSectionLink;
    /** The key to fetch the next page of the feed with, on the last item of a page. */
    public String nextPageKey;
    /** The image a section cover shows; falls back to the item's own image. */
    private Image coverImage;
    /** The item a section cover presents, when a cover was made for one. */
    private transient FeedItem mainItem;

    public boolean isType(String type) {
        return type != null && type.equals(this.type);
    }

    /** The cover item of a section. */
    public boolean isSectionCover() {
        return "sectionCover".equals(type);
    }

    /** An item that carries the section's sidebar rather than content. */
    public boolean isSidebar() {
        return "sidebar".equals(type);
    }

    /** A social activity (a like, a flip, a comment) about the item it refers to. */
    public boolean isActivityItem() {
        return "activity".equals(type);
    }

    public Image getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(Image coverImage) {
        this.coverImage = coverImage;
    }

    public FeedItem getMainItem() {
        return mainItem;
    }

    public void setMainItem(FeedItem mainItem) {
        this.mainItem = mainItem;
    }

    /**
     * The item to present for this one: a cover's main item, the item an activity or a wrapper
     * refers to, else this item itself.
     */
    public FeedItem getPrimaryItem() {
        if (mainItem != null) {
            return mainItem;
        }
        if (refersTo != null && refersTo != this && !isGroup()) {
            return refersTo;
        }
        return this;
    }

    /** The end of the chain of items this one refers to (this item when it refers to none). */
    public FeedItem findOriginal() {
        FeedItem current = this;
        int depth = 0;
        while (current.refersTo != null && current.refersTo != current && depth++ < 16) {
            current = current.refersTo;
        }
        return current;
    }

    /**
     * Whether the item has what it needs to be shown: a type, and for a section cover an image
     * (its cover image, its own, or its main item's).
     */
    public boolean isWellFormedSafe() {
        if (type == null) {
            return false;
        }
        if (isSectionCover()) {
            return (coverImage != null && coverImage.hasUrl()) || getAvailableImage() != null
                    || (mainItem != null && mainItem.getAvailableImage() != null);
        }
        return true;
    }

    /** The URL of the item's image (the medium variant); null when it has none. */
    public String getImageUrl() {
        Image available = getAvailableImage();
        return available != null ? available.mediumURL : null;
    }
    /** The id of the item's author on the item's service. */
    public String userid;
    /** The item's summary text. */
    public String description;
    /** Whether the item (or the section it stands for) is private. */
    @com.google.gson.annotations.SerializedName("private")
    public boolean _private;
    /** The author's name as shown. */
    public String authorDisplayName;
    /**
     * Extra usage data the server attaches to the item, reported back with its usage events
     * ("item_why": why the item is in the feed, "franchise_source": the section it came from...).
     */
    public java.util.Map<String, Object> additionalUsage;

    public String getAuthorUsername() {
        return authorUsername;
    }

    public String getUserid() {
        return userid;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public boolean get_private() {
        return _private;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    /** The language of the item's text ("en", or a list such as "fr,en"). */
    public String language;
    /** Links to the sections the item relates to: its topics, its authors' profiles... */
    public java.util.List<FeedSectionLink> sectionLinks;
    /** The item's text without markup, for status updates and posts. */
    public String plainText;
    /** The item's excerpt, which may hold HTML markup. */
    public String excerptText;
    /** The caption of an image or video item, which may hold HTML markup. */
    public String caption;

    public String getLanguage() {
        return language;
    }

    /** The topics the item is about (its section links of feed type "topic"). */
    public java.util.List<FeedSectionLink> getRelatedTopics() {
        java.util.List<FeedSectionLink> topics = new java.util.ArrayList<>();
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link != null && "topic".equals(link.feedType)) {
                    topics.add(link);
                }
            }
        }
        return topics;
    }

    /** The excerpt as plain text (markup removed); null when there is none. */
    public String getStrippedExcerptText() {
        return stripMarkup(excerptText);
    }

    /** The caption as plain text (markup removed); null when there is none. */
    public String getCaptionText() {
        return stripMarkup(caption);
    }

    public flipboard.service.AdService.AdHolder getAdHolder() {
        return adHolder;
    }

    /** Removes HTML tags and decodes the common entities. */
    private static String stripMarkup(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&")
                .trim();
    }
    /** The text of a status update (a post written on the service rather than an article). */
    public String text;
    /** The links a status update carries, in order. */
    public java.util.List<String> urls;
    /** The flips, likes and shares of this item by others, newest first. */
    public java.util.List<FeedItem> referredByItems;
    /** Whether the user may reply to (comment on) the item. */
    public boolean canReply;

    public String getText() {
        return text;
    }

    /** A status update: a post written on the service, shown with its text. */
    public boolean isStatus() {
        return "status".equals(type);
    }

    /** The item a status update shares (the end of what it refers to); null when it shares none. */
    public FeedItem getOriginalItem() {
        FeedItem original = findOriginal();
        return original != this ? original : null;
    }

    /** The flip that brought the item into the feed (who flipped it, with what caption), if any. */
    public FeedItem getFlipAttributionItem() {
        return referredByItems != null && !referredByItems.isEmpty() ? referredByItems.get(0) : null;
    }

    /** The title as plain text (markup removed); null when there is none. */
    public String getStrippedTitle() {
        return stripMarkup(title);
    }

    /** The link to the magazine the item was flipped into, among its section links. */
    public FeedSectionLink getMagazineSectionLink() {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if ("magazine".equals(link.feedType)) {
                    return link;
                }
            }
        }
        return null;
    }
}
