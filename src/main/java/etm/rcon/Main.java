/*
 * Starts the remote console window on the Swing event thread after loading settings and the
 * English string table, and exits the process when the window closes. transform rewrites a
 * whitespace-separated command file into the quoted one-line form that CommandList.parseCommand
 * reads. test loads every command file and then exits.
 */
package etm.rcon;

import etm.ModuleMain;
import etm.util.StringTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

public class Main {

	public static void main(String[] args) throws IOException {
		ModuleMain.initSettings(true);
	    StringTable.loadTable("english");
		
		// Schedule a job for the event-dispatching thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final UIConsole frame = new UIConsole();
				frame.setVisible(true);
				frame.onRefresh();
				
				frame.addWindowListener(new java.awt.event.WindowAdapter() {
				    public void windowClosing(java.awt.event.WindowEvent e) {
				        System.exit(0);
				    }
				});
			}
		});
	}
	
	/**
	 * Convert command format to a single line command description string
	 */
	public static void transform(String path){
      File fIn = new File(path), fOut;
      // Output keeps the input's file name, prefixed with "rcon\", and any file already there is
      // deleted first.
      fOut = new File("rcon\\" + fIn.getName());
      if(fOut.exists()) fOut.delete();
      System.out.println(fIn);
      
      String line;
      BufferedReader in;
      PrintWriter out;
      try {
  	    fOut.createNewFile();
      	in = new BufferedReader(new FileReader(fIn));
      	out = new PrintWriter(new FileWriter(fOut)); 
	  } catch(FileNotFoundException e){
        e.printStackTrace();
        return;
      } catch(IOException e){
        e.printStackTrace();
        return;
      }
      
      StringTokenizer tk;
      try {
	    while((line = in.readLine()) != null){
	      line = line.trim();
	      // Blank lines are copied through as blank lines.
	      if(line.length() <= 0){
	        out.println();
	        continue;
	      }
	      try {
		      // A line with fewer than three tokens throws NoSuchElementException; it is printed
		      // and left out of the output.
		      tk = new StringTokenizer(line);
		      String format = tk.nextToken();
		      
		      // The first token is the command name, written with empty params; the next two
		      // tokens are discarded and the rest form the description.
		      format += " \"\" ";
		      tk.nextToken();
		      tk.nextToken();
		      int i = 0, j;
		      String tok = "", desc = "";
		      while(tk.hasMoreTokens()){
		        if(i++ > 0) desc += ' ';
		        tok = tk.nextToken();
		        j = tok.indexOf('"');
		        // Straight quotes become a right curly quote so they do not end the quoted
		        // description; Command.buildCommand turns curly quotes back into straight ones.
		        if(j >= 0)
		          tok = tok.replace('"', '”');
		        desc += tok;
		      }
		      // For g_gametype int 0 Sets mode the result is g_gametype "" "Sets mode".
		      format += '\"' + desc + '\"';
		      out.println(format);
	      } catch(NoSuchElementException e){
	        System.out.println(line);
	        continue;
	      }
	    }
	  } catch(IOException e) { e.printStackTrace();}
	  finally {
	    out.close();
	    try { in.close(); } catch(IOException e) { e.printStackTrace();}
	  }

	}
	
	public static void test(){
		CommandList list = new CommandList();
		list.loadCommandList();
		System.exit(0);
	}

}
