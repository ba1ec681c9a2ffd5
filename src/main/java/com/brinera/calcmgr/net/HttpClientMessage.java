package com.brinera.calcmgr.net;

import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * A class for posting messages. It contains supporting methods such as setting request
 * headers, parameters and reading response using a http post.
 */
public class HttpClientMessage extends HttpClient {
  protected static CalcMgrLogger logger = CalcMgrLogger.getLogger(HttpClientMessage.class.getName());

  public final static String HTML_CONTENT_TYPE = "text/html; charset=UTF-8";

  public final static String XML_CONTENT_TYPE = "text/xml; charset=UTF-8";

  public final static String FORM_URL_TYPE_UTF8 = "application/x-www-form-urlencoded;charset=UTF-8";

  public final static String ZIP_CONTENT_TYPE = "application/x-gzip";

  public final static String IMAGE_PNG_CONTENT_TYPE = "image/png";

  public final static String PDF_CONTENT_TYPE = "application/pdf";

  public final static String CONTENT_LENGTH = "Content-Length";

  public final static String CONTENT_DISPOSITION = "Content-Disposition";

  public final static String REQUEST_HEADER_ACCEPT_LANGUAGE = "Accept-Language";

  public final static String CONTENTENCODING = "Content-Encoding";

  public final static String GZIP = "gzip";

  /**
   * This is read once when the class loads. The default is 131072 bytes.
   */
  public final static int COMPRESSION_THRESHOLD = ConfigurationManager.getProperty("COMPRESSION_THRESHOLD", 128*1024);

  // Header Constants
  private final static String CONTENT_TYPE = "Content-Type";

  private final static String ATTACHMENT_FILE = "attachment;filename=";

  public static final String CONTENT_ACTION = "CONTENT_ACTION";

  public static final String HEADER_SSO_TOKEN = "awb-sso-token";

  // Parameter Constants
  public static final String PARAM_SSO_TOKEN = "sso_token";

  public static final String TOKEN = "token";

  public static final String ACTION = "action";

  public static final String LANG_ID = "lang_id";

  public static final String PARAM_APP_NAME = "app_name";

  // Protected instance variables
  protected String contentType = XML_CONTENT_TYPE;

  protected String contentLength = "";

  protected byte[] bytes = null;

  protected int responseCode;

  protected Properties header = null;

  protected LinkedHashMap<Object, Object> params = null;

  protected PostMethod postMethod = null;

  protected String url = null;

  protected String charSet = null;

  protected Cookie[] cookies = null;
  
  protected boolean warnForUnknownLength = true;
  
  protected String postURL;

  public HttpClientMessage() {
    super();
  }

  /**
   * @param url
   */
  public HttpClientMessage(String url) {
    super();
    this.url = url;
  }

  /**
   * Set request header, value pairs for action over http callback.
   * 
   * @param name name of the header
   * @param value value
   */
  public void setRequestHeader(String name, String value, boolean encode) {
    if (header == null) {
      header = new Properties();
    }
    if (encode) {
      try {
        // UTF-8 is always supported, so the catch below cannot be reached.
        value = URLEncoder.encode(value, "UTF-8");
      }
      catch (UnsupportedEncodingException ue) {
        // not possible
      }
    }
    header.setProperty(name, value);
  }

  /**
   * Set request header, value pairs for action over http callback.
   * 
   * @param prop object containing header name, value pairs.
   */
  public void setRequestHeader(Properties prop) {
    if (header == null) {
      header = new Properties();
    }
    // Entries with the same name replace earlier headers.
    header.putAll(prop);
  }

  /**
   * Set parameter name, value pairs for the request.
   * 
   * @param name name of the parameter
   * @param value of the param.
   */
  public void setParameter(String name, String value, boolean encode) {
    if (params == null) {
      params = new LinkedHashMap<Object, Object>();
    }
    // A null value is skipped, so any earlier value under that name stays.
    if (value != null) {
      params.put(name, value);
    }
  }

  /**
   * Returns the parameters as a string to be added to the url as query parameters.
   * 
   * @return a pair=val& concatenated string.
   * @throws Exception
   */
  public String getParametersAsBodyText() throws Exception {
    if (params != null) {
      return toEncodedString(params);
    }
    else {
      return "";
    }
  }

  /**
   * Set all parameters in properties list.
   * 
   * @param prop containing pair, value list.
   */
  public void setParameter(Properties prop) {
    if (prop != null) {
      if (params == null) {
        params = new LinkedHashMap<Object, Object>();
      }
      params.putAll(prop);
    }
    else {
      // A null Properties clears every parameter, including the token, action and language.
      params = null;
    }
  }

