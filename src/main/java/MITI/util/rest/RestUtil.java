package MITI.util.rest;

import MITI.util.file.FileUtil;
import MITI.util.ssl.SSLUtil;
import MITI.util.ssl.TrustLocalhostVerifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Utility methods for easily creating REST API calls.
 */
public class RestUtil
    {
    /**
     * Names and values are written as they are into form bodies, with no encoding.
     */
    public static class Parameter
      {
      public Parameter() { }
      public Parameter(final String name, final String val)
      {
        this.name = name;
        value = val;
      }
      public String name;
      public String value;

      public String getName() { return name; }
      public String getValue() { return value; }
      }

    /**
     * The value is empty, and the part content is streamed from the file.
     */
    public static class FileParameter extends Parameter
      {

      public FileParameter(final String name, final File file, final String charSet, final String contentType) {
        super(name, "");
        this.file = file;
        this.charSet = charSet;
        this.contentType = contentType;
      }
      public File file;
      public String charSet;
      public String contentType;
      }

    public static class LargeTextParameter extends Parameter
    {

    public LargeTextParameter(final String name, final String value) {
      super(name, value);
    }

  }

    /** REST API content type constants.*/
    public static final String CONTENT_TYPE_MULTIPART_FORM_DATA = "multipart/form-data";
    public static final String CONTENT_TYPE_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * Number of chars read per call.
     */
    private static final int DEFAULT_BUFFER_SIZE = 10240;

    public static final String XML_REQUEST = "XmlRequest";
    public static final String FILE = "File";

    /**
     * Read from a remote stream.
     *
     * @param inputStream
     *          Stream to read from.
     * @param charSet
     *          Encoding used to read.
     * @return Read data.
     */
    public static String readStream(final InputStream inputStream, final String charSet)
        {
        // A null stream gives null. On a read or encoding error, the text read so far is returned.
        if (inputStream != null)
          {
          final char buffer[] = new char[DEFAULT_BUFFER_SIZE];

          final StringBuilder out = new StringBuilder();

          try (final Reader in = new InputStreamReader(inputStream, charSet))
            {
            int amt = 0;
            while ((amt = in.read(buffer, 0, buffer.length)) >= 0)
              {
              out.append(buffer, 0, amt);
              }
            }
          catch (final UnsupportedEncodingException e)
            {
            /**
             * Unexpected goes nowhere.
             */
            }
          catch (final IOException e)
            {
            /**
             * Silently end the buffer.
             */
            }
          return out.toString();
          }
        return null;
        }

    /** Call Rest API with one simple key-value parameter.
     *
     * @param url Addres of REST service URL.
     * @param parameter Parameter as name-value plain text.
     * @return Parsed XML response.
     * @throws RemoteException If anything goes wrong.
     */
    public static final Document callRestXmlApi(final URL url, final Parameter parameter) throws RemoteException
    {
      final List<Parameter> parameters = new ArrayList<>();
      parameters.add(parameter);
      return callRestXmlApi(url, parameters);
    }

    /** Call Rest API with parameter list.
     *
     * @param url Addres of REST service URL.
     * @param parameters Parameter list.
     * @return Parsed XML response.
     * @throws RemoteException If anything goes wrong.
     */
    public static final Document callRestXmlApi(final URL url,
                                                       final List<Parameter> parameters) throws RemoteException
      {
      InputStream inputStream = null;
      HttpURLConnection conn = null;
      try
        {
        conn = openConnection(url);
        inputStream = callRestApi(conn, CONTENT_TYPE_MULTIPART_FORM_DATA, parameters);
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        final DocumentBuilder builder;
        try
          {
          // do not resolve external entities or DTDs of the remote response
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          builder = factory.newDocumentBuilder();
          }
        catch (final ParserConfigurationException e)
          {
          throw new RemoteException(e.getMessage(), e);
          }
        try
          {
          return builder.parse(inputStream);
          }
        catch (final SAXException e)
          {
          throw new RemoteException(e.getMessage(), e);
          }
        catch (final IOException e)
          {
          throw new RemoteException(e.getMessage(), e);
          }
        }
      catch (IOException | GeneralSecurityException e)
        {
        throw new RemoteException(e.getMessage(), e);
        }
      finally
        {
        // This overload opened the connection, so it disconnects it on every path, including
        // errors.
        if (conn != null)
          {
          conn.disconnect();
          }
        }
      }

    /** Call Rest API with parameter list.
     *
     * @param connection Connection to be used to call REST API.
     * @param parameters Parameter list.
     * @return Parsed XML response.
     * @throws RemoteException If anything goes wrong.
     */
    public static final Document callRestXmlApi(final HttpURLConnection connection,
                                                final List<Parameter> parameters) throws RemoteException
      {
      // Here the caller owns the connection, and it is not disconnected.
      InputStream inputStream = null;
      try
        {
        inputStream = callRestApi(connection, CONTENT_TYPE_MULTIPART_FORM_DATA, parameters);
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        final DocumentBuilder builder;
        try
          {
          // do not resolve external entities or DTDs of the remote response
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          builder = factory.newDocumentBuilder();
          }
        catch (final ParserConfigurationException e)
          {
          throw new RemoteException(e.getMessage(), e);
          }
        try
          {
          return builder.parse(inputStream);
          }
        catch (final SAXException e)
          {
          throw new RemoteException(e.getMessage(), e);
          }
        catch (final IOException e)
          {
          throw new RemoteException(e.getMessage(), e);
          }
        }
      catch (final IOException e)
        {
        throw new RemoteException(e.getMessage(), e);
        }
      }

    /** Call REST API with given parameters and multipart form data content type.
     *
     * @param connection Connection to use.
     * @param parameters Additional parameters.
     * @return Input stream from the REST API.
     * @throws RemoteException If anything goes wrong.
     * @throws IOException If anything goes wrong.
     */
    public static final InputStream callRestApi(final HttpURLConnection connection,
                                                final List<Parameter> parameters) throws IOException, RemoteException
      {
      return callRestApi(connection, CONTENT_TYPE_MULTIPART_FORM_DATA, parameters);
      }

    /** Call REST API with given parameters and JSON content type.
    *
    * @param conn Connection to use.
    * @param method Post/Put/Get/Delete
    * @param json JSON String parameter
    * @param parameters Additional parameters.
    * @return JSON data from the REST API.
    * @throws RemoteException If anything goes wrong.
    * @throws IOException If anything goes wrong.
    */
    public static final String callRestJsonApi(final HttpURLConnection conn, final String method, final String json,
        final List<Parameter> parameters) throws IOException, RemoteException {

      // The response body is decoded as UTF-8.
      final InputStream responseStream = callRestApi(conn, method, CONTENT_TYPE_JSON, json, parameters);
      return readStream(responseStream, StandardCharsets.UTF_8.name());
    }

    /** Call REST API with given parameters and content type.
     *
     * @param connection Connection to use.
     * @param contentType Content-Type to be used.
     * @param parameters Additional parameters.
     * @return Input stream from the REST API.
     * @throws RemoteException If anything goes wrong.
     * @throws IOException If anything goes wrong.
     */
    public static final InputStream callRestApi(final HttpURLConnection connection, final String contentType,
                                                final List<Parameter> parameters) throws IOException, RemoteException {
      // This sends a POST with no raw body, so only the parameters are written.
      return callRestApi(connection, "POST", contentType, null, parameters);
    }

    /** Call REST API with given parameters and content type.
    *
    * @param method Post/Put/Get/Delete
    * @param connection Connection to use.
    * @param contentType Content-Type to be used.
    * @param post Request body, used instead of the parameters if not empty.
    * @param parameters Additional parameters.
    * @return Input stream from the REST API.
    * @throws RemoteException If anything goes wrong.
    * @throws IOException If anything goes wrong.
    */
    public static final InputStream callRestApi(final HttpURLConnection connection, final String method,
        final String contentType, final String post, final List<Parameter> parameters) throws IOException, RemoteException {
      execRestApi(connection, method, contentType, post, parameters);

      // getResponseCode sends the request if it has not been sent yet. Only 200, 201, 202 and 204
      // count as success. Any other code, including other 2xx codes, throws.
      final int responseCode = connection.getResponseCode();
      if ((responseCode == 200) || (responseCode == 201) || (responseCode == 202) || (responseCode == 204)) {
        return connection.getInputStream();
      }
      /*
       * Read error stream
       */
      final String responseMessage = connection.getResponseMessage();
      String errorContent = "";
      final InputStream errorStream = connection.getErrorStream();
      try {
        if (errorStream != null)
        {
          errorContent = readStream(errorStream, FileUtil.UTF8.name());
        }
      }
      finally {
        if (errorStream != null) {
          errorStream.close();
        }
      }
      // The message has the form "404 Not Found <body>". A missing message leaves an empty slot
      // between spaces.
      throw new RemoteException(String.join(" ", String.valueOf(responseCode),
          responseMessage != null ? responseMessage : "", errorContent));
    }

    /** Send a REST API request with given parameters and content type.
     *
     * @param connection Connection to use.
     * @param contentType Content-Type to be used.
     * @param parameters Additional parameters.
     * @throws RemoteException If anything goes wrong.
     * @throws IOException If anything goes wrong.
     */
    public static final void execRestApi(final HttpURLConnection connection, final String contentType,
                                                final List<Parameter> parameters) throws IOException, RemoteException {
      execRestApi(connection, "POST", contentType, null, parameters);
    }

    /** Send a REST API request with given parameters and content type.
    *
    * @param connection Connection to use.
    * @param method Post/Put/get
    * @param contentType Content-Type to be used.
    * @param data JSON or form String of PUT/POST method, used instead of the parameters if not empty
    * @param parameters Additional parameters.
    * @throws RemoteException If anything goes wrong.
    * @throws IOException If anything goes wrong.
    */
  public static final void execRestApi(final HttpURLConnection connection, final String method,
      final String contentType, final String data, final List<Parameter> parameters) throws IOException, RemoteException {
      // The boundary is the current time in hex. Part contents are not checked for this string.
      final String boundary = Long.toHexString(System.currentTimeMillis());
      final String charSet = StandardCharsets.UTF_8.name();

      OutputStream output;

      // The method and Accept-Charset are set before the early return, so a request without a body
      // still uses the given method.
      connection.setRequestProperty("Accept-Charset", charSet);
      connection.setRequestMethod(method);

      // With no parameters and no data, no body is written. The request goes out when the response
      // is read.
      if (((parameters == null) || parameters.isEmpty()) && ((data == null) || data.isEmpty())) {
        return;
      }
      // Output is enabled only for POST and PUT. For other methods, getOutputStream below throws
      // unless the caller enabled it.
      if ("POST".equals(method) || "PUT".equals(method)) {
        connection.setDoOutput(true);
      }

      if (contentType.equalsIgnoreCase(CONTENT_TYPE_WWW_FORM_URLENCODED)
          || contentType.equalsIgnoreCase(CONTENT_TYPE_JSON)) {
        connection.setRequestProperty("Content-Type", contentType.equalsIgnoreCase(CONTENT_TYPE_WWW_FORM_URLENCODED)
            ? CONTENT_TYPE_WWW_FORM_URLENCODED : CONTENT_TYPE_JSON);
        // Non-empty data takes precedence over the parameters. Parameters are joined as "a=1&b=2"
        // without any encoding of names or values.
        String urlData = null;
        if (data != null && !data.isEmpty()) {
          urlData = data;
        } else if (parameters != null && !parameters.isEmpty()) {

          final StringBuffer sb = new StringBuffer();
          for (final Parameter parameter : parameters) {
            if (sb.length() > 0) {
              sb.append("&");
            }
            sb.append(parameter.name).append("=").append(parameter.value);
          }
          urlData = sb.toString();
        }
        if (urlData != null && !urlData.isEmpty()) {
          // Content-Length is the UTF-8 byte count, not the character count ("é" is one char but
          // two bytes). It must be set before the output stream is opened.
          connection.setRequestProperty("Content-Length", "" + urlData.getBytes(FileUtil.UTF8).length);
          output = connection.getOutputStream();
          print(output, urlData);
          output.flush();
        }
      } else if (contentType.equalsIgnoreCase(CONTENT_TYPE_MULTIPART_FORM_DATA)
          && ((parameters != null) && !parameters.isEmpty())) {

        connection.setRequestProperty("Content-Type", CONTENT_TYPE_MULTIPART_FORM_DATA + "; boundary=" + boundary);

        output = connection.getOutputStream();

        // Parts are written in list order. The subclass checks must precede the plain-text
        // fallback.
        for (final Parameter parameter : parameters) {
          if (parameter instanceof FileParameter) {
            printFileFormData(output, boundary, (FileParameter) parameter);
          } else if (parameter instanceof LargeTextParameter) {
            printLargeTextFormData(output, boundary, charSet, "text/plain", (LargeTextParameter) parameter);
          } else {
            printTextFormData(output, boundary, charSet, parameter);
          }
        }
        // The closing "--boundary--" line ends the body. The stream is flushed but not closed.
        printFormDataEnd(output, boundary);
      }
    }

    /**
     * Multipart header and boundary lines must end in CRLF.
     */
    private static void println(final OutputStream os, final String str) throws IOException {
      os.write((str + "\r\n").getBytes(FileUtil.UTF8));
    }

    private static void print(final OutputStream os, final String str) throws IOException {
      os.write((str).getBytes(FileUtil.UTF8));
    }

    /**
     * Print form data to output stream.
     *
     * @param os         OutputStream to write.
     * @param boundary   Separator boundary.
     * @param charSet    Charset to be used.
     * @param parameter  Parameter to be written.
     * @throws IOException If anything goes wrong.
     */
    public static void printTextFormData(final OutputStream os, final String boundary, final String charSet,
        final Parameter parameter) throws IOException {
      println(os, "--" + boundary);
      println(os, "Content-Disposition: form-data; name=\"" + parameter.name + "\"");
      println(os, "Content-Type: text/plain; charset=" + charSet);
      println(os, "");
      // The value is followed by CRLF, and the next part's boundary line starts right after it.
      println(os, parameter.value);

      os.flush();
    }

    /**
     * Print form data of a file.
     *
     * @param os OutputStream to write.
     * @param boundary Separator boundary.
     * @param parameter FIle Parameter to be written.
     * @throws IOException If anything goes wrong.
     */
    public static void printFileFormData(final OutputStream os, final String boundary,
        final FileParameter parameter) throws IOException {

      println(os, "--" + boundary);
      println(os,
          "Content-Disposition: form-data; name=\"" + parameter.name + "\"; filename=\"" + parameter.file.getName()
              + "\"");
      // contentType must not be null. For other types, a non-null charSet is written as a
      // Content-Transfer-Encoding parameter.
      if (parameter.contentType.equalsIgnoreCase("text/plain")) {
        println(os, "Content-Type: text/plain; charset=" + parameter.charSet);
      } else {
        println(os, "Content-Type: " + parameter.contentType + (parameter.charSet != null
                           ? "; Content-Transfer-Encoding=" + parameter.charSet : ""));
      }
      println(os, "");

      // The file bytes are copied as they are. The CRLF after them separates the file from the
      // next boundary.
      Files.copy(parameter.file.toPath(), os);

      println(os, "");
      os.flush();
    }

    public static void printLargeTextFormData(final OutputStream os, final String boundary, final String charSet,
        final String contentType, final LargeTextParameter parameter) throws IOException {

      println(os, "--" + boundary);
      // The parameter name is also used as the filename, so the text is sent as a file part.
      println(os,
          "Content-Disposition: form-data; name=\"" + parameter.name + "\"; filename=\"" + parameter.name
              + "\"");
      if (contentType.equalsIgnoreCase("text/plain")) {
        println(os, "Content-Type: text/plain; charset=" + charSet);
      } else {
        println(os, "Content-Type: " + contentType + "; Content-Transfer-Encoding: " + charSet);
      }
      println(os, "");
      println(os, parameter.value);
      os.flush();

    }

    /**
     * Write the data end mark of a multi form data.
     *
     * @param os       OutputStream to write.
     * @param boundary Separator boundary.
     * @throws IOException If anything goes wrong.
     */
    public static void printFormDataEnd(final OutputStream os, final String boundary) throws IOException {
      println(os, "--" + boundary + "--");
      os.flush();
    }

    /**
     * Download the result of the REST API to a file.
     *
     * @param inputStream Stream from REST API.
     * @param file File to write the stream to.
     * @throws IOException If anything goes wrong.
     */
    public static void downloadFile(final InputStream inputStream,
                                          final File file) throws IOException
      {
      // An existing file is overwritten. The input stream is not closed here.
      try (final FileOutputStream outputStream = new FileOutputStream(file))
        {
        int read = -1;
        final byte[] bytes = new byte[BUF_SIZE];
        while ((read = inputStream.read(bytes)) != -1)
          {
          outputStream.write(bytes, 0, read);
          }
        }
      }

    /**
     * Check if an address is a local address.
     *
     * @param address Address to check.
     * @return {@code true} if the address is a local address, {@code false} otherwise.
     */
    public static boolean isLocal(final InetAddress address)
      {
      // Wildcard and loopback addresses are local. Any other address is local only if it is bound
      // to an interface of this machine.
      if (address.isAnyLocalAddress() || address.isLoopbackAddress())
        {
        return true;
        }
      try
        {
        return NetworkInterface.getByInetAddress(address) != null;
        }
      catch (final SocketException e)
        {
        return false;
        }
      }

    /**
     * Check if a URL resolves to a local address.
     *
     * @param url URL to check.
     * @return {@code true} if URL matches a local address, {@code false} otherwise.
     */
    public static boolean isLocal(final URL url)
      {
      // A URL without a host counts as local, and a host that cannot be resolved counts as not
      // local. Resolving the host may cause a DNS lookup.
      final String host = url.getHost();
      if ((host == null) || host.isEmpty()) {
        return true;
      }
      try
        {
        return isLocal(InetAddress.getByName(host));
        }
      catch (final UnknownHostException e)
        {
        return false;
        }
      }

    /**
     * 10 * 1024 * 1024 = 10485760 bytes, allocated on each download call.
     */
    private static final int BUF_SIZE=10*1024*1024;

    /**
     * Opens a connection to the given URL without a proxy.
     *
     * @param url URL to open the connection for.
     * @return the opened URL connection.
     * @throws IOException If anything goes wrong.
     * @throws GeneralSecurityException If anything goes wrong.
     */
    public static HttpURLConnection openConnection(final URL url) throws IOException, GeneralSecurityException
      {
      return openConnection(url, null);
      }

    /**
     * Opens a connection to the given URL, optionally using a proxy.
     *
     * @param url URL to open the connection for.
     * @param proxy Proxy to be used.
     * @return the opened URL connection.
     * @throws IOException If anything goes wrong.
     * @throws GeneralSecurityException If anything goes wrong.
     */
    public static HttpURLConnection openConnection(final URL url, final Proxy proxy)
        throws IOException, GeneralSecurityException {
      // A null proxy leaves proxy selection to the default for the URL.
      final HttpURLConnection result = (HttpURLConnection) (proxy != null ? url.openConnection(proxy)
          : url.openConnection());
      if (result instanceof HttpsURLConnection) {
        final SSLContext ctx = SSLUtil.getSslContext(url, true, false);
        ((HttpsURLConnection) result).setSSLSocketFactory(ctx.getSocketFactory());

        if ("localhost".equalsIgnoreCase(url.getHost())) {
          ((HttpsURLConnection) result).setHostnameVerifier(new TrustLocalhostVerifier());
        }
      }
      return result;
    }

    /**
     * Appends the given URL path to the given path.
     *
     * @param base URL to append the path to.
     * @param path path to append.
     * @return Resulting URL.
     */
    public static String appendURLPath(String base, final String path) {
      // A null or empty base becomes "/". Examples: ("a/", "/b"), ("a", "b") and ("a/", "b") all
      // give "a/b". path must not be null.
      if ((base == null) || base.isEmpty()) {
        base = "/";
      }
      if (base.endsWith("/") && path.startsWith("/")) {
        return base + path.substring(1);
      } else if (!base.endsWith("/") && !path.startsWith("/")) {
        return base + "/" + path;
      } else {
        return base + path;
      }
    }

    /**
     * \W is any character other than letters, digits and underscore, so "_" is never encoded,
     * while ".", "-" and "~" are.
     */
    private static final Pattern UNSAFE_CHAR = Pattern.compile("(\\W+)");

    /** Encode a URL parameter for exclusion of URL quoting conflicts.
     *
     * @param parameter Parameter to be quoted.
     * @return Encoded URL parameter.
     */
    public static String encodeUrlParameter(final String parameter) {
      final StringBuffer sb = new StringBuffer();
      final Matcher m = UNSAFE_CHAR.matcher(parameter);
      while (m.find())
        {
          // appendReplacement with "" copies the text that precedes the run. Each UTF-8 byte of
          // the run then becomes %XX, so "a b" becomes "a%20b" and "é" becomes "%C3%A9".
          // Formatting a Byte with %02X treats negative values as unsigned.
          m.appendReplacement(sb, "");
          for (final byte b : m.group().getBytes(StandardCharsets.UTF_8))
            {
              sb.append("%").append(String.format("%02X", b));
            }
        }
      m.appendTail(sb);
      return sb.toString();
    }
}
