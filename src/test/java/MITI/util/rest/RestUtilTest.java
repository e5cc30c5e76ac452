/*
 * Starts an in-process HTTP or HTTPS server on a free loopback port, calls it through RestUtil,
 * and checks both what RestUtil returns and the request the server recorded. The handler stores
 * the method, Content-Type, Content-Length and body of the latest request in fields. It replies
 * with whatever status and answer the fields hold at that moment, so a test must set them before
 * its call. The After method stops any started server after each test.
 */
package MITI.util.rest;

import static org.junit.Assert.*;

import MITI.util.Exec;
import MITI.util.file.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Calls a REST server that the test starts on this machine.
 */
public class RestUtilTest
    {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so stop can shut down whichever server the test started.
     */
    private HttpServer server;
    /**
     * Details of the latest request. handle writes them on a server thread, and the test reads
     * them after its call has returned the answer.
     */
    private String method;
    private String contentType;
    private String contentLength;
    private String body;
    /**
     * Status and body of the next reply; tests change them before calling.
     */
    private int status = 200;
    private String answer = "<result><ok>yes</ok></result>";

    private URL start(HttpServer httpServer) throws Exception
      {
      server = httpServer;
      server.createContext("/", this::handle);
      server.start();
      String scheme = server instanceof HttpsServer ? "https://localhost:" : "http://127.0.0.1:";
      return new URL(scheme + server.getAddress().getPort() + "/api");
      }

    private void handle(HttpExchange exchange) throws java.io.IOException
      {
      method = exchange.getRequestMethod();
      contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      contentLength = exchange.getRequestHeaders().getFirst("Content-Length");
      // The whole request body is read before the reply is sent.
      body = new String(exchange.getRequestBody().readAllBytes(), FileUtil.UTF8);
      byte[] bytes = answer.getBytes(FileUtil.UTF8);
      // The reply length is given in bytes, not characters, so a non-ASCII answer such as the JSON
      // one is framed correctly.
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody())
        {
        out.write(bytes);
        }
      }

    private URL startHttp() throws Exception
      {
      // Port 0 asks the system for a free port, and backlog 0 takes the default.
      return start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
      }

    @After
    public void stop()
      {
      if (server != null)
        {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
        }
      }

    @Test
    public void multipartCallParsesTheXmlAnswer() throws Exception
      {
      URL url = startHttp();
      File file = tmp.newFile("model.txt");
      FileUtil.writeContent(file, "file content\n", FileUtil.UTF8);
      List<RestUtil.Parameter> parameters = new ArrayList<>();
      // Three parts: a plain XML text field, a file sent with its charset and content type, and a
      // large text sent as a file part.
      parameters.add(new RestUtil.Parameter(RestUtil.XML_REQUEST, "<request/>"));
      parameters.add(new RestUtil.FileParameter(RestUtil.FILE, file, "UTF-8", "text/plain"));
      parameters.add(new RestUtil.LargeTextParameter("Large", "caf\u00e9 text"));

      Document answerDoc = RestUtil.callRestXmlApi(url, parameters);
      assertEquals("yes", answerDoc.getDocumentElement().getTextContent());
      assertEquals("POST", method);
      // Splitting the body on --boundary gives the empty preamble at index 0, the three parts at 1
      // to 3 in the order added, and the closing -- at 4.
      String boundary = contentType.replace("multipart/form-data; boundary=", "");
      List<String> parts = Arrays.asList(body.split("--" + boundary));
      assertEquals("--\r\n", parts.get(4));
      assertEquals("\r\nContent-Disposition: form-data; name=\"XmlRequest\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n<request/>\r\n", parts.get(1));
      assertEquals("\r\nContent-Disposition: form-data; name=\"File\"; filename=\"model.txt\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nfile content\n\r\n", parts.get(2));
      // LargeTextParameter sends a filename equal to its field name, which the plain parameter
      // does not.
      assertEquals("\r\nContent-Disposition: form-data; name=\"Large\"; filename=\"Large\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\ncaf\u00e9 text\r\n", parts.get(3));
      }

    @Test
    public void jsonAndFormCalls() throws Exception
      {
      URL url = startHttp();
      answer = "{\"id\": \"\u00e9\"}";
      String json = "{\"name\": \"caf\u00e9\"}";
      // The JSON goes out as UTF-8, so Content-Length is 17: sixteen characters, with é taking two
      // bytes.
      assertEquals(answer, RestUtil.callRestJsonApi(RestUtil.openConnection(url), "PUT", json, null));
      assertEquals("PUT", method);
      assertEquals(RestUtil.CONTENT_TYPE_JSON, contentType);
      assertEquals(json, body);
      assertEquals("17", contentLength);

      List<RestUtil.Parameter> parameters = Arrays.asList(new RestUtil.Parameter("a", "1"), new RestUtil.Parameter("b", "x"));
      RestUtil.callRestApi(RestUtil.openConnection(url), "POST", RestUtil.CONTENT_TYPE_WWW_FORM_URLENCODED, null, parameters).close();
      assertEquals("POST", method);
      assertEquals(RestUtil.CONTENT_TYPE_WWW_FORM_URLENCODED, contentType);
      // Form parameters are joined as name=value pairs with &, here 7 bytes.
      assertEquals("a=1&b=x", body);
      assertEquals("7", contentLength);
      }

    @Test
    public void errorsAndDownloads() throws Exception
      {
      URL url = startHttp();
      status = 404;
      answer = "no such model";
      try
        {
        RestUtil.callRestJsonApi(RestUtil.openConnection(url), "GET", null, null);
        fail();
        }
      catch (RemoteException e)
        {
        // A 404 reply raises RemoteException, whose message joins the status code, the reason
        // phrase and the reply body.
        assertEquals("404 Not Found no such model", e.getMessage());
        }
      assertEquals("GET", method);

      status = 200;
      answer = "downloaded";
      File file = tmp.newFile();
      HttpURLConnection conn = RestUtil.openConnection(url);
      // The result of callRestApi goes straight to downloadFile, which writes the answer into the
      // file.
      RestUtil.downloadFile(RestUtil.callRestApi(conn, "GET", null, null, null), file);
      assertEquals("downloaded", FileUtil.readContent(file, FileUtil.UTF8));
      }

    @Test
    public void httpsToLocalhostWithASelfSignedCertificate() throws Exception
      {
      File keystore = new File(tmp.getRoot(), "server.p12");
      String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      PrintStream logStream = new PrintStream(log, true, "UTF-8");
      // keytool creates a self-signed 2048-bit RSA key in a PKCS12 store valid for two days, and
      // the same password later opens both store and key.
      assertEquals(0, Exec.exec(new String[] { keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
          "-dname", "CN=test-server", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
          "-storepass", "changeit" }, null, null, logStream, logStream, FileUtil.UTF8));
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(keystore))
        {
        store.load(in, "changeit".toCharArray());
        }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, "changeit".toCharArray());
      SSLContext ctx = SSLContext.getInstance("TLS");
      // Only key managers are set, so the server presents the generated key and checks no client
      // certificate.
      ctx.init(kmf.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(ctx));

      HttpURLConnection conn = RestUtil.openConnection(start(https));
      assertTrue(conn instanceof HttpsURLConnection);
      // The call succeeds although no default trust store holds this new certificate, so the
      // connection RestUtil opens to localhost accepts it.
      assertEquals(answer, RestUtil.callRestJsonApi(conn, "GET", null, null));
      }

    @Test
    public void urlHelpers() throws Exception
      {
      // appendURLPath joins with exactly one slash whether or not either side has one, and a null
      // base gives just /b.
      assertEquals("http://h/a/b", RestUtil.appendURLPath("http://h/a/", "/b"));
      assertEquals("http://h/a/b", RestUtil.appendURLPath("http://h/a", "b"));
      assertEquals("/b", RestUtil.appendURLPath(null, "b"));
      // Space, é (as its two UTF-8 bytes) and even the dot are percent-encoded, while letters and
      // _ are kept.
      assertEquals("a%20b%C3%A9_c%2E", RestUtil.encodeUrlParameter("a b\u00e9_c."));
      assertTrue(RestUtil.isLocal(new URL("http://127.0.0.1:1/")));
      // The reserved .invalid domain never resolves, so such a host is not local.
      assertFalse(RestUtil.isLocal(new URL("http://no-such-host.invalid/")));
      }
    }
