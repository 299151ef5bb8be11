/*
 * Pairs a value with a success flag; the constructor is package-private, so only code in this
 * package creates instances.
 */
package unnamed;

public class Result<T> {

	final T value;
	final boolean succeeded;

	Result(T result, boolean success) {
		this.value = result;
		this.succeeded = success;
	}

	public boolean success() {
		return this.succeeded;
	}

	public T get() {
		return this.value;
	}
}
