// Stand-in for the interface of the same name in the maker's commons library, which can't be had here: only the
// member this project calls.
package org.conqat.lib.commons.function;

/**
 * Consumes two values and may throw a checked exception of type {@code E}.
 */
@FunctionalInterface
public interface BiConsumerWithException<S, T, E extends Exception> {

	void accept(S s, T t) throws E;
}
