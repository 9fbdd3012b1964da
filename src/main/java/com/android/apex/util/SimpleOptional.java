/*
 * Wraps a non-null value that may be absent. All empty instances share one object, and equality,
 * hashing and text depend only on the wrapped value.
 */
package com.android.apex.util;

import java.util.NoSuchElementException;
import java.util.Objects;

/** Simplified version of Optional */
public final class SimpleOptional<T> {

  /**
   * Shared across all type parameters; empty() casts it, which is sound because it holds no value.
   */
  private static final SimpleOptional<?> EMPTY = new SimpleOptional<>();

  private final T value;

  private SimpleOptional() {
    value = null;
  }

  /**
   * Throws NullPointerException on null, so of(null) fails; ofNullable handles values that may be
   * absent.
   */
  private SimpleOptional(T value) {
    Objects.requireNonNull(value);
    this.value = value;
  }

  public static <T> SimpleOptional<T> empty() {
    @SuppressWarnings("unchecked") SimpleOptional<T> t = (SimpleOptional<T>) EMPTY;
    return t;
  }

  public static <T> SimpleOptional<T> of(T value) {
    return new SimpleOptional<>(value);
  }

  public static <T> SimpleOptional<T> ofNullable(T value) {
    return value == null ? empty() : of(value);
  }

  public T get() {
    if (value == null) {
      throw new NoSuchElementException("No value present");
    }
    return value;
  }

  public boolean isPresent() {
    return value != null;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SimpleOptional)) {
      return false;
    }
    SimpleOptional other = (SimpleOptional) obj;
    return Objects.equals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return value != null ? String.format("Optional[%s]", value) : "Optional.empty";
  }
}
