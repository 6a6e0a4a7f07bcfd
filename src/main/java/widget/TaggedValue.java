package widget;

/**
 * Holder that pairs a value with an integer tag.
 */
public class TaggedValue {
	public int tag;

	public Object value;
}
