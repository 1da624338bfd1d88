/*
 * TextView subclasses meet this through their inherited setText(CharSequence) method.
 */
package flipboard.gui;

/** A view that shows one text, whatever kind of text view it is. */
public interface FLTextIntf {
    void setText(CharSequence text);
}