  /**
   * Sends a null message to url and sets the returned response code and the bytes read.
   * 
   * @throws Exception
   */
  public void postMessage() throws Exception {
    try{
      InputStream inp = sendPostMessage(null);
      readResponse(inp);
    }
    finally{
      // The response is already copied into bytes, so releasing the connection here loses nothing.
      release();
    }
  }

  /**
   * Sends a message object to the servlet. The type of servlet input is determined automatically from the class type of the object.
   * If the object is String, special characters are converted automatically using utf-8 encoding. All other objects are not
   * converted.
   * 
   * @param msg input object can be a String, File, InputStream, byte[], or generic object. In case of the last object type, the
   *            toString method is used to initialize the input stream.
   * 
   * @throws Exception
   */
  public void postMessage(Object msg) throws Exception { 
    try {
      if (msg == null) {
        readResponse(sendPostMessage(null));
      }
      else if (msg instanceof String) {
        String str = (String)msg;
        // Strings are turned into UTF-8 bytes first so the compression threshold applies to them.
        postByteMessage(str.getBytes("UTF-8"));
      }
      else if (msg instanceof byte[]) {
        postByteMessage((byte[])msg);
      }
      else {
        readResponse(sendPostMessage(msg));
      }
    }
    finally {
      release();
    }
  }
  
  private void postByteMessage(byte[] data) throws Exception {
    try {
    if( data == null ) {
      readResponse(sendPostMessage(null));
    }
    else {
      // The check is strict. With the default threshold of 128*1024 = 131072, a 131072-byte body
      // is sent as is and a 131073-byte body is gzipped and labelled application/x-gzip.
      if( data.length > COMPRESSION_THRESHOLD){
        setContentType(ZIP_CONTENT_TYPE);
        data = Util.compress(data);
      }
      readResponse(sendPostMessage(data));
    }
    } finally{
      release();
    }

  }

  /**
   * Reads the inputstream into a byte[]. No checking of the result code is done.
   * Response is ready for subsequent calls once this method completes.
   * 
   * @param inp
   * @throws Exception on error in reading response.
   */
  public void readResponse(InputStream inp) throws Exception {
    // A null stream resets the response to empty bytes. The two-argument overload below leaves
    // bytes as they were.
    if( inp == null ) {
      bytes = Util.EMPTY_BYTES;
      return;
    }
    readResponse(inp, new ByteArrayOutputStream());
  }

  /**
   * @param inp
   * @param byteOutp
   * @throws Exception
   */
  public void readResponse(InputStream inp, ByteArrayOutputStream byteOutp) throws Exception {
    if (inp == null) {
      return;
    }
    try {
      // The Content-Length counts compressed bytes, so no length comparison is made on this path.
      if( isZipped() ) {
        Util.decompressStream(inp, byteOutp);
      }
      else {
        // 256*1024*2 = 524288 bytes per read.
        byte[] buffer = new byte[256*1024*2];
        int bytesRead;
        long totBytesRead = 0;
        while ((bytesRead = inp.read(buffer)) >= 0) {
          if (bytesRead > 0) {
            byteOutp.write(buffer, 0, bytesRead);
            totBytesRead += bytesRead;
          }
        }
        // getContentLength gives 0 for a missing header. With a header of 1000 and 900 bytes read,
        // a warning is logged. With no header and 900 bytes read, a warning is logged only when
        // warnForUnknownLength is set.
        long lContLen = getContentLength();
        if (lContLen != totBytesRead) {
          if ( ( this.warnForUnknownLength || lContLen != 0 ) && logger.isWarningEnabled()) {
            logger.logWarnMsg(CalcManagerTraceMessages.getMessage(296,
                new Object[] { String.valueOf(getContentLength()), String.valueOf(totBytesRead),getLogURL() }));
          }
        }
      }
      bytes = byteOutp.toByteArray();
    }
    finally {
      // Both streams are closed even when reading fails, including a caller-supplied byteOutp.
      FileUtils.close(inp);
      FileUtils.close(byteOutp);
    }
  }

