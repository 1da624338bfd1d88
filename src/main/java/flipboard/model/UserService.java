/*
 * Holds one account's profile details and sign-in cookies as plain data. The no-argument
 * constructor leaves every field at its default, and the full constructor stores each argument as
 * given. Only name, profile image, screen name and description can change afterwards through
 * setters; the rest are read through getters alone. getCookies never returns null. equals and
 * hashCode cover all fourteen fields, so two instances match only when every value matches.
 */
package flipboard.model;

import java.util.List;
import java.util.Objects;

/**
 * One service account of the user (the Flipboard account, or one linked from another service) as
 * the server describes it: who the user is there and the cookies that sign requests in.
 */
public class UserService {
    private String email;
    private String name;
    private String profileImageUrl;
    /** The user's profile section on the service, when it has one. */
    private FeedSectionLink profileSection;
    private String screenname;
    /** The service name, e.g. "flipboard". */
    private String service;
    /** The user's id on the service. */
    private String userid;
    private List<Cookie> cookies;
    /** Whether the user confirmed the account's email address. */
    private boolean confirmedEmail;
    /** When the account was made, in seconds since the epoch; 0 when unknown. */
    private long dateCreated;
    /** The subscription the account holds on the service ("free"...); null when none. */
    private String subscriptionLevel;
    /** The user's bio on the service. */
    private String description;
    /** The large image shown behind the profile. */
    private String backgroundImageUrl;
    /** The profile's web address on the service. */
    private String profileUrl;

    /**
     * Leaves every reference null, confirmedEmail false and dateCreated 0.
     */
    public UserService() {
    }

    /**
     * Stores each argument without checks or copies; the cookies list is kept by reference, so
     * later changes to that list show through this object.
     */
    public UserService(String email, String name, String profileImageUrl, FeedSectionLink profileSection,
                       String screenname, String service, String userid, List<Cookie> cookies,
                       boolean confirmedEmail, long dateCreated, String subscriptionLevel,
                       String description, String backgroundImageUrl, String profileUrl) {
        this.email = email;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        this.profileSection = profileSection;
        this.screenname = screenname;
        this.service = service;
        this.userid = userid;
        this.cookies = cookies;
        this.confirmedEmail = confirmedEmail;
        this.dateCreated = dateCreated;
        this.subscriptionLevel = subscriptionLevel;
        this.description = description;
        this.backgroundImageUrl = backgroundImageUrl;
        this.profileUrl = profileUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public FeedSectionLink getProfileSection() {
        return profileSection;
    }

    public String getScreenname() {
        return screenname;
    }

    public void setScreenname(String screenname) {
        this.screenname = screenname;
    }

    public String getService() {
        return service;
    }

    public String getUserid() {
        return userid;
    }

    /** The account's cookies; empty when it has none. */
    public List<Cookie> getCookies() {
        // A null field yields the shared immutable empty list, so callers must not add to the
        // result; a non-null list is returned itself, not a copy.
        return cookies != null ? cookies : java.util.Collections.<Cookie>emptyList();
    }

    public boolean getConfirmedEmail() {
        return confirmedEmail;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public String getSubscriptionLevel() {
        return subscriptionLevel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rejects null and also admits subclasses.
        if (!(o instanceof UserService)) {
            return false;
        }
        UserService u = (UserService) o;
        // Compares the two primitives first, then each reference with Objects.equals, which treats
        // two nulls as equal. The raw cookies field is compared, so an instance with null cookies
        // and one with an empty list differ here, although getCookies returns an empty list for
        // both.
        return confirmedEmail == u.confirmedEmail && dateCreated == u.dateCreated
                && Objects.equals(email, u.email) && Objects.equals(name, u.name)
                && Objects.equals(profileImageUrl, u.profileImageUrl)
                && Objects.equals(profileSection, u.profileSection)
                && Objects.equals(screenname, u.screenname) && Objects.equals(service, u.service)
                && Objects.equals(userid, u.userid) && Objects.equals(cookies, u.cookies)
                && Objects.equals(subscriptionLevel, u.subscriptionLevel)
                && Objects.equals(description, u.description)
                && Objects.equals(backgroundImageUrl, u.backgroundImageUrl)
                && Objects.equals(profileUrl, u.profileUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same fourteen fields as equals, so equal instances hash alike. Name, profile
        // image, screen name and description have setters, and changing one changes the hash, so
        // an instance should not be changed while it is a key in a hash-based collection.
        return Objects.hash(email, name, profileImageUrl, profileSection, screenname, service, userid,
                cookies, confirmedEmail, dateCreated, subscriptionLevel, description,
                backgroundImageUrl, profileUrl);
    }
}
