/*
 * Static string and file helpers: taking a file name from a path, reading a stream or a whole file
 * into a string, joining a list, writing a string to a file and formatting a byte count with a
 * unit. Each method stands alone; the I/O ones print the stack trace and return null or false on
 * failure instead of throwing.
 */
package com.netease.betasdk.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class NtStringUtil{ 
    public static String getFileName(String pathandname){   
        
        Log.i("NtBetaSdk", "getFileName:" + pathandname);
        // Trimming first keeps surrounding spaces out of the name, e.g. " /a/b.txt " gives
        // "b.txt".
        File file = new File(pathandname.trim()); //define a File object   
        return file.getName(); //retrieve the full name of the file       
    } 
    
    public static String convertStreamToString(InputStream is)
	{
		StringBuilder sb = new StringBuilder();
		String line = null;
		// Closing the reader also closes the caller's stream; every line, including the last, gets
		// "\n", so "\r\n" endings become "\n".
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is)))
		{
			while ((line = reader.readLine()) != null)
			{
				sb.append(line).append("\n");
			}
			return sb.toString();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
    
    public static String StringFromFile(String name){
    	File file = new File(name);   

        if (!file.exists())
            return null;
        
        // The buffer is sized to the file length and filled completely; a file that shrinks
        // meanwhile makes readFully throw EOFException, giving null.
        byte[] bt = new byte[Long.valueOf(file.length()).intValue()];
        try (FileInputStream is = new FileInputStream(file)) {
            // A single read may return fewer bytes than the file holds.
            new DataInputStream(is).readFully(bt);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
        try {
        	return new String(bt,"UTF-8");
		} catch (UnsupportedEncodingException e) {
            System.err.println("The OS does not support UTF-8");
            e.printStackTrace();
		}
        return null;
    }
    
    public static String join(ArrayList<String> list, String delim) {  
        // An empty list gives null rather than an empty string.
        if (list.size() == 0)
        	return null;
        
    	StringBuffer buffer = new StringBuffer(); 
          
        for (String filename: list){  
            buffer.append(filename).append(delim);  
        }   
            
        // Removes the trailing delimiter, e.g. ["a","b"] with "," builds "a,b," and returns "a,b".
        return buffer.toString().substring(0,(buffer.toString().length()-delim.length()));  
    }  
    
    public static boolean writeToFile(String data, String fileName){ 
        try {  
            File file = new File(fileName);
            if (file.exists() == false)  {  
                file.createNewFile();  
            }  
            // FileWriter replaces any existing contents and encodes with the platform default
            // charset.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
                out.write(data);
                out.flush();
            }
            return true;
        } catch (IOException e) {  
               e.printStackTrace();  
        }
        return false; 
    }
    
    public static String calculationDataWithBytes(long size){
    	
        double bytes = size;
        String returnSizeString = null;
        // Each step divides by 1024 only when the value is strictly above 1024, e.g. 1536 gives kb
        // 1.5 and "1.50KB", while exactly 1024 stays "1024bit"; String.format uses the default
        // locale's decimal separator.
        if (bytes > 1024) {
            double kb = bytes / 1024;
            if (kb > 1024) {
                double mb = kb / 1024;
                if (mb > 1024) {
                    double gb = mb / 1024;
                    if (gb > 1024) {
                        double tb = gb / 1024;
                        returnSizeString = String.format("%.2f", tb).toString() + "TB";
                    } else {
                        returnSizeString = String.format("%.2f", gb).toString() + "GB";
                    }
                } else {
                    returnSizeString = String.format("%.2f", mb).toString() + "MB";
                }

            } else {
                returnSizeString = String.format("%.2f", kb).toString() + "KB";
            }
        } else {
            // Values up to 1024 are printed as whole numbers with the "bit" suffix as written.
            returnSizeString = size + "bit";
        }

        return returnSizeString;
    }
}
