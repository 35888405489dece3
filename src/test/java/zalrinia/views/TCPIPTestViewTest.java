/*
 * Tests the TCPIP view end to end. Each test builds the view on a fresh Shell over one shared
 * Display and opens a loopback ServerSocket on a free port. It then clicks buttons by firing
 * Selection events and compares the line each click appends to the results field. connect() points
 * the view at that server and hands back the server's end, so tests can write bytes to the view or
 * read what it sent. The browse tests rely on an external xdotool process to drive the file dialog
 * while the click is pending.
 */
package zalrinia.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the real view as the workbench joins it: built on a Shell, its buttons clicked, the line
 * each click appends to the results read back. The server is a ServerSocket on loopback.
 */
class TCPIPTestViewTest {

	// The shell's children, in the order createPartControl makes them.
	private static final int HOSTNAME = 2, PORT = 4, FILE = 6, BROWSE = 7, CONNECT = 8, DISCONNECT = 9, SEND = 10, RECEIVE = 11, RESULTS = 12;
	/**
	 * Created once before every test and disposed after all of them, so each test's Shell shares
	 * it.
	 */
	private static Display display;
	private Shell shell;
	/**
	 * Indexed by the constants above, which hold only while createPartControl keeps adding
	 * children in the same order.
	 */
	private Control[] widgets;
	private ServerSocket server;

	@BeforeAll
	static void createDisplay() {
		display = new Display();
	}

	@AfterAll
	static void disposeDisplay() {
		display.dispose();
	}

	@BeforeEach
	void openView() throws Exception {
		shell = new Shell(display);
		// Named, so that the file dialog is the only visible window without a name (see browse).
		shell.setText("TCPIP Test View");
		new TCPIPTestView().createPartControl(shell);
		shell.pack();
		shell.open();
		widgets = shell.getChildren();
		// Port 0 lets the system choose a free port, and the backlog of 5 queues the view's
		// connection until accept. The five-second timeout makes a missing connection fail accept
		// instead of blocking the run.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
	}

	@AfterEach
	void closeView() throws Exception {
		// The connection is static, so each test leaves the view disconnected.
		click(DISCONNECT);
		shell.dispose();
		server.close();
	}

	private Text text(int index) {
		return (Text) widgets[index];
	}

	/** Clicks a button and returns the line it appended to the results, without the leading date. */
	private String click(int index) {
		// The length before the click marks where the appended text starts.
		int before = text(RESULTS).getText().length();
		widgets[index].notifyListeners(SWT.Selection, new Event());
		// The pattern is used only for its length: 1 newline + 19 date characters + 2 spaces = 22
		// characters skipped. So each appended line must start with a newline and a fixed-width
		// date.
		return text(RESULTS).getText().substring(before + "\nyyyy/MM/dd HH:mm:ss  ".length());
	}

	/** Connects the view to the test's server and returns the server's end of the connection. */
	private Socket connect() throws Exception {
		text(PORT).setText(String.valueOf(server.getLocalPort()));
		// The view's connection is already in the server's backlog when this returns, so the
		// accept below does not wait for it.
		assertEquals("TCPIP Connect: A socket connection has been created to host localhost, port number " + server.getLocalPort(), click(CONNECT));
		Socket peer = server.accept();
		peer.setSoTimeout(5000);
		return peer;
	}

	@Test
	void openShowsDefaultsAndLaunchMessage() {
		assertEquals("localhost", text(HOSTNAME).getText());
		assertEquals("1111", text(PORT).getText());
		assertTrue(text(RESULTS).getText().endsWith("  The TCPIP Test view has been launched. No TCPIP connection has been established yet.  Start by clicking the TCPIP Connect button."));
	}

	@Test
	void connectLocksFieldsAndRefusesASecondConnection() throws Exception {
		connect();
		assertFalse(text(HOSTNAME).getEditable());
		assertFalse(text(PORT).getEditable());
		assertEquals("TCPIP Connect: A socket connection already exists, please disconnect first before trying to create a new connection.", click(CONNECT));
	}

	@Test
	void connectWithPortNotANumberReportsAndCanBeRetried() throws Exception {
		text(PORT).setText("eleven");
		// The failed attempt must leave no connection behind, or the connect() that follows would
		// get the "already exists" message.
		assertEquals("TCPIP Connect: An exception occurred when trying to create the socket connection to host localhost, port number eleven! java.lang.NumberFormatException: For input string: \"eleven\"", click(CONNECT));
		connect();
	}

