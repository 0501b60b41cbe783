/*
 * Holds one non-final static relative page path, en/index.php by default.
 */
package app.core;

public final class PageUrls
{
    public static String INDEX_PATH = "en/index.php";
}
