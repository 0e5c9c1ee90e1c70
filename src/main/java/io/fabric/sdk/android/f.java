/*
 * Completion callback with a() for success and a(Exception) for failure; the shared instance d
 * ignores both.
 */
package io.fabric.sdk.android;

/**
 * 完成回调接口
 */
public interface f<T> {
    public void a();

    public void a(Exception exception);

    f d = new a_2();

    static final class a_2 implements f<Object> {
        private a_2() {
        }

        @Override
        public void a() {
        }

        @Override
        public void a(Exception e) {
        }
    }
}