  /**
   * Posts the buffer with the current settings to the url and returns an input stream. The caller must close the stream.
   * 
   * @param msg data to send to the servlet
   * @throws Exception on connection failure.
   * @return the inputstream of the response.
   */
  public InputStream sendPostMessage(Object msg) throws Exception {
    // Parameters always go into the query string and are rebuilt from url and params on every
    // call.
    postURL = getURL(url, params);
    InputStream is = null;
    if (logger.isDebugEnabled()) {
      CalcManagerTraceMessages.trace(logger, 64, getLogURL());
    }
    String acceptLang = ResourceUtils.getAcceptLanguages();
    if( Util.isEmpty(acceptLang)) {
     acceptLang = ResourceUtils.getAcceptLanguagesFromLocale();
    }
    // Instantiate a POST HTTP method
    postMethod = new PostMethod(postURL);
    postMethod.setRequestHeader(CONTENT_TYPE, contentType);
    postMethod.setRequestHeader(REQUEST_HEADER_ACCEPT_LANGUAGE, acceptLang);
    if (header != null) {
      Enumeration<?> names = header.propertyNames();
      while (names.hasMoreElements()) {
        String name = (String)names.nextElement();
        String value = header.getProperty(name);
        if (logger.isDebugEnabled()) {
          // keep the sso token out of the log
          String logValue = HEADER_SSO_TOKEN.equalsIgnoreCase(name) ? "****" : value;
          CalcManagerTraceMessages.trace(logger, 65, new Object [] {name,logValue});
        }
        postMethod.setRequestHeader(name, value);
      }
    }
    // Set cookies to the http state to send them with the request
    if (cookies != null) {
      HttpState state = new HttpState();
      for (Cookie cooky : cookies) {
        state.addCookie(cooky);
      }
      // The client state is replaced only when cookies were set, so otherwise the earlier state
      // and its cookies stay in use.
      super.setState(state);
    }
    if (msg != null) {
      // -1 means the length is unknown. An InputStream is streamed without a Content-Length
      // header.
      int len = -1;
      if (msg instanceof byte[]) {
        is = new ByteArrayInputStream((byte[])msg);
        len = ((byte[])msg).length;
      }
      else if (msg instanceof String) {
        byte[] bytes = msg.toString().getBytes("UTF-8");
        is = new ByteArrayInputStream(bytes);
        len = bytes.length;
      }
      else if (msg instanceof File) {
        is = new FileInputStream((File)msg);
        len = (int)((File)msg).length();
      }
      else if (msg instanceof InputStream) {
        is = (InputStream)msg;
      }
      else {
        byte[] bytes = msg.toString().getBytes("UTF-8");
        is = new ByteArrayInputStream(bytes);
        len = bytes.length;
      }
      // Send the data as the body of the POST request
      InputStreamRequestEntity requestEntity;
      if (len == -1) {
        requestEntity = new InputStreamRequestEntity(is);
      }
      else {
        postMethod.setRequestHeader(CONTENT_LENGTH, String.valueOf(len)); 
        requestEntity = new InputStreamRequestEntity(is, len);
      }
      postMethod.setRequestEntity(requestEntity);
    }
    // This runs after the header loop, so contentType wins over any Content-Type given through
    // setRequestHeader.
    postMethod.setRequestHeader(CONTENT_TYPE, contentType);
    long l = System.currentTimeMillis();
    try {
      responseCode = executeMethod(postMethod);
      // From here on contentType holds the response's Content-Type (text/xml; charset=UTF-8 if
      // absent). isZipped and getStringEncoding then describe the response, and a later post from
      // this instance sends it as the request type unless setContentType is called again.
      contentType = getHeaderValue(CONTENT_TYPE, XML_CONTENT_TYPE);
      charSet = postMethod.getResponseCharSet();
      contentLength = getHeaderValue(CONTENT_LENGTH, null);
      if (logger.isDebugEnabled()) {
        CalcManagerTraceMessages.trace(logger, 66, String.valueOf(responseCode));
        CalcManagerTraceMessages.trace(logger, 67, contentType);
        CalcManagerTraceMessages.trace(logger, 68, charSet);
        CalcManagerTraceMessages.trace(logger, 69, String.valueOf(contentLength));
        CalcManagerTraceMessages.trace(logger, 70, Util.toString(getStringEncoding()));
      }
      // The stream is tied to postMethod's connection and must be read before release() is called.
      return postMethod.getResponseBodyAsStream();
    }
    finally {
      if (logger.isDebugEnabled()) {
        CalcManagerTraceMessages.trace(logger, 71, String.valueOf(System.currentTimeMillis() - l));
      }
      // This runs once executeMethod has sent the body, and it also closes a caller-supplied
      // InputStream message.
      FileUtils.close(is);
    }
  }

