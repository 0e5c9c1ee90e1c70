package io.fabric.sdk.android;

/**
 * The logger that b implements: a(int) tells whether a priority is printed; the others log a
 * message at one priority each.
 */
public interface k {
    boolean a(int level);

    void a(String tag, String text, Throwable throwable);

    void b(String tag, String text, Throwable throwable);

    void c(String tag, String text, Throwable throwable);

    void a(String tag, String text);

    void b(String tag, String text);

    void c(String tag, String text);

    void d(String tag, String text);

    void e(String tag, String text);

    void f(String tag, String text);
}
