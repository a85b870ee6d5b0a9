/*
 * Finds servers on the local network by broadcasting a UDP probe and collecting tagged replies,
 * and asks a single address over HTTP for its info line. DoScan starts a background task that
 * sends the probe to the subnet broadcast address built by GetLocalIpAddress and FormatIP. Each
 * reply goes through publishProgress to the listener's OnServerFound on the UI thread, and
 * OnFindDone follows. The scan socket lives in a field shared with Shut, which closes it when
 * finished. GetServerInfoFromAddress and IsDalvevioServer block while connecting and reading.
 */
package org.dalvevio.powergrid;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ServerFinder 
{

    private static final String TAG = "ServerFinder";
    public static final int PortTCP = 32241;
	public static final int PortUDP = 32242;
	
	Context m_xCtx = null;
	Listener m_xListen = null;
	
	/**
	 * Callbacks for scan results, delivered by AsyncTask on the UI thread: OnServerFound once per
	 * well-formed reply, then OnFindDone once after the receive loop, even when socket setup
	 * failed.
	 */
	public interface Listener
	{
		public void OnServerFound( String sSrv, String sVer, String sID, String sIP );
		public void OnFindDone();
	}
	
	// Ctor
	public ServerFinder( Context ctx, Listener lst )
	{
		m_xCtx = ctx;
		m_xListen = lst;	
	}
	
	// this has to be called when done - ensures we will set our inner socket to null.
	public void Shut()
	{
	    // Shares m_xDsock with a running ScanTask, so closing it mid-scan makes each remaining
	    // receive fail into the generic catch until the countdown ends.
	    if ( m_xDsock != null )
	    {
	    	m_xDsock.close();
	    	m_xDsock = null;
	    }
	}
	
	public void DoScan()
	{
		(new ScanTask()).execute();
	}
	
	// UDP socket used while scanning
	DatagramSocket m_xDsock = null;
	private class ScanTask extends AsyncTask<Void, String, Void> 
	{
	    
		@Override
	    protected Void doInBackground( Void... xVoid )
	    {
	    	// Targets the broadcast address of the current subnet: GetLocalIpAddress(true) sets
	    	// all host bits, and FormatIP turns the result into dotted text.
	    	String sIPMC = FormatIP( GetLocalIpAddress( true ) );
	    	Log.v( TAG, "DoScan:" + sIPMC );
	    	
	        // A socket left from an earlier scan would still hold PortUDP, so it is closed before
	        // binding again.
	        if ( m_xDsock != null )
	        {
	        	m_xDsock.close();
	        	m_xDsock = null;
	        }
	        
	        try 
	        {
	        	String sPack = "RSP";
	            // Binds the same port the probe is sent to, so replies addressed to that port
	            // arrive here.
	            m_xDsock = new DatagramSocket( PortUDP );
	            InetAddress xServer = InetAddress.getByName( sIPMC );
	            DatagramPacket xPack = new DatagramPacket( sPack.getBytes(), sPack.length(), xServer, PortUDP );
	            // A 10 ms timeout makes each receive return quickly; with iCnt at 20 the loop
	            // stops after 20 silent or failed receives, roughly 200 ms of quiet.
	            m_xDsock.setSoTimeout( 10 );
	            m_xDsock.setBroadcast( true );
	            m_xDsock.send( xPack );

	            int iSz = 1024;
	            byte[] ayRes = new byte[iSz];
	            DatagramPacket xResp = new DatagramPacket( ayRes, iSz );
	  
	            // Only timeouts, errors and empty packets count down; a valid reply does not, so
	            // steady replies keep the loop running.
	            int iCnt = 20;
	            while( iCnt > 0 )
	            {
	                try 
	                {
	                    m_xDsock.receive( xResp );
	                    
	                    int iRSz = xResp.getLength();
	                    if ( iRSz <= 0 )
	                    {
	                    	// -- wait for packet
	                    	iCnt--;
	                    	continue;
	                    }
	                    
	                    // -- get message
	                    String sMsg = new String( xResp.getData(), 0, iRSz );
	                    // Only replies tagged RCP are reported; the sender address, without the
	                    // leading slash that InetAddress.toString adds, is appended as the last
	                    // space-separated field.
	                    if ( sMsg.length() > 0 && sMsg.startsWith( "RCP" ) )
	                    {
	                    	// addr check
	                    	String sAddr = xResp.getAddress().toString();
	                    	if ( sAddr.startsWith( "/" ) )
	                    		sAddr = sAddr.substring(1);
	                    	
	                    	// post result
	                    	publishProgress( sMsg + " " + sAddr );
	                    }
	                }                
	                catch( SocketTimeoutException e ) 
	                {
	                    iCnt--;
	                } 
	                catch (Exception e)
	                {  
	                    Log.e( TAG, "dafuq2!" + e.toString() );
	                    iCnt--;
	                }
	            }
	            // end loop
	            
	            if ( m_xDsock != null )
	            {
	            	m_xDsock.close();
	            	m_xDsock = null;
	            }
	            
	        } 
	        catch( Exception e ) 
	        {
	             Log.e( TAG, "dafuq!" + e.toString() );
	        }
	        finally
	        {
	        	if ( m_xDsock != null )
	            {
	            	m_xDsock.close();
	            	m_xDsock = null;
	            }
	        }
	    	
	        // done
	    	return null;
	    }
		
		
		@Override
        protected void onProgressUpdate( String... progress) 
		{ 
			for ( int i = 0; i < progress.length; i++ )
			{
				// A reply "RCP name ver id" plus the address gives five tokens: tag, server,
				// version, ID, IP. Shorter messages are dropped; if the reply carries extra
				// fields, index 4 holds one of them rather than the address.
				String[] asVals = progress[i].split( " " );
				if ( asVals.length >= 5 )
				{
					String sSrv = asVals[1];
					String sVer = asVals[2];
					String sID = asVals[3];
					String sIP = asVals[4];
                
					// notify listener
					m_xListen.OnServerFound( sSrv, sVer, sID, sIP );
				}
			}
			
        } 
        
		@Override
		protected void onPostExecute(Void result) 
        { 
			m_xListen.OnFindDone();
        } 
	}
    
	
	public int GetLocalIpAddress( boolean p_bMulticast ) 
	{
		// On an emulator a fixed value is returned without asking the Wi-Fi service.
		if ( Util.IsEmulator() )
			return 0xFF00A8C0;
		
	    try 
	    {
	    	WifiManager wlan = (WifiManager)m_xCtx.getSystemService( Context.WIFI_SERVICE );
            int mc = wlan.getConnectionInfo().getIpAddress();
            if ( p_bMulticast )
            {
	    		// OR-ing in the inverted netmask sets every host bit; with a netmask of 0x00FFFFFF
	    		// in this low-byte-first order, ~nm is 0xFF000000, so the last octet becomes 255.
	    		int nm = wlan.getDhcpInfo().netmask;
	    		mc |= ~nm;
	    	}
	    	
	    	return mc;
	    } 
	    catch( Exception e )
	    {  
	    	Log.e( TAG, e.toString() );
	    }

	    // Any failure yields 0, which FormatIP renders as 0.0.0.0.
	    return 0;
	}

	
	public String[] GetServerInfoFromAddress( String p_sAddress )
	{
		try
		{
			if ( p_sAddress.length() == 0 )
				return null;

			// normalize address
			if ( p_sAddress.startsWith( "/" ) )
				p_sAddress = p_sAddress.substring(1);
	
			if ( !p_sAddress.contains( "://" ) )
				p_sAddress = "http://" + p_sAddress;
			
			// append port
			p_sAddress += ":" + PortTCP;
				
			// trailing slash
			if ( !p_sAddress.endsWith( "/" ) )
				p_sAddress += "/";
			
			p_sAddress += "GetInfo";

			// fetch
    		URL url = new URL( p_sAddress );
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		    conn.setDoInput( true );
		    // Sends a POST with an empty body; the output stream is opened and closed only to
		    // finish the request before the response is read.
		    conn.setDoOutput( true );
		    conn.setUseCaches ( false );
		    conn.setRequestMethod( "POST" );
		    
		    conn.setConnectTimeout( 1000 );
		    conn.connect();
		    
		    OutputStream out = conn.getOutputStream();
		    out.flush();
		    out.close();
		    
	        String sInfo = GetResponse( conn );
	        conn.disconnect();
	
	        // check
	        String[] asSrv = sInfo.split( "\n" );
	        if ( asSrv.length < 2 )
	        	return null;
	        
	        // split
	        asSrv = asSrv[1].split(" ");
	        if ( asSrv.length < 3 )
	        	return null;
	        
	        return asSrv;
		}
		catch( Exception e )
		{
			Log.e( TAG, e.toString() );
			return null;
		}
	}
	
	
	/**
	 * The StringBuilder arguments are only read, as filters: null or empty matches any value,
	 * otherwise the field must be equal. None of them is written.
	 */
	public boolean IsDalvevioServer( String p_sAddress, StringBuilder po_sName, StringBuilder po_sVersion, StringBuilder po_sID )
	{
		// fetch
		String[] asVals = GetServerInfoFromAddress( p_sAddress );
		
		// got?
		if ( asVals == null )
			return false;
		
		// set
    	String sSrv = asVals[0];
        String sVer = asVals[1];
        String sID = asVals[2];
        
        // filter
        if ( po_sName != null && po_sName.length() > 0 )
        {
        	if ( !po_sName.toString().equals( sSrv ) )
    			return false;
        }
        
        if ( po_sVersion != null && po_sVersion.length() > 0 )
        {
        	if ( !po_sVersion.toString().equals( sVer ) )
    			return false;
        }
        
        if ( po_sID != null && po_sID.length() > 0 )
        {
        	if ( !po_sID.toString().equals( sID ) )
    			return false;
        }
        
        // done
		return true;
	}
	
	
	/**
	 * Reads the body one byte at a time, casting each to a char, so only single-byte text comes
	 * through unchanged; any failure returns an empty string instead of throwing.
	 */
	private String GetResponse( HttpURLConnection conn )
    {
        InputStream is = null;
        try 
        {
            is = conn.getInputStream();
            StringBuffer sb = new StringBuffer();
            while ( true )
            {
                int ch = is.read();
                if ( ch == -1 ) 
                    break;
                sb.append((char)ch);
            }
            return sb.toString();
        } 
        catch( Exception e ) 
        {
        	Log.e( TAG, "biffed it getting HTTPResponse" );
        } 
        finally 
        {
          if ( is != null ) 
          {
            try 
            {
              is.close();
            } 
            catch ( Exception e ) {}
          }
        }
        
        // nothing
        return "";
    }
	
	public static String FormatIP( int p_iAddr ) 
    {
		return     String.valueOf( p_iAddr & 0xFF )
				+ "." 
				+ String.valueOf( ( p_iAddr >> 8 ) & 0xFF ) 
				+ "." 
				+ String.valueOf( ( p_iAddr >> 16 ) & 0xFF ) 
				+ "." 
				+ String.valueOf( ( p_iAddr >> 24 ) & 0xFF );
    }
       
}
