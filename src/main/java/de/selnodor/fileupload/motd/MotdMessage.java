/*
 * Gson model of the message-of-the-day JSON; each field is filled from the key named in its
 * SerializedName. isValid decides whether the text may be shown: it needs a date plus validityDays
 * still in the future, a non-empty message and a positive id. The localized text is chosen by the
 * default locale's country code in lowercase.
 */
package de.selnodor.fileupload.motd;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MotdMessage
{
    @SerializedName("id")
    private long id;

    @SerializedName("message")
    private String message;

    @SerializedName("localizedMessages")
    private Map<String, String> localizedMessages;

    @SerializedName("latestVersionCode")
    private long latestVersionCode;

    @SerializedName("minimumVersionCode")
    private long minimumVersionCode;

    @SerializedName("date")
    private Date date;

    @SerializedName("validityDays")
    private long validityDays;

    public long getId()
    {
        return id;
    }

    public String getMessage()
    {
        return message;
    }

    public long getLatestVersionCode()
    {
        return latestVersionCode;
    }

    public long getMinimumVersionCode()
    {
        return minimumVersionCode;
    }

    /**
     * Example: a date at noon with validityDays 3 stays valid until just before noon three days
     * later; with validityDays 0 the message has already expired once its date has passed.
     */
    public boolean isValid()
    {
        long validMillis = TimeUnit.DAYS.toMillis(validityDays);
        // A message id of 0 never counts as valid, which matches the default of 0 used for the
        // last shown id.
        // A message without a date is not valid.
        return (date != null && date.getTime() + validMillis > System.currentTimeMillis()) &&
                (!TextUtils.isEmpty(message)) &&
                (id > 0);
    }

    /**
     * Example: the default locale de_DE gives country "DE", so the key looked up is "de".
     */
    public boolean hasLocalizedMessage() {
        return (localizedMessages != null) &&
                (localizedMessages.containsKey(Locale.getDefault().getCountry().toLowerCase()));
    }

    /**
     * Call only after hasLocalizedMessage returned true; otherwise the map may be null and this
     * throws, or the key may be missing and this returns null.
     */
    public String getLocalizedMessage() {
        return localizedMessages.get(Locale.getDefault().getCountry().toLowerCase());
    }
}