	@Test
	void sendWritesFileBytesAndShowsThemWithHexSubstitution() throws Exception {
		File file = File.createTempFile("send", ".dat");
		file.deleteOnExit();
		// Carriage return, line feed, tab and 0xc8 are shown as <0x..> in the expected display,
		// while printable letters stay as they are.
		byte[] data = { 'o', 'n', 'e', 0x0d, 0x0a, 't', 'w', 'o', 0x09, (byte) 0xc8, 0x0a, 'e', 'n', 'd', 0x0a };
		Files.write(file.toPath(), data);
		text(FILE).setText(file.getPath());
		assertEquals("TCPIP Send: No output data has been written because no connection exists, please connect first before trying to send data.", click(SEND));

		Socket peer = connect();
		String result = click(SEND);
		assertTrue(result.startsWith("TCPIP Send: Output data written to the socket was taken from the file " + file.getPath() + "\n"), result);
		assertTrue(result.endsWith("  TCPIP Send:  one<0x0d><0x0a>two<0x09><0xc8><0x0a>end<0x0a>"), result);
		byte[] received = new byte[data.length];
		// Blocks until all 15 bytes arrive, or until the five-second peer timeout.
		new DataInputStream(peer.getInputStream()).readFully(received);
		assertArrayEquals(data, received);

		text(FILE).setText(file.getPath() + ".missing");
		// Only the prefix is compared, since the exception's own message text follows it.
		assertTrue(click(SEND).startsWith("TCPIP Send: An exception occurred when trying to read data from the specified file " + file.getPath() + ".missing: java.io.FileNotFoundException"));
	}

	@Test
	void receiveShowsAvailableBytesWithHexSubstitutionAtItsBounds() throws Exception {
		assertEquals("TCPIP Receive: No input data can be read because no connection exists, please connect first before trying to receive data.", click(RECEIVE));
		Socket peer = connect();
		assertEquals("TCPIP Receive: An attempt was made to read data from the socket but no data was available!", click(RECEIVE));

		// The bytes sit at the edges of the ranges shown as hex. The expected result keeps 0x20 as
		// a space and shows 0x00–0x1f and 0x80–0xff as <0x..>.
		peer.getOutputStream().write(new byte[] { 0x00, 0x0f, 0x10, 0x1f, 0x20, (byte) 0x80, (byte) 0x81, (byte) 0xff });
		String result = click(RECEIVE);
		// Receive reads only what is already available, so it retries up to 50 times at 100 ms,
		// about five seconds, until the bytes arrive.
		for (int tries = 0; tries < 50 && result.contains("no data was available"); tries++) {
			Thread.sleep(100);
			result = click(RECEIVE);
		}
		assertEquals("TCPIP Receive: Input data has been read from the socket: <0x00><0x0f><0x10><0x1f> <0x80><0x81><0xff>", result);
	}

	@Test
	void disconnectClosesUnlocksAndAllowsANewConnection() throws Exception {
		assertEquals("TCPIP Disconnect: No socket connection exists, so request to disconnect has been ignored!", click(DISCONNECT));
		Socket peer = connect();
		assertEquals("TCPIP Disconnect: The socket connection to host localhost, port number " + server.getLocalPort() + " has been closed.", click(DISCONNECT));
		// End of stream on the server's side shows that the view closed its socket.
		assertEquals(-1, peer.getInputStream().read());
		assertTrue(text(HOSTNAME).getEditable());
		assertTrue(text(PORT).getEditable());
		connect();
	}

	/**
	 * Clicks Browse while xdotool waits for the GTK file dialog and runs the given commands on it. A
	 * dialog still open after them is closed with Escape, so a fault fails the test instead of hanging it.
	 */
	private void browse(String commands) throws Exception {
		// Waits up to 20 s for a visible window with an empty name, the file dialog, then focuses
		// it and runs the commands. Afterwards it presses Escape on any unnamed window still open.
		// inheritIO sends xdotool's errors to the test output.
		Process xdotool = new ProcessBuilder("sh", "-c", "timeout 20 xdotool search --sync --onlyvisible --name '^$' windowfocus --sync sleep 1 && "
				+ commands + "; sleep 2; xdotool search --onlyvisible --name '^$' windowfocus key Escape").inheritIO().start();
		// The process is started first so that it is already waiting when the dialog appears.
		widgets[BROWSE].notifyListeners(SWT.Selection, new Event());
		// Fails the test if the script has not ended within 40 seconds.
		assertTrue(xdotool.waitFor(40, TimeUnit.SECONDS));
	}

	@Test
	void browsePutsTheChosenPathInTheFileFieldAndEscapeLeavesIt() throws Exception {
		File file = File.createTempFile("browse", ".dat");
		file.deleteOnExit();
		// Ctrl+L opens the dialog's location entry, the path is typed slowly, and Return accepts
		// it.
		browse("xdotool key ctrl+l sleep 1 type --delay 50 '" + file.getPath() + "'; sleep 1; xdotool key Return");
		assertEquals(file.getPath(), text(FILE).getText());

		// Cancelling must leave the previously chosen path in place.
		browse("xdotool key Escape");
		assertEquals(file.getPath(), text(FILE).getText());
	}
}
