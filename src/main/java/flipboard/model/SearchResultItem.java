/*
 * A plain public-field holder for one search result that callers read directly. The FEED_TYPE
 * constants are the feedType values the code names.
 */
package flipboard.model;

/**
 * One result of a section search (a topic, magazine, profile, story...), as the API server
 * sends it inside a search category.
 */
public class SearchResultItem {
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_STORY = "story";
    public static final String FEED_TYPE_KEYWORD_SEARCH = "keyword_search";

    /** The id of the section the result opens (a string or a number, as the server sends it). */
    public Object remoteid;
    public String title;
    public String description;
    /**
     * Compared against the FEED_TYPE constants; any other value is kept as sent.
     */
    public String feedType;
    public String service;
    public String imageURL;
    /** On a magazine result: the name of its author. */
    public String magazineAuthor;
    /** How a topic result may be customized (its kind of board), when the server says. */
    public String customizationType;
    /** In a flattened result list, the category the item came from and its title. */
    public String categoryList;
    /**
     * Pairs with categoryList, and both are null unless set.
     */
    public String categoryTitle;
    /** How high the result's group ([categoryList]) and sub-category are ranked; higher first. */
    public float categoryListWeight;
    /**
     * Defaults to 0, so a result sent with no weight ranks below any result with a positive one.
     */
    public float categoryWeight;
}
