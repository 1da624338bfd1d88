/*
 * Holds the metadata map of one database row named by a RowKey and loads it lazily: the first
 * getValue or equals call runs a query on the key's table through FlipboardManager and
 * deserializes the stored blob. A missing row, a null blob or a failed query leaves an empty map,
 * so a row is queried at most once. toString reads the cached map without loading it.
 */
package flipboard.service;

import util.StringFormatter;
import util.MapUtil;

import java.util.Map;

import util.Logger;

import ui.CoreActionConfig;

/**
 * Caches the metadata blob stored in a database row.
 *
 */
public class ItemMetadata {
    /**
     * Set when the class is first initialized, so FlipboardManager.getInstanceOrNull must already
     * return an instance at that point.
     */
    static final Logger LOG = FlipboardManager.getInstanceOrNull().getLogger();

    RowKey key;
    /**
     * Null means not yet loaded; toString relies on that to print its placeholder.
     */
    Map<String, Object> metadata;

    public ItemMetadata(RowKey key) {
        this.key = key;
    }

    /** The metadata of an account's row in the accounts table. */
    public ItemMetadata(Account account) {
        this(new RowKey(account.getSectionKey(), account.getId()));
    }

    /**
     * Triggers the database load only while the cache is empty; after that, later calls reuse the
     * map.
     */
    private Map<String, Object> getMetadata() {
        if (metadata == null) {
            loadMetadata();
        }
        return metadata;
    }

    private void loadMetadata() {
        FlipboardManager.getInstanceOrNull().runDatabaseOperation(key.getTable(), new DatabaseOperation() {
            @Override
            public void execute() {
                try {
                    query(StringFormatter.format("select metadata from %s where id=?", table), String.valueOf(key.getId()));
                    if (cursor.moveToNext()) {
                        parseMetadata(getBlob("metaData"));
                    }
                } catch (Exception e) {
                    LOG.warn("Unexpected exception: %s loading %s.%d.metadata", e, table, key.getId());
                }

                if (metadata == null) {
                    // Guard against repeatedly retrying SQL operation that throws an exception.
                    metadata = new androidx.collection.ArrayMap<>();
                }
            }
        });
    }

    public Map<String, Object> getValue(String keyPath) {
        return MapUtil.getMap(getMetadata(), keyPath);
    }

    /**
     * A null blob yields an empty map, which still marks the row as loaded.
     */
    public void parseMetadata(byte[] bytes) {
        if (bytes != null) {
            metadata = CoreActionConfig.deserialize(bytes, Map.class);
        } else {
            metadata = new androidx.collection.ArrayMap<>();
        }
    }

    @Override
    public boolean equals(Object other) {
        // Loads both maps when needed and compares only their contents, so two rows with different
        // keys but equal metadata count as equal.
        return other instanceof ItemMetadata && getMetadata().equals(((ItemMetadata) other).getMetadata());
    }

    @Override
    public String toString() {
        // Copies the field to a local once, so the null check and the serialization both see the
        // same map, and it never starts a load.
        Map<String, Object> m = metadata;
        return m == null ? "<not loaded>" : CoreActionConfig.serialize(m);
    }

}
