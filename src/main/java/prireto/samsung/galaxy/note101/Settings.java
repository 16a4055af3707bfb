/*
 * Reads and writes a single string in a private app file whose name is fixed at construction.
 * ReadSettings loads the whole file into memory in 1024-byte chunks and turns it into a string.
 * WriteSettings replaces the file's content with the UTF-8 encoding of the given string. Both
 * close their streams in finally blocks and report failures only by printing the stack trace.
 */
package prireto.samsung.galaxy.note101;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Settings {
	
	private String fileName;
	
	public Settings(String _fileName){
		
		fileName = _fileName;
	}
	
	public String ReadSettings(Context context){        		
        
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        String data="";
         
        boolean hasFile=false;
                
        try
        {
	        // A missing file is not treated as an error: the FileNotFoundException is swallowed
	        // and the initial empty string is returned.
	        fIn = context.openFileInput(fileName); 	        
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();

	        byte[] b = new byte[1024];
	        int bytesRead = 0;
	        // read returns -1 at end of file, so an empty file leaves bos empty and yields "".
	        while ((bytesRead = fIn.read(b)) != -1) {
	        bos.write(b, 0, bytesRead);
	        }
	        byte[] inputBuffer = bos.toByteArray();
	        data = new String(inputBuffer);	
        }
        catch(FileNotFoundException e)
        {
			
        }
        catch(Exception e)
        {
        	 // Any other read failure also yields an empty string.
        	 e.printStackTrace();
        	 data = "";
        }
        finally
        {
        	try
        	{
        		if(hasFile)
        			isr.close();
        		if(fIn != null)
                	fIn.close();
        	}
        	catch (IOException e) {
				
				e.printStackTrace();
			}
        }
        
        return data;
        
	}
	
	public void WriteSettings(Context context, String data){
		
		
                
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;       
        
        try
        {
        	// Open a new private file associated with this
	        // Application Name and the fact that it should be private
	        // (accessible only from this program)        
        	fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
	        osw = new OutputStreamWriter(fOut,"utf8");
	        
	        // Write the string to the output stream
	        osw.write(data);	
	        osw.flush();
        }
        catch(Exception e)
        {
        	 e.printStackTrace();
        }
        finally
        {
        	try
        	{
        		if(osw != null)
        			osw.close();
        		if(fOut != null)
                	fOut.close();
        	}
        	catch (IOException e) {
				
				e.printStackTrace();
			}
        }
       
	}

}
