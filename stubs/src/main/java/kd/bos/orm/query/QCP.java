// Stand-in for the host platform, written from this project's calls.
package kd.bos.orm.query;

/**
 * Only three operators are named here; the platform's QCP defines more.
 */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
}
