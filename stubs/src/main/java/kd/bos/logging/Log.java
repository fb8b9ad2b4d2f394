// Stand-in for the host platform, written from this project's calls.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(Throwable e);

    void error(String message, Throwable e);
}
