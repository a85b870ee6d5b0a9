/*
 * Static helpers for UTF-8 encoding, URI parsing, line and bulk stream I/O, GZIP detection and
 * inflation, JSON parsing and URL encoding. Most helpers catch their exceptions and return null,
 * false, the input unchanged or a partial result instead of throwing, so callers must check what
 * comes back. StreamRead is built on StreamCopy, and Uncompress on StreamRead and StreamClose. The
 * encoder and decoder fields are created once from the UTF-8 charset when the class loads and are
 * shared by every caller.
 */
package org.dalvevio.powergrid;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.zip.GZIPInputStream;

import org.dalvevio.json.JSONException;
import org.dalvevio.json.JSONObject;
import org.dalvevio.json.JSONTokener;

public class 
Util
{
    
    private static final String TAG = "Util";
    
    ///////////////////////////////////////////////////////////////////////////
    public static Charset charset = Charset.forName("UTF-8");  
    /**
     * Str2BB uses this shared encoder, so every call goes through the same CharsetEncoder
     * instance.
     */
    public static CharsetEncoder encoder = charset.newEncoder();
    public static CharsetDecoder decoder = charset.newDecoder();
    
    ///////////////////////////////////////////////////////////////////////////
    public static ByteBuffer
    Str2BB(String p_sMsg)
    {
        // Stays null if encoding throws, and null input also lands here. For example, "ab" yields
        // a 2-byte buffer with position 0 and limit 2.
        ByteBuffer xBB = null;
        try 
        {
            xBB = encoder.encode(CharBuffer.wrap(p_sMsg));
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return xBB;
    }

    ///////////////////////////////////////////////////////////////////////////
    public static boolean
    IsEmulator()
    {
        return Build.MODEL.equals("sdk");
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public static URI
    Str2URI(String p_sURL)
    {
        // Returns null when the string is not a valid URI or is null, after logging the exception.
        URI xURI = null;
        try 
        {
            xURI = new URI(p_sURL);
        } 
        catch (Exception e) 
        {
            Log.e(TAG, e.toString());
        }
        return xURI;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public static String
    StreamReadLine(InputStream p_xIS)
    {
        // Only sizes the builder's starting capacity; longer lines still grow it.
        final int BUFSIZE = 80;
        
        StringBuilder xSB = new StringBuilder(BUFSIZE);
        
        while(true)
        {
            try 
            { 
                // Each byte becomes one char, so bytes above 127 become chars U+0080 to U+00FF and
                // multi-byte UTF-8 is not decoded.
                int c = p_xIS.read(); 
                
                // The line feed ends the line and is not kept. End of stream returns what was read
                // so far, which is "" when nothing was left, the same as for a blank line.
                if(c == -1 || c == '\n')
                    break;
                
                xSB.append((char)c);
            } 
            catch(Exception e) 
            { 
                // A read error ends the line, keeping the characters already read.
                break; 
            }
        }
        
        int l = xSB.length();
        // Drops a trailing carriage return so CRLF lines match LF lines: "OK\r\n" reads as "OK".
        if(l > 0 && xSB.charAt(l-1) == '\r')
            xSB.setLength(l-1);
        
        return xSB.toString();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public static void
    StreamClose(InputStream p_xIS)
    {
        // Close errors are ignored, and so is a null stream, because its NullPointerException is
        // caught too.
        try { p_xIS.close(); }
        catch(Exception e) { }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public static void
    StreamClose(OutputStream p_xOS)
    {
        try { p_xOS.close(); }
        catch(Exception e) { }
    }

    ///////////////////////////////////////////////////////////////////////////
    public static void
    WriterClose(Writer p_xW)
    {
        try { p_xW.close(); }
        catch(Exception e) { }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public static InputStream
    StreamCreateBufferedFileI(File p_xF)
    {
        // Returns null if the file cannot be opened, for example when it is missing or unreadable.
        InputStream is = null;
        try
        {
            is = new BufferedInputStream(new FileInputStream(p_xF), 4096);
        }
        catch(Exception e)
        {
        }
        return is;
    }
        
    ///////////////////////////////////////////////////////////////////////////
    public static OutputStream
    StreamCreateBufferedFileO(File p_xF)
    {
        OutputStream os = null;
        try
        {
            // FileOutputStream creates the file or truncates an existing one before anything is
            // written.
            os = new BufferedOutputStream(new FileOutputStream(p_xF), 4096);
        }
        catch(Exception e)
        {
        }
        return os;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public static Writer
    WriterCreateBufferedFileO(File p_xF)
    {
        Writer os = null;
        try
        {
            // FileWriter encodes with the platform default charset, not the UTF-8 charset field.
            os = new BufferedWriter(new FileWriter(p_xF), 4096);
        }
        catch(Exception e)
        {
        }
        return os;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    public static boolean
    WriterWrite(Writer p_xW, String m)
    {
        // True only means write did not throw. BufferedWriter can keep the text in memory until a
        // flush or close, so the data may not be in the file yet.
        boolean bOk = false;
        try
        {
            p_xW.write(m);
            bOk = true;
        }
        catch(Exception e)
        {
        }
        return bOk;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public static void
    StreamCopy(InputStream p_xIS, OutputStream p_xOS)
    {
        // Copies chunks of up to 4096 bytes until read returns -1. It neither flushes nor closes
        // either stream, and an error silently ends the copy, leaving partial output.
        final int BUFSIZE = 4096;
        
        try
        {
            byte[] b = new byte[BUFSIZE];
            
            while(true)
            {
                // -------------------------------------------------------
                int iCount = p_xIS.read(b, 0, BUFSIZE);
                if(iCount == -1)
                    break;
                
                p_xOS.write(b, 0, iCount);
            }
        }
        catch(Exception e)
        {
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public static byte[] 
    StreamRead(InputStream is)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
        // StreamCopy hides errors, so the returned array may hold only the bytes read before a
        // failure.
        StreamCopy(is, baos);
        return baos.toByteArray();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public static byte[]
    Uncompress(byte[] p_aData)
    {
        // Input that is not GZIP, or that fails to inflate, is returned as the same array.
        byte[] aResult = p_aData;
        
        // GZIP magic bytes: then assume GZIP
        if(p_aData.length >= 4 && p_aData[0] == (byte)0x1f && p_aData[1] == (byte)0x8b && p_aData[2] == (byte)0x08)
        {
            // A match on the first three bytes (GZIP ID 1f 8b and method 08, deflate) selects
            // inflation. Anything else is returned as given.
            try
            {
                GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(p_aData));
                aResult = StreamRead(gzis);
                StreamClose(gzis);
            }
            catch(Exception e)
            {
                android.util.Log.e(TAG, e.toString());
            }
        }
        
        return aResult;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public int[] 
    ConvertToIntArray(Object [] p_aoData) 
    {
        // Null input gives null. Each element's toString is parsed, so "12" or Integer 12 both
        // give 12, while a non-numeric element throws NumberFormatException out of this method.
        int [] aiRes = null; 
        if(p_aoData != null)
        {
            aiRes = new int[p_aoData.length];
            for (int idx = 0; idx < p_aoData.length; ++idx) 
            { 
                aiRes[idx] = Integer.parseInt(p_aoData[idx].toString());
            }    
        } 
        return aiRes;
    }     

    ///////////////////////////////////////////////////////////////////////////
    public static JSONObject 
    ParseJSON(String p_sJSON) 
    {
        // Same as the two-argument form with no buffer for the error text.
        return ParseJSON(p_sJSON, null);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public static JSONObject 
    ParseJSON(String p_sJSON, StringBuilder po_rsError) 
    {
        JSONObject xData = null;
        
        try 
        {
            xData = (JSONObject) new JSONTokener(p_sJSON).nextValue();
        } 
        catch (JSONException e) 
        {
            // On a parse error the result stays null and the message is logged.
            android.util.Log.e(TAG, e.toString());
            // The error buffer is optional and is only appended to, never cleared.
            if(po_rsError != null)
                po_rsError.append(e.toString());
        }
        
        return xData;
    }    
  
    ///////////////////////////////////////////////////////////////////////////
    public static String 
    URLEncode(String p_sValue) 
    {
        String sValue = null;
        try 
        {
            // Form encoding: "a b&c" becomes "a+b%26c".
            sValue = URLEncoder.encode(p_sValue, "UTF-8");
        } 
        catch (UnsupportedEncodingException e) 
        {
            // UTF-8 should be a no brainer...
            android.util.Log.e(TAG, "UTF-8 is unsupported?!", e);
        }
        // Null only if the UTF-8 lookup throws.
        return sValue;
    }  
    
    ///////////////////////////////////////////////////////////////////////////
    public static String 
    URLDecode(String p_sValue) 
    {
        String sValue = null;
        try 
        {
            // Reverses URLEncode: "a+b%26c" becomes "a b&c".
            sValue = URLDecoder.decode(p_sValue, "UTF-8");
        } 
        catch (UnsupportedEncodingException e) 
        {
            // UTF-8 should be a no brainer...
            android.util.Log.e(TAG, "UTF-8 is unsupported?!", e);
        }
        return sValue;
    }  
}
