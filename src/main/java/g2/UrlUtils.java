/*
 * Turns typed text into a URL or a search URL. resolveUrl trims the input first. Text with a
 * recognised scheme keeps it in lowercase, and its spaces are escaped only if the whole string is
 * a web URL. Space-free text that looks like a web URL is completed by URLUtil.guessUrl. Anything
 * else becomes a search URL from the template, or null when searching is not allowed.
 */
package g2;

import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UrlUtils {
   static final Pattern schemePattern = Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");
   private static final Pattern httpPattern = Pattern.compile("^http://(.*?)/?$");

   public static String resolveUrl(String searchTemplate, String input, boolean allowSearch) {
      input = input.trim();
      boolean hasSpace;
      // Only the space character (code 32) counts here, not tabs or other whitespace.
      if(input.indexOf(32) != -1) {
         hasSpace = true;
      } else {
         hasSpace = false;
      }

      Matcher matcher = schemePattern.matcher(input);
      if(matcher.matches()) {
         String scheme = matcher.group(1);
         String lowerScheme = scheme.toLowerCase();
         if(!lowerScheme.equals(scheme)) {
            input = lowerScheme + matcher.group(2);
         }

         if(hasSpace && Patterns.WEB_URL.matcher(input).matches()) {
            input = input.replace(" ", "%20");
         }

         return input;
      } else if(!hasSpace && Patterns.WEB_URL.matcher(input).matches()) {
         return URLUtil.guessUrl(input);
      } else {
         return allowSearch?URLUtil.composeSearchUrl(input, searchTemplate, "%s"):null;
      }
   }
}
