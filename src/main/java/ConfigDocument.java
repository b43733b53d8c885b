import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document whose contents can only be altered by certain characters. This
 * class calls a method of the Config class whenever its contents change.
 */
class ConfigDocument extends PlainDocument {

    /**
     * Config instance, and the method of the Config class to call for changing
     * its configuration variables.
     */
    private Config config;
    private Method method;

    /**
     * String with the alphabet of characters accepted as user input.
     */
    private String chars;

    /**
     * Constructor: Stores the parameters in the class fields.
     *
     * @param config Config instance on which to call the method.
     * @param method Method to be called to change the configuration variables.
     * @param chars  String with the characters accepted as user input.
     */
    public ConfigDocument(Config config, Method method, String chars) {
        this.config = config;
        this.method = method;
        this.chars = chars;
    }

    /**
     * Checks that the string to be inserted is composed only of the 
     * characters accepted. If that's the case, inserts the string and 
     * calls the method.
     *
     * @param offset  The index of the character at which the inserted string
     *                will be placed.
     * @param str     The string to be inserted.
     * @param attribs The attributes to associate with the inserted content.
     */
    public void insertString(int offset, String str, AttributeSet attribs)
    throws BadLocationException {
        
        for (int i = 0; i < str.length(); i++) {
            if (chars.indexOf(str.charAt(i)) == -1) {
                return;
            }
        }
        super.insertString(offset, str, attribs);

        try {
            method.invoke(config, getText(0, getLength()));
        }
        catch (InvocationTargetException caughtExc) {
            ShareFiles.logExceptionAndExit(caughtExc);
        }
        catch (IllegalAccessException caughtExc) {
            ShareFiles.logExceptionAndExit(caughtExc);
        }
    }

    /**
     * Removes a substring of the document's contents and calls the method.
     *
     * @param offset The index at which the substring to be removed begins.
     * @param len    The length of the substring to be removed.
     */
    public void remove(int offset, int len) throws BadLocationException {
        super.remove(offset, len);

        try {
            method.invoke(config, getText(0, getLength()));
        }
        catch (InvocationTargetException caughtExc) {
            ShareFiles.logExceptionAndExit(caughtExc);
        }
        catch (IllegalAccessException caughtExc) {
            ShareFiles.logExceptionAndExit(caughtExc);
        }
    }
}
