/*
 * Stand-in for the Eclipse workbench, which is not served here as a program. It does only the
 * workbench's part for this view: a Display and a Shell, the real TCPIPTestView built on the shell,
 * the event loop until the shell is closed, and the view's dispose when it is.
 */
package zalrinia.stubs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import zalrinia.views.TCPIPTestView;

public class WorkbenchStandIn {

	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("TCPIP Test View");
		TCPIPTestView view = new TCPIPTestView();
		view.createPartControl(shell);
		// As the workbench does when it closes a view, the view is disposed along with its widgets.
		shell.addListener(SWT.Dispose, event -> view.dispose());
		// The preferred width is that of the one-line intro text, which keeps Browse in view; the
		// extra height is for the results area.
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		shell.setSize(size.x, size.y + 300);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
