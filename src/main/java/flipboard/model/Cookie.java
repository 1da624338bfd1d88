/*
 * Holds one cookie's fields with value equality over all five, so equal cookies match in sets and
 * maps. toHeaderValue renders only the name and value pair.
 */
package flipboard.model;

/**
 * A cookie a service account holds (e.g. a sign-in cookie), sent along with requests made for the
 * account.
 */
public class Cookie {
    public String name;
    public String value;
    public String domain;
    public String path;
    /** When the cookie expires, in seconds since the epoch; 0 for a session cookie. */
    public long expires;

    public Cookie() {
    }

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The cookie as a Cookie request header value, "name=value". */
    public String toHeaderValue() {
        // For new Cookie("sid", "abc") this gives sid=abc; domain, path and expiry stay out of the
        // header.
        return name + "=" + value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Cookie)) {
            return false;
        }
        Cookie c = (Cookie) o;
        // Objects.equals treats two nulls as equal, so cookies from the two-argument constructor
        // match when their names and values do.
        return java.util.Objects.equals(name, c.name) && java.util.Objects.equals(value, c.value)
                && java.util.Objects.equals(domain, c.domain) && java.util.Objects.equals(path, c.path)
                && expires == c.expires;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, value, domain, path, expires);
    }
}