  public String getLogURL() {
    // sso_token is masked as ****. Without that parameter the URL as last posted is returned,
    // which is null before the first post.
    if (params == null || !params.containsKey(PARAM_SSO_TOKEN)) {
      return postURL;
    }
    LinkedHashMap<Object, Object> logParams = new LinkedHashMap<Object, Object>(params);
    logParams.put(PARAM_SSO_TOKEN, "****");
    try {
      return getURL(url, logParams);
    } catch (Exception e) {
      // If the masked URL cannot be built, only the bare url is logged, with no parameters.
      return url;
    }
  }

  /**
   * Write the url, request headers and content type to the log.
   */
  public void toLog() {
    StringBuilder builder = StringBufferCache.getBuffer();
    try {
      builder.append("URL: " + getLogURL());
      // Append request headers.
      if (header != null) {
        Enumeration<?> names = header.propertyNames();
        while (names.hasMoreElements()) {
          String name = names.nextElement().toString();
          String value = header.getProperty(name);
          // keep the sso token out of the log
          if (HEADER_SSO_TOKEN.equalsIgnoreCase(name)) {
            value = "****";
          }
          builder.append("\n");
          builder.append(name + "=" + value);
        }
      }
      builder.append("\n");
      // Append the content type.
      builder.append(" " + CONTENT_TYPE + contentType);
      GenericLogger.println(builder.toString());
    }
    finally {
      StringBufferCache.releaseBuffer(builder);
    }
  }

  /**
   * @param key name of the response header
   * @param defValue default to use if not found
   * @return value of response header if found else default value.
   */
  protected String getHeaderValue(String key, String defValue) {
    Header header = postMethod.getResponseHeader(key);
    String value = null;
    if (header != null) {
      value = header.getValue();
    }
    if (value == null) {
      return defValue;
    }
    return value;
  }

  /**
   * @return the content type.
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * @param contentType the contentType to set
   */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * @param charSet The charSet to set.
   */
  public void setCharecterSet(String charSet) {
    this.charSet = charSet;
  }

  /**
   * set the servlet url name.
   * 
   * @param url
   */
  public void setServletURL(String url) {
    this.url = url;
  }

  /**
   * @return bytes.
   */
  public byte[] getBytes() {
    return bytes;
  }

  /**
   * @return content length of the response.
   */
  public long getContentLength() {
    try {
      // A missing or non-numeric header returns 0, the same as a real zero length.
      return Long.parseLong(contentLength);
    }
    catch (Exception e) {
      return 0;
    }
  }

  /**
   * @return encoding to use for converting bytes to a string.
   */
  public String getStringEncoding() {
    // Precedence is the response charset, then the text after "charset=" in contentType, then
    // UTF-8. "text/html; charset=ISO-8859-1" gives "ISO-8859-1".
    if (charSet != null) {
      return charSet;
    }
    String s = "charset=";
    int index = contentType.toLowerCase().indexOf(s);
    if (index != -1) {
      return contentType.substring(index + s.length());
    }
    return "UTF-8";
  }

  /**
   * @param inp response stream to read.
   * @return string of bytes returned
   * @throws Exception on error
   */
  public String getResponseAsString(InputStream inp) throws Exception {
    readResponse(inp);
    return getResponseAsString();
  }

  /**
   * @return string of bytes returned.
   */
  public String getResponseAsString() {
    if (bytes == null) {
      return "";
    }
    String enCoding = getStringEncoding();
    try {
      return new String(bytes, enCoding);
    }
    catch (UnsupportedEncodingException e) {
      // An unknown charset falls back to UTF-8, then to the platform default. If UTF-8 itself was
      // the failing name, the result is empty.
      if (!enCoding.equalsIgnoreCase("UTF-8")) {
        // try utf8
        try {
          return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e1) {
          return new String(bytes);
        }
      }
      return "";
    }

  }

  /**
   * @return the responseCode
   */
  public int getResponseCode() {
    return responseCode;
  }

  /**
   * Sets the sso_toke in the header as awb-sso-token.
   * 
   * @param token
   */
  public void setSSOToken(String token) {
    // The token is URL-encoded before it goes into the header.
    setRequestHeader(HEADER_SSO_TOKEN, token, true);
  }

  /**
   * Sets the sso_token request parameter.
   * 
   * @param token
   */
  public void setParamSSOToken(String token) {
    // The value is encoded later by toEncodedString when the URL is built.
    setParameter(PARAM_SSO_TOKEN, token, false);
  }

