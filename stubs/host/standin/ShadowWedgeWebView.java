package standin;

import android.webkit.WebView;

import org.apache.commons.lang3.StringEscapeUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in (tests' and start's class path only), not app code. Robolectric's WebView runs no
 * script, so this shadow plays the script engine of the SDK's wedge WebView: the one that registered
 * a JavaScript interface named "MyHandler" (every other web view, such as Cordova's, is left as
 * Robolectric has it). Loading "file:///android_asset/pinpad.html" starts a PinpadHost session, and
 * each "javascript:hooks.<command>(<args>)" is parsed the way WedgeInterface.buildJavascriptCommand
 * writes it (single-quoted ECMAScript-escaped strings, null, numbers) and handed to that session,
 * which answers later through MyHandler's bridge methods. Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowWedgeWebView extends ShadowWebView {
    private static final String PAGE = "file:///android_asset/pinpad.html";
    private static final String HOOKS = "javascript:hooks.";

    private PinpadHost host;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);

        Object bridge = getJavascriptInterface("MyHandler");
        if (bridge == null || url == null) {
            return;
        }
        if (url.equals(PAGE)) {
            host = PinpadHost.load(bridge);
        } else if (host != null && url.startsWith(HOOKS) && url.endsWith(")")) {
            int open = url.indexOf('(');
            host.command(url.substring(HOOKS.length(), open), parseArguments(url.substring(open + 1, url.length() - 1)));
        }
    }

    /** "'a\'b',null,12" gives [a'b, null, 12]: strings unescaped, null as null, anything else as written. */
    static List<String> parseArguments(String text) {
        List<String> args = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '\'') {
                StringBuilder quoted = new StringBuilder();
                i++;
                while (text.charAt(i) != '\'') {
                    if (text.charAt(i) == '\\') {
                        quoted.append(text.charAt(i++));
                    }
                    quoted.append(text.charAt(i++));
                }
                i++;
                args.add(StringEscapeUtils.unescapeEcmaScript(quoted.toString()));
            } else {
                int end = text.indexOf(',', i);
                if (end < 0) {
                    end = text.length();
                }
                String token = text.substring(i, end);
                args.add(token.equals("null") ? null : token);
                i = end;
            }
            // skip the comma between arguments
            i++;
        }
        return args;
    }
}
