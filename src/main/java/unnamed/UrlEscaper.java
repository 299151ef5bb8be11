/*
 * Percent-encodes a URL or file path by decoding and then re-encoding each piece, so already
 * escaped input is not escaped twice. escape cuts off any #fragment and uses a regex to separate
 * an optional scheme, the path and the query. It then processes each path segment and each query
 * key and value with UTF-8 URLDecoder and URLEncoder and joins the pieces again. The fragment is
 * appended unchanged, and any exception makes the method return its input as is.
 */
package unnamed;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class UrlEscaper {

    private static final Pattern urlPattern = Pattern.compile("^(?<scheme>[a-zA-Z][a-zA-Z0-9+.-]*://)?(?<path>[^?]*)(\\?(?<query>.*))?$");
    private static final Pattern urlWithoutFragmentPattern = Pattern.compile("^(?<scheme>[a-zA-Z][a-zA-Z0-9+.-]*://)?(?<path>[^?#]*)(\\?(?<query>[^#]*))?$");

    public static String escape(String input) {
        try {
            // Extract fragment before processing
            String fragment = "";
            String workingUrl = input;
            // Only the first # splits, so "a#b#c" keeps the fragment "#b#c" unencoded.
            int hashIndex = input.indexOf('#');
            if (hashIndex >= 0) {
                fragment = input.substring(hashIndex);
                workingUrl = input.substring(0, hashIndex);
            }

            String scheme = "";
            String path = workingUrl;
            String query = "";

            final var matcher = urlWithoutFragmentPattern.matcher(workingUrl);
            if (matcher.matches()) {
                scheme = matcher.group("scheme") != null ? matcher.group("scheme") : "";
                path = matcher.group("path") != null ? matcher.group("path") : "";
                query = matcher.group("query") != null ? matcher.group("query") : "";
            }

            // Normalize Windows path separators before splitting on "/",
            // only when there is no scheme.
            if (scheme.isEmpty()) {
                path = path.replace("\\", "/");
            }

            // Process path: decode, then encode segments individually (a "+" in a path is a plus sign)
            final var pathSegments = path.split("/");
            final var encodedPath = new StringBuilder();
            for (int i = 0; i < pathSegments.length; i++) {
                if (i > 0) encodedPath.append("/");
                // Turning + into %2B before decoding stops URLDecoder from reading it as a space:
                // "a+b%20c" decodes to "a+b c".
                String segment = URLDecoder.decode(pathSegments[i].replace("+", "%2B"), StandardCharsets.UTF_8);
                // URLEncoder writes spaces as + and a literal plus as %2B, so "a+b c" ends up as
                // "a%2Bb%20c". Characters such as ':' and '~' are also percent-encoded here.
                segment = URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
                // a host's port and a drive letter keep their colon
                if ((i == 0 && !scheme.isEmpty()) || pathSegments[i].matches("[a-zA-Z]:")) {
                    segment = segment.replace("%3A", ":");
                }
                encodedPath.append(segment);
            }

            // Process query string if present
            String encodedQuery = "";
            if (!query.isEmpty()) {
                final var queryParams = query.split("&");
                var queryEncoder = new StringBuilder();
                for (int i = 0; i < queryParams.length; i++) {
                    if (i > 0) queryEncoder.append("&");

                    // Only the first = splits, so later ones stay in the value and are encoded as
                    // %3D. A parameter without = is written back without one.
                    final var keyValue = queryParams[i].split("=", 2);
                    // Unlike path segments, + here decodes to a space: "q=a+b" decodes to "a b",
                    // encodes to "a+b" and finally becomes "q=a%20b".
                    queryEncoder.append(URLEncoder.encode(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), StandardCharsets.UTF_8));
                    if (keyValue.length > 1) {
                        queryEncoder.append("=");
                        queryEncoder.append(URLEncoder.encode(URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8), StandardCharsets.UTF_8));
                    }
                }
                // Every + left at this point came from a space, since a literal plus was encoded
                // as %2B.
                encodedQuery = "?" + queryEncoder.toString().replace("+", "%20");
            }

            // Reassemble encoded URL with preserved fragment
            return scheme + encodedPath.toString() + encodedQuery + fragment;

        } catch (Exception e) {
            // If processing fails, return original input
            return input;
        }
    }
}
