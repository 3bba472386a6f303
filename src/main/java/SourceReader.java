/*
 * A Swing window that fetches the resource at a typed URL and shows it in a read-only text area,
 * either as its text lines (optionally numbered) or as its response header fields. The GO button
 * and the Enter or F1 key in the URL field both call execute, which passes the trimmed URL to
 * getSource and puts the result in the area. Any exception goes instead to handleException, which
 * writes a message there. The check boxes set state that getSource reads on each fetch, and the
 * proxy box also shows a second window whose host and port are copied into the system properties
 * before connecting.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * SourceReader v0.15
 */
public class SourceReader {
    private static final String SR_GIF = "sr.gif";
    private static final String PROXY_GIF = "proxy.gif";
    private static final String TITLE = " SourceReader v0.15";
    private static final String PROXY_TITLE = " PROXY設定";
    private static final String URL_LABEL = "URL";
    private static final String HTTP_LABEL = "http://";
    private static final String GO = "GO!";
    private static final String EMPTY = "";
    private static final String USE_PROXY_LABEL = "プロキシを使用する";
    private static final String HEADER_INFO_LABEL = "ヘッダ情報を表示する";
    private static final String LINE_NO_LABEL = "行番号を付番する";
    private static final String PROXY_LABEL = "プロキシホスト";
    private static final String PORT_LABEL = "ポート";
    private static final String OK = "OK";
    private static final String ERROR_MESSAGE_INVALID_PROTOCOL = "有効なプロトコルを入力してください";
    private static final String ERROR_MESSAGE_INVALID_HOST_NAME = "有効なホスト名もしくはIPアドレスを入力してください";
    private static final String ERROR_MESSAGE_INVALID_URL = "接続が拒否されました。有効なURLを入力してください。";
    private static final String ERROR_MESSAGE_REJECT = "接続が拒否されました。プロキシ設定などをチェックしてください。";
    private static final String ERROR_MESSAGE_NOT_FOUND = "ファイルが見つかりませんでした。有効なURLを入力してください";
    private static final String OCCURRENCE_EXCEPTION = "例外が発生しました！";
    private static final char LINE_FEED = '\n';
    private static final String DELIMITER_LINE = "=============================================";
    /**
     * Keys written into the system properties by getSource on every fetch; with the proxy box
     * unchecked they are set to false and empty values rather than removed.
     */
    private static final String PROXY_SET = "proxySet";
    private static final String PROXY_HOST = "proxyHost";
    private static final String PROXY_PORT = "proxyPort";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    /* ヘッダ出力用 */
    private static final String LEFT_BRACKET = "[";
    private static final String RIGHT_BRACKET = "]";
    private static final String COLON = ":";

    private Image srImage, proxyImage;
    private JCheckBox proxyCheck, headerInformationCheck, lineNumberCheck;
    JFrame proxyFrame;
    private JTextField proxyField, portField;
    /**
     * These mirror the header and line-number check boxes and are kept in step by their listeners;
     * getSource reads these flags, while the proxy box is read directly through isSelected.
     */
    private boolean isHeaderInformationCheck = false;
    private boolean isLineNumberCheck = false;
    /**
     * Holds System.getProperties(), the live JVM-wide object, so each put in getSource changes the
     * properties every later connection in this process sees.
     */
    private Properties props;

