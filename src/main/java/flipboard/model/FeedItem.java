package flipboard.model;

/**
 * One item of a feed as the server sends it: an article, video, status, section link, ad...
 */
public class FeedItem {
    /**
     * Tells list adapters which items are the same (same id, else the same object) and whether
     * what they show changed (title, image, author).
     */
    public static final androidx.recyclerview.widget.DiffUtil.ItemCallback<FeedItem> diffUtilItemCallback =
            new androidx.recyclerview.widget.DiffUtil.ItemCallback<FeedItem>() {
                @Override
                public boolean areItemsTheSame(@androidx.annotation.NonNull FeedItem oldItem, @androidx.annotation.NonNull FeedItem newItem) {
                    return oldItem.id != null ? oldItem.id.equals(newItem.id) : oldItem == newItem;
                }

                @Override
                public boolean areContentsTheSame(@androidx.annotation.NonNull FeedItem oldItem, @androidx.annotation.NonNull FeedItem newItem) {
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

    /** The item's id as text, the form extras and usage events carry. */
    public String getIdString() {
        return id;
    }

    /** The URL of the largest variant of the item's image; null when it has no image. */
    public String getLargestUrl() {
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

    /** An album: a group of images shown together. */
    public boolean isAlbum() {
        return "album".equals(type);
    }

    /** Sets the group (a franchise, a package...) the item is shown as part of. */
    public void setParentGroup(FeedItem parentGroup) {
        this.parentGroup = parentGroup;
    }

    /** How a group item asks to be laid out; null when it doesn't say. */
    public GroupRenderHints groupRenderHints;

    /** Layout wishes of a group item: [preferredLayoutStyle] is "equalStack", "threeUpCover" or "fourUpGrid". */
    public static class GroupRenderHints {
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
        FeedItem original = findOriginal();
        return original != this ? original : null;
    }

    /** The flip that brought the item into the feed (who flipped it, with what caption), if any. */
    public FeedItem getFlipAttributionItem() {
        return referredByItems != null && !referredByItems.isEmpty() ? referredByItems.get(0) : null;
    }

    /** The item's text without markup, as the server sends it; null when there is none. */
    public String getPlainText() {
        return plainText;
    }

    /** Whether the action bar shows who brought the item into the feed (a flip with its caption). */
    public boolean hasItemActionBarAttribution() {
        return getFlipAttributionItem() != null;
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

    /** Why the item is shown (e.g. "Because you follow X"), with the section links its text names; null when none. */
    public Note reason;

    /** Whether the item carries a reason text to show. */
    public boolean hasReason() {
        return reason != null && reason.getText() != null && !reason.getText().isEmpty();
    }

    /** Where ads may be placed around this item (overrides the section's ad hints). */
    public AdHints adhints;
    /** The Google Ad Manager unit this ad item is requested from. */
    public String dfp_unit_id;

    /** Whether this is a Google Ad Manager banner (MRAID) ad item. */
    public boolean isMraidAdx() {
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
        return "native-adx".equals(type);
    }

    /** Whether the ad server passed this ad slot on to Google Ad Manager. */
    public boolean isDfpRedirect() {
        return "dfp-redirect".equals(type);
    }

    /** The excerpt, set from plain text (an ad's body text). */
    public void setStrippedExcerptText(String text) {
        excerptText = text;
    }

    /** Whether the ad of this item asks to be shown only next to brand-safe content. */
    public boolean getBrandSafetyAd() {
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
    /** Whether the item's overflow (caret) icon is hidden, as for content shown as an ad. */
    public boolean hideCaretIcon;
    /** The banner sizes a Google Ad Manager banner ad item was filled with. */
    public java.util.List<DfpAdSize> dfp_ad_sizes;

    /** Whether this is a video ad item (VAST video from the ad server). */
    public boolean isVideoAd() {
        return "video-ad".equals(type) || "vast".equals(type);
    }

    /** The id of the publisher partner whose content this item is, sent with video ad requests. */
    public String partnerID;
    /** The line shown under the item's title, when the server gives one. */
    public String subtitle;

    /** The VAST document of a video ad, as far as the app reads it (its impression URLs). */
    public Vast vast;

    /** The key of the CDN copy of a VAST ad's video, sent with its ad request. */
    public String vastCDNKey;

    public String getPartnerID() {
        return partnerID;
    }

    /** How long the item's video is, in seconds. */
    public long getDuration() {
        return duration;
    }

    /**
     * The tags of the topics the item is about: the last part of each topic's remote id
     * ("flipboard/topic%2Ftechnology" gives "technology").
     */
    public java.util.List<String> getRelatedTopicTags() {
        java.util.List<String> tags = new java.util.ArrayList<>();
        for (FeedSectionLink link : getRelatedTopics()) {
            String id = link.remoteid;
            if (id == null || id.isEmpty()) {
                continue;
            }
            int cut = Math.max(id.lastIndexOf("%2F"), id.lastIndexOf("%2f"));
            String tag = cut >= 0 ? id.substring(cut + 3) : id.substring(id.lastIndexOf('/') + 1);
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
}
