/*
 * Builds an SWT form whose buttons drive one client socket held in static fields. Connect reads
 * host and port from the text fields and opens the socket and its two streams. Send writes the
 * bytes of the file named in the file field, Receive reads only bytes already buffered, and
 * Disconnect closes everything. Each handler calls one private helper that returns a status
 * string, then prefixes it with a timestamp and appends it to the result area. The helpers test
 * the socket and stream fields for null to tell whether a connection is open, so Connect must come
 * before Send or Receive.
 */
package zalrinia.views;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view that opens a TCP/IP socket connection to a server,
 * sends the contents of a chosen file and shows the data received,
 * with non-printable characters rendered as hex.
 */

public class TCPIPTestView extends ViewPart {

	public static final String ID = "zalrinia.views.TCPIPTestView";
	IWorkbenchPart part;
	ISelection selection;
	/**
	 * These fields are static, so every instance of the view shares them. createPartControl
	 * assigns the widgets, and the connection helpers read them.
	 */
	private static Text resultText;
	private static DateFormat dateFormat;
	/**
	 * Host and port text captured when a connection is attempted. Later disconnect messages report
	 * these values, not whatever the fields show now.
	 */
	private static String hostname;
	private static String port;
	/**
	 * Null means no connection. createConnection sets it together with os and is, and a successful
	 * disconnect clears all three.
	 */
	private static Socket clientSocket;
	private static OutputStream os;
	private static InputStream is;
	private static Text hostnameField;
	private static Text PortField;
	private static Text FileField;
	