    public SourceReader() throws Exception {
        /* フレームを作る */
        JFrame frame = new JFrame();
        frame.setTitle(TITLE);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        proxyFrame = new JFrame();
        proxyFrame.setTitle(PROXY_TITLE);
        /* アイコンフレーム構築におけるアイコンイメージを作る */
        Toolkit tk = Toolkit.getDefaultToolkit();
        // Both icons are looked up through getResource relative to this class, so the gif files
        // must sit beside the class on the classpath.
        srImage = tk.createImage(getClass().getResource(SR_GIF));
        proxyImage = tk.createImage(getClass().getResource(PROXY_GIF));
        frame.setIconImage(srImage);
        proxyFrame.setIconImage(proxyImage);
        /* コンポーネントを作る */
        JPanel urlPanel = new JPanel();
        JLabel label = new JLabel(URL_LABEL);
        // Final because the anonymous key and button listeners capture it, together with urlField.
        final JTextArea sourceField = new JTextArea();
        sourceField.setEditable(false);
        final JTextField urlField = new JTextField(HTTP_LABEL);
        urlField.setCaretPosition(urlField.getText().length());
        urlField.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent ke) {}
            public void keyPressed(KeyEvent ke) {
                // Enter or F1 starts a fetch through the same path as the GO button.
                if (ke.getKeyCode() == KeyEvent.VK_F1 || ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    try {
                        execute(sourceField, urlField);
                    } catch (Exception e) {
                        handleException(sourceField, e);
                    }
                }
            }
            public void keyReleased(KeyEvent ke) {}
        }
        );
        JButton button = new JButton(GO);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The button clears the area before fetching; the key path goes straight to
                // execute, which replaces the text anyway.
                sourceField.setText(EMPTY);
                try {
                    execute(sourceField, urlField);
                } catch (Exception e) {
                    handleException(sourceField, e);
                }
            }
        }
        );
        /* レイアウトする1 */
        urlPanel.setLayout(new BorderLayout());
        urlPanel.add(label, BorderLayout.WEST);
        urlPanel.add(urlField, BorderLayout.CENTER);
        urlPanel.add(button, BorderLayout.EAST);
        /* スクロールバーを作る */
        JScrollPane scrollPane = new JScrollPane(sourceField);
        /* プロキシ設定フレームのコンポーネントを作る */
        JLabel proxyLabel = new JLabel(PROXY_LABEL);
        proxyField = new JTextField();
        JPanel proxyHostPanel = new JPanel();
        proxyHostPanel.setLayout(new GridLayout(1,2));
        proxyHostPanel.add(proxyLabel);
        proxyHostPanel.add(proxyField);
        JLabel portLabel = new JLabel(PORT_LABEL);
        portField = new JTextField();
        JPanel portPanel = new JPanel();
        portPanel.setLayout(new GridLayout(1,2));
        portPanel.add(portLabel);
        portPanel.add(portField);
        JButton okButton = new JButton(OK);
        // OK only hides the proxy window, so its host and port fields keep their values for later
        // fetches.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                proxyFrame.setVisible(false);
            }
        }
        );
        /* プロキシ設定フレームのコンポーネントをレイアウトする */
        proxyFrame.getContentPane().setLayout(new GridLayout(3,1));
        proxyFrame.getContentPane().add(proxyHostPanel);
        proxyFrame.getContentPane().add(portPanel);
        proxyFrame.getContentPane().add(okButton);
        proxyFrame.setSize(200,90);
        // Closing the proxy window hides it instead of disposing it, so the same frame and fields
        // are reused when the box is checked again.
        proxyFrame.addWindowListener(new WindowAdapter() {
             public void windowClosing(WindowEvent we) {
                 proxyFrame.setVisible(false);
             }
        }
        );
        /* ここから設定ボタンなどを配置していく */
        JPanel buttonPanel = new JPanel();
        proxyCheck = new JCheckBox(USE_PROXY_LABEL);
        // Window visibility follows the box; unchecking it hides the window, and the next fetch
        // clears the proxy properties.
        proxyCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (proxyCheck.isSelected()) {
                    proxyFrame.setVisible(true);
                } else {
                    proxyFrame.setVisible(false);
                }
            }
        }
        );
        headerInformationCheck = new JCheckBox(HEADER_INFO_LABEL);
        headerInformationCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (headerInformationCheck.isSelected()) {
                    isHeaderInformationCheck = true;
                } else {
                    isHeaderInformationCheck = false;
                }
            }
        }
        );
        JPanel headerInformationPanel = new JPanel();
        headerInformationPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        headerInformationPanel.add(headerInformationCheck);
        lineNumberCheck = new JCheckBox(LINE_NO_LABEL);
        lineNumberCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (lineNumberCheck.isSelected()) {
                    isLineNumberCheck = true;
                } else {
                    isLineNumberCheck = false;
                }
            }
        }
        );
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.add(proxyCheck, BorderLayout.WEST);
        buttonPanel.add(headerInformationPanel, BorderLayout.CENTER);
        buttonPanel.add(lineNumberCheck, BorderLayout.EAST);
        /* レイアウトする2 */
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(urlPanel, BorderLayout.NORTH);
        frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
        frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        props = System.getProperties();
        frame.setSize(600, 400);
        frame.setVisible(true);
    }

    /**
     * 
     * @param sourceField ソースを表示するTextArea
     * @param urlField URLを表示するTextField
     * @throws Exception 例外も丸投げ
     */
    private void execute(JTextArea sourceField, JTextField urlField) throws Exception {
        sourceField.setText(getSource(urlField.getText().trim()));
        // Moves the caret to the end of the newly set text.
        sourceField.setCaretPosition(sourceField.getText().length());
    }

    /**
     * 
     * @param ta 例外発生時にメッセージを表示するTextArea
     * @param e Exception
     */
    private void handleException(JTextArea ta, Exception e) {
        // Checks run from most specific to least; ConnectException is a subclass of
        // SocketException, so it must be tested first or it would get the general rejection
        // message.
        if (e instanceof MalformedURLException) {
            ta.setText(ERROR_MESSAGE_INVALID_PROTOCOL);
        } else if (e instanceof UnknownHostException) {
            ta.setText(ERROR_MESSAGE_INVALID_HOST_NAME);
        } else if (e instanceof ConnectException) {
            ta.setText(ERROR_MESSAGE_INVALID_URL);
        } else if (e instanceof SocketException) {
            ta.setText(ERROR_MESSAGE_REJECT);
        } else if (e instanceof FileNotFoundException) {
            ta.setText(ERROR_MESSAGE_NOT_FOUND);
        } else {
            // Anything not matched above is shown as a heading, a divider line and the full stack
            // trace captured through a StringWriter.
            ta.setText(OCCURRENCE_EXCEPTION + LINE_FEED);
            ta.append(DELIMITER_LINE);
            ta.append(EMPTY + LINE_FEED);
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            ta.append(stackTrace.toString());
        }
    }

    /**
     * 
     * @param url ソースを取得するURL
     * @return ソース
     */
    private String getSource(String url) throws Exception {
        // The proxy settings are written before the URL is opened, so edits made in the proxy
        // window since the last fetch apply to this connection.
        if (proxyCheck.isSelected()) {
            // システムプロパティにプロキシ設定を書き込みます
            props.put(PROXY_SET, TRUE);
            props.put(PROXY_HOST, proxyField.getText().trim());
            props.put(PROXY_PORT, portField.getText().trim());
        } else {
            props.put(PROXY_SET, FALSE);
            props.put(PROXY_HOST, EMPTY);
            props.put(PROXY_PORT, EMPTY);
        }
        URLConnection connection = new URL(url).openConnection();
        connection.setDoInput(true);
        // Caching is turned off so each fetch asks for the resource again.
        connection.setUseCaches(false);
        connection.connect();
        StringBuffer contents = new StringBuffer();
        /* HTTPレスポンスヘッダの出力 */
        if (isHeaderInformationCheck) {
            // Header mode replaces the body: at most 20 fields are listed, stopping early at the
            // first index whose value is null, and the body is never read.
            for (int i = 0; i < 20; i++) {
                String key = connection.getHeaderFieldKey(i);
                String value = connection.getHeaderField(i);
                if (value == null) {
                    break;
                }
                contents.append(LEFT_BRACKET);
                // A field with no key, such as the HTTP status line at index 0, is written as
                // "[value]" without the key and colon; others read "[key:value]".
                if (key != null) {
                    contents.append(key);
                    contents.append(COLON);
                }
                contents.append(value);
                contents.append(RIGHT_BRACKET);
                contents.append(LINE_FEED);
            }
        } else {
            /* HTMLソースの出力 */
            BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
            String line;
            int counter = 1;
            try {
                while((line = reader.readLine()) != null) {
                    if (isLineNumberCheck) {
                        // Numbering starts at 1 and prefixes each line, so "<html>" on the first
                        // line becomes "1:<html>".
                        contents.append(counter);
                        contents.append(COLON);
                        counter++;
                    }
                    contents.append(line);
                    contents.append(LINE_FEED);
                }
            } finally {
                // The reader is closed in finally so the stream is released even when readLine
                // throws.
                reader.close();
            }
        }
        // trim drops the final line feed added after the last line, as well as any leading
        // whitespace of the first line when numbering is off.
        return contents.toString().trim();
    }

    private boolean isLineNumberCheck() {
        return lineNumberCheck.isSelected();
    }

    public static void main(String[] args) throws Exception {
        // The constructor builds and shows both frames; the program then runs until the main
        // window is closed, which exits the JVM.
        new SourceReader();
    }
}
