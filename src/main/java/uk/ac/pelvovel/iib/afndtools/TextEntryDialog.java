/*
 * Shows a modal dialog with a read-only message above an editable text area prefilled with default
 * text. The constructor blocks in setVisible until a button is pressed or the window is closed.
 * After that, toString gives the edited text, or null when Cancel was pressed.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextEntryDialog extends JDialog implements ActionListener{
    /**
	 * A class for entering text in a dialog and returning when its done
	 */
	private static final long serialVersionUID = -4276447094228961075L;
	JTextArea edit= new JTextArea(6,40);
    JTextArea mess= new JTextArea(3,40);
	JButton OKButton = new JButton("Send Error Report");
    JButton cancelButton = new JButton("Cancel");
	public TextEntryDialog(JFrame parent, String title,String message, String defaultText){
		super(parent, title, true);
		setLayout(new BorderLayout());
		JPanel messagePane = new JPanel();
		messagePane.setLayout(new BorderLayout());
		
		edit.setText(defaultText);
		mess.setText(message);
		mess.setEditable(false);
		messagePane.add(mess,BorderLayout.NORTH);
		messagePane.add(edit,BorderLayout.CENTER);
		
		JScrollPane js = new JScrollPane(messagePane);
		add(js,BorderLayout.CENTER);
		
		JPanel buttonPane = new JPanel() ;
		buttonPane.add(OKButton) ;
		OKButton.addActionListener(this) ;
		buttonPane.add(cancelButton) ;
	    cancelButton.addActionListener(this) ;
	    add(buttonPane,BorderLayout.SOUTH) ;
	    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	    setPreferredSize( new Dimension ( 540, 240 ) );
	    js.setPreferredSize(new Dimension(500,200));

	    // Pack sizes the dialog from the 540 by 240 preferred size before it is centred on the
	    // parent.
	    pack();
	    edit.requestFocusInWindow();
	    edit.requestFocus();
	    setLocationRelativeTo(parent);
	    setVisible( true );
	}
	/**
	 * Starts true, so closing the window with its frame control still makes toString return the
	 * text.
	 */
	boolean confirm = true;
	public String toString(){
		if (confirm) return edit.getText();
		return null ;
	}
	/**
	 * Any source other than the OK button counts as cancel; both paths hide and dispose the
	 * dialog, which lets the constructor return.
	 */
	public void actionPerformed ( ActionEvent e ){
		if ( e.getSource() == OKButton ){
	        confirm = true;
		}else{
	        confirm = false;
		}
		setVisible( false ) ;
		dispose();	    

	}
}
