/*
 * Maps each URL to a file path inside the app's cache directory, which the constructor creates if
 * it is missing.
 */
package app.board;

import android.content.Context;

import java.io.File;

public class FileCache {
    
    private File cacheDir;
    
    public FileCache(Context context){
        //Find the dir to save cached files
    	this.cacheDir = context.getCacheDir();
        if(!cacheDir.exists())
        	cacheDir.mkdirs();
    }
        
    public File getFile(String url){        
        // Distinct URLs with equal hash codes map to the same file, and the file itself is never
        // created here.
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        return f;        
    } 
}
