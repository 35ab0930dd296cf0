/*
 * Sends a LOG line with the tool version and Java and system properties through
 * UploadWindow.sendCommand, then splits the reply on commas. An empty reply, or one whose first
 * field is OK, disposes the dialog. Otherwise the other fields appear as centred labels above a
 * Close button in a modal dialog. When the first field is ERROR, the window's close control does
 * nothing and Close exits with status -1.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class Splash extends JDialog{

    /**
	 * Reports the version and system details to the server and shows any message it returns
	 */
	private static final long serialVersionUID = 1325275727291189906L;
	public Splash(JFrame me){
		setTitle("Information Message");

		setLayout(new BoxLayout(this.getContentPane(),BoxLayout.Y_AXIS));
		add(Box.createRigidArea(new Dimension(0, 50)));
		
		String send = "LOG\n"+AFNDTool.version+" , "+System.getProperty("java.version")+" , "+System.getProperty("os.name")+" , "+System.getProperty("os.version")+" , "+System.getProperty("os.arch");
		String result = UploadWindow.sendCommand(send);
		if (result.trim().length() < 1){
			dispose();
			return;
		}
		String[] fields = result.split(",");
		final String command = fields[0];
		if(fields[0].equals("OK")){
			dispose();
			return;
		}
		for (final String text : fields){
			// Skips the first field by identity, since it holds the command rather than display
			// text.
			if (fields[0] == text)continue;
			JLabel name = new JLabel(text);
			name.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			add(name);
		}
		
		add(Box.createRigidArea(new Dimension(0, 25)));

		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent event) {

				dispose();
			     if(command.equals("ERROR")){
			    	 System.exit(-1);
			     }
			}

		});

		close.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		add(close);
		// Because the dialog is application modal, the setVisible call below blocks the caller
		// until the dialog is disposed.
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		if(command.equals("ERROR")){
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}else{
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		}
		setSize(400, 260);
		setLocationRelativeTo(me);
		setVisible(true);

	}
}
