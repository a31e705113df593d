package quadetia;

import java.util.Locale;

public enum UriScheme {
    /**
     * UNKNOWN's prefix is just "://", and detect returns UNKNOWN for any input that matches no
     * other scheme.
     */
    FILE("file"), ASSETS("assets"), UNKNOWN("");

    private String scheme;
    private String prefix;

    UriScheme(String s) {
        this.scheme = s;
        this.prefix = s + "://";
    }

    private boolean hasPrefix(String uri) {
        return uri.toLowerCase(Locale.US).startsWith(this.prefix);
    }

    // 判断路径
    public static UriScheme detect(String uri) {
        if (uri != null)
            for (UriScheme value : values())
                if (value.hasPrefix(uri))
                    return value;
        return UNKNOWN;
    }

    public String stripPrefix(String uri) {
        if (hasPrefix(uri)) {
            return uri.substring(prefix.length());
        }
        throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, scheme));
    }
}