  /**
   * Sets the action param on this call.
   * 
   * @param action
   */
  public void setAction(String action) {
    setParameter(ACTION, action, false);
  }

  /**
   * Sets the language.
   * 
   * @param lang
   */
  public void setLanguage(String lang) {
    setParameter(LANG_ID, lang, false);
  }

  /**
   * Sets the application to access.
   * 
   * @param appName
   */
  public void setApplication(String appName) {
    setParameter(PARAM_APP_NAME, appName, false);
  }

  public void release() {
    if (postMethod != null) {
      postMethod.releaseConnection();
      // Clearing postMethod makes repeated release calls harmless, as in the nested finally blocks
      // above.
      postMethod = null;
    }
  }

  
  public static String getURL(String url, Map<Object, Object> prp)throws Exception{
    if( prp == null ) {
      return url;
    }
    boolean hasQuery = false;
    try{
      URL url1 = new URL(url);
      String query = url1.getQuery();
      hasQuery = query != null && query.trim().length() > 0; 
    }
    catch(Exception e ) {
    }
    
    String purl = toEncodedString(prp);
    if (purl.length() > 0) {
      if( hasQuery ) {
        return url+ "&"+purl;
      }
      else {
        return url + "?" + purl;
      }
    }
    else {
      return url;
    }
  }

  public static String getQueryString(String url) {
    try{
    URL url1 = new URL(url);
    String query = url1.getQuery();
    if ( Util.isEmpty(query)) {
      return "";
    }
    return query;
    }
   catch(Exception e ) {
     return "";
   }
  }

  
  
  /**
   * Names and values are both URL-encoded as UTF-8, in map order. {action="run calc",
   * lang_id="en"} gives "action=run+calc&lang_id=en".
   */
  public static String toEncodedString(Map<Object, Object> args) throws Exception {
    if (args == null) {
      return "";
    }

    StringBuilder buf = StringBufferCache.getBuffer();

    try {

      Iterator<?> names = args.keySet().iterator();
      while (names.hasNext()) {
        String name = names.next().toString();
        String value = Util.toString(args.get(name));
        // The separator test relies on the cached buffer starting empty.
        if (buf.length() > 0) {
          buf.append("&");
        }
        buf.append(URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
      }
      return buf.toString();
    }
    finally {
      StringBufferCache.releaseBuffer(buf);
    }
  }

  public boolean isZipped() {
      // startsWith also matches types that carry parameters after application/x-gzip.
      return contentType.startsWith(ZIP_CONTENT_TYPE);
  }

  public void logReturnCode(String key) {
    if (logger.isDebugEnabled()) {
      CalcManagerTraceMessages.trace(logger, 72, new Object[] { key,  String.valueOf(getResponseCode()) });
    }
  }

  /**
   * Wraps zip stream if the content type is gzip.
   * 
   * @param resStr
   * @return unzipped data
   * @throws IOException
   */
  public InputStream getZippedStream(InputStream resStr) throws IOException {
    if (isZipped()) {
      // Gzip is decoded lazily as the caller reads the wrapped stream.
      return new GZIPInputStream(resStr);
    }
    else {
      return resStr;
    }
  }

  /**
   * Returns the file attachment header param string
   * 
   * @param fileName
   * @return the attachment header value for the file name.
   */
  public static String getFileAttachmentString(String fileName) {
    // The file name is appended without quoting or encoding.
    return ATTACHMENT_FILE + fileName;
  }

  /**
   * @return the url currently used in the post.
   */
  public String getUrl() {
    return url;
  }

  /**
   * @param url the url to reset.
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * @return the cookies in the state.
   */
  public Cookie[] getCookies() {
    // This reads the client's HttpState, not the array given to setCookies.
    return super.getState().getCookies();
  }

  /**
   * @param cookies the cookies to set
   */
  public void setCookies(Cookie[] cookies) {
    this.cookies = cookies;
  }

  /**
   * @return the warnForUnknownLength
   */
  public boolean isWarnForUnknownLength() {
    return warnForUnknownLength;
  }

  /**
   * @param warnForUnknownLength the warnForUnknownLength to set
   */
  public void setWarnForUnknownLength(boolean warnForUnknownLength) {
    this.warnForUnknownLength = warnForUnknownLength;
  }

  /**
   * @return the postURL
   */
  public String getPostURL() {
    return postURL;
  }

}
