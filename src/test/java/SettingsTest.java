import static org.junit.Assert.assertEquals;

import javax.swing.JTextField;

import org.junit.Test;

/**
 * The settings job: the local directory's field, as ShareFiles builds it,
 * changes ShareFiles.config as the user types.
 */
public class SettingsTest {

    /**
     * Typing, a refused character and deleting, in turn.
     */
    @Test
    public void typingInTheFieldChangesTheLocalDir() throws Exception {
        ShareFiles.config.setLocalDir(".");
        JTextField field = ShareFiles.createLocalDirField();
        assertEquals(".", field.getText());

        field.setCaretPosition(1);
        field.replaceSelection("/mail dir_2");
        assertEquals("./mail dir_2", ShareFiles.config.getLocalDir());

        field.replaceSelection("*");
        assertEquals("./mail dir_2", field.getText());
        assertEquals("./mail dir_2", ShareFiles.config.getLocalDir());

        field.getDocument().remove(0, 2);
        assertEquals("mail dir_2", ShareFiles.config.getLocalDir());
    }
}
