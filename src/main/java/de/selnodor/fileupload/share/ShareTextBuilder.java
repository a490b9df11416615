/*
 * Joins a list of upload records into one string, one output format per method. Each method puts
 * the separator only between entries. All three use the same loop and differ only in which
 * UploadRecord accessor they append.
 */
package de.selnodor.fileupload.share;

import de.selnodor.fileupload.model.UploadRecord;

import java.util.List;

public class ShareTextBuilder
{
    public static String buildMainText(List<UploadRecord> records, String separator)
    {
        StringBuffer resultText = new StringBuffer();

        for (UploadRecord rec : records)
        {
            // The separator is added only once the buffer has text, e.g. texts "a" and "b" with
            // "\n" give "a\nb"; an empty list gives an empty string.
            if (resultText.length() > 0)
            {
                resultText.append(separator);
            }
            resultText.append(rec.getMainUrl(true));
        }

        return resultText.toString();
    }

    public static String buildBBCodeText(List<UploadRecord> records, String separator)
    {
        StringBuffer resultText = new StringBuffer();

        for (UploadRecord rec : records)
        {
            if (resultText.length() > 0)
            {
                resultText.append(separator);
            }
            resultText.append(rec.getBbcode(true));
        }

        return resultText.toString();
    }

    public static String buildHtmlText(List<UploadRecord> records, String separator)
    {
        StringBuffer resultText = new StringBuffer();

        for (UploadRecord rec : records)
        {
            if (resultText.length() > 0)
            {
                resultText.append(separator);
            }
            resultText.append(rec.getHtml(true));
        }

        return resultText.toString();
    }
}
