/*
 * Tests SourceReader through its real Swing windows against a local HttpServer, checking for each
 * user action the text the output area ends up holding. setUp starts the server and builds a fresh
 * SourceReader, then finds the main frame and its first text field and text area. go drives every
 * fetch by typing into that field and clicking GO on the event thread. tearDown disposes every
 * frame and clears the proxy properties so that tests stay independent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the windows that SourceReader builds, as a user does, against pages served on loopback.
 */
public class SourceReaderTest {
    /**
     * The blank first line and the two closing newlines show the difference between the trimmed
     * plain view and the numbered view, which keeps the empty first and last lines.
     */
    private static final String PAGE = "\n<html>\n\n<body>hello</body>\n</html>\n\n";

    private HttpServer server;
    private String base;
    private SourceReader reader;
    private Frame frame;
    private JTextField urlField;
    private JTextArea area;

    @Before
    public void setUp() throws Exception {
        server = serve(PAGE);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        SwingUtilities.invokeAndWait(() -> {
            try {
                reader = new SourceReader();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Frames disposed in earlier tests are not displayable, so this skips them and keeps the
        // new main window; if several frames qualify, the last one wins.
        for (Frame f : Frame.getFrames()) {
            if (f.isDisplayable() && f != reader.proxyFrame) {
                frame = f;
            }
        }
        // These assume the URL field and the output area come first in depth-first component
        // order.
        urlField = find(frame, JTextField.class).get(0);
        area = find(frame, JTextArea.class).get(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Disposing every frame lets the next setUp see only the frames it creates.
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
        // A proxy switched on during one test must not reach the fetches of later tests.
        System.clearProperty("proxySet");
        System.clearProperty("proxyHost");
        System.clearProperty("proxyPort");
    }

    /** A server on 127.0.0.1 that answers every path under /page with the given body. */
    private static HttpServer serve(String body) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/page", exchange -> {
            // A request sent through a proxy carries the absolute URL, so $uri shows whether the
            // proxy received the request.
            byte[] bytes = body.replace("$uri", exchange.getRequestURI().toString())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        s.start();
        return s;
    }

    /**
     * Searches depth-first in pre-order and keeps descending past a match, so nested matches are
     * returned after their parent.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    private AbstractButton button(Container root, String text) {
        for (AbstractButton b : find(root, AbstractButton.class)) {
            // Only an exact text match counts, and the first match in traversal order wins.
            if (b.getText().equals(text)) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void click(AbstractButton b) throws Exception {
        // Running doClick inside invokeAndWait lets go read the area once the listener's work on
        // the event thread has finished.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Types the URL into the field, presses GO and gives what the area shows. */
    private String go(String url) throws Exception {
        urlField.setText(url);
        click(button(frame, "GO!"));
        return area.getText();
    }

    @Test
    public void goAndEnterShowTheTrimmedSource() throws Exception {
        assertEquals("<html>\n\n<body>hello</body>\n</html>", go(base + "/page"));

        // The area is cleared so that the next assertion can only pass if Enter fetched the page
        // again.
        area.setText("");
        // The spaces around the URL check that the input is trimmed before use.
        urlField.setText("  " + base + "/page  ");
        SwingUtilities.invokeAndWait(() -> urlField.dispatchEvent(new KeyEvent(urlField,
                KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
        assertEquals("<html>\n\n<body>hello</body>\n</html>", area.getText());
    }

    @Test
    public void lineNumbersCountEveryLine() throws Exception {
        click(button(frame, "行番号を付番する"));
        // The six lines of PAGE come out as 1 to 6, and the empty first and last lines keep their
        // numbers.
        assertEquals("1:\n2:<html>\n3:\n4:<body>hello</body>\n5:</html>\n6:", go(base + "/page"));
    }

    @Test
    public void headerInformationReplacesTheBody() throws Exception {
        click(button(frame, "ヘッダ情報を表示する"));
        String[] lines = go(base + "/page").split("\n");
        assertEquals("[HTTP/1.1 200 OK]", lines[0]);
        assertTrue(lines.length > 1);
        for (int i = 1; i < lines.length; i++) {
            // A header line looks like [Name:value], where the name has no colon or closing
            // bracket.
            assertTrue(lines[i], lines[i].matches("\\[[^:\\]]+:.*\\]"));
        }
    }

    @Test
    public void proxyWindowSetsTheProxyForTheNextFetch() throws Exception {
        HttpServer proxy = serve("via proxy $uri");
        try {
            AbstractButton proxyCheck = button(frame, "プロキシを使用する");
            click(proxyCheck);
            assertTrue(reader.proxyFrame.isVisible());
            List<JTextField> fields = find(reader.proxyFrame.getContentPane(), JTextField.class);
            fields.get(0).setText("127.0.0.1");
            // The padding around the port checks that it is trimmed.
            fields.get(1).setText(" " + proxy.getAddress().getPort() + " ");
            click(button(reader.proxyFrame.getContentPane(), "OK"));
            assertFalse(reader.proxyFrame.isVisible());

            // The host cannot resolve, so any body at all proves the request went through the
            // proxy.
            assertEquals("via proxy http://nowhere.invalid/page", go("http://nowhere.invalid/page"));

            // Unchecking the box sends the next fetch direct, so resolving the host fails.
            click(proxyCheck);
            assertEquals("有効なホスト名もしくはIPアドレスを入力してください",
                    go("http://nowhere.invalid/page"));
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void eachKindOfErrorShowsItsMessage() throws Exception {
        assertEquals("有効なプロトコルを入力してください", go("htp://127.0.0.1/"));
        assertEquals("有効なプロトコルを入力してください", go(""));
        assertEquals("有効なホスト名もしくはIPアドレスを入力してください", go("http://nowhere.invalid/"));
        int closedPort;
        // Binding and then closing a socket leaves a port with no listener, which leads to a
        // refused connection.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertEquals("接続が拒否されました。有効なURLを入力してください。",
                go("http://127.0.0.1:" + closedPort + "/"));
        // HttpServer answers paths outside every context with 404.
        assertEquals("ファイルが見つかりませんでした。有効なURLを入力してください", go(base + "/missing"));

        // A server that takes the connection and hangs up once the request starts: a
        // SocketException that is not a refusal.
        try (ServerSocket hangUp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Each connection is held until one byte of the request arrives and is then closed.
            // The loop ends when accept throws after the try-with-resources closes the socket, and
            // the thread is a daemon so it cannot keep the JVM alive.
            Thread t = new Thread(() -> {
                while (true) {
                    try (Socket s = hangUp.accept()) {
                        s.getInputStream().read();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            t.setDaemon(true);
            t.start();
            assertEquals("接続が拒否されました。プロキシ設定などをチェックしてください。",
                    go("http://127.0.0.1:" + hangUp.getLocalPort() + "/"));
        }

        // A URL with no host reaches the general handler, which prints a banner and then the stack
        // trace.
        String trace = go("http://");
        assertTrue(trace, trace.startsWith("例外が発生しました！\n"
                + "=============================================\n"));
        assertTrue(trace, trace.contains("\tat "));
    }
}
