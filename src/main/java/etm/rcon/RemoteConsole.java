package etm.rcon;

import etm.util.Settings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * Communicates with the server sending and retrieving packets using
 * UDP protocol
 *
 */
public class RemoteConsole {
  private InetAddress server;
  private String serverName;
  private int port;
  private String password;
  private DatagramSocket socket;
  /**
   * First line of the last response packet, without its 4-byte prefix.
   */
  private String responseHeader;
  
  /**
   * Time of the last received reply, used to space out commands.
   */
  private long lastReplyTime = 0;
  
  public RemoteConsole(String host, int port) throws UnknownHostException {
    this(host, port, null);
  }
  
  public RemoteConsole(String host, int port, String password) throws UnknownHostException {
    serverName = host;
    server = InetAddress.getByName(host);
    this.port = port;
    this.password = password;    
  }
  
  /**
   * This automatically closes the UDP connection
   */
  public void finalize(){
    if(socket != null && !socket.isClosed())
      socket.close();  
  }
  
  /**
   * @return the port in which player status packets are to be send to and recieved from
   */
  public int getPort(){
    return port;
  }
  
  /**
   * @return the name of the currently connected server
   */
  public String getServerName(){
    return serverName;
  }
  
  /**
   * @return the header of the response from the last command sent
   */
  public String getResponseHeader(){
    return responseHeader;
  }
  
  /**
   * Sends a <code>String</code> with the command to the server
   * @param cmd the command to be sent to the server
   * @return the response from the server
   */
  public String sendCommand(String cmd){
    // Cleared so a failed command leaves no header from an earlier one.
    responseHeader = null;
    byte[] data = encodeCommand(cmd);
    if(data == null)
      return null;
    
    if(!createSocket()) 
    	return null;
    
    String response = null;
    // Locking the socket keeps waiting, sending and receiving for one command from interleaving
    // with another thread's.
    synchronized(socket){
      waitForServer();
      response = getResponse(data);
    }
    return response;
  }  
  
  /**
   * The socket is created on first use and reused, once even when threads send at the same time.
   * Its receive timeout comes from the rcon "timeout" setting in milliseconds, and the default of
   * 1000 is written back to settings.
   */
  private synchronized boolean createSocket(){
	 if(socket != null && !socket.isClosed())
		 return true;
	 
	 try {
	   socket = new DatagramSocket();
	 } catch(SocketException e){
	   e.printStackTrace();
	   return false;
	 }	
    
	 // set socket datagram timeout period
	 Hashtable settings = Settings.getGroup("rcon");
	 String timeout = (String)settings.get("timeout");
	 if(timeout == null){
	   timeout = "1000";
       settings.put("timeout", timeout);
	 }
	 try {
          socket.setSoTimeout( Integer.parseInt(timeout));
     } catch(SocketException e){
          e.printStackTrace();
          return false;
     }	 
	 
	 return true;
  }
  
  /**
   * When waitServer is "1" (the default), sleeps until waitServerPeriod ms (default 750) have
   * passed since the last reply. If the last reply came 200 ms ago, it sleeps 550 ms. Any other
   * waitServer value disables waiting.
   */
  private void waitForServer(){
	// Adjustable time before send
    String val = (String)Settings.getGroup("rcon").get("waitServer");
    if(val == null){
      val = "1";
      Hashtable group = Settings.getGroup("rcon");
      group.put("waitServer", val);
    }
    if(!val.equals("1"))
      return;
    
    val = (String)Settings.getGroup("rcon").get("waitServerPeriod");
    if(val == null){
      val = "750";
      Hashtable group = Settings.getGroup("rcon");
      group.put("waitServerPeriod", val);
    }
    
    int waitPeriod = Integer.parseInt(val);
	long time = System.currentTimeMillis();
	time = (lastReplyTime + waitPeriod) - time;
	if(time <= 0)
	  return;
	
	try {
	  Thread.sleep(time);
	} catch(InterruptedException e){
	  e.printStackTrace();
	}	  
  }
  
  private String getResponse(byte[] data){
    // With <= this allows two sends. A timeout retries, and any other I/O error gives up with
    // null.
    int attempts = 1;
    boolean recieved = false;    
    // One 16384-byte buffer is reused for every packet of the reply.
    DatagramPacket query, response = new DatagramPacket(new byte[16384], 16384);
    
    for(int i=0; i <= attempts && !recieved; ++i){
      // send
      query = new DatagramPacket(data, data.length, server, port); 
      try{ 
        socket.send(query);
      } catch(IOException e) { 
        e.printStackTrace(); 
        return null;
      } 
        
      // retrieve
      try {
      	socket.receive(response);
      } catch(SocketTimeoutException e){
      	System.err.println("Connection timed out.");
      	continue;
      } catch(IOException e) { 
        e.printStackTrace(); 
        return null;
      }
      
      recieved = true;
      lastReplyTime = System.currentTimeMillis();
    }
    if(!recieved)
      return null;
    
    // build the response
    String decodedResp = decodeResponse(response.getData(), response.getLength()), 
    		fullResponse;
    // After the first packet the timeout drops to 100 ms to gather the rest of a multi-packet
    // reply. The first timeout or error ends gathering, and the original timeout is restored.
    int timeout;
    try {
      timeout = socket.getSoTimeout();
      socket.setSoTimeout(100);
    } catch(SocketException e){
      e.printStackTrace();
      return null;
    }
    fullResponse = "";
    while(decodedResp != null){
      // Each packet overwrites responseHeader, so it ends up holding the last packet's header.
      fullResponse += formatResponse(decodedResp);
      
      try {
      	socket.receive(response);
      	decodedResp = decodeResponse(response.getData(), response.getLength());
      } catch(IOException e) { 
      	decodedResp = null; // ends the loop
      }
    }
    
    try {
      socket.setSoTimeout(timeout);
    } catch(SocketException e){
      e.printStackTrace();
      return null;
    }
    return fullResponse;	  	
  }
  
  /**
   * Packet: four 0xFF bytes, then "rcon ", an optional quoted password and the command, all in
   * ASCII. Characters outside ASCII become '?'.
   */
  private byte[] encodeCommand(String cmd){    
    String s = "rcon ";
    if(password != null)
      s += '"' + password + "\" ";
    s += cmd;
    
    byte[] encoded;
    try {
      encoded = s.getBytes("ASCII");
    } catch(UnsupportedEncodingException e){
      e.printStackTrace();
      return null;
    }
    
    byte[] b = new byte[encoded.length + 4];
    for(int i=0; i<b.length; ++i){
      if(i < 4)
        b[i] = -1;
      else b[i] = encoded[i-4];
    }
    
    return b;
  }
  
  private String decodeResponse(byte[] response, int length){    
     String r;
     try {
       r = new String(response, 0, length, "ASCII");
     } catch(UnsupportedEncodingException e){
       e.printStackTrace();
       return null;
     }
     
     return r;
  }
  
  /**
   * Skips the 4 prefix bytes, keeps the first line as responseHeader, strips leading newlines and
   * cuts trailing newlines to one. The prefix, then "print\nhi\n\n", gives header "print" and
   * returns "hi\n".
   */
  private String formatResponse(String response){
    int i = response.indexOf('\n');
    if(i < 0)
      i = response.length();
    responseHeader = response.substring(4, i);
    
    String format = response.substring(i);
    while(format.startsWith("\n"))
      format = format.substring(1);
    
    while(format.endsWith("\n\n"))
      format = format.substring(0, format.length() - 1);      
    return format;
  }
}
