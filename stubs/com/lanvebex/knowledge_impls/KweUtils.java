// Stand-in for the platform's Knowledgeware utilities: Try (a done Future holding a value or an exception),
// Either, Maybe, tuples, a fluent map builder and the JSON builder factory.
package com.lanvebex.knowledge_impls;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class KweUtils {
	public static final JsonBuilderFactory jsonFact = Json.createBuilderFactory(null);

	@FunctionalInterface
	public interface ThrowingSupplier<T> {
		T get() throws Exception;
	}

	@FunctionalInterface
	public interface ThrowingFunction<T, R> {
		R apply(T t) throws Exception;
	}

	public static final class Try<T> implements Future<T> {
		public static final class Factory {
			public <T> Try<T> of(T value) {
				return new Try<>(value, null);
			}

			public <T> Try<T> of(ThrowingSupplier<? extends T> body) {
				try {
					return new Try<>(body.get(), null);
				} catch (Exception e) {
					return new Try<>(null, e);
				}
			}

			public <T> Try<T> failure(Exception e) {
				return new Try<>(null, e);
			}
		}

		public static final Factory m = new Factory();

		private final T _value;
		private final Exception _exc;

		private Try(T value, Exception exc) {
			_value = value;
			_exc = exc;
		}

		public boolean isSuccess() {
			return _exc == null;
		}

		public Exception exc() {
			return _exc;
		}

		/**
		 * Unlike the Future contract, where a failed computation surfaces as an
		 * ExecutionException, this get rethrows a RuntimeException unchanged and wraps any other
		 * exception in IllegalStateException.
		 */
		@Override
		public T get() {
			if (_exc instanceof RuntimeException)
				throw (RuntimeException) _exc;
			if (_exc != null)
				throw new IllegalStateException(_exc.getMessage(), _exc);
			return _value;
		}

		public T get(String failureMessage) {
			if (_exc != null)
				throw new IllegalStateException(failureMessage, _exc);
			return _value;
		}

		public <U> Try<U> map(ThrowingFunction<? super T, ? extends U> f) {
			return _exc != null ? m.failure(_exc) : m.of(() -> f.apply(_value));
		}

		public <U> Try<U> flatMap(ThrowingFunction<? super T, ? extends Try<U>> f) {
			if (_exc != null)
				return m.failure(_exc);
			try {
				return f.apply(_value);
			} catch (Exception e) {
				return m.failure(e);
			}
		}

		@Override
		public boolean cancel(boolean mayInterrupt) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return true;
		}

		@Override
		public T get(long timeout, TimeUnit unit) {
			return get();
		}

		@Override
		public String toString() {
			return _exc == null ? "Success(" + _value + ")" : "Failure(" + _exc + ")";
		}
	}

	public static final class Either<L, R> {
		public static final class Factory {
			public <L, R> Either<L, R> left(L value) {
				return new Either<>(value, null, false);
			}

			public <L, R> Either<L, R> right(R value) {
				return new Either<>(null, value, true);
			}
		}

		public static final Factory m = new Factory();

		private final L _left;
		private final R _right;
		private final boolean _isRight;

		private Either(L left, R right, boolean isRight) {
			_left = left;
			_right = right;
			_isRight = isRight;
		}

		public boolean isRight() {
			return _isRight;
		}

		public Optional<L> left() {
			return _isRight ? Optional.empty() : Optional.ofNullable(_left);
		}

		public Optional<R> right() {
			return _isRight ? Optional.ofNullable(_right) : Optional.empty();
		}

		@Override
		public String toString() {
			return _isRight ? "Right(" + _right + ")" : "Left(" + _left + ")";
		}
	}

	public static final class Maybe<T> {
		private final T _value;

		private Maybe(T value) {
			_value = value;
		}

		/** Empty for null. */
		public static <T> Maybe<T> of(T value) {
			return new Maybe<>(value);
		}

		public boolean isEmpty() {
			return _value == null;
		}

		public T get() {
			if (_value == null)
				throw new IllegalStateException("Empty Maybe");
			return _value;
		}
	}

	public static final class Tuple {
		public static final class Pair<A, B> {
			public final A x1;
			public final B x2;

			Pair(A x1, B x2) {
				this.x1 = x1;
				this.x2 = x2;
			}

			@Override
			public String toString() {
				return "(" + x1 + ", " + x2 + ")";
			}
		}

		public static final class Triple<A, B, C> {
			public final A x1;
			public final B x2;
			public final C x3;

			Triple(A x1, B x2, C x3) {
				this.x1 = x1;
				this.x2 = x2;
				this.x3 = x3;
			}

			@Override
			public String toString() {
				return "(" + x1 + ", " + x2 + ", " + x3 + ")";
			}
		}

		public static final class Quadruple<A, B, C, D> {
			public final A x1;
			public final B x2;
			public final C x3;
			public final D x4;

			Quadruple(A x1, B x2, C x3, D x4) {
				this.x1 = x1;
				this.x2 = x2;
				this.x3 = x3;
				this.x4 = x4;
			}

			@Override
			public String toString() {
				return "(" + x1 + ", " + x2 + ", " + x3 + ", " + x4 + ")";
			}
		}

		public static <A, B> Pair<A, B> make(A x1, B x2) {
			return new Pair<>(x1, x2);
		}

		public static <A, B, C> Triple<A, B, C> make(A x1, B x2, C x3) {
			return new Triple<>(x1, x2, x3);
		}

		public static <A, B, C, D> Quadruple<A, B, C, D> make(A x1, B x2, C x3, D x4) {
			return new Quadruple<>(x1, x2, x3, x4);
		}
	}

	public static final class MapWrapper<K, V> {
		private final Map<K, V> _map = new HashMap<>();

		public static <K, V> MapWrapper<K, V> build() {
			return new MapWrapper<>();
		}

		public MapWrapper<K, V> put(K key, V value) {
			_map.put(key, value);
			return this;
		}

		public Map<K, V> get() {
			return _map;
		}
	}
}
