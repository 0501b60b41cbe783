/*
 * Reads, writes and deletes small text files in the app's private internal storage through the
 * Context file API; here they cache server replies. Each method reports failure through its return
 * value instead of throwing.
 */
package app.board;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtils {

    /**
     * Returns null when the file cannot be opened, and "" for an empty file; otherwise the text,
     * read in 8192-char chunks.
     */
    public static String readFile(Context context, String fileName) {

        String fileString = "";
        StringBuilder readBuilder;
        InputStreamReader inputStreamReader;
        char[] charArray;

        try {
            FileInputStream inputStream = context.openFileInput(fileName);

            inputStreamReader = new InputStreamReader(inputStream);

            charArray = new char[8192];

        } catch (IOException e) {

            e.printStackTrace();

            return null;

        }

        // A failure while reading keeps whatever was read so far
        try {
            readBuilder = new StringBuilder("");

            int charRead;

            while ((charRead = inputStreamReader.read(charArray)) > 0) {

                readBuilder.append(String.copyValueOf(charArray, 0, charRead));

                // The string is rebuilt after each chunk, so an error partway through still
                // returns the chunks read before it.
                fileString = readBuilder.toString();

            }

            inputStreamReader.close();

        } catch (IOException e) {

            e.printStackTrace();

        }

        return fileString;
    }

    /**
     * MODE_PRIVATE replaces any earlier content, and the text is encoded with the platform default
     * charset; any exception gives false.
     */
    public static boolean writeFile(Context context,String fileName,String content){
        boolean bSuccess = false;
        try {

            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            OutputStreamWriter writer = new OutputStreamWriter(fos);

            writer.write(content);

            writer.close();

            bSuccess = true;

        }
        catch(Exception e){
            e.printStackTrace();
        }

        return bSuccess;
    }

    /**
     * True also when the file never existed, so callers can treat "absent" as success.
     */
    public static boolean deleteCacheFile(Context context, String filename){

        File file = context.getFileStreamPath(filename);
        boolean isDeleted = false;

        if(file.exists()){
            isDeleted = context.deleteFile(filename);
        }else{
            isDeleted = true;
        }
        return isDeleted;
    }
    
}