	/*
	 * Content provider that always returns the same fixed elements.
	 */
	 
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		public Object[] getElements(Object parent) {
			return new String[] { "One", "Two", "Three" };
		}
	}
	/**
	 * Table label provider that shows each element's LabelProvider text and the workbench's shared
	 * element icon for every column.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}
		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}
		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench().
					getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
	}
	class NameSorter extends ViewerSorter {
	}

	/**
	 * The constructor.
	 */
	public TCPIPTestView() {
	}
	
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		part = targetPart;
	}

	/**
	  * Builds the input fields, the action buttons and the result area.
	  */
	@Override
	public void createPartControl(Composite parent) {
	
		// Eight columns in all. Label rows use one column for the label and seven for the field,
		// and the file row splits its seven into six for the text and one for Browse.
		GridLayout layout = new GridLayout();
		parent.setLayout(layout);
		layout.numColumns = 8;
		layout.verticalSpacing = 5;
	
		GridData gridDataEntryText = new GridData(GridData.VERTICAL_ALIGN_END);
		gridDataEntryText.horizontalSpan = 8;
		gridDataEntryText.horizontalAlignment = GridData.FILL;
		
		GridData gridDataButtonConnect = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridDataButtonConnect.horizontalSpan = 1;
		gridDataButtonConnect.horizontalAlignment = GridData.FILL;
	
		GridData gridDataButtonDisconnect = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridDataButtonDisconnect.horizontalSpan = 1;
		gridDataButtonDisconnect.horizontalAlignment = GridData.FILL;
	
		GridData gridDataButtonSend = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridDataButtonSend.horizontalSpan = 1;
		gridDataButtonSend.horizontalAlignment = GridData.FILL;
	
		// Receive spans the remaining five columns, so the four action buttons fill exactly one
		// eight-column row (1+1+1+5).
		GridData gridDataButtonReceive = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridDataButtonReceive.horizontalSpan = 5;
		gridDataButtonReceive.grabExcessHorizontalSpace = true;
	
		GridData gridDataHostnamelabel = new GridData(GridData.VERTICAL_ALIGN_END);
		gridDataHostnamelabel.horizontalSpan = 1;
	
		GridData gridDataHostname = new GridData(GridData.VERTICAL_ALIGN_END);
		gridDataHostname.horizontalSpan = 7;
		gridDataHostname.grabExcessHorizontalSpace = true;
		gridDataHostname.horizontalAlignment = GridData.FILL;
	
	
		GridData gridDataPortlabel = new GridData(GridData.VERTICAL_ALIGN_END);
		gridDataPortlabel.horizontalSpan = 1;
	
		GridData gridDataPort = new GridData(GridData.VERTICAL_ALIGN_END);
		gridDataPort.horizontalSpan = 7;
		gridDataPort.grabExcessHorizontalSpace = true;
		gridDataPort.horizontalAlignment = GridData.FILL;
	
		GridData gridDataFilelabel = new GridData(GridData.VERTICAL_ALIGN_END);
		gridDataFilelabel.horizontalSpan = 1;
	
		GridData gridDataFile = new GridData(GridData.VERTICAL_ALIGN_END);
		gridDataFile.horizontalSpan = 6;
		gridDataFile.grabExcessHorizontalSpace = true;
		gridDataFile.horizontalAlignment = GridData.FILL;
	
		GridData gridDataButtonBrowse = new GridData(GridData.VERTICAL_ALIGN_END);
		gridDataButtonBrowse.horizontalSpan = 1;
	
		// The result area spans the full row and takes the space left over in both directions.
		GridData gridDataResults = new GridData(GridData.FILL_BOTH);
		gridDataResults.horizontalSpan = 8;
	
		// GridLayout places children in creation order, left to right and row by row, so
		// reordering these statements changes where each widget lands.
		final Text text = new Text(parent, SWT.WRAP | SWT.READ_ONLY | SWT.SINGLE);
		text.setLayoutData(gridDataEntryText);
		text.setText("The TCPIP Test View makes a socket connection to a TCPIP Server application, and then sends and receives data.  Specify a Hostname, Port and Data file to send:");
		   
		Label HostnameLabel = new Label(parent, SWT.NONE);
		HostnameLabel.setText("Hostname:");
		HostnameLabel.setLayoutData(gridDataHostnamelabel);

		hostnameField = new Text(parent, SWT.BORDER);
		hostnameField.setText("localhost");
		hostnameField.setLayoutData(gridDataHostname);
		
		Label PortLabel = new Label(parent, SWT.NONE);
		PortLabel.setText("Port:");
		PortLabel.setLayoutData(gridDataPortlabel);

		PortField = new Text(parent, SWT.BORDER);
		// The port stays text until createConnection parses it, so a non-numeric value fails only
		// when Connect is clicked.
		PortField.setText("1111");
		PortField.setLayoutData(gridDataPort);
	
		Label FileLabel = new Label(parent, SWT.NONE);
		FileLabel.setText("Data file to send:");
		FileLabel.setLayoutData(gridDataFilelabel);

		FileField = new Text(parent, SWT.BORDER);
		FileField.setLayoutData(gridDataFile);
		FileField.setMessage("Use the Browse button to select a file containing data you wish to send");
	
		Button browseButton = new Button(parent, SWT.PUSH);
		browseButton.setText ("Browse");
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.NONE);
				// open returns null when the dialog is cancelled, which leaves the file field
				// unchanged.
				String  filepath = fileDialog.open();
				if (filepath != null) {
					File currentfile = new File(filepath);
					// A path that is not a regular file is listed as a directory. File.list gives
					// null for a non-directory, and displayFiles tolerates that.
					if (currentfile.isFile())  {
						displayFiles(new String[] {currentfile.toString()});
					} else {
						displayFiles(currentfile.list());
					}
				}
			}
		});
		browseButton.setLayoutData (gridDataButtonBrowse);
		
		// Must be assigned before the startup message below and before any button handler formats
		// a timestamp.
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		Button connectButton = new Button (parent, SWT.PUSH);
		connectButton.setText ("TCPIP Connect");
		connectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String connectResult = createConnection();
				Date date = new Date();	
				// Each handler's line starts with a newline, so only the startup message at the
				// end of this method begins without a break.
				resultText.append("\n" + dateFormat.format(date) + "  TCPIP Connect: " + connectResult);
			}
		});
		connectButton.setLayoutData (gridDataButtonConnect);
		connectButton.pack();
	
		Button disconnectButton = new Button(parent, SWT.PUSH);
		disconnectButton.setText ("TCPIP Disconnect");
		disconnectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String disconnectResult = disconnect();
				Date date = new Date();	
				resultText.append("\n" + dateFormat.format(date) + "  TCPIP Disconnect: " + disconnectResult);
			}
		});
		disconnectButton.setLayoutData (gridDataButtonDisconnect);
		disconnectButton.pack();
		
		Button sendButton = new Button(parent, SWT.PUSH);
		sendButton.setText ("TCPIP Send");
		sendButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String sendResult = sendData();
				Date date = new Date();	
				resultText.append("\n" + dateFormat.format(date) + "  TCPIP Send: " + sendResult);
			}
		});
		sendButton.setLayoutData (gridDataButtonSend);
		sendButton.pack();
	
		Button receiveButton = new Button(parent, SWT.PUSH);
		receiveButton.setText ("TCPIP Receive");
		receiveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String inputdata = receiveData();
				Date date = new Date();	
				resultText.append("\n" + dateFormat.format(date) + "  TCPIP Receive: " + inputdata);
			}
		});
		receiveButton.setLayoutData (gridDataButtonReceive);
		receiveButton.pack();
		
		// Created after the buttons. Their handlers read resultText only when clicked, and by then
		// it is set.
		resultText = new Text (parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		resultText.setLayoutData(gridDataResults);
		Date date = new Date();	
		resultText.append(dateFormat.format(date) + "  The TCPIP Test view has been launched. No TCPIP connection has been established yet.  Start by clicking the TCPIP Connect button.");
	}

	/*
	* Display names of candidate files
	*/
	
	private void displayFiles(String[] files) {
		// Each pass overwrites the field, so only the last name in the array remains. Directory
		// listings hold bare names without the directory, so that is what the field shows for a
		// directory. A null array skips the loop.
		for(int i=0; (files != null && i<files.length); i++) {
			FileField.setText(files[i]);
		}
	}
	
	/*
	* Close the socket connection and its streams, if one exists, and make the Hostname and Port fields editable again.
	* Return success or failure details.
	*/

	private String disconnect() {
		try {
			if (clientSocket == null) {
				return "No socket connection exists, so request to disconnect has been ignored!";
			} else {
				// Socket.isConnected reports whether the socket was ever connected; it does not
				// turn false when the peer closes its end.
				if (clientSocket.isConnected()) {
					// The streams are closed before the socket. If any close throws, the catch
					// below reports it and the fields keep their values, so the view still treats
					// the connection as open.
					is.close();
					os.close();
					clientSocket.close();
					// Clearing these fields lets the null checks in createConnection, sendData and
					// receiveData see that no connection exists.
					clientSocket = null;
					os = null;
					is = null; 
					// Unlocks host and port so a new connection can target different values.
					hostnameField.setEditable(true);
					PortField.setEditable(true);
					return "The socket connection to host " + hostname + ", port number " + port  + " has been closed.";
				} else {
					return "The socket connection to host " + hostname + ", port number " + port  + " was not connected (previously timed-out perhaps?).";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "An exception occurred when trying to disconnect the socket connection! " + e.toString();
		} 
	}
	
	/*
	* Create a socket connection to the hostname read from the Hostname text field, and on the port read from the port text field.
	* Return success or failure details.
	*/
	
	private String createConnection() {
		try {
			// A non-null socket blocks a second connection until Disconnect clears it.
			if (clientSocket != null) {
				if (clientSocket.isConnected()) {
					return "A socket connection already exists, please disconnect first before trying to create a new connection.";
				} else {
					return "An unconnected socket connection already exists, please disconnect first before trying to create a new connection.";
				}
			} else {
				// The values are stored before connecting, so an error message from a failed
				// attempt still names the host and port that were tried.
				hostname = hostnameField.getText();
				port = PortField.getText();
				// The Socket constructor blocks until it connects or throws. A failure, including
				// a NumberFormatException from the port text, leaves clientSocket null.
				clientSocket = new Socket(hostname, Integer.parseInt(port));
				os = clientSocket.getOutputStream();
				is = clientSocket.getInputStream();
				// Locking the fields keeps the displayed host and port matching the open socket.
				hostnameField.setEditable(false);
				PortField.setEditable(false);
				return "A socket connection has been created to host " + hostname + ", port number " + port ;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "An exception occurred when trying to create the socket connection to host " + hostname + ", port number " + port  + "! " + e.toString();
		} 
	}
	
	/*
	 * Read the file named in the "Data file to send:" text field and write its contents to the socket.
	 */

	private String sendData() {
		try {
			if (os != null) {
				try {
					// The file is read twice: once as raw bytes for the socket, and again below to
					// build the display text. The array is sized from available(), which for a
					// file stream reports the bytes left to read.
					FileInputStream fis1 = new FileInputStream(FileField.getText());
					DataInputStream dis = new DataInputStream(fis1);
					byte[] disbytes = new byte[dis.available()];
					dis.read(disbytes);
					dis.close();
					
					os.write(disbytes); 
					// Flush pushes any buffered bytes to the server before the display copy is
					// built.
					os.flush();
					
					// Reopened and read byte by byte so each value passes through
					// checkHexSubstitution. For example, a file holding A, B and a line feed
					// displays as AB<0x0a>.
					FileInputStream fis = new FileInputStream(FileField.getText());
					int availablebytes = fis.available();
					StringBuffer bufferdisplay = new StringBuffer();
					for(int i=0; i<availablebytes; i++) {
						int nextchar = fis.read();
						bufferdisplay.append(checkHexSubstitution(nextchar));
					}	
					fis.close();
					Date date = new Date();	
					// The returned text carries its own timestamped Send line for the data,
					// beneath the status line the handler prefixes.
					return "Output data written to the socket was taken from the file " + FileField.getText() + "\n" + dateFormat.format(date)+ "  TCPIP Send:  " + bufferdisplay.toString();
				} catch (IOException e) {
					e.printStackTrace();
					return "An exception occurred when trying to read data from the specified file " + FileField.getText() + ": " + e.toString();
				}
			} else {
				return "No output data has been written because no connection exists, please connect first before trying to send data.";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "An exception occurred when trying to write data to the socket connection! " + e.toString();
		} 
	}
	
	/*
	 * Read data that is available on the socket connection, and display it on the screen (in this case after converting any non-printable character to text.)
	 */

	private String receiveData() {
		try {
			if (is != null) {
				is = clientSocket.getInputStream();
				StringBuffer buffer = new StringBuffer();
				int nextch;
				// available() does not block, so only bytes already received are read. If the
				// server's reply has not arrived yet, the result is the no-data message rather
				// than a wait.
				int availablebytes = is.available();
				for(int i=0; i<availablebytes; i++) {
					nextch = is.read();
					buffer.append(checkHexSubstitution(nextch));
				}
				if (availablebytes > 0) {
					return "Input data has been read from the socket: " + buffer.toString();
				} else {
					return "An attempt was made to read data from the socket but no data was available!";
				}
			} else {
				return "No input data can be read because no connection exists, please connect first before trying to receive data.";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "An exception occurred when trying to read data from the socket connection! " + e.toString();
		} 
	}
	
	/*
	 * Look for non-printable characters and substitute as necessary as <0x??> where ?? are hex digits. 
	 */
	
	private String checkHexSubstitution(int nextchar) {
		// Values below 16 have one hex digit, so a zero is inserted. For example, 9 becomes
		// <0x09>.
		if (nextchar < 16) {					// pad to single nibble with zero and surround with < and >
			String insertchars = "<0x0" + Integer.toHexString(nextchar) + ">";
			return insertchars;
		} else if (nextchar < 32) {		// less than 0x20 so substitute hex value between < and > instead...
			String insertchars = "<0x" + Integer.toHexString(nextchar) + ">";
			return insertchars;	
		}
		// Values 127 to 255 have two hex digits, e.g. 200 gives "<0xc8>".
		if (nextchar > 126) {				// greater than 0x7e so substitute hex value between < and >...
			if (Integer.toHexString(nextchar).length() == 2) {
				String insertchars = "<0x" + Integer.toHexString(nextchar) + ">";
				return insertchars;
			} else {
				String insertchars = "<0x" + Integer.toHexString(nextchar) + "0>";
				return insertchars;
			}
		} else {								// from 0x20 to 0x7e, passed through as a character
			// Values 32 to 126 are returned as the char with that code.
			char c = (char) nextchar;
			return Character.toString(c);
		}
	}
	
	@Override
	public void setFocus() {
	}

	/*
	 * Close the connection when the view is closed, so no socket is left open after it.
	 */
	@Override
	public void dispose() {
		// Closes any open socket when the view is disposed. The returned status text is discarded,
		// and with no connection disconnect just returns its ignored message.
		disconnect();
		super.dispose();
	}
}
