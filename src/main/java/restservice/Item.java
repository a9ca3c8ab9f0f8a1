package restservice;

/**
 * An item handled by the application, known by its name.
 */
public class Item {

	/** The name of the item. */
	private final String name;

	/**
	 * The name is stored as given; null is not rejected.
	 */
	public Item(String name) {
		this.name = name;
	}

	/**
	 * Returns the name of the item.
	 */
	public String getName() {
		return this.name;
	}
}
