package recycler;

/**
 * An adapter that reports item taps to an ItemClickListener. Adapters implement one of the two
 * setter names; setOnItemClickListener hands on to setClickListener.
 */
public interface ClickableAdapter {
    default void setOnItemClickListener(ItemClickListener listener) {
        setClickListener(listener);
    }

    default void setClickListener(ItemClickListener listener) {
    }
}
