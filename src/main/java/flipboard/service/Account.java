/*
 * Account wraps one service's user data (a UserService) together with a Meta holding the selected
 * share targets, and presents it as a sidebar and content-drawer entry whose name, icon and
 * description all come from that user data. An account is built either directly from a UserService
 * or from a stored record. The record constructor prefers a serialized descriptor and metadata and
 * otherwise falls back to plain columns and an older metadata format. save() flags the metadata as
 * modified and hands the actual write to the store on the IO thread.
 */
package flipboard.service;

import flipboard.model.ContentDrawerListItem;
import flipboard.model.Cookie;
import flipboard.model.UserService;

import util.ObjectUtils;
import util.StringFormatter;

import java.util.List;
import java.util.Map;

import ui.CoreActionConfig;
import ui.ModelBase;

public class Account implements SidebarItem, ContentDrawerListItem {

    private final User store;

    /** Row ID of this account */
    private int id;

    /** Service-specific account information */
    private UserService user;

    /**
     * Starts as an empty Meta, so the older-format import path can assign selectedShareTargets
     * without creating one first.
     */
    Meta meta = new Meta();

    @Override
    public String getSectionKey() {
        return "accounts";
    }

    @Override
    public int getItemId() {
        return id;
    }

    public static class Meta extends ModelBase {
        public Map<String, Object> selectedShareTargets;
        /**
         * True from the moment save() is called until the store's write on the IO thread finishes;
         * it is ignored by equals and hashCode.
         */
        transient boolean modified;

        @Override
        public boolean equals(Object o) {
            if (o instanceof Meta) {
                return ObjectUtils.equal(((Meta) o).selectedShareTargets, this.selectedShareTargets);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Hashes only selectedShareTargets, matching equals; a null map gives 7 * 79 = 553.
            int i = 7;
            i = i * 79 + (selectedShareTargets != null ? selectedShareTargets.hashCode() : 0);
            return i;
        }
    }

    public Account(User store, UserService account) {
        this.store = store;
        user = account;
    }

    public List<Cookie> getCookies() {
        return user.getCookies();
    }

    public String getEmail() {
        return user.getEmail();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Account) {
            Account a = (Account) other;
            // The row id is not compared, so the same service data and metadata stored under two
            // ids counts as equal.
            return user.equals(a.user) && ObjectUtils.equal(meta, a.meta);
        }

        return false;
    }

    public int getId() {
        return id;
    }

    public String getProfileImageUrl() {
        return user.getProfileImageUrl();
    }

    @Override
    public String getDescription() {
        return user.getScreenname();
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public void setIsInvisible(boolean invisible) {

    }

    @Override
    public String getIcon() {
        return user.getProfileImageUrl();
    }

    /** The URL of the account's icon (its profile image). */
    public String getIconUrl() {
        return getIcon();
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public String getService() {
        return user.getService();
    }

    @Override
    public String getTitle() {
        return user.getName();
    }

    public Meta getMeta() {
        return meta;
    }

    @Override
    public int hashCode() {
        // Mirrors equals by leaving id out; with both fields null the result is 41 * (41 * 5) =
        // 8405.
        int hash = 5;
        hash = 41 * hash + (this.user != null ? this.user.hashCode() : 0);
        hash = 41 * hash + (this.meta != null ? this.meta.hashCode() : 0);
        return hash;
    }

    public String getScreenname() {
        return user.getScreenname();
    }

    public String getUserid() {
        return user.getUserid();
    }

    public String getSubscriptionLevel() {
        return user.getSubscriptionLevel();
    }

    public UserService getUserService() {
        return user;
    }

    public Account(User store, RecordReader r) {
        // Starts with no user; the fields are filled from the record below.
        this(store, (UserService) null);

        this.id = r.getInt("id");
        byte[] serializedUser = r.getBytes("descriptor");
        // Whether a descriptor exists decides both where the user data comes from and which
        // metadata format is read.
        boolean hasUserDescriptor = serializedUser != null;
        if (hasUserDescriptor) {
            user = CoreActionConfig.deserialize(serializedUser, UserService.class);
        }
        // Reached when there is no descriptor, or when deserializing it produced null.
        if (user == null) {
            // Create a minimal UserService structure based on the stored columns
            user = new UserService(r.getString("email"),
                    r.getString("name"),
                    r.getString("profile"),
                    null,
                    r.getString("screenName"),
                    r.getString("service"),
                    r.getString("serviceId"),
                    null,
                    false, 0L,
                    null, null, null, null);
        }
        byte[] serializedMeta = r.getBytes("metaData");
        // With a descriptor, missing metadata bytes keep the default empty Meta.
        if (hasUserDescriptor) {
            if (serializedMeta != null) {
                meta = CoreActionConfig.deserialize(serializedMeta, Meta.class);
            }
        } else {
            // Without a descriptor, parse the metadata in its older format and save it again
            ItemMetadata metadataImport = new ItemMetadata(this);
            metadataImport.parseMetadata(serializedMeta);
            meta.selectedShareTargets = metadataImport.getValue("selectedShareTargets");
            // Rewrites the record in the current format; the write is queued on the IO thread, so
            // the constructor returns before it completes.
            save();
        }
    }

    public void save() {
        // Set before scheduling so the flag stays true while the write is pending.
        meta.modified = true;
        FlipboardManager.getInstanceOrNull().runOnIoThread(new Runnable() {
            @Override
            public void run() {
                store.saveAccount(Account.this);
                // Cleared only after saveAccount returns, on the IO thread.
                meta.modified = false;
            }
        });
    }

    public String getServiceUserKey() {
        // Joins the service and user id with a colon, e.g. service "svc" and id "42" give
        // "svc:42".
        return getService() + ":" + getUserid();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        user.setProfileImageUrl(profileImageUrl);
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public void setName(String name) {
        user.setName(name);
    }

    public void setScreenname(String screenname) {
        user.setScreenname(screenname);
    }

    @Override
    public void setTitle(String title) {
        // The title always mirrors the user's name, so callers must change it through setName
        // instead.
        throw new RuntimeException("Cannot set title on an account!");
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // An account is not a folder, so it has no children to list.
        return null;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public String toString() {
        return StringFormatter.format("Account[%s:%s: %s: meta=%s]", user.getService(), user.getUserid(), user.getScreenname(), meta);
    }
}
