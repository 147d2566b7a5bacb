package audio;

import android.text.Html;
import android.text.Spanned;

/**
 * Formats a string of html text.
 */
public class HtmlText
{
    /**
     * Strips a CDATA wrapper and parses the html string into styled text.
     * @param htmlText html text, optionally wrapped in CDATA
     * @return the parsed text
     */
    public static Spanned toSpanned(String htmlText) {
        // Only the first CDATA opener is removed, but every closing marker is removed once the
        // text ends with one.
        if (htmlText.startsWith("<![CDATA[")) {
            htmlText = htmlText.replaceFirst("<!\\[CDATA\\[", "");
        }
        if (htmlText.endsWith("]]>")) {
            htmlText = htmlText.replaceAll("]]>", "");
        }

        htmlText = "<html><head></head><body>" + htmlText;
        htmlText += "</body><html>";

        return Html.fromHtml(htmlText);
    }
}
