// Stand-in for com.gu:option 1.3 (not on Maven Central), the optional value DirectoryChooser 3.2 keeps its listener in.
package com.gu.option;

public final class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<T>(null);
    }

    public static <T> Option<T> some(T value) {
        return new Option<T>(value);
    }

    public static <T> Option<T> option(T value) {
        return new Option<T>(value);
    }

    public T get() {
        if (value == null) {
            throw new IllegalStateException("get() on none");
        }
        return value;
    }

    public void foreach(UnitFunction<T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}
