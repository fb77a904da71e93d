/*
 * Downloads a queue of names one after another on a background SwingWorker while a dialog shows
 * queue, progress, host, size, speed and ETA. For each queue head, subclass hooks turn the name
 * into candidate file names, and a Downloader probes every host with every candidate until one
 * answers. preDownload then picks the destination, and the file is streamed to a .temp file and
 * renamed into place. The other hooks report resolve failures, download failures, each success,
 * the end of the queue and cancellation. A Cancel object is shared between the Cancel button on
 * the event thread and the worker, which checks it between and during steps.
 */
package etm.util.ui;

import etm.util.StringTable;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public abstract class DownloadDialog extends JDialog
implements ActionListener
{

    protected JFrame base;

	protected JProgressBar pBar = new JProgressBar();
	protected JList lList = new JList();
	private JScrollPane spList = new JScrollPane(lList);
	protected JButton bCancel = new JButton();

	private JLabel lbStatus = new JLabel();
	private JLabel lbName = new JLabel();
	private JLabel lbHost = new JLabel();
	private JLabel lbSize = new JLabel();
	private JLabel lbSpeed = new JLabel();
	private JLabel lbETA = new JLabel();
	private JLabel lbQueue = new JLabel();

	protected JLabel iStatus = new JLabel("-");
	protected JLabel iName = new JLabel("-");
	protected JLabel iHost = new JLabel("-");
	protected JLabel iSize = new JLabel("-");
	protected JLabel iSpeed = new JLabel("-");
	protected JLabel iETA = new JLabel("-");

	protected Cancel cancelDl;

	private SwingWorker dlThread;

	/**
	 * The queue: element 0 is the entry being worked on; it is removed once it finishes, fails or
	 * is canceled, and the list view is refreshed from it.
	 */
	protected Vector source;
	/**
	 * Base URLs that candidate names are appended to; startDownloads does nothing while this is
	 * null.
	 */
	protected String[] hosts;

	protected Hashtable lang;
	
	public DownloadDialog(JFrame owner, Vector source)
	{
	    this(owner, source, null);
	}
	
	public DownloadDialog(JFrame owner, Vector source, String[] hosts)
	{
		super(owner);
		base = owner;

		this.source = source;
		this.hosts = hosts;

		// The size is set before centering because the centering below uses this dialog's width
		// and height.
		setSize(450, 200);

		// Center
		int x = owner.getLocation().x + (owner.getWidth()/2 - this.getWidth()/2);
		int y = owner.getLocation().y + (owner.getHeight()/2 - this.getHeight()/2);
		setLocation(x, y);

		setResizable(false);

		lang = StringTable.getGroup("download");

		Container cont = getContentPane();
		cont.setLayout(new BorderLayout());

		//west
		JPanel west = new JPanel();
		west.setLayout(new BorderLayout());
		west.setBorder(new EmptyBorder(3, 3, 0, 5));

		lbQueue.setBorder(new EmptyBorder(0, 0, 3, 0));
		west.add(lbQueue, BorderLayout.NORTH);

		lList.setListData(this.source);
		spList.setPreferredSize(new Dimension(130, 0));
		west.add(spList, BorderLayout.CENTER);

		cont.add(west, BorderLayout.WEST);

		//south
		JPanel south = new JPanel();
		south.setLayout(new BorderLayout());
		south.setBorder(new EmptyBorder(3, 3, 3, 3));

		pBar.setPreferredSize(new Dimension(0, 20));
		JPanel border = new JPanel();
		border.setLayout(new BorderLayout());
		border.setBorder(new EmptyBorder(0, 0, 5, 0));
		border.add(pBar);

		south.add(border, BorderLayout.NORTH);

		bCancel.addActionListener(this);

		south.add(bCancel, BorderLayout.SOUTH);

		cont.add(south, BorderLayout.SOUTH);

		// Center
		JPanel center = new JPanel();
		center.setLayout(new BorderLayout());
		center.setBorder(new EmptyBorder(3, 0, 0, 3));

		JPanel labels = new JPanel();
		labels.setLayout(new GridLayout(6, 1));
		labels.setBorder(new EmptyBorder(0, 0, 0, 5));

		labels.add(lbStatus);
		labels.add(lbName);
		labels.add(lbHost);
		labels.add(lbSize);
		labels.add(lbSpeed);
		labels.add(lbETA);

		center.add(labels, BorderLayout.WEST);

		JPanel info = new JPanel();
		info.setLayout(new GridLayout(6, 1));

		info.add(iStatus);
		info.add(iName);
		info.add(iHost);
		info.add(iSize);
		info.add(iSpeed);
		info.add(iETA);

		center.add(info, BorderLayout.CENTER);

		cont.add(center, BorderLayout.CENTER);

		// Created once, before any download starts, so the worker and the button share one
		// instance.
		cancelDl = new Cancel();

		onLangChange();
	}

	private void onLangChange()
	{
		setTitle((String)lang.get("title"));

		lbStatus.setText((String)lang.get("lbStatus"));
		lbName.setText((String)lang.get("lbName"));
		lbHost.setText((String)lang.get("lbHost"));
		lbSize.setText((String)lang.get("lbSize"));
		lbSpeed.setText((String)lang.get("lbSpeed"));
		lbETA.setText((String)lang.get("lbETA"));
		lbQueue.setText((String)lang.get("lbQueue"));

		bCancel.setText((String)lang.get("bCancel"));
	}

	/**
	 * Sets the hosts to search for files
	 * @param hosts the hosts to search
	 */
	protected void setHosts(String[] hosts)
	{
		this.hosts = hosts;
	}

	/**
	 * getResolveNames gives the names tried on every host for one queue entry; preDownload may
	 * return a directory, in which case the file name comes from the URL path.
	 */
	protected abstract String[] getResolveNames(String sourceName);
	protected abstract void resolveError();
	protected abstract File preDownload(URL source);
	protected abstract void downloadError(URL source, File temp);
	protected abstract void postDownload(URL source, File file);
	protected abstract void downloadsCompleted();
	protected abstract void downloadCanceled();

	/**
	 * downloadCanceled runs on the worker thread after download returns whenever the flag is set,
	 * which can follow downloadsCompleted if the cancel is seen only by the loop condition.
	 */
	public void startDownloads()
	{
		if(hosts == null)
			return;        

		dlThread = new SwingWorker()
		{

			public Object construct()
			{
				download();
				if(cancelDl.isCanceled())
					downloadCanceled();
				return null;
			}

		};

		dlThread.start();
	}

	/**
	 * Each pass handles source.get(0); a cancel seen after resolving or downloading removes the
	 * head without calling postDownload or downloadError and returns before the completion steps.
	 */
	final void download() 
	{
		while(source.size() > 0 && !cancelDl.isCanceled()) 
		{
			if(cancelDl.isCanceled())
				return;

			Downloader dl = new Downloader();
			
			URL url = dl.resolve(getResolveNames((String)source.get(0)), hosts);
			
            if(cancelDl.isCanceled())
            {
    			source.remove(0);
				return;
            }

			// A name that no host answers for is dropped after resolveError, and the loop moves on
			// to the next.
			if(url == null)
			{
			    resolveError();
				source.remove(0);
				lList.setListData(source);
				continue;
			}
			
			File dest = preDownload(url);

			// The hooks receive the destination preDownload returned, which may be a directory
			// rather than the written file.
			if(dl.download(dest)) 
			{
            	if(cancelDl.isCanceled())
            	{
	    			source.remove(0);
    				return;
            	}

				postDownload(url, dest);
			}
			else
			{
            	if(cancelDl.isCanceled())
            	{
	    			source.remove(0);
    				return;
            	}

			    downloadError(url, dest);
			}
			
			source.remove(0);
            lList.setListData(source);
		}

		iStatus.setText((String)lang.get("sAllDone"));
		Toolkit.getDefaultToolkit().beep();
		downloadsCompleted();
	}

	public void actionPerformed(ActionEvent e)
	{
		// Any Cancel button press asks for confirmation; on yes the flag is set and the dialog
		// closed, and the worker stops at its next check rather than at once.
		int r = JOptionPane.showConfirmDialog(this,
			(String)lang.get("cancel"));

		if(r == JOptionPane.YES_OPTION) 
		{
			cancelDl.setCancel(true);

			dispose();
		}
	}

	public class Cancel 
	{
		/**
		 * volatile because it is written on the event thread and read on the worker thread.
		 */
		private volatile boolean cancel = false;

		public boolean isCanceled()
		{
			return cancel;
		}

		public void setCancel(boolean value)
		{
			cancel = value;
		}
	}

	/**
	 * One instance per queue entry: resolve stores the found URL and its reported length in source
	 * and size, which download then uses, while the Timer calls actionPerformed every 500 ms
	 * during the copy.
	 */
	public class Downloader implements ActionListener
	{

		private URL source;
		private Hashtable lang;

		private long size;
		private long bytesDled;
		private long lastBytesDled;

		private Timer update = new Timer(500, this);
		
		public Downloader() 
		{
			source = null;
			lang = StringTable.getGroup("download");

			iStatus.setText((String)lang.get("sWaiting"));
		}


		public URL resolve(String[] filenames, String[] hosts) 
		{
			iStatus.setText((String)lang.get("sResolve"));
			pBar.setMinimum(0);
			// The bar counts probes, one per host and name pair; e.g. 3 hosts and 2 names give a
			// maximum of 6.
			pBar.setMaximum(hosts.length * filenames.length);
			pBar.setValue(0);
	
			int c = 0;
			boolean found = false;
			
			// Hosts are tried in order, and names in order within a host; the first URL whose
			// stream opens wins, and any exception moves on to the next pair.
			for(int i=0; i < hosts.length && !found; i++) 
			{
				for(int j=0; j < filenames.length && !DownloadDialog.this.cancelDl.isCanceled(); j++)
				{
	    			pBar.setValue(++c);
	
					try 
					{
						source = new URL(hosts[i] + filenames[j]);
	
						URLConnection con = source.openConnection();

						// Timeout after 2 seconds
						con.setConnectTimeout(2000);

						// getContentLength gives -1 when the length is unknown, which shows as 0
						// Kb and skips the short-read check in download.
						size = con.getContentLength();
						InputStream is = con.getInputStream();
	
						is.close();
					}
					catch(Exception e) 
					{
						continue;
					}
	
					found = true;
					iHost.setText(hosts[i]);
	
					// Conversion
					long kb = size / 1024;
					long mb = kb / 1024;
	
					kb = kb % 1024;
	
					if(mb > 0)
						iSize.setText(mb + "," + kb + " Mb");
					else
						iSize.setText(kb + " Kb");
					break;
				}
				
				if(DownloadDialog.this.cancelDl.isCanceled())
					break;
			}

			if(DownloadDialog.this.cancelDl.isCanceled())
				return null;

			if(!found) 
			{
				System.err.println("File not found");
	
				iStatus.setText((String)lang.get("sFNF"));
				// With nothing found, null is returned and source cleared, so a later download
				// call on this instance returns false.
				source = null;
			}

			return source;
		}
		

		public boolean download(File dest) 
		{
			if(source == null)
				return false;

			// Separate path/
			String name = dest.getName();

			try 
			{
				name = name.substring( name.lastIndexOf(File.separator)+1 );
			}
			catch(NullPointerException e) {}

			iName.setText(name);

			pBar.setMinimum(0);
			// The bar now counts kilobytes, matching the bytesDled / 1024 + 1 values set by the
			// timer.
			pBar.setMaximum((int)(size/1024));

			iStatus.setText((String)lang.get("sDling"));
			
			InputStream is = null;
			FileOutputStream out = null;
			try
			{

				// Bytes go to a .temp file first; the final name is the temp path cut at its last
				// dot, e.g. "a.zip.temp" becomes "a.zip".
				File temp = createTemp(dest);
				
				String filename = temp.getAbsolutePath();

				try 
				{
					filename = filename.substring(0, filename.lastIndexOf("."));
				}
				catch(Exception e) {}

				is = source.openStream();
				out = new FileOutputStream(temp.getAbsolutePath());

    			bytesDled = 0;
				update.start();

				int dat;
				
				// Reads one byte per call and checks the cancel flag after every byte, so a cancel
				// stops the copy within one byte.
				while((dat = is.read()) >= 0)
				{
					out.write(dat);
					bytesDled++;
					
					if(cancelDl.isCanceled())
						break;
				}
				// A connection closed early ends the stream as if the file were complete.
				if(!cancelDl.isCanceled() && size >= 0 && bytesDled < size)
					throw new IOException("Connection closed after " + bytesDled + " of " + size + " bytes");

				is.close();
				out.flush();
				out.close();

				update.stop();

				// An existing file with the final name is deleted before the rename; on cancel the
				// partial temp file is removed instead and the method still returns true.
				if(!cancelDl.isCanceled())
				{
					File file = new File(filename);
				    
				    if(file.exists())
				    	file.delete();

				    if(!temp.renameTo(file))
				    {
				        System.err.println("Couldn't rename");
				        iStatus.setText((String)lang.get("sErrDl"));
				        return false;
				    }
				}
				else
					temp.delete();
			}
			catch(IOException e)
			{
		        // Any I/O failure, including a short read, stops the timer, closes both streams
		        // and returns false, leaving the temp file on disk.
		        e.printStackTrace();
		        update.stop();
		        try { if(is != null) is.close(); } catch(IOException ex) {}
		        try { if(out != null) out.close(); } catch(IOException ex) {}
		        iStatus.setText((String)lang.get("sDlErr"));
		        return false;
			}

			iStatus.setText((String)lang.get("sComplete"));
			return true;			
		}
		
		/**
		 * For a directory, the temp name is the last segment of the URL path plus .temp; an
		 * existing temp file is deleted and recreated empty.
		 */
		private File createTemp(File dest)
		throws IOException
		{
			File temp;
			
			if(dest.isDirectory())
			{
				String filename = source.getPath();
		
				try 
				{
					filename = filename.substring(filename.lastIndexOf("/")+1);
				}
				catch(Exception e) {}
		
				temp = new File(dest.getAbsolutePath() + File.separator + filename + ".temp");
			}
			else
			{
				temp = new File(dest.getAbsolutePath() + ".temp");
			}
		    
		    if(temp.exists())
		    {
		    	temp.delete();
		    	temp.createNewFile();
		    }
		    else
		    	temp.createNewFile();
		    
		    return temp;
		}
		
		private Vector speedList = new Vector();
		
		public void actionPerformed(ActionEvent e)
		{
			pBar.setValue((int)( bytesDled / 1024 ) +1);
			
			// The timer fires every 500 ms, so doubling the byte delta gives bytes per second;
			// e.g. 51,200 bytes in one tick is 102,400 B/s, shown as 100.
			long speed = (bytesDled - lastBytesDled) * 2;
			lastBytesDled = bytesDled;

			iSpeed.setText((speed / 1024) + " kb\\s");
			
			//ETA
			if(speedList.size() > 10)
				speedList.remove(0);

			// At most 11 recent samples are kept, since the oldest is dropped only once more than
			// 10 are stored; the ETA divides the remaining bytes by their mean.
			speedList.add(new Long(speed));

			long avgSpeed = 0;

			for(int i=0; i < speedList.size(); i++)
				avgSpeed += ((Long)speedList.get(i)).longValue();

			if(speedList.size() > 0)
				avgSpeed /= speedList.size();

			long bytesLeft = size - bytesDled;

			long timeLeft;
			// A zero average, as before any bytes arrive, shows 0s instead of dividing by zero.
			if(avgSpeed != 0)
				timeLeft = bytesLeft / avgSpeed;
			else
				timeLeft = 0;

			// Example: 3725 seconds left gives 5s, then 62 minutes shown as 2m, then 1h, so "1h 2m
			// 5s"; whole days are not shown.
			String ETA = (timeLeft % 60) + "s";
			timeLeft /= 60;

			if(timeLeft > 0)
			{
				ETA = (timeLeft % 60) + "m " + ETA;
				timeLeft /= 60;

				if(timeLeft > 0)
				{
					ETA = (timeLeft % 24) + "h " + ETA;
				}
			}

			iETA.setText(ETA);
		}
	}
}
