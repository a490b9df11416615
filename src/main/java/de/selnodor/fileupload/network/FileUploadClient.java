/*
 * Talks to the upload site's pages and upload endpoint through one shared HTTP client whose cookie
 * store carries the login session. login posts the credentials and then loads the home page, where
 * parseFolders decides success, stores the member id and stamps lastLoginTime. listFiles,
 * downloadFile and refreshFolders log in again first when that stamp is more than 15 minutes old,
 * but upload does not check it. upload sends a multipart form through ProgressBody and turns the
 * JSON reply into an UploadRecord, and downloadFile scrapes a file's link page into the same
 * record shape via fillLinks. Page data is pulled out with regular expressions, so the parsers
 * depend on the exact HTML markup.
 */
package de.selnodor.fileupload.network;

import android.text.Html;

import de.selnodor.errors.AbortedException;
import de.selnodor.errors.DataException;
import de.selnodor.errors.NetworkException;
import de.selnodor.fileupload.model.FolderEntry;
import de.selnodor.fileupload.model.Gallery;
import de.selnodor.fileupload.model.UploadRecord;
import de.selnodor.fileupload.util.AnalyticsEvents;
import de.selnodor.net.WebClient;
import de.selnodor.shared.util.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadClient extends WebClient {
    /**
     * Member number taken from the upload URL on the home page by parseFolders; upload puts it
     * into the member upload URL, so a member upload relies on an earlier successful login or
     * refresh.
     */
    private String memberId;
    /**
     * Epoch milliseconds of the last successful folder parse; 0 means none, and logout resets it
     * to 0 so that isLoggedIn turns false.
     */
    private long lastLoginTime = 0;
    private static FileUploadClient instance;
    /**
     * 15 minutes, that is 900000 ms.
     */
    private static final long SESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(15);
    /**
     * Finds the opening tag of the select named type; its options are the folders, and its
     * presence is one of the two signs of a logged-in page.
     */
    private static final Pattern TYPE_SELECT_PATTERN  = Pattern.compile("<select[^>]*name=['\"]type['\"]");
    /**
     * Captures an option's numeric value in group 1 and its label text in group 2; it is only
     * applied to the slice of HTML inside the type select.
     */
    private static final Pattern FOLDER_OPTION_PATTERN = Pattern.compile("<option[^>]+value=['\"](\\d+)['\"][^>]*>([^<]+)</");
    /**
     * Captures the member number from a single-quoted upload.php URL, the second sign of a
     * logged-in page.
     */
    private static final Pattern UPLOAD_URL_PATTERN = Pattern.compile("'https?://[^']+\\.file-upload\\.net/upload\\.php\\?member=(\\d+)'");
    /**
     * Matches one file row: group 1 is the download link text, groups 2 to 4 are the next three
     * cells (the third ending in MB), and group 5 is the href of the row's complete.php link.
     */
    private static final Pattern FILE_ROW_PATTERN = Pattern.compile("<a[^>]+href=\"[^\"]+/download-\\d+/[^\"]+\"[^>]*>([^<]+)</a>[^<]*</td>[^<]*<td>([^<]+)</td>[^<]*<td>([^<]+\\s*MB)</td>[^<]*<td>([^<]+)</td>[^<]*<td align=\"right\">[^<]*<a[^>]+href=\"(https://www.file-upload.net/complete.php[^\"]+)\"[^>]*>[^<]*");
    /**
     * DOTALL lets the lazy gaps span line breaks; group 1 is the file_download heading, group 2
     * the download id, and groups 3 and 4 the delete id and key, of which only group 4 is used.
     */
    private static final Pattern LINK_INFO_PATTERN = Pattern.compile("<h2[^>]+class=['\"]file_download['\"]>([^<]+)</h2>.+?<input[^>]+value=['\"]https://www.file-upload.net/download-(\\d+)/[^\"]+['\"].+?<input[^>]+value=['\"]https://www.file-upload.net/delete-(\\d+)/([^\"]+)\\.html['\"]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private FileUploadClient() {
        httpClient = new DefaultHttpClient();
        httpClient.setCookieStore(new BasicCookieStore());
        // Connections are not kept alive between requests; the login session is carried by the
        // cookies set above.
        httpClient.setReuseStrategy(new NoConnectionReuseStrategy());
        httpClient.setRedirectHandler(new RedirectPolicy());
        httpClient.addRequestInterceptor(new AcceptEncodingInterceptor());
        HttpProtocolParams.setUserAgent(httpClient.getParams(), "Mozilla/5.0 (Linux; Android 5.0.2; Nexus 10 Build/LRX22G) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.93 Safari/537.36");
        // Allows redirect chains that revisit a URL, which HttpClient would otherwise stop with a
        // circular-redirect error.
        httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
    }

    /**
     * Creates the instance on the first call; all later callers share its cookie store, member id
     * and login timestamp.
     */
    public static FileUploadClient getInstance() {
        if (instance == null)
            instance = new FileUploadClient();
        return instance;
    }

    /**
     * Expands the placeholder templates into the four link forms. Example: id 123, filename a.zip
     * and did x9 give download-123/a.zip.html for the main, BBCode and HTML links and
     * delete-123/x9.html for the delete link. The filename is inserted as given, without URL
     * encoding.
     */
    private void fillLinks(UploadRecord ret, String filename, String id, String did) {
        ret.setMainUrl("https://www.file-upload.net/download-${id}/${filename}.html"
                .replace("${id}", id).replace("${filename}", filename));
        ret.setBbcode("[URL=https://www.file-upload.net/download-${id}/${filename}.html]${filename}[/URL]"
                .replace("${id}", id).replace("${filename}", filename));
        ret.setHtml("<a href=\"https://www.file-upload.net/download-${id}/${filename}.html\">${filename}</a>"
                .replace("${id}", id).replace("${filename}", filename));
        ret.setDeleteLink("https://www.file-upload.net/delete-${id}/${did}.html"
                .replace("${id}", id).replace("${did}", did));
    }

    private List<Gallery> parseFolders(String html) throws LoginException {
        List<Gallery> ret = new ArrayList<>();
        Matcher tselMatcher = TYPE_SELECT_PATTERN.matcher(html);
        Matcher murlMatcher = UPLOAD_URL_PATTERN.matcher(html);

        // Both the folder selector and the member upload URL must appear; a page without them
        // counts as a failed login, is reported to analytics and is thrown as LoginException.
        if (!tselMatcher.find() || !murlMatcher.find()) {
            AnalyticsEvents.logCustomFlag(false);
            throw new LoginException("Login failed! Wrong credentials!");
        }

        // Only the text from the select's start up to the next </select> is scanned, so options of
        // other selects are ignored; a closing tag must follow the select.
        Matcher optionMatcher = FOLDER_OPTION_PATTERN
                .matcher(html.substring(
                        tselMatcher.start(),
                        html.indexOf("</select>", tselMatcher.start())));
        while (optionMatcher.find()) {
            long folderId = Long.parseLong(optionMatcher.group(1));
            // Options with value 0 are left out of the returned list.
            if(folderId == 0)
                continue;
            // Html.fromHtml decodes entities in the label, so &amp; becomes &.
            String name =  Html.fromHtml(optionMatcher.group(2)).toString();
            ret.add(new Gallery(folderId, name)) ;
        }
        // Because the member id and timestamp are set only here, every call that reaches this
        // point counts as a fresh login, including refreshFolders.
        memberId = murlMatcher.group(1);
        AnalyticsEvents.logCustomFlag(true);
        lastLoginTime = System.currentTimeMillis();
        return ret;
    }

    private List<FolderEntry> parseFileList(String html) {
        List<FolderEntry> ret = new ArrayList<>();
        // A page with no matching row gives an empty list rather than an error.
        Matcher matcher = FILE_ROW_PATTERN.matcher(html);
        while (matcher.find()) {
            ret.add(new FolderEntry(
                    matcher.group(1).trim(),
                    matcher.group(2).trim(),
                    matcher.group(3).trim(),
                    matcher.group(4).trim(),
                    matcher.group(5)
            ));
        }
        return ret;
    }

    /**
     * Rebuilds the link set of an existing upload from its info page, and throws
     * ResponseParseException when the page does not match LINK_INFO_PATTERN.
     */
    private UploadRecord parseLinkInfo(String html) throws ResponseParseException {
        Matcher matcher = LINK_INFO_PATTERN.matcher(html);
        if (!matcher.find()) {
            throw new ResponseParseException("Error parsing HTML link info");
        }
        UploadRecord ret = new UploadRecord();
        // The download id is also used as the id in the delete link, combined with the delete key
        // from group 4.
        fillLinks(ret, matcher.group(1).trim(), matcher.group(2).trim(), matcher.group(4).trim());
        return ret;
    }

    /**
     * Expects a JSON object whose error field is ok, plus origname, id and p; a missing field
     * raises JSONException, which is wrapped. Example:
     * {"error":"ok","origname":"a.zip","id":"123","p":"x9"} yields download-123/a.zip.html and
     * delete-123/x9.html.
     */
    private UploadRecord parseUploadResponse(String json) throws ResponseParseException {
        UploadRecord ret = new UploadRecord();
        try {
            JSONObject obj = new JSONObject(json);
            // Any other status text goes into the message; this exception is not a JSONException,
            // so it passes the catch below unchanged.
            if (!"ok".equals(obj.getString("error")))
                throw new ResponseParseException("Upload status '" + obj.getString("error") + "'");
            fillLinks(ret, obj.getString("origname"), obj.getString("id"), obj.getString("p"));
        } catch (JSONException ex) {
            throw new ResponseParseException("Error parsing upload response!", ex);
        }
        // Only fresh uploads get a timestamp here; downloadFile does not set one.
        ret.setTimestamp(new Date());
        return ret;
    }

    /**
     * Loads a file's link info page and returns its links as an UploadRecord; only the HTML page
     * is read.
     */
    public UploadRecord downloadFile(FolderEntry e, String username, String password) throws AbortedException, DataException, LoginException, ResponseParseException {
        try {
            if (!isLoggedIn())
                login(username, password);
            HttpGet get = new HttpGet(e.getLinkInfoUrl());
            HttpResponse response = httpClient.execute(get, httpContext);
            // The body is read before the status check, so the entity is consumed on error
            // statuses too.
            String html = readResponse(get, response, null);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new DataException("Connection failed! " + response.getStatusLine().getStatusCode());
            }
            return parseLinkInfo(html);

        } catch (UnsupportedEncodingException ex) {
            throw new DataException("Error accessing the internet!", ex);
        } catch (ClientProtocolException ex) {
            throw new DataException("Error accessing the internet!", ex);
        } catch (IOException ex) {
            throw new DataException("Error accessing the internet!", ex);
        }
    }

    /**
     * Returns the parsed links together with the given filename and length.
     */
    public UploadRecord upload(InputStream in, String contentType, String filename, String mail, String type, long length, boolean keepFilename, ProgressListener listener) throws UploadException, AbortedException, ResponseParseException {
        // A null or empty type means an anonymous upload to the plain URL; otherwise type is sent
        // as the same folder id field that listFiles posts.
        boolean memberUpload = !(type == null || type.length() == 0);
        HttpPost post = new HttpPost(memberUpload ? "https://up.file-upload.net/upload.php?member=" + memberId :
                "https://up.file-upload.net/upload.php");
        try {
            MultipartEntity multipartEnt
                    = new MultipartEntity(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);
            org.apache.http.entity.mime.content.InputStreamBody fileBody
                    = new org.apache.http.entity.mime.content.InputStreamBody(in, contentType, filename);
            // The file part goes through ProgressBody, so progress is reported and a cancel can
            // stop the write; length becomes that part's content length.
            multipartEnt.addPart("file", new ProgressBody(contentType, fileBody, listener, this, length));
            if (memberUpload)
                multipartEnt.addPart("type", new org.apache.http.entity.mime.content.StringBody(type));
            multipartEnt.addPart("filename", new org.apache.http.entity.mime.content.StringBody(filename));
            // down is 1 when keepFilename is true and 0 otherwise.
            multipartEnt.addPart("down", new org.apache.http.entity.mime.content.StringBody(keepFilename ? "1" : "0"));
            // mail is sent only when it contains non-whitespace text.
            if (mail != null && mail.trim().length() > 0)
                multipartEnt.addPart("mail", new org.apache.http.entity.mime.content.StringBody(mail));

            post.setEntity(multipartEnt);
            HttpResponse response = httpClient.execute(post, httpContext);
            // On a non-200 status the body is consumed to release the connection before throwing.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                response.getEntity().consumeContent();
                throw new UploadException("Network error while uploading image! HTTP Status: " + response.getStatusLine().getStatusCode());
            }
            String body = readResponse(post, response, null);

            UploadRecord ret = parseUploadResponse(body);
            ret.setFilename(filename);
            ret.setFilesize(length);
            return ret;

        } catch (NetworkException e) {
            if(!post.isAborted())
                post.abort();
            throw new AbortedException(e);
        } catch (ClientProtocolException ex) {
            throw new UploadException("Network error while uploading image!", ex);
        } catch (IOException ex) {
            throw new UploadException("Network error while uploading image!", ex);
        }
    }

    /**
     * Posts to the member page and scrapes file rows. Folder ids above 0 add the folder-selection
     * form, while an id of 0 or less posts with no form body.
     */
    public List<FolderEntry> listFiles(Gallery uploadFolder, String username, String password) throws DataException, AbortedException, LoginException {
        try {
            if (!isLoggedIn())
                login(username, password);
            HttpPost post = new HttpPost("https://www.file-upload.net/member.php");

            if (uploadFolder.getId() > 0) {
                List<BasicNameValuePair> params = new ArrayList<>(3);
                params.add(new BasicNameValuePair("type", "" + uploadFolder.getId()));
                params.add(new BasicNameValuePair("meinebilder", ""));
                params.add(new BasicNameValuePair("submit", "Ausw\u00e4hlen"));
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }
            HttpResponse response = httpClient.execute(post, httpContext);
            String html = readResponse(post, response, null);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new DataException("Connection failed! " + response.getStatusLine().getStatusCode());
            }
            return parseFileList(html);

        } catch (UnsupportedEncodingException ex) {
            throw new DataException("Error accessing the internet!", ex);
        } catch (ClientProtocolException ex) {
            throw new DataException("Error accessing the internet!", ex);
        } catch (IOException ex) {
            throw new DataException("Error accessing the internet!", ex);
        }
    }

    /**
     * Posts the credentials, then loads the home page. Success is decided by parseFolders, because
     * a 200 status on the login POST alone does not prove the credentials.
     */
    public List<Gallery> login(String username, String password) throws AbortedException, DataException, LoginException {
        try {
            List<BasicNameValuePair> params = new ArrayList<>(4);
            params.add(new BasicNameValuePair("name", username));
            params.add(new BasicNameValuePair("pw", password));
            // submit.x and submit.y are the click coordinates an image submit button sends; 0,0
            // imitates a click.
            params.add(new BasicNameValuePair("submit.x", "0"));
            params.add(new BasicNameValuePair("submit.y", "0"));


            HttpPost post = new HttpPost("https://www.file-upload.net/login.php");
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = httpClient.execute(post, httpContext);
            // The body is read only to consume the entity before the next request on this client.
            readResponse(post, response, null);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new DataException("Connection failed! " + response.getStatusLine().getStatusCode());
            }
            HttpGet get = new HttpGet("https://www.file-upload.net");
            response = httpClient.execute(get, httpContext);
            // The home page status is not checked; a wrong page simply fails in parseFolders with
            // LoginException.
            String body = readResponse(get, response, null);
            return parseFolders(body);

        } catch (UnsupportedEncodingException ex) {
            throw new DataException("Error accessing the internet!", ex);
        } catch (ClientProtocolException ex) {
            throw new DataException("Error accessing the internet!", ex);
        } catch (IOException ex) {
            throw new DataException("Error accessing the internet!", ex);
        }
    }

    /**
     * GETs a URL and discards the body; both branches consume the entity so the connection is
     * released.
     */
    public void visitUrl(String url) throws DataException {
        try {
            HttpGet get = new HttpGet(url);
            HttpResponse response = httpClient.execute(get, httpContext);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                response.getEntity().consumeContent();
                throw new DataException("Connection failed! " + response.getStatusLine().getStatusCode());
            }
            response.getEntity().consumeContent();

        } catch (UnsupportedEncodingException ex) {
            throw new DataException("Error accessing the internet!", ex);
        } catch (ClientProtocolException ex) {
            throw new DataException("Error accessing the internet!", ex);
        } catch (IOException ex) {
            throw new DataException("Error accessing the internet!", ex);
        }
    }

    /**
     * When the session has timed out, login already loads the home page once, and the second load
     * here renews lastLoginTime again through parseFolders. Errors from login propagate from
     * outside the try.
     */
    public List<Gallery> refreshFolders(String username, String password) throws AbortedException, DataException, LoginException {
        if (!isLoggedIn())
            login(username, password);

        try {
            HttpGet get = new HttpGet("https://www.file-upload.net");
            HttpResponse response = httpClient.execute(get, httpContext);
            return parseFolders(readResponse(get, response, null));
        } catch (IOException ex) {
            throw new DataException("Error accessing the internet!", ex);
        }
    }

    /**
     * Clears the session cookies and the login time; memberId keeps its last value.
     */
    public void logout() {
        httpClient.getCookieStore().clear();
        lastLoginTime = 0;
    }

    // a login is considered valid for the session timeout after the last successful one
    public boolean isLoggedIn() {
        // Example: after a login at time t, this returns true up to t+899999 ms and false from
        // t+900000 ms, when the next listing, link or folder call logs in again.
        return System.currentTimeMillis() - lastLoginTime < SESSION_TIMEOUT_MS;
    }

    @Override
    protected long estimateLength() {
        // A constant, not measured from any request or response.
        return 20000;
    }
}
