/*
 * Holds a server-sent section link in public fields and gives it value equality. equals and
 * hashCode read the same five fields, so equal links hash alike and can be matched in sets and
 * maps. The getters read author details straight from title and username and derive a topic's tag
 * from the remote id.
 */
package flipboard.model;

import java.util.Objects;

/**
 * A link from an item or a list to a section: a user's profile, a magazine, a topic or a feed, as
 * the server sends it. Two links are equal when they point at the same section of the same user
 * on the same service.
 */
public class FeedSectionLink {
    /** The id of the section the link opens. */
    public String remoteid;
    /** What the link points at: "author", "user", "magazine", "topic"... */
    public String type;
    /** The section's web address, when it has one. */
    public String sourceURL;
    /** What the link points at ("author", "magazine", "topic"...). */
    public String feedType;
    public String title;
    public String description;
    /** Second line shown under the title in lists. */
    public String subhead;
    public Image image;
    /** The service the linked user or section lives on ("flipboard", "twitter"...). */
    public String service;
    /** The linked user's id on that service. */
    public String userID;
    public String username;
    /** A verification badge kind for the linked user, when verified. */
    public String verifiedType;
    /** The linked section is private. */
    public boolean _private;
    /** The current user follows the linked author. */
    public boolean isFollowingAuthor;
    /** The linked section can be added to the user's home. */
    public boolean canAddToFlipboard;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FeedSectionLink)) {
            return false;
        }
        FeedSectionLink link = (FeedSectionLink) other;
        // Compares remoteid, userID, service, feedType and title with Objects.equals, so two nulls
        // match. Image, subhead, username and the flags are ignored, so links differing only there
        // are equal.
        return Objects.equals(remoteid, link.remoteid)
                && Objects.equals(userID, link.userID)
                && Objects.equals(service, link.service)
                && Objects.equals(feedType, link.feedType)
                && Objects.equals(title, link.title);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal links always share a hash.
        return Objects.hash(remoteid, userID, service, feedType, title);
    }

    /** For a link to an author's profile: the author's display name (the link's title). */
    public String getAuthorDisplayName() {
        return title;
    }

    /** For a link to an author's profile: the author's username. */
    public String getAuthorUsername() {
        return username;
    }

    /**
     * For a topic link: the topic's tag, the last part of its remote id, decoded (e.g.
     * "technology" for "flipboard/topic%2Ftechnology"); else null.
     */
    public String getTopicTag() {
        if (!"topic".equals(feedType) || remoteid == null) {
            return null;
        }
        // Takes what follows the last "%2F", so "flipboard/topic%2Ftechnology" gives "technology".
        // Lowercase "%2f" is not matched. Without "%2F" the text after the last '/' is used, or
        // the whole id when there is no '/' (lastIndexOf gives -1, plus 1 is 0).
        int index = remoteid.lastIndexOf("%2F");
        String tag = index >= 0 ? remoteid.substring(index + 3) : remoteid.substring(remoteid.lastIndexOf('/') + 1);
        try {
            // Decoding turns escapes such as "%20" into characters and '+' into a space. A
            // malformed escape throws IllegalArgumentException, and then the undecoded tag is
            // returned.
            return java.net.URLDecoder.decode(tag, "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            return tag;
        }
    }
}
