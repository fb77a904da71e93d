package etm.util.et.server;

import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Snapshot of one query. players stays a flat list, while channels becomes a tree once organize
 * has run.
 */
public class TSServerStatus {

	/**
	 * Contains the TSPlayer of every player connected to the server.
	 */
	protected Vector players = new Vector();
	/**
	 * Contains all the base channel objects, each subchannel is not represented due to organize.  They can be accessed by each objects getSubchannels method.
	 */
	protected Vector channels = new Vector();
	
	public TSServerStatus() {
		
	}
	
	
	/**
	 * Called by TSServer while querying the server.
	 * @param b String returned from server regarding players
	 */
	public void parsePlayers(String b) {		
	    // The first line is discarded, and reading stops at the first line starting with "OK". An
	    // empty reply makes nextToken throw NoSuchElementException.
	    StringTokenizer lineTok = new StringTokenizer(b,"\n");
	    lineTok.nextToken();
	    String line;
	    while( lineTok.hasMoreTokens() ){
	        line = lineTok.nextToken();
	        if( line.startsWith("OK") ) break;
	        players.add(TSPlayer.parsePlayer(line));
	    }
	    
	}
	
	/**
	 * Called by TSServer while querying the server.
	 * @param b String returned from server regarding channels.
	 */
	public void parseChannels(String b) {
	    StringTokenizer lineTok = new StringTokenizer(b,"\n");
	    lineTok.nextToken();
	    String line;
	    while( lineTok.hasMoreTokens() ){
	        line = lineTok.nextToken();
	        if( line.startsWith("OK") ) break;
	        channels.add(TSChannel.parseChannel(line));
	    }
	    
	}

	/**
	 * Organizes all the data sets. 
	 */
	public void organize() {
		// Players must be placed first, while every channel is still in the flat list.
		// organizeChannels removes subchannels from it, so swapping the two calls would leave
		// players in subchannels unassigned.
		organizePlayers();
		organizeChannels();
		
		sortChannel(null);
		
	}

	/**
	 * Organize all the players into their proper channels.
	 */
	private void organizePlayers() {
	    // A player whose channel id matches no channel stays in players but belongs to no channel.
	    for( int i = 0; i < players.size(); i++ ) {
	        TSPlayer pl = (TSPlayer)players.get(i);	        
	        int channel = pl.getC_id();
	        TSChannel ch;
	        for( int j = 0; j < channels.size(); j++ ) {
	           ch = (TSChannel)channels.get(j);
	           if( ch.getId() == channel ) {
	               ch.addPlayer(pl);
	           	   break;
	           }
	        }
	    }
	}
	
	/**
	 * Organize all the channels into their proper channels.
	 */
	private void organizeChannels() {
	    TSChannel ch;
	    // The loop walks backwards because remove(i) shifts the later elements; indices not yet
	    // visited stay valid.
	    for( int i = channels.size() - 1; i >= 0; i-- ) {
	        ch = (TSChannel)channels.get(i);
	        int id;
	        id = ch.getParent();
	        
	        // A negative parent id marks a base channel. A channel whose parent is not found also
	        // stays in the base list.
	        if( id >= 0 ) {
	            TSChannel parent;
		        for( int j = 0; j < channels.size(); j++ ) {
		           parent = (TSChannel)channels.get(j);
		           if( parent.getId() == id ) {
		               parent.addSubchannel(ch);
		               channels.remove(i);
		           	   break;
		           }
		        }	            
	        }
	        
	    }
	}
	
	/**
	 * Recursively sorts the subchannels of a channel; null sorts the base channels.
	 * @param ch Channel
	 */
	private void sortChannel(TSChannel ch) {
	    Vector list;
	    
	    if( ch == null ) {
		    list = channels;
	    } else {
	        list = ch.getSubchannels();
	    }
	    
	    // Subchannels are sorted depth-first before their own list. Collections.sort needs the
	    // elements to be mutually comparable.
	    for( int i = 0; i < list.size(); i++ ) {
	        sortChannel((TSChannel)list.get(i));
	    }
	    
	    Collections.sort(list);
	    return;
	}
	
	/**
	 * Returns all the base channels
	 * @return All server channels.
	 */
	public Vector getChannels() {
		// This returns the live vector, not a copy, so changes made by callers affect this status.
		return channels;
	}
	/**
	 * Retuns all the players currently connected to a server.
	 * @return All players currently connected to the server.
	 */
	public Vector getPlayers() {
		return players;
	}

	
}
