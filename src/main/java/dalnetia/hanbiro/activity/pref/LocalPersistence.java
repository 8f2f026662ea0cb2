/*
 * Saves one Java-serialized object to a named file in the app's private storage and reads it back.
 * The two methods pair on the same filename: readObjectFromFile can only restore what
 * witeObjectToFile wrote there. The object and every object it references must be Serializable.
 * Neither method throws; failures are printed, and a failed read returns null.
 */
package dalnetia.hanbiro.activity.pref;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalPersistence {

    public static void witeObjectToFile(Context context, Object object, String filename) {
        ObjectOutputStream objectOut = null;
        try {
            // MODE_PRIVATE will create the file if it doesn't exist, or throw
            // out any data if it already exists
            FileOutputStream fileOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            // A non-Serializable object anywhere in the graph raises NotSerializableException,
            // which is an IOException, so it is only printed and the caller gets no signal.
            objectOut.writeObject(object);
            // Force the written data to disk
            fileOut.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objectOut != null) {
                try {
                    // Closing the object stream also closes fileOut; errors from close are
                    // ignored.
                    objectOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static Object readObjectFromFile(Context context, String filename) {
        // Stays null when the file is missing or unreadable, or when its class cannot be found, so
        // callers must null-check before casting.
        Object object = null;
        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;
        try {
            fileIn = context.getApplicationContext().openFileInput(filename);
            objectIn = new ObjectInputStream(fileIn);
            // Reads only the first object, matching the single writeObject call in
            // witeObjectToFile.
            object = objectIn.readObject();
        } catch (FileNotFoundException e) {
            // Do nothing
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // fileIn is non-null once the file opened; if the ObjectInputStream constructor
            // failed, objectIn is null and fileIn is closed directly.
            if (fileIn != null) {
                try {
                    // Closing the object stream closes fileIn too.
                    (objectIn != null ? objectIn : fileIn).close();
                } catch (IOException e) {
                }
            }
        }
        return object;
    }

}
