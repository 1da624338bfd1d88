/*
 * Holds one server item as plain public fields that Gson fills by name (the SerializedName
 * annotations rename "private", "EOS" and "hashCode"), and adds type checks, text clean-up and
 * lookups that fall back along linked items: refersTo, mainItem, parentGroup and the child lists.
 * Fields marked transient are set on the device and skipped when Gson reads or writes the item, so
 * they start at their defaults after parsing. Social activity lives in commentary with an expiry
 * time: setActivity, setNewCommentary and setLiked replace that state and then call
 * notifyCommentaryChanged. That call runs every observer registered through addObserver, so
 * observers always see the new values. The static DiffUtil callback tells list adapters which rows
 * are the same item and which must be redrawn.
 */
package flipboard.model;

/**
 * One item of a feed as the server sends it: an article, video, status, section link, ad...
 */
public class FeedItem implements ItemFromServer {
    /**
     * Tells list adapters which items are the same (same id, else the same object) and whether
     * what they show changed (title, image, author).
     */
    public static final androidx.recyclerview.widget.DiffUtil.ItemCallback<FeedItem> diffUtilItemCallback =
            new androidx.recyclerview.widget.DiffUtil.ItemCallback<FeedItem>() {
                // Identity rule. Two items match when they carry equal server ids; an item without
                // an id matches only the very same object.
                @Override
                public boolean areItemsTheSame(@androidx.annotation.NonNull FeedItem oldItem, @androidx.annotation.NonNull FeedItem newItem) {
                    // With a non-null old id and a null new id, equals(null) gives false. So {id
                    // "a"} vs {id null} are different items, while two id-less items match only
                    // when they are one object.
                    return oldItem.id != null ? oldItem.id.equals(newItem.id) : oldItem == newItem;
                }

                // Checked only for pairs that areItemsTheSame already matched.
                @Override
                public boolean areContentsTheSame(@androidx.annotation.NonNull FeedItem oldItem, @androidx.annotation.NonNull FeedItem newItem) {
                    // Only title, shown image and author name decide whether a row is redrawn. A
                    // change to any other field, such as liked or commentary, is not seen here.
                    // Objects.equals treats two nulls as equal, and getAvailableImage compares the
                    // image actually shown, which may be borrowed from refersTo.
                    return java.util.Objects.equals(oldItem.getTitle(), newItem.getTitle())
                            && java.util.Objects.equals(oldItem.getAvailableImage(), newItem.getAvailableImage())
                            && java.util.Objects.equals(oldItem.getAuthorDisplayName(), newItem.getAuthorDisplayName());
                }
            };

    /** The server's id of the item, unique within the feeds of a user. */
    public String id;
    /** What the item is: "post", "video", "mraid", "mraid-adx", "section"... */
    public String type;
    /** The item this one wraps, e.g. the content item an ad or a share points at. */
    public FeedItem refersTo;
    /** The section the item comes from or links to. */
    public FeedSection section;
    /** On a meta item: an invite to contribute to a magazine. */
    public Invite invite;
    /** Referrer to send when the item's page is opened, when the server gives one. */
    public String referrer;
    /** Whether the user shared the item from this device (set once a share went through). */
    public transient boolean sharedByUser;

    /** Marks the item as shared by the user. */
    public void setShared() {
        // The flag is transient, so it is never sent to or read from the server and is false again
        // on any item freshly parsed from JSON.
        sharedByUser = true;
    }

    /** The URL the item was referred from, as usage events report it ([referrer]). */
    public String getReferUrl() {
        return referrer;
    }

