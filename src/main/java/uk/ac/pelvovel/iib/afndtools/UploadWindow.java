/*
 * Runs a multi-step upload of a set of files and a text report to the AFND web server, inside a
 * Swing window whose text area logs progress. process() drives the order: initialiseUpload sends a
 * NEW command and gets back a numeric submission ID, sendFile posts each file in chunks of lines
 * tagged with that ID, and confirmUpload posts the report and then a SUBMIT or REPORT summary.
 * Every request is a form-encoded POST to the static URLstring, which setTestServer can redirect.
 * The close button stays disabled, and window closing is ignored, until process returns.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// The upload window that coordinates connecting to the server and uploading the files.
public class UploadWindow extends JFrame{
  /**
   * Largest number of lines in one APPEND post; sendFile starts each file at this chunk size and
   * halves it after errors.
   */
  final int LINES_PER_POST=256;
  
  // Timeout for http connections.
  static final int TIMEOUT = 3500;
  
  // Show the stack trace (debug).
  private final boolean SHOWEXCEPTION = true;
  
  private static final long serialVersionUID = -2341870912360050975L;

  // Help text shown when the server cannot be reached.
  static final String connectionHelp =  "The tool was unable to contact the web-server.  This may be due to a "
      + "temporary fault, or some other connection problem such as insufficient permissions for a firewall.  If "
      + "this problem persists, please contact AFND for email support.";
  
  // Sets the destination to a Test server.
  public static void setTestServer()
  {
      serverName = "afnd-test.example";
      serverString = "https://" + serverName;
      // URLstring has to be rebuilt here because it was composed from serverString when the class
      // was initialised, and each request reads it when opening its connection.
      URLstring = serverString + connectString;
      JOptionPane.showMessageDialog(null, "Test server enabled");
  }
  
  // Next lines set the URL that the AFND Software sends the data to 
  public static String serverName = "www.allelefrequencies.net";
  /**
   * serverString is also used for the status link shown when confirmation fails.
   */
  static String serverString = "https://" + serverName;
  static final String connectString = "/submit/ProcessSubmit.aspx";
  static String URLstring=serverString + connectString;
  
  JPanel mainPanel = new JPanel();
  JTextArea output = new JTextArea(30,70);  // 30 rows, 70 columns
  JButton closeButton = new JButton("Close Window");
  public UploadWindow()
  {
    super("File Upload Monitor");
    
    output.setEditable(false);
    output.setLineWrap(true);
    output.setWrapStyleWord(true);
    mainPanel.add(output);
    closeButton.setEnabled(false);
    closeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) 
      {
        dispose();
      }}
    );
    JScrollPane pane = new JScrollPane(mainPanel);
    // Forcing both scroll bars on before pack() makes the packed frame leave room for them; the
    // policies go back to as-needed right after.
    pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    add(pane);
    add(closeButton, BorderLayout.SOUTH);
    pack();
    pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    // The frame ignores the window's close control until startUpload switches it to dispose once
    // the upload has finished.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
  }
  /**
   * Holds the stack trace of the last failed sendCommand; initialiseUpload appends it to the help
   * text. Being static, it is shared by all windows.
   */
  static String lastError = "";
  
  // Send a short (single line) command to the server (initialise submission).
  static String sendCommand(String send)
  {
      // URL-encodes the whole command as the POST body and returns only the first line of the
      // reply, or an empty string when the reply has no line or any exception occurs.
      try
      {
        URL afnd = new URL(URLstring);
        HttpURLConnection connection = (HttpURLConnection) afnd.openConnection();
        
        String postData = URLEncoder.encode(send, "UTF-8");
        
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("charset", "UTF-8");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // The encoded body is pure ASCII, so its character count equals the number of bytes
        // written.
        connection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
        
        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());            
        writer.write(postData);         
        writer.flush();
        
        BufferedReader in = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));
        String inputLine;
        writer.close();
        String decodedString="";
        if ((inputLine = in.readLine()) != null) 
        {
         decodedString+=inputLine;
        }
        return decodedString;
      }
      catch(Exception e)
      {
          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          lastError = sw.toString();
      }
      return "";
  }
  
  // Send part of a file to the server
  int sendPart(List<String> data, String filename, String idNumber)
  {
    try
    {
      // The body is APPEND, the numbered file name and the submission ID on their own lines,
      // followed by each data line ending in a newline.
      StringBuilder buffer = new StringBuilder();
      buffer.append("APPEND\n");
      buffer.append(filename);
      buffer.append("\n");
      buffer.append(idNumber);
      buffer.append("\n");
      for(String line : data)
      {
        buffer.append(line);
        buffer.append("\n");
      }
      String dataAsString = buffer.toString();
      
      //really important to URL encode it 
      dataAsString = URLEncoder.encode(dataAsString, "UTF-8");

      URL afnd = new URL(URLstring);
      HttpURLConnection connection = (HttpURLConnection) afnd.openConnection();
      
       connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("charset", "UTF-8");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Length", Integer.toString(dataAsString.length()));
        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());            
        writer.write(dataAsString);         
        writer.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
          String inputLine= in.readLine();
         
          writer.close();
            
          // Only a first reply line starting with OK counts as success (0); any other line is
          // logged and returns 1, which sendFile adds to its error count.
          if (inputLine!=null)
          {
            inputLine = URLDecoder.decode(inputLine, "UTF-8");
              if(inputLine.startsWith("OK"))
              {
                output.append("Receipt Acknowledged\n");
                return 0;
              }
              output.append("Receiving Error: "+inputLine+"\n");
              return 1;
          }
      }
      catch(Exception e)
      {
          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          String exceptionAsString = sw.toString();
        if(SHOWEXCEPTION)
          output.append(exceptionAsString);
      }
      // Reached when the reply has no line or an exception was thrown.
      output.append("Connection Error.\n");
      return 1;
    }
  
  /**
   * Reads the whole file into memory as lines without their terminators, using the platform's
   * default character set.
   */
  List<String> readFile(String filename) throws Exception
  {
    List<String> buffer = new ArrayList<>();
    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
    while(true)
    {
      String lout=br.readLine();
      if(lout==null)
      {
        break;
      }
      else
        buffer.add(lout);
    }
    br.close(); 
    return buffer;
  }
  /**
   * Prefixes the slot number to the file name, moving slots after the first up by two: slot 1
   * gives 1_a.txt, slot 2 gives 4_a.txt, slot 3 gives 5_a.txt. initialiseUpload, sendFile and
   * confirmUpload all pass the same slot numbers, so their names match.
   */
  String convertName(File f, int num)
  {
    // Files after the first are numbered two higher
    if(num>1)
    num+=2;
   String filename=""+num+"_"+f.getName();
   return filename;
  }
  // Sends a single file to the server 
  int sendFile(File f, String idNumber, int num)
  {
    // A null file leaves just the slot prefix as the name and sends an empty list.
    String filename= ""+num+"_";
   
    if (f!=null)
      filename = convertName(f,num);
    output.append("Sending file: " + filename+"\n");
    if(filename!=null && filename.length()>=1)
    { 
      try
      {
        
        List<String> file=new LinkedList<>();
        if (f!=null)
          file=readFile(f.getPath());
        int start=0;
        int end=file.size();
        int section = start+LINES_PER_POST; // lines per post
        int sendLines = LINES_PER_POST;
        int errors = 0;
        while(section<end)
        {
          List<String> part = file.subList(start, section);
          output.append("Sending lines: "+(start+1)+" to "+(section)+"\n");
          errors+= sendPart(part, filename, idNumber);
          // A failed post is retried from the same start with half the chunk size, pausing a
          // second each time: 128, 64, 32, 16, 8, then a last try with 4 lines before giving up.
          // The reduced size is kept for the rest of the file.
          while(errors>0)
          {
            sendLines = sendLines/2; 
            section = start+sendLines;
            part = file.subList(start, section);
            errors = sendPart(part, filename, idNumber);
            Thread.sleep(1000);
            // Out of attempts
            if(sendLines<5)
              break;
          }
          // start moves past the lines just sent; after a retry that is the shorter chunk, so no
          // line is skipped.
          start=section;
          section = start+sendLines;
          if(errors>0)
            break;
        }
        // start equals end only for an empty file, which still gets one APPEND post carrying no
        // lines.
        if(start<=end && errors==0)
        {
           List<String> part =  file.subList(start, end);
           output.append("Sending lines: "+(start+1)+" to "+(end)+"\n");
           errors+= sendPart(part, filename, idNumber);
        }
        if (errors==0)
        {
          output.append("Confirmed file: "+filename+"\n");
          return errors;
        }
        else
        {
          output.append("Aborted - Transmission error\n");
          return errors;
        }
      }
      catch(Exception e)
      {
          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          String exceptionAsString = sw.toString();
          output.append(exceptionAsString);
          output.append("Aborted - Transmission error\n");
          return 1;
      }
     
      
    }
    return 1;
    
  }
  // Get a new ID from the server
  // Then create the new record in the relevant table
  String initialiseUpload(File[] fileHandles)
  {
    output.append("Initialising upload\n");
    // One line per file slot, with an empty line for a null slot so later slots keep their
    // positions.
    String command="NEW\n";
    int num=1;
    for(File f: fileHandles)
    {
      if(f!=null)
        command+=convertName(f,num) +"\n";
      else
        command +="\n";
      num++;
    }
    String response=sendCommand(command);
    try{
      // Only a positive integer reply is taken as the submission ID. A reply of 42 returns 42; a
      // reply of 0 falls through to the abort message with no further detail, while a non-numeric
      // or empty reply is explained first.
      if(Integer.parseInt(response)>0)
      return response;
    }
    catch(Exception e)
    {
      if(response==null || response.trim().length()<1)
        output.append("Unable to receive data from server\n\n"+connectionHelp+lastError+"\n");
      else 
        output.append("Connection error, received:\n"+response+"\n");
    }
    output.append("Aborted - Connection error"+"\n");
    return null;
  }
  /**
   * Set by confirmUpload and read by process to choose the closing message.
   */
  boolean isErrorReport = false;
  
  // Confirm the submission and input details into the database   
  String confirmUpload(File[] fileHandles, String idString, String email,String report)
  {
    
    String reportFile = "report.txt";
    // The report goes up first as its own APPEND post under the name report.txt, before the
    // summary lists it.
    sendReport(report, reportFile, idString); 

    output.append("Entering details in database\n");
    // A single space replaces a missing email so its line in the command is not empty.
    if(email==null)
      email=" ";
    String command = "SUBMIT\n"+idString+"\n"+email+"\n";
    isErrorReport=false;
    // A report starting with ERROR turns the summary into a REPORT command instead of SUBMIT.
    if(report.startsWith("ERROR"))
    {
         command="REPORT\n"+idString+"\n"+email+"\n";
         isErrorReport = true;
    }
    int num=1;
    // Each slot adds its numbered name and its size in bytes; a null slot adds an empty name and
    // 0, keeping positions aligned with the NEW command.
    for(File f: fileHandles)
    {
      if(f!=null)
        command+=convertName(f, num)+"\n" +f.length()+"\n";
      else
        command +="\n0"+"\n";
      num++;
    }
    // The report's size is sent as its character count, not its encoded byte length.
    command+=""+reportFile+"\n"+report.length()+"\n";
    return sendCommand(command);
  }
  // Send the report file to the server
  int sendReport(String data, String filename, String idNumber)
  {
    
      // Splits the report into lines so it can go through sendPart like a file chunk.
      List<String> part = new LinkedList<>();
      Scanner s = new Scanner(data);
      while(s.hasNextLine())
      {
        part.add(s.nextLine());
      }
      s.close();
      return sendPart(part, filename, idNumber);
    
  }
  
  // Wrapper method for process
  public void startUpload(File[] fileHandles, String email,String report)
  {
    process( fileHandles,  email, report);
    // Runs once process returns on any path, so the window becomes closable whether the upload
    // succeeded or aborted.
    closeButton.setEnabled(true);
    this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
  }
  
  // Main process for upload
  // More comments inline
  public void process(File[] fileHandles, String email,String report)
  {
    // A null array returns before the window is even shown.
    if(fileHandles==null)
      return;
    setVisible(true);
    String idString=initialiseUpload(fileHandles);

    // initialiseUpload has already logged the reason when it returns null.
    if(idString==null)
    {
      return;
    }
    // For each set of files, send them up
    int num=1;
    for(File f: fileHandles)
    {
        if((f!=null) && sendFile(f, idString,num)>0)
        {
          output.append("Aborted - upload failed.\n");
          return;
        }
        num++;
    }

    String confirm = confirmUpload(fileHandles, idString,email, report);

    // A reply not starting with OK, including the empty string sendCommand returns on failure,
    // takes the second branch; both branches show the status page for this ID.
    if(confirm==null)
    {
      output.append("Failed Confirmation\n");
      output.append("Please check the status of your submission by visiting:\n\n");
      output.append(serverString+"/status/AFND"+idString+" \n\n");
      return;
    }
    else if(!confirm.startsWith("OK"))
    {
      output.append("Failed Confirmation "+confirm+"\n");

      output.append("Please check the status of your submission by visiting:\n\n");
      output.append(serverString+"/status/AFND"+idString+" \n\n");
      return;
    }
    output.append("-------------------------------------------------------\n");
    // confirmUpload set this from the report's ERROR prefix.
    if(isErrorReport)
    {
      output.append("Error report and files received.\n");
      output.append("Our Error reference number is: E"+idString+".\nPlease use this in any follow-up emails to AFND support.\n "
          + "(This number cannot be used as a publication reference)."); 
      output.append("Thank you for your assistance.\n");
    }
    else
    {
      output.append("Successful File Upload confirmed.\n");  
      output.append("Thank you for your submission to the Allele Frequencies Net Database.\n");
      output.append("You should soon receive an email to your corresponding author regarding the next step.\n\n");
    }
    output.append("-------------------------------------------------------\n");
  }
}