    /**
     * Writes the same referrer field that getReferUrl reads; the JSON key stays "referrer".
     */
    public void setReferUrl(String referUrl) {
        referrer = referUrl;
    }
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
        // A prefix test, so it covers both "mraid" and "mraid-adx", while isMraidAd and isMraidAdx
        // match one exact type each; a null type gives false.
        return type != null && type.startsWith("mraid");
    }

    /** An MRAID ad that is drawn over the whole page, edge to edge. */
    public boolean isMraidFullBleed() {
        // fullBleed alone has no effect: the item must also be an MRAID type. For example, a
        // "post" with fullBleed true gives false.
        return isMraid() && fullBleed;
    }

    /** The id of the remote object the item stands for, e.g. a section's or a collection's id. */
    public String remoteid;
    /** The member items of a group (a collection, a package...); null for plain items. */
    public java.util.List<FeedItem> items;
    /** Greater than 0 when the item is marked not safe for work. */
    public int nsfw;
    /** Where in the feed the server placed this item (a list of suggestions...); -1 when not sent. */
    public int insertIndex = -1;

    /**
     * Returns the raw field, so callers get -1 when the server gave no position and must check for
     * a negative value before using it as an index.
     */
    public int getItemInsertIndex() {
        return insertIndex;
    }
    /** The URL of the article on the publisher's site. */
    public String sourceURL;
    /**
     * The host of the item's {@link #sourceURL} without a leading "www." (e.g. "example.com"),
     * as mutes name sources; null when the item has no valid URL.
     */
    public String getSourceDomain() {
        // No URL, no domain.
        if (sourceURL == null) {
            return null;
        }
        try {
            String host = new java.net.URI(sourceURL).getHost();
            // java.net.URI yields a null host for relative or scheme-less text such as
            // "example.com/a", so such items report no domain.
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
        // An exact, case-sensitive match on the type string; a null type gives false, as in all
        // the type checks below that compare a constant with type.
        return "group".equals(type);
    }

    /** A link to a section (a magazine, topic, profile or storyboard). */
    public boolean isSection() {
        return "section".equals(type);
    }

    /**
     * A missing value (null, the field absent from the JSON) counts as allowed; only an explicit
     * false blocks saving.
     */
    public boolean getCanSaveImage() {
        return canSaveImage == null || canSaveImage;
    }

    public void setCanSaveImage(boolean canSaveImage) {
        // The boolean is boxed, so after any call here the field is never null again and the
        // absent-means-allowed default no longer applies.
        this.canSaveImage = canSaveImage;
    }

    /**
     * The image to show for the item: its own image when it has a URL, else the image of the item
     * it refers to; null when neither has one.
     */
    public Image getAvailableImage() {
        // The item's own image wins only when it has a URL; an image object without one is passed
        // over.
        if (image != null && image.hasUrl()) {
            return image;
        }
        // Recurses into the referred item, which may itself fall back further. Example: an
        // activity item with no image that refers to an article with an image returns the
        // article's image. The refersTo != this test stops an item that refers to itself at once.
        return refersTo != null && refersTo != this ? refersTo.getAvailableImage() : null;
    }

    /** The same item as posted in other places; their activity is fetched along with this one. */
    public java.util.List<FeedItem> crossPosts;
    /** The id under which the server keeps the item's social activity (likes, comments...). */
    public String socialActivityId;
    /** The item's social activity, as last fetched. */
    public CommentaryResult.Item<FeedItem> commentary = new CommentaryResult.Item<>();
    /** When the fetched activity expires, in milliseconds since the epoch; 0 before any fetch. */
    private transient long activityExpiresAt;

    /** Only items that have a social activity id have activity to fetch. */
    public boolean canFetchActivity() {
        // A null id means nothing can be fetched, however stale the activity is.
        return socialActivityId != null;
    }

    /** Whether the activity was never fetched or has expired by [now] (milliseconds). */
    public boolean shouldFetchActivity(long now) {
        // activityExpiresAt starts at 0 and is transient, so a new or freshly parsed item always
        // asks for a fetch. After setActivity(a, 5000), now = 4999 gives false and now = 5000
        // gives true.
        return now >= activityExpiresAt;
    }

    /** Stores freshly fetched activity, valid until [expiresAt] (milliseconds since the epoch). */
    public void setActivity(CommentaryResult.Item<FeedItem> activity, long expiresAt) {
        // Both values are stored before observers run, so an observer reading commentary in its
        // callback already sees the new activity.
        this.commentary = activity;
        this.activityExpiresAt = expiresAt;
        // Unlike setNewCommentary, this always notifies.
        notifyCommentaryChanged();
    }

    /** Told when the item's social activity (likes, comments, flips) changes. */
    public interface CommentaryChangedObserver {
        /**
         * Called on the thread that changed the activity, once per change, with the item that
         * changed.
         */
        void onCommentaryChanged(FeedItem item);
    }

    /**
     * Gson can build the item through this constructor, which lets the field initializers run.
     * Those set commentary, insertIndex = -1, noItemStatus = -1, the brand-safety collections and
     * the observer list.
     */
    public FeedItem() {
    }

    /** An item built on the device, of the given {@link #type}. */
    public FeedItem(String type) {
        // Every other field keeps its default; only type is set.
        this.type = type;
    }

    /** A section item built on the device that links to the section of {@code link}. */
    public FeedItem(FeedSectionLink link) {
        // link must be non-null, since its fields are read at once. The item's id and remoteid
        // both take the link's remoteid, so two items made from the same link count as the same
        // for the DiffUtil callback.
        this.type = "section";
        this.id = link.remoteid;
        this.remoteid = link.remoteid;
        this.title = link.title;
        this.sourceURL = link.sourceURL;
        // A new FeedSection is built each time with only remoteid, title, feedType and service
        // copied. Every other section field keeps its default, and later changes to the link do
        // not reach it.
        FeedSection linked = new FeedSection();
        linked.remoteid = link.remoteid;
        linked.title = link.title;
        linked.feedType = link.feedType;
        linked.service = link.service;
        this.section = linked;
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
        // groupType is only looked at for items of type "group", so a "section" item with
        // groupType "storyboard" gives false.
        return isGroup() && "storyboard".equals(groupType);
    }

    /** A discovery module: a group of suggestions shown as a grid or carousel. */
    public boolean isDiscoMod() {
        // Needs both the "group" type and groupType "discoMod".
        return isGroup() && "discoMod".equals(groupType);
    }

    /** The video URL the curator set for the item; null when none was set. */
    public String getCustomizerVideoUrl() {
        // Null when no customizer is set; otherwise whatever customizer.getUrl() returns, which
        // may itself be null.
        return customizer != null ? customizer.getUrl() : null;
    }

    /**
     * A copy-on-write list lets notifyCommentaryChanged iterate over a snapshot. An observer can
     * therefore add or remove observers inside its callback without a
     * ConcurrentModificationException. Being transient, it is never written to JSON.
     */
    private final transient java.util.List<CommentaryChangedObserver> commentaryObservers = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void addObserver(CommentaryChangedObserver observer) {
        // Duplicates, as judged by equals, are skipped so an observer hears each change once
        // however often it registers.
        if (!commentaryObservers.contains(observer)) {
            commentaryObservers.add(observer);
        }
    }

    public void removeObserver(CommentaryChangedObserver observer) {
        // Removing an observer that was never added does nothing.
        commentaryObservers.remove(observer);
    }

    /** Tells the observers that the item's social activity changed. */
    public void notifyCommentaryChanged() {
        // Each observer is called in registration order on the caller's thread. An observer
        // removed during the loop may still get this one call, since the loop runs over the list
        // as it was when it started.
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
    public transient com.google.android.gms.ads.nativead.NativeCustomFormatAd dfpNativeCustomTemplateAd;
    /** The Google native ad this ad item shows, when the slot was filled by Google. */
    public transient com.google.android.gms.ads.nativead.NativeAd dfpUnifiedNativeAd;
    /** The size of an MRAID ad's creative, in dp. */
    public DfpAdSize size;
    /** The MRAID creative (HTML and script) of an ad item. */
    public String script;
    /** When the item was made, in milliseconds since the epoch. */
    public long dateCreated;

    /** The server's rating of the item's content ("high" for the best publishers), or null. */
    public String contentQuality;
    /** The kind of verification the author has ("publisher", "person"...); null for unverified authors. */
    public String verifiedType;

    /** For videos: the running time in seconds; 0 when unknown. */
    public int duration;

    /** Set by the server for an item behind its publisher's paywall (a subscriber's article). */
    public boolean premium;

    /** Set by the server when a premium item is only shown as a preview to this user. */
    public boolean locked;

    /** The author's own section (profile), when the server links it. */
    public FeedSectionLink authorSectionLink;

    /** The tracking URLs of the Flint ad this item shows; null for other items. */
    public AdMetricValues getAdMetricValues() {
        // Reads the tracking URLs inside the Flint ad, not the item's own metricValues field;
        // gives null when flintAd is null.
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
        // Observers hear only real changes: calling setLiked(true) twice notifies once.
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
        // commentary is replaced in both cases, but activityExpiresAt is left as it was. So unlike
        // setActivity this does not postpone the next fetch.
        this.commentary = item;
        if (isNew) {
            // With isNew false the new activity is stored silently, and observers see it only at
            // the next notification.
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

    /**
     * Compares the argument with the item's type, so a null argument gives false even for an item
     * whose type is null.
     */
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
        // The order of checks sets the priority: a cover's main item first, then the referred
        // item, then the item itself.
        if (mainItem != null) {
            return mainItem;
        }
        // A group is never replaced by the item it refers to, since it must be shown as a group. A
        // self-reference also falls through to this.
        if (refersTo != null && refersTo != this && !isGroup()) {
            return refersTo;
        }
        return this;
    }

    /** The end of the chain of items this one refers to (this item when it refers to none). */
    public FeedItem findOriginal() {
        // Example: A refers to B, which refers to C, and C refers to nothing. The walk takes two
        // steps and returns C.
        FeedItem current = this;
        int depth = 0;
        // depth++ < 16 allows at most 16 steps. A longer chain returns the item reached after 16
        // hops, even though that item still refers further. A self-reference ends the walk.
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
        // Every item needs a type; a null type fails whatever else is set.
        if (type == null) {
            return false;
        }
        // A cover can get its image from three places, in this order: its own cover image with a
        // URL, the image getAvailableImage finds, or the image of the item it presents.
        if (isSectionCover()) {
            return (coverImage != null && coverImage.hasUrl()) || getAvailableImage() != null
                    || (mainItem != null && mainItem.getAvailableImage() != null);
        }
        // Any other type is well formed once it has a type; no other field is checked.
        return true;
    }

    /** The URL of the item's image (the medium variant); null when it has none. */
    public String getImageUrl() {
        // Uses the same fallback as getAvailableImage, so the URL may come from the referred item.
        Image available = getAvailableImage();
        // The medium variant only; getLargestUrl gives the biggest one.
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

    /** The item's id as text, the form extras and usage events carry. */
    public String getIdString() {
        // The raw id with no conversion; null when the server sent none.
        return id;
    }

    /** The URL of the largest variant of the item's image; null when it has no image. */
    public String getLargestUrl() {
        // Null when neither this item nor the item it refers to has an image with a URL.
        Image image = getAvailableImage();
        return image != null ? image.getLargestAvailableUrl() : null;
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
        // Always returns a new list, never null, so callers can call isEmpty or get(0) without a
        // null check.
        java.util.List<FeedSectionLink> topics = new java.util.ArrayList<>();
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                // null entries are skipped. Order and duplicates from sectionLinks are kept, so
                // the first topic is the first one the server listed.
                if (link != null && "topic".equals(link.feedType)) {
                    topics.add(link);
                }
            }
        }
        return topics;
    }

    /** The excerpt as plain text (markup removed); null when there is none. */
    public String getStrippedExcerptText() {
        // Cleaned on every call; nothing is cached.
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
        // Null in, null out; an empty string comes back empty.
        if (html == null) {
            return null;
        }
        // Tags are removed before entities are decoded, so an escaped "&lt;b&gt;" survives as
        // visible "<b>" text instead of being stripped. "&amp;" is decoded last so "&amp;lt;"
        // becomes "&lt;" and not "<". Example: "<b>Tom &amp; Jerry</b>&nbsp;" becomes "Tom &amp;
        // Jerry&nbsp;", then "Tom & Jerry " and, after trim, "Tom & Jerry".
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

    /** Whether the server lets the item's link be shared on its own (the "share link" action). */
    public boolean canShareLink;

    /** Same as [canShareLink], for callers that read it through a getter. */
    public boolean getCanShareLink() {
        // Returns the server flag alone; canShare and canShareUrl also count links.
        return canShareLink;
    }
    /** Whether the item can be liked. */
    public boolean canLike;
    /** Whether the item can be marked read, and marked unread again. */
    public boolean canRead;
    public boolean canUnread;
    /** Whether the user can mute the item's source (the "show less" and report actions). */
    public boolean canMute;
    /** Whether the user has read the item; kept locally once changed on the device. */
    private boolean isRead;

    /**
     * Reads canLike only; whether the user already likes the item is in liked.
     */
    public boolean isLikeable() {
        return canLike;
    }

    public boolean isRead() {
        return isRead;
    }

    /**
     * Changes only the local flag; nothing here tells the server or the observers.
     */
    public void setRead(boolean read) {
        isRead = read;
    }

    /**
     * Whether the item can be shared through {@code service}: it needs a link to share, its own
     * (sourceURL) or one it carries.
     */
    public boolean canShare(ConfigService service) {
        // The service is only checked for null; beyond that the result depends on the item alone.
        if (service == null) {
            return false;
        }
        return canShareLink || (sourceURL != null && !sourceURL.isEmpty()) || (urls != null && !urls.isEmpty());
    }

    /** The title of the first topic the item is about, or null when it has none. */
    public String getTopicName() {
        // Builds the full topic list each time and keeps its first entry's title, which may itself
        // be null.
        java.util.List<FeedSectionLink> topics = getRelatedTopics();
        return topics.isEmpty() ? null : topics.get(0).title;
    }

    public String getText() {
        return text;
    }

    /** An album: a group of images shown together. */
    public boolean isAlbum() {
        return "album".equals(type);
    }

    /** Sets the group (a franchise, a package...) the item is shown as part of. */
    public void setParentGroup(FeedItem parentGroup) {
        // Also feeds findAdditionalUsage, which falls back to this group's usage data.
        this.parentGroup = parentGroup;
    }

    /** How a group item asks to be laid out; null when it doesn't say. */
    public GroupRenderHints groupRenderHints;

    /** Layout wishes of a group item: [preferredLayoutStyle] is "equalStack", "threeUpCover" or "fourUpGrid". */
    public static class GroupRenderHints {
        /**
         * Kept as text; values other than those listed in the class comment pass through
         * unchanged.
         */
        public String preferredLayoutStyle;
        /** The image shown at the top of the group (a promoted collection's header). */
        public Image headerImage;
    }

    /** The section that shows the whole of a group (its "see all" link); null when it has none. */
    public FeedSectionLink detailSectionLink;

    /** A comment left on another item (one entry of that item's commentary). */
    public boolean isComment() {
        return "comment".equals(type);
    }

    /** The item reached the feed through a social service (not the app's own), with its activity there. */
    public boolean hasSocialContext() {
        // All three must hold: a known service, a service other than "flipboard", and an activity
        // id. An item with a null service gives false.
        return service != null && !"flipboard".equals(service) && socialActivityId != null;
    }

    /** An item of a feed-reader subscription (service "googlereader"). */
    public boolean isGoogleReaderItem() {
        return "googlereader".equals(service);
    }

    /** A status update: a post written on the service, shown with its text. */
    public boolean isStatus() {
        return "status".equals(type);
    }

    /** The item a status update shares (the end of what it refers to); null when it shares none. */
    public FeedItem getOriginalItem() {
        // findOriginal returns this item when it refers to nothing or to itself. That case is
        // turned into null here, so callers can tell "shares nothing" apart.
        FeedItem original = findOriginal();
        return original != this ? original : null;
    }

    /** The flip that brought the item into the feed (who flipped it, with what caption), if any. */
    public FeedItem getFlipAttributionItem() {
        // Only the first entry counts, which the field's own order makes the newest.
        return referredByItems != null && !referredByItems.isEmpty() ? referredByItems.get(0) : null;
    }

    /** The item's text without markup, as the server sends it; null when there is none. */
    public String getPlainText() {
        return plainText;
    }

    /** Whether the action bar shows who brought the item into the feed (a flip with its caption). */
    public boolean hasItemActionBarAttribution() {
        // True exactly when referredByItems has at least one entry.
        return getFlipAttributionItem() != null;
    }

    /** The title as plain text (markup removed); null when there is none. */
    public String getStrippedTitle() {
        return stripMarkup(title);
    }

    /** The link to the section with more stories like this one ("moreStories"), among its section links. */
    public FeedSectionLink getMoreStoriesSectionLink() {
        // Matches the link's type, not its feedType, and skips null entries; the first match wins.
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link != null && "moreStories".equals(link.type)) {
                    return link;
                }
            }
        }
        return null;
    }

    /** The link to the magazine the item was flipped into, among its section links. */
    public FeedSectionLink getMagazineSectionLink() {
        // Matches feedType "magazine"; the first such link in server order wins.
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if ("magazine".equals(link.feedType)) {
                    return link;
                }
            }
        }
        return null;
    }

    /** Why the item is shown (e.g. "Because you follow X"), with the section links its text names; null when none. */
    public Note reason;

    /** Whether the item carries a reason text to show. */
    public boolean hasReason() {
        // A reason with null or empty text counts as none, so an empty note never shows.
        return reason != null && reason.getText() != null && !reason.getText().isEmpty();
    }

    /** Where ads may be placed around this item (overrides the section's ad hints). */
    public AdHints adhints;
    /** The Google Ad Manager unit this ad item is requested from. */
    public String dfp_unit_id;

    /** Whether this is a Google Ad Manager banner (MRAID) ad item. */
    public boolean isMraidAdx() {
        // An exact match, narrower than isMraid, which also accepts "mraid" and other "mraid"
        // prefixes.
        return "mraid-adx".equals(type);
    }

    /** Whether this is an MRAID ad item of the app's own ad server. */
    public boolean isMraidAd() {
        return "mraid".equals(type);
    }

    /** Whether the ad of this item asks to be shown only next to brand-safe content. */
    public boolean isBrandSafetyAd;

    /** Whether this is a Google Ad Manager native ad item. */
    public boolean isNativeAdx() {
        // "native-adx" is not matched by isNativeAd, which looks for "native" or a native Flint
        // ad.
        return "native-adx".equals(type);
    }

    /** Whether the ad server passed this ad slot on to Google Ad Manager. */
    public boolean isDfpRedirect() {
        // Also used by isNativeAd to keep a redirected slot from counting as the app's own native
        // ad.
        return "dfp-redirect".equals(type);
    }

    /** The excerpt, set from plain text (an ad's body text). */
    public void setStrippedExcerptText(String text) {
        // Stored as given in excerptText. getStrippedExcerptText still runs the markup clean-up on
        // it, so a literal "&amp;" in this text would come back as "&".
        excerptText = text;
    }

    /** Whether the ad of this item asks to be shown only next to brand-safe content. */
    public boolean getBrandSafetyAd() {
        // Getter and setter of the field, for callers that use accessors.
        return isBrandSafetyAd;
    }

    public void setBrandSafetyAd(boolean brandSafetyAd) {
        isBrandSafetyAd = brandSafetyAd;
    }

    /** The text of an ad's call-to-action button ("Learn more", "Install"...). */
    public String callToActionText;
    /** The advertiser named on a promoted item. */
    public String advertiserName;
    /** Who presents (sponsors) a promoted item or collection, as shown in its header. */
    public String presentedBy;
    /** The sponsor of a sponsored item, its web address, and its logos for dark and light mode. */
    public String sponsoredBy;
    public String sponsorUrl;
    public android.net.Uri sponsoredItemLogoImageUrlDarkMode;
    public android.net.Uri sponsoredItemLogoImageUrlLightMode;
    /** Whether the item is sponsored by a brand (shown with the sponsor's name and logo). */
    public boolean sponsoredByBrand;
    /** Whether a tap on a sponsored item opens the sponsor's web address instead of the item. */
    public boolean sponsoredUrlClickout;

    /** Whether the item is presented by a brand (same as [sponsoredByBrand]). */
    public boolean isSponsoredByBrand() {
        return sponsoredByBrand;
    }

    /** A storyboard that is paid for: it carries an ad, a sponsor's name or a brand sponsorship. */
    public boolean isSponsoredStoryboard() {
        // Any one of the three is enough. A sponsor name counts only when non-empty, so
        // sponsoredBy "" with no ad and no brand flag gives false.
        return flintAd != null || sponsoredByBrand || (sponsoredBy != null && !sponsoredBy.isEmpty());
    }

    /** How the curator asked for the item to be drawn; null when nothing was asked. */
    public FeedItemCustomizer.ItemRenderHints getItemRenderHints() {
        // Either a missing customizer or missing customizations gives null; otherwise the hints
        // object is returned as is.
        return customizer != null && customizer.getCustomizations() != null
                ? customizer.getCustomizations().getItemRenderHints() : null;
    }
    /** Whether the item's overflow (caret) icon is hidden, as for content shown as an ad. */
    public boolean hideCaretIcon;
    /** The banner sizes a Google Ad Manager banner ad item was filled with. */
    public java.util.List<DfpAdSize> dfp_ad_sizes;

    /** Whether this is a video ad item (VAST video from the ad server). */
    public boolean isVideoAd() {
        // Both "video-ad" and "vast" count; these exact strings, case-sensitive.
        return "video-ad".equals(type) || "vast".equals(type);
    }

    /** The id of the publisher partner whose content this item is, sent with video ad requests. */
    public String partnerID;
    /** The line shown under the item's title, when the server gives one. */
    public String subtitle;

    /** The VAST document of a video ad, as far as the app reads it (its impression URLs). */
    public Vast VAST;

    public Vast getVAST() {
        return VAST;
    }

    /** The key of the CDN copy of a VAST ad's video, sent with its ad request. */
    public String vastCDNKey;

    public String getPartnerID() {
        return partnerID;
    }

    /** How long the item's video is, in seconds. */
    public long getDuration() {
        // The int field widened to long; 0 when the server sent no duration.
        return duration;
    }

    /**
     * The tags of the topics the item is about: the last part of each topic's remote id
     * ("flipboard/topic%2Ftechnology" gives "technology").
     */
    public java.util.List<String> getRelatedTopicTags() {
        // Only topic links, from getRelatedTopics, in server order; links without a remote id are
        // skipped.
        java.util.List<String> tags = new java.util.ArrayList<>();
        for (FeedSectionLink link : getRelatedTopics()) {
            String id = link.remoteid;
            if (id == null || id.isEmpty()) {
                continue;
            }
            // Both upper-case and lower-case encodings of "/" are searched, and the later one
            // wins. Example: "flipboard/topic%2Ftechnology" cuts after "%2F" and gives
            // "technology".
            int cut = Math.max(id.lastIndexOf("%2F"), id.lastIndexOf("%2f"));
            // With no encoded slash, the tag is what follows the last plain "/". lastIndexOf gives
            // -1 when there is none, so "technology" is kept whole.
            String tag = cut >= 0 ? id.substring(cut + 3) : id.substring(id.lastIndexOf('/') + 1);
            // An id ending in a separator, such as "topic%2F", gives an empty tag, which is
            // dropped.
            if (!tag.isEmpty()) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /** The address of the item's video (used when it has no H.264 address). */
    public String videoUrl;
    /** The brand safety tags of the item's content ("b:clean" when it is safe for all ads). */
    public java.util.Set<String> brandSafetyTags = new java.util.LinkedHashSet<>();
    /** The keywords and the adjacent topics of the item, for brand safety targeting of its ads. */
    public java.util.List<String> brandSafetyKeywords = new java.util.ArrayList<>();
    public java.util.List<String> brandSafetyAdjacentTopics = new java.util.ArrayList<>();

    /** The mime type of the item's video stream ("video/mp4", "application/x-mpegURL"...); null when unknown. */
    public String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    /** Whether the server picked this item to open at once when its section is shown. */
    public boolean preselected;

    /** For a notification: what happened (a like, a comment, a follow...). */
    public app.notifications.ServerNotificationType notificationType;

    /** For a notification: whether it stands for several alike events folded into one row. */
    public boolean grouped;

    /** For a notification: the address to open when the row has nothing else to open. */
    public String actionURL;

    /** Whether other items (the flips, comments... a notification tells of) point at this one. */
    public boolean hasReferredByItems() {
        // Null and empty lists both give false.
        return referredByItems != null && !referredByItems.isEmpty();
    }

    /** The link to the community group the item is about, among its section links. */
    public FeedSectionLink getCommunitySectionLink() {
        // Matches feedType "community"; the first such link in server order wins.
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if ("community".equals(link.feedType)) {
                    return link;
                }
            }
        }
        return null;
    }

    /** The title of the content the item is about: the item it refers to, else its own. */
    public String getContentTitle() {
        // The referred item's title is used only when it is non-empty; otherwise the item's own
        // title is returned, which may be null.
        if (refersTo != null && refersTo != this && refersTo.title != null && !refersTo.title.isEmpty()) {
            return refersTo.title;
        }
        return title;
    }

    /** The image of the content the item is about: that of the item it refers to, else its own. */
    public Image getContentImage() {
        // The referred item's image comes first. If it has none, getAvailableImage tries this
        // item's own image and then the referred item again.
        if (refersTo != null && refersTo != this) {
            Image referred = refersTo.getAvailableImage();
            if (referred != null) {
                return referred;
            }
        }
        return getAvailableImage();
    }

    /** The text the user wrote with a flip or status update (its caption); null when none. */
    public String getStatusText() {
        // An empty plainText counts as missing, so the raw text is used; both may be null.
        if (plainText != null && !plainText.isEmpty()) {
            return plainText;
        }
        return text;
    }

    /** Whether the item shows a Google Ad Manager custom-format ad. */
    public boolean isDfpCustomTemplateAd() {
        return dfpNativeCustomTemplateAd != null;
    }

    /** Whether the item is a native ad of the app's own ad server (shown with its sponsor's name). */
    public boolean isNativeAd() {
        // Either the type says "native", or a Flint ad of ad_type "native" is attached and the
        // slot was not passed on to Google Ad Manager. Example: type "dfp-redirect" with a native
        // Flint ad gives false.
        return "native".equals(type) || (flintAd != null && "native".equals(flintAd.ad_type) && !isDfpRedirect());
    }

    /** The sponsor named on a native ad ("Sponsored by ..."). */
    public String sponsor;
    /** The AdChoices icon of an ad and the page it opens. */
    public String adChoicesImage;
    public String adChoicesClickUrl;
    /** The logo of the publisher or advertiser of an ad. */
    public String logoUrl;

    /** The media (image or video) of the Google native ad this item shows; null for other items. */
    public com.google.android.gms.ads.MediaContent getDfpMediaContent() {
        // Null when no Google native ad is attached; otherwise whatever the ad's getMediaContent
        // returns.
        return dfpUnifiedNativeAd != null ? dfpUnifiedNativeAd.getMediaContent() : null;
    }

    /**
     * Returns the stream URL as sent; null for items that are not H.264 videos.
     */
    @Override
    public String getH264URL() {
        return h264URL;
    }

    public boolean isPost() {
        return "post".equals(type);
    }

    public boolean isAudio() {
        return "audio".equals(type);
    }

    /** An item that offers an action (install, sign up...) promoted by a partner. */
    public boolean isPromotedAction() {
        return "promotedAction".equals(type);
    }

    /** The item asking the user to rate the app. */
    public boolean isRateMe() {
        return "rateMe".equals(type);
    }

    public boolean isFromTwitter() {
        return "twitter".equals(service);
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    /** The child items of a group, album or gallery post; null for plain items. */
    public java.util.List<FeedItem> getItems() {
        return items;
    }

    public com.google.android.gms.ads.nativead.NativeAd getDfpUnifiedNativeAd() {
        return dfpUnifiedNativeAd;
    }

    /** The service hosting a video item's stream ("youtube", "vimeo"...); null when the item names none. */
    public String videoService;

    /** The colours an ad item asks to be shown in, as "#rrggbb" text; null for the defaults. */
    public String backgroundColor;
    public String textColor;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    /** The status item that introduces a roundup of stories (its caption); null for other items. */
    public FeedItem captionItem;

    public FeedItem getCaptionItem() {
        return captionItem;
    }

    /** A story that comes with similar stories, shown together as a roundup. */
    public boolean isRoundUp() {
        // A non-empty similarItems list is what makes a roundup; an empty list does not.
        return similarItems != null && !similarItems.isEmpty();
    }

    /** A section item that stands for a storyboard (a curated package of stories). */
    public boolean isStoryboardSection() {
        // Needs the "section" type and a linked section whose feedType is "storyboard"; a missing
        // section gives false.
        return isSection() && section != null && "storyboard".equals(section.feedType);
    }

    /**
     * The inline video of a post: the first of its child items that is a video with an H.264
     * stream; null when it has none.
     */
    public FeedItem getInlineH264VideoItem() {
        // Only direct children are searched, in order; null children and videos without an H.264
        // URL are skipped.
        if (items != null) {
            for (FeedItem child : items) {
                if (child != null && child.isVideo() && child.h264URL != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /** How many images the item shows: its children's images for a gallery post, else its own. */
    public int getImageCount() {
        // Children count when getAvailableImage finds an image, which may come from a child's
        // referred item.
        int count = 0;
        if (items != null) {
            for (FeedItem child : items) {
                if (child != null && child.getAvailableImage() != null) {
                    count++;
                }
            }
        }
        // The item's own image counts only when no child had one. So three children with images
        // give 3, and no children with an item image gives 1.
        if (count == 0 && getAvailableImage() != null) {
            count = 1;
        }
        return count;
    }

    /**
     * Whether the item's image can fill an area of [areaWidth] x [areaHeight] (fractions of the
     * screen) edge to edge: the image must be at least that big on screen and of a similar shape.
     */
    public boolean canShowFullBleedImage(float areaWidth, float areaHeight) {
        // Without positive original dimensions the size and shape tests below cannot work, so the
        // answer is no.
        Image image = getAvailableImage();
        if (image == null || image.original_width <= 0 || image.original_height <= 0) {
            return false;
        }
        // The metrics come from the system resources, so no Context is needed. They describe the
        // whole display, not a window.
        android.util.DisplayMetrics metrics = android.content.res.Resources.getSystem().getDisplayMetrics();
        // Math.max keeps both sizes at least 1 pixel, so a 0 fraction cannot lead to division by
        // zero below.
        float areaPxWidth = Math.max(1f, areaWidth * metrics.widthPixels);
        float areaPxHeight = Math.max(1f, areaHeight * metrics.heightPixels);
        // A small image blown up to the area would look blurred.
        if (image.original_width < areaPxWidth / 2 || image.original_height < areaPxHeight / 2) {
            return false;
        }
        // Continuing the example: a 600x500 image has aspect 1.2 and the area 1.125. The mismatch
        // is max(1.067, 0.9375) = 1.067, within 1.6, so true. A 1600x400 image gives 4 / 1.125 =
        // 3.56 and false.
        float imageAspect = (float) image.original_width / image.original_height;
        float areaAspect = areaPxWidth / areaPxHeight;
        // Taking the larger of the two ratios makes the test symmetric: an image twice too wide
        // and one twice too tall both give 2.
        float mismatch = Math.max(imageAspect / areaAspect, areaAspect / imageAspect);
        return mismatch <= 1.6f;
    }

    /** How a discovery module is laid out; chosen when its view is built. */
    public transient flipboard.gui.section.item.DiscoModStyle discoModStyle;

    /**
     * transient, so null after parsing until the view that builds the module sets it.
     */
    public flipboard.gui.section.item.DiscoModStyle getDiscoModStyle() {
        return discoModStyle;
    }

    public void setDiscoModStyle(flipboard.gui.section.item.DiscoModStyle style) {
        discoModStyle = style;
    }

    public Note getReason() {
        return reason;
    }

    /** The caption as the server sent it (it may hold markup). */
    public String getCaption() {
        return caption;
    }

    /** The text of a video ad's call-to-action button, as the ad server names it. */
    public String cta_text;

    public String getCta_text() {
        return cta_text;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    /** The still image of a video (shown before it plays, or when it can't play); its video URL points at the stream. */
    public Image posterImage;

    public Image getPosterImage() {
        return posterImage;
    }

    /** The video of a video ad item, as the ad server describes it. */
    public Ad.VideoInfo videoInfo;

    public Ad.VideoInfo getVideoInfo() {
        return videoInfo;
    }

    // ---- Fields of the feed stream (updateFeed), read by FeedUpdater ----

    /** The id of the section (as requested) this item of a multi-section stream belongs to. */
    public String sectionID;

    /** On a meta item: what the client must do ("resetUser", "relogin", "refresh"). */
    public String action;

    /** On a userMetadata item: the account data of the user the stream was fetched for. */
    public UserInfo user;

    /** On a meta item: whether it marks the end of the section's stream. */
    @com.google.gson.annotations.SerializedName("EOS")
    public boolean eOS;

    /** On an end-of-stream item: a message (HTML) to show to the user, e.g. why to sign in again. */
    public String message;

    /** On an end-of-stream item: the text to show when the section has no items. */
    public String noItemsText;

    /** On an end-of-stream item: whether the section has no further pages. */
    public boolean neverLoadMore;

    /** On an end-of-stream item: why the section is empty; -1 when it is not. */
    public int noItemStatus = -1;

    /** On an end-of-stream item: ad targeting key-values for the section's ad unit. */
    public java.util.Map<String, Object> kvs;

    /** The position of the item in its section's feed, counted from 0; set on the client. */
    public transient int positionInFeed;

    /**
     * The server's hash of the item's content. Sent back (with the id) on a refresh so the server
     * can answer with an abbreviated item when nothing changed.
     */
    @com.google.gson.annotations.SerializedName("hashCode")
    public int hashCode;

    // ---- Checks of the item menus and action bars ----

    /** Whether the item has a link that can be shared (its own or one of its status's links). */
    public boolean canShareUrl() {
        // Same link test as canShare but without the server's canShareLink flag; an empty
        // sourceURL counts as missing.
        if (sourceURL != null && !sourceURL.isEmpty()) {
            return true;
        }
        return urls != null && !urls.isEmpty();
    }

    /** Whether [user] wrote the item (its author id is the user's id). */
    public boolean isAuthor(flipboard.service.User user) {
        // A null user or an item without a user id gives false. Otherwise the ids are compared as
        // exact strings.
        return user != null && userid != null && userid.equals(user.getUid());
    }

    /** Whether the item is behind its publisher's paywall (same as [premium]). */
    public boolean getPaywall() {
        // Reads premium only; locked is not considered.
        return premium;
    }

    /** Whether the item is a retweet whose text only repeats the original ("RT @..."). */
    public boolean isRetweetText() {
        // Reads plainText; the test is case-sensitive and only for the "twitter" service, so "rt
        // @x" or a retweet on another service gives false.
        String text = getPlainText();
        return "twitter".equals(service) && text != null && text.startsWith("RT @");
    }

    /** The service whose social activity (likes, comments) the item has; null when unknown. */
    public String socialServiceName() {
        // Returns the item's own service field.
        return service;
    }

    /**
     * The extra usage data of the item ({@link #additionalUsage}), else that of the group it is
     * shown in; null when neither has any.
     */
    public java.util.Map<String, Object> findAdditionalUsage() {
        // A non-null map is returned even when it is empty, so an empty map here hides the group's
        // data.
        if (additionalUsage != null) {
            return additionalUsage;
        }
        // Climbs parentGroup links one level per call until some item has data. Example: a story
        // with no usage inside a group whose map holds "item_why" returns the group's map.
        return parentGroup != null ? parentGroup.findAdditionalUsage() : null;
    }

    /**
     * How many storyboard pages the item spans (a story told over several swipes, its image
     * panning behind them); 0 for an item shown on one page.
     */
    public int multiPageSpan;

    /** Whether the item spans several storyboard pages (see {@link #multiPageSpan}). */
    public boolean isMultiPage() {
        // Zero and negative spans both count as a single page.
        return multiPageSpan > 0;
    }

    /** The texts the curator laid over the item's image, each on its page of a storyboard. */
    public java.util.List<OverlayCustomization> overlayCustomizations;

    // ---- Links of an article read by the similar-articles feature ----

    /** The address of the AMP (accelerated mobile) version of the article; null when none. */
    public String sourceAMPURL;

    /** Whether the article is shown through its AMP version. */
    public boolean isAMP() {
        // An empty AMP URL counts as none.
        return sourceAMPURL != null && !sourceAMPURL.isEmpty();
    }

    /** The section with more stories like this one (e.g. its author's), for similar articles. */
    public FeedSectionLink moreStoriesUserSectionLink;

    /** The first topic the item is about (see [getRelatedTopics]); null when it has none. */
    public FeedSectionLink getTopicSectionLink() {
        // Builds the topic list each time and takes its first entry, in the order the server
        // listed the links.
        java.util.List<FeedSectionLink> topics = getRelatedTopics();
        return topics.isEmpty() ? null : topics.get(0);
    }
}
